/*
 * Holds process-wide read-only settings, loaded once from alberio_rtc.conf in the directory
 * FileUtils.getExternalDirectory returns for an empty name. The holder class defers loading to the
 * first getInstance call. If storage, the file or parsing is unavailable, properties stay null and
 * every lookup returns its default.
 */
package com.alberio.wsrtcsdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigLoader {
	private Properties properties = null;

	private ConfigLoader() {
		loadConfigFile();
	}

	public static ConfigLoader getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final ConfigLoader INSTANCE = new ConfigLoader();
	}

	private void loadFile(File configFile) {
		if (configFile == null) {
			return;
		}

		Properties tempProp = new Properties();
		try {
			tempProp.load(new FileInputStream(configFile));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		properties = tempProp;
	}

	private void loadConfigFile() {
		File configDir = FileUtils.getExternalDirectory("");
		if (configDir == null) {
			return;
		}

		String configName = "alberio_rtc.conf";
		File configFile = new File(configDir, configName);
		if (!configFile.exists()) {
			return;
		}

		loadFile(configFile);
	}

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	public String getProperty(String key, String defaultValue) {
		if (properties == null) {
			return defaultValue;
		}

		String value = properties.getProperty(key);
		if (value == null) {
			return defaultValue;
		}

		// A line such as debug=TRUE followed by spaces still counts as enabled, because this trim
		// and the case-insensitive compare below both apply.
		return value.trim();
	}

	public boolean isDebugEnabled() {
		String debug = getProperty("debug");
		if (debug == null) {
			return false;
		}

		return "true".equalsIgnoreCase(debug);
	}
}
