/*
 * Reads configuration map values as strings through toString, and as booleans parsed from that
 * text.
 */
package com.privotec.publishingsdk.core.utils;

import java.util.Map;

public class ConfigurationFetcherHelper {
	private Map<String, Object> mConfiguration;

	public ConfigurationFetcherHelper(Map<String, Object> configuration, Object unused1, Object unused2) {
		mConfiguration = configuration;
	}

	public String getString(String key) {
		Object value = mConfiguration.get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBool(String key, boolean defaultValue) {
		String value = getString(key);
		// A present value other than "true" in any letter case yields false rather than the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
