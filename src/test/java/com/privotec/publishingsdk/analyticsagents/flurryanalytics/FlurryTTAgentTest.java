/*
 * Runs the Flurry analytics agent under Robolectric and checks it by reading log output, with
 * FlurryAgent calls logged under FlurryAgent.TAG and the agent's own messages under
 * FlurryTTAgent.TAG. Each test builds an agent from a configuration map through the agent helper,
 * clears the shadow log where earlier output would interfere, and compares the captured messages
 * in order.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryTTAgentTest {
	/**
	 * Robolectric builds this Activity and moves it through its lifecycle, giving every agent in a
	 * test a context without a device.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A null key is stored as a null value, and the tests show the agent then stays inactive.
	 */
	private FlurryTTAgent agent(Object key, Object crashReports) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(FlurryTTAgent.ANALYTICS_FLURRY_KEY, key);
		// A null flag leaves the entry out, so the agent uses its default, which the first test
		// shows is true.
		if (crashReports != null) config.put(FlurryTTAgent.ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, crashReports);
		return new FlurryTTAgent(new PublishingSDKAppInfo(mActivity), config);
	}

	/**
	 * ShadowLog keeps entries until it is cleared, so callers clear it before the calls they
	 * check; messages come back oldest first.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	@Test
	public void startsASessionOnlyWithAKey() {
		// With a key and crash capture off, the agent calls setCaptureUncaughtExceptions, init and
		// onStartSession in that order.
		FlurryTTAgent agent = agent("KEY1", false);
		assertTrue(agent.isFlurrySessionActive());
		assertEquals("KEY1", agent.getFlurryAPIKey());
		assertEquals(List.of("setCaptureUncaughtExceptions: false", "init: KEY1", "onStartSession: KEY1"), logs(FlurryAgent.TAG));

		// Clearing here makes the first entry come from the next agent, showing that a missing
		// crash flag means true.
		ShadowLog.clear();
		agent("KEY1", null);
		assertEquals("setCaptureUncaughtExceptions: true", logs(FlurryAgent.TAG).get(0));

		ShadowLog.clear();
		// A null or empty key leaves the agent inert: logEvent returns false and not even crash
		// capture is configured.
		assertFalse(agent(null, null).logEvent("ev", null, false));
		assertFalse(agent("", null).logEvent("ev", null, false));
		assertTrue(logs(FlurryAgent.TAG).isEmpty());
	}

	@Test
	public void logEventSendsParamsAsStrings() throws Exception {
		FlurryTTAgent agent = agent("KEY1", null);
		ShadowLog.clear();
		// JSON values of any type reach Flurry as strings; the timed flag reads true/false there
		// but YES/NO in the agent's own line.
		assertTrue(agent.logEvent("level", new JSONObject().put("n", 5).put("b", true).put("s", "a"), true));
		// A null params object still sends the event, through the Flurry call without parameters.
		assertTrue(agent.logEvent("bare", null, false));
		assertEquals(List.of("logEvent: level {b=true, s=a, n=5}, timed: true", "logEvent: bare, timed: false"), logs(FlurryAgent.TAG));
		assertEquals(List.of("PSDKAnalyticsImpl logEvent: level, b: true, s: a, n: 5, timed: YES",
				"PSDKAnalyticsImpl logEvent: bare, timed: NO"), logs(FlurryTTAgent.TAG));
	}

	@Test
	public void endTimedEventReachesFlurry() throws Exception {
		FlurryTTAgent agent = agent("KEY1", null);
		ShadowLog.clear();
		// Ending a timed event passes its parameters to Flurry as strings too and returns true.
		assertTrue(agent.endTimedEvent("level", new JSONObject().put("won", 1)));
		assertEquals(List.of("endTimedEvent: level {won=1}"), logs(FlurryAgent.TAG));
		assertEquals(List.of("PSDKAnalyticsImpl endTimedEvent: level, won: 1"), logs(FlurryTTAgent.TAG));
	}

	@Test
	public void onStopEndsAndOnStartResumesTheSession() {
		FlurryTTAgent agent = agent("KEY1", null);
		// onStop ends the Flurry session and onStart opens it again.
		agent.onStop();
		assertFalse(agent.isFlurrySessionActive());
		agent.onStart();
		assertTrue(agent.isFlurrySessionActive());
	}

	@Test
	public void newConfigurationRestartsOrDisables() {
		FlurryTTAgent agent = agent("KEY1", null);
		ShadowLog.clear();
		// A key that differs only in letter case counts as the same key, so nothing reaches
		// Flurry.
		agent.onConfigurationFetched(Map.of(FlurryTTAgent.ANALYTICS_FLURRY_KEY, "key1"));
		assertTrue(logs(FlurryAgent.TAG).isEmpty());

		// A different key is stored and starts a session under it.
		agent.onConfigurationFetched(Map.of(FlurryTTAgent.ANALYTICS_FLURRY_KEY, "KEY2"));
		assertEquals("KEY2", agent.getFlurryAPIKey());
		assertTrue(logs(FlurryAgent.TAG).contains("onStartSession: KEY2"));

		// An empty key disables the agent, so both event methods then return false.
		agent.onConfigurationFetched(Map.of(FlurryTTAgent.ANALYTICS_FLURRY_KEY, ""));
		assertFalse(agent.logEvent("ev", null, false));
		assertFalse(agent.endTimedEvent("ev", null));
	}

	@Test
	public void validateParamsWarnsAtFlurrysLimits() {
		Map<String, String> params = new HashMap<String, String>();
		// Worked case: 9 short entries plus long1, long2 and bad! make 12, over the limit of 10.
		for (int i = 0; i < 9; i++) params.put("k" + i, "v");
		// Both values have 257 characters, over the 256 limit, yet only one warning covers the
		// two.
		params.put("long1", "x".repeat(257));
		params.put("long2", "x".repeat(257));
		// The key "bad!" fails the key character check and its empty value fails the value check,
		// giving four warnings in all.
		params.put("bad!", "");
		// An agent without a key still validates, so validation does not need a session.
		agent(null, null).validateParams(params);
		List<String> warnings = logs(FlurryTTAgent.TAG);
		assertEquals(4, warnings.size());
		assertTrue(warnings.contains("number of parameters 12 exceeds the maximum allowed 10"));
		assertTrue(warnings.contains("At least one parameter's value length 257 exceeds the maximum allowed 256"));
		assertTrue(warnings.contains("The parameter's key name: bad! contain invalid character"));
		assertTrue(warnings.contains("The parameter's value name:  contain invalid character"));
	}

	@Test
	public void declinesWhatOnlyDeltaDnaTakes() {
		FlurryTTAgent agent = agent("KEY1", null);
		// Both calls return false and log that such events go only through DeltaDNA.
		assertFalse(agent.logComplexEvent("ev", new JSONObject()));
		assertFalse(agent.requestEngagement("point", new JSONObject()));
		assertEquals(List.of("Complex event is only sent through DeltaDNA", "requestEngagement is only sent through DeltaDNA"), logs(FlurryTTAgent.TAG));
	}
}
