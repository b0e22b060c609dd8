/*
 * Declares what an analytics agent offers: lifecycle callbacks, session control, event and
 * attribution reporting, and per-service on/off flags exchanged as boolean arrays.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsAgents {
	void reportAttributionEvent(Map<String, String> data);
	void onStart();
	void onPaused();
	void onResume(AppLifeCycleResumeState resumeState);
	boolean[] getAnalyticsServices();
	void syncSendRecords();
	void onStop();
	void startNewSession();
	void setAnalyticsServices(boolean[] enabledServices);
	boolean logComplexEvent(String eventName, JSONObject params);
	String getCustomerUserId();
}
