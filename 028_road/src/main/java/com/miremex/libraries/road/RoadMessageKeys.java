/*
 * Gives each message-key constant a distinct numeric string from a shared counter and looks up its
 * text in RoadResourceBundle.
 */
package com.miremex.libraries.road;

final class RoadMessageKeys {

	private static int nextId = 0;

	static String nextKey() {
		return String.valueOf( nextId++ );
	}

	enum MessageKey {
		/**
		 * Keys are assigned in declaration order, so this first constant gets "0".
		 */
		PLE_SIMULATION_TIME( nextKey() );

		private final String key;

		private MessageKey( final String key ) {
			this.key = key;
		}

		String getKey() {
			return key;
		}

		public String getText() {
			return RoadResourceBundle.getString( key );
		}

		public String getFormattedText( final Object... args ) {
			return RoadResourceBundle.format( key, args );
		}
	}
}
