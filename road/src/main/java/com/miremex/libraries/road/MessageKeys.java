/*
 * Gives each message key a sequential numeric string during enum initialisation and looks up
 * localized text through RoadResourceBundle.
 */
package com.miremex.libraries.road;

final class MessageKeys {
	private static int counter = 0;

	static String nextKey() {
		return String.valueOf(counter++);
	}
	
	enum MessageKey {
		/**
		 * Keys follow declaration order: 0, then 1, unless nextKey ran before the enum was
		 * initialised.
		 */
		PLE_SIMULATION_TIME(nextKey()),
		ADVANCED_SIMULATION_TIME(nextKey());
		
		private final String key;

		private MessageKey(String key) {
			this.key = key;
		}

		String getKey() {
			return key;
		}

		public String getText() {
			return RoadResourceBundle.localize(key);
		}
		
		public String format(Object... arguments) {
		    return RoadResourceBundle.localizeFormat(key, arguments);
		}
	}
}
