/*
 * Supplies the road library's localized messages. A static initializer loads the bundle named
 * after this class once, and localize and localizeFormat read strings from it by key. This class
 * also serves as the base list of messages.
 */
package com.miremex.libraries.road;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class RoadResourceBundle extends ListResourceBundle {

	private static final ResourceBundle bundle;

	static {
		ResourceBundle bundleTemp;

		try {
			bundleTemp = ResourceBundle.getBundle(RoadResourceBundle.class.getCanonicalName());
		}
		catch (Exception e) {
			System.err.println(String.format("Error! Couldn't load resources of Road Traffic library: %s: %s", e.getClass().getName(), e.getMessage()));
			bundleTemp = new ResourceBundle() {
				@Override public Enumeration<String> getKeys() {
					return null;
				}

				@Override protected Object handleGetObject(final String key) {
					return "<" + key + ">";
				}

				@Override public String toString() {
					return "NONEXISTENT_BUNDLE";
				}
			};
		}
		bundle = bundleTemp;
	}

	static String localize(String key) {
		return bundle.getString(key);
	}

	/**
	 * The localized text is the String.format pattern, so its placeholders must match args.
	 */
	static String localizeFormat(String key, Object... args) {
		return String.format(localize(key), args);
	}

	private Object[][] contents = {
			{MessageKeys.MessageKey.PLE_SIMULATION_TIME.getKey(), "Road Traffic Library in MireMex Personal Learning Edition allows simulation of 1 hour only. Please specify simulation stop time."},
			{MessageKeys.MessageKey.ADVANCED_SIMULATION_TIME.getKey(), "Road Traffic Library in MireMex Advanced Edition allows simulation of 1 hour only. Please specify simulation stop time."}
	};

	@Override protected Object[][] getContents() {
		return contents;
	}
}
