/*
 * Wraps the Flurry analytics library as an AnalyticsAgents implementation that is active only once
 * a non-empty key has been read from configuration. The constructor reads the key and calls
 * startSession, which, on the UI thread, sets the two flags, configures crash capture, initializes
 * Flurry and opens a session. logEvent and endTimedEvent return false until both flags are set.
 * Otherwise they copy JSON params into a string map on the UI thread, pass it to Flurry and write
 * a debug log line. onConfigurationFetched swaps the configuration helper and restarts the session
 * when a different key arrives, while several interface methods are left empty.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent implements AnalyticsAgents {
	static public final String TAG = FlurryTTAgent.class.getSimpleName();
	/**
	 * These limits are used only by validateParams, which logs warnings but never drops or
	 * truncates entries.
	 */
	static public final int MAX_PARAMS	=		10;
	static public final int MAX_STRING_LENGTH	=256;
	/**
	 * The pattern needs at least one character, so an empty key or value also fails it.
	 */
	static public final String VALID_CHARACTERS = "^[a-zA-Z0-9-_\\. ]+$"; // letters, digits, '-', '_', '.' and spaces
	public static final String ANALYTICS_FLURRY_KEY = "key";
	public static final String ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS = "enableFlurryCrashReports";

	/**
	 * Both flags become true together only inside startSession's UI-thread runnable. mEnabled is
	 * also recomputed by onConfigurationFetched.
	 */
	private Boolean mInitialized = false;
	private Boolean mEnabled = false;
	protected ConfigurationFetcherHelper mConfigurationFetcher;

	@Override
	public void reportAttributionEvent(Map<String, String> data) {
	}
	@Override
	public void onStart() {
		// The guard keeps Flurry untouched until startSession has run with a non-empty key.
		if (mInitialized && mEnabled) FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
	}

	@Override
	public boolean[] getAnalyticsServices() {
		return mAnalyticsServices;
	}

	@Override
	public void syncSendRecords() {
	}

	@Override
	public void onStop() {
		if (mInitialized && mEnabled)
			FlurryAgent.onEndSession(mAppInfo.getActivity());
	}

	@Override
	public void startNewSession() {
	}

	@Override
	public void setAnalyticsServices(boolean[] enabledServices) {
		mAnalyticsServices = enabledServices;
	}

	@Override
	public boolean logComplexEvent(String eventName, JSONObject params) {
		Log.w(TAG, "Complex event is only sent through DeltaDNA");
		return false;
	}

	@Override
	public String getCustomerUserId() {
		return null;
	}

	private boolean[] mAnalyticsServices;
	private String mKey;
	private PublishingSDKAppInfo mAppInfo;
    /**
     * Posting to the UI thread means the flags turn true only after the runnable executes, so a
     * logEvent called earlier returns false. A null or empty key leaves all state unchanged, and
     * crash capture defaults to true when the configuration lacks that entry.
     */
    private void startSession() {
    	mAppInfo.getActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			if(mKey != null && !mKey.isEmpty()){
    				mEnabled = true;
    		    	mInitialized = true;
    		    	boolean enableFlurryCrashReport = mConfigurationFetcher.getBool(ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, true);
    		    	FlurryAgent.setCaptureUncaughtExceptions(enableFlurryCrashReport);
    		    	FlurryAgent.init(mAppInfo.getActivity(), mKey);
    		    	FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
    			}
    		}
    	});
	}

	public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config) {
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, null, null);
		mKey = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
		mAppInfo = appInfo;
		// Replaced wholesale by setAnalyticsServices and returned as is by getAnalyticsServices.
		mAnalyticsServices = new boolean[2];
		startSession();
	}

	public String getFlurryAPIKey(){
		return mKey;
	}

	public boolean logEvent(final String eventName, final JSONObject params, final boolean timed) {
		// The flags are checked on the caller's thread, and true only means the event was queued
		// on the UI thread, not that Flurry accepted it.
		if(!mInitialized || !mEnabled) return false;

    	mAppInfo.getActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			HashMap<String, String> paramsMap = null;
    			
    			if (params != null){
    				paramsMap = new HashMap<String, String>();
    				Iterator<String> it = params.keys();
    	        	while (it.hasNext()){
    					try {
    	        			String key = it.next();
    	        			Object val = params.get(key);
    	        			// Non-string JSON values are sent as their text form, e.g. the number
    	        			// 5 becomes "5" and true becomes "true".
    	        			paramsMap.put(key, val instanceof String ? (String)val : val.toString());
    					} catch (JSONException e) {
    						Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
    						// One unreadable value drops the whole event, and this return leaves
    						// only the runnable.
    						return;
    					}
                    }
     				// Validation happens only when params exist and only produces warnings before
     				// sending.
     				validateParams(paramsMap);
	    			FlurryAgent.logEvent(eventName, paramsMap, timed);
    			}
    			else{
	    			FlurryAgent.logEvent(eventName, timed);
    			}
    			
    			StringBuilder log = new StringBuilder("PSDKAnalyticsImpl logEvent: ").append(eventName).append(", ");
		        // With no params the map is null, and logParams just trims the trailing ", " after
		        // the event name.
		        logParams(log, paramsMap);
				Log.d(TAG, log.toString() + ", timed: " + (timed ? "YES" : "NO"));
    		}
    	});
        return true;
    }
	
    /**
     * The last two characters are always cut, removing either the separator after the final entry
     * or the ", " the caller appended, e.g. "…logEvent: foo, " becomes "…logEvent: foo". Entries
     * with a null key or value are left out of the line.
     */
    private void logParams(StringBuilder log, Map<String, String> params) {
    	try {
		    if (params != null){
		    	 for (Map.Entry<String, String> entry : params.entrySet()) {
		    		 if (entry.getKey() != null && entry.getValue() != null)
		    			 log.append(entry.getKey()).append(": ").
		    			     append(entry.getValue()).append(", ");
		    	 }
		    }
		
		    // remove the last ", "
		    log.setLength(log.length() - 2);
    	} catch(ConcurrentModificationException e){
    		Log.e(TAG, "logParams Exception : " + e.getLocalizedMessage());
    	}
	}
	public boolean endTimedEvent(final String eventName, final JSONObject params){
		if(!mInitialized || !mEnabled) return false;

    	mAppInfo.getActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			HashMap<String, String> paramsMap = null;
    			
    			if (params != null){
    				paramsMap = new HashMap<String, String>();
    				Iterator<String> it = params.keys();
    	        	while (it.hasNext()){
    					try {
    	        			String key = it.next();
    	        			Object val = params.get(key);
    	        			paramsMap.put(key, val instanceof String ? (String)val : val.toString());
    					} catch (JSONException e) {
    						Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
    						return;
    					}
                    }
    			}
	    		// Unlike logEvent, params are not validated here, and a null map is passed when
	    		// none were given.
	    		FlurryAgent.endTimedEvent(eventName, paramsMap);
    			
    			StringBuilder log = new StringBuilder("PSDKAnalyticsImpl endTimedEvent: ").append(eventName).append(", ");
    	        logParams(log, paramsMap);
    			Log.d(TAG, log.toString());
    		}
    	});
    	return true;
    }
    public void onConfigurationFetched(Map<String, Object> configuration) {
		mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, null, null);
        String key = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
        // An empty key turns event logging off but does not end a session already running.
        mEnabled = key != null && ! key.isEmpty() ? true:false;
        //if a key exists and is different the current key, restart the session with the new key.
        if(key != null && ! key.isEmpty() && !key.equalsIgnoreCase(mKey)){
        	mKey = key;
        	startSession();
        }
	}
	
	public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
		Log.w(TAG, "requestEngagement is only sent through DeltaDNA");
		return false;
	}

	public boolean isFlurrySessionActive() {
		return FlurryAgent.isSessionActive();
	}

	public void validateParams(Map<String, String> params){
		if (params == null) return;
		
		// Exceeding the count only warns, e.g. 11 entries log one warning and all 11 are still
		// sent.
		if (MAX_PARAMS < params.size()){
			Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
		}
		
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()){
			String key = it.next();
			// This loop stops at the first over-long key or value, so it emits at most one length
			// warning per call.
			if (MAX_STRING_LENGTH < key.length()){
				Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
				break;
			}
		
			String val = params.get(key);
			if (MAX_STRING_LENGTH < val.length()){
				Log.w(TAG, "At least one parameter's value length " + val.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
				break;
			}
		}
		
		it = params.keySet().iterator();
		while (it.hasNext()){
			String key = it.next();
			// This second loop checks every entry and can warn many times, e.g. a key "level:1"
			// fails because ':' is not in the allowed set.
			if( !key.matches(VALID_CHARACTERS)){
				Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
			}
			
			String val = params.get(key);
			if( !val.matches(VALID_CHARACTERS)){
				Log.w(TAG, "The parameter's value name: " + val + " contain invalid character");
			}
		}
	}
}
