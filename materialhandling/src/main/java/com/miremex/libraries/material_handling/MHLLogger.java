/*
 * Filters debug, warning and error messages and prints them through Utilities.traceln. Every
 * public overload ends in one of four private log methods, which differ only in whether an agent's
 * full name and format parameters are included. isLoggable decides whether a message prints, based
 * on the level, the static DEBUG and SHOW_WARNING switches, and one static class set shared by all
 * callers. The Object overloads pass self.getClass(), so a subclass instance is filtered by its
 * own runtime class rather than by the class that wrote the call.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helps to disable/enable logs by categories for debugging.
 *
 *
 */
public class MHLLogger implements Serializable {

	/**
	 * Starts empty, and while it is empty debug output is not limited by class. Once any class is
	 * added, debug output comes only from registered classes. The set is a static HashSet shared
	 * across the program.
	 */
	private static final Set<Class> loggedClasses = new HashSet<>(Arrays.asList(
			// register classes that will be logged
	));

	// Set this to true to enable debug messages
	public static boolean DEBUG = false;

	// Set this to true to show warning messages
	public static boolean SHOW_WARNING = true;

	/**
	 * Adds class to logging pool
	 * @param cls Class to add to logging pool.
	 */
	public static void addClass(Class<?> cls) {
		loggedClasses.add(cls);
	}


	/**
	 * Removes class from logging pool
	 * @param cls Class to remove from logging pool.
	 */
	public static void removeClass(Class<?> cls) {
		loggedClasses.remove(cls);
	}

	// region DEBUG

	public static void debug(Object self, String message) {
		debug(self.getClass(), message);
	}

	public static void debug(Class self, String message) {
		log(LogLevel.DEBUG, self, message);
	}

	public static void debug(Class self, Agent agent, String message) {
		log(LogLevel.DEBUG, self, agent, message);
	}

	public static void debug(Object self, String message, Object... params) {
		debug(self.getClass(), message, params);
	}

	public static void debug(Class self, String message, Object... params) {
		log(LogLevel.DEBUG, self, message, params);
	}

	public static void debug(Class self, Agent agent, String message, Object... params) {
		log(LogLevel.DEBUG, self, agent, message, params);
	}

	// endregion DEBUG

	// region WARNING

	public static void warning(Object self, String message) {
		warning(self.getClass(), message);
	}

	public static void warning(Class self, String message) {
		log(LogLevel.WARNING, self, message);
	}

	public static void warning(Class self, Agent agent, String message) {
		log(LogLevel.WARNING, self, agent, message);
	}

	public static void warning(Object self, String message, Object... params) {
		warning(self.getClass(), message, params);
	}

	public static void warning(Class self, String message, Object... params) {
		log(LogLevel.WARNING, self, message, params);
	}

	public static void warning(Class self, Agent agent, String message, Object... params) {
		log(LogLevel.WARNING, self, agent, message, params);
	}

	// endregion WARNING

	// region ERROR

	public static void error(Object self, String message) {
		error(self.getClass(), message);
	}

	public static void error(Class self, String message) {
		log(LogLevel.ERROR, self, message);
	}

	public static void error(Class self, Agent agent, String message) {
		log(LogLevel.ERROR, self, agent, message);
	}

	public static void error(Object self, String message, Object... params) {
		error(self.getClass(), message, params);
	}

	public static void error(Class self, String message, Object... params) {
		log(LogLevel.ERROR, self, message, params);
	}

	public static void error(Class self, Agent agent, String message, Object... params) {
		log(LogLevel.ERROR, self, agent, message, params);
	}

	// endregion ERROR

	private static void log(LogLevel logLevel, Class self, String message) {
		if (isLoggable(logLevel, self)) {
			// Output looks like "DEBUG: Foo - started", with the level name, the class's simple
			// name and then the message.
			Utilities.traceln(logLevel + ": " + self.getSimpleName() + " - " + message);
		}

	}

	private static void log(LogLevel logLevel, Class self, Agent agent, String message) {
		if (isLoggable(logLevel, self)) {
			// The agent's full name is read only after the message passes the filter, so a null
			// agent fails only when the message would print.
			Utilities.traceln(logLevel + ": " + self.getSimpleName() + " [" + agent.getFullName() + "] - " + message);
		}
	}

	private static void log(LogLevel logLevel, Class self, String message, Object... params) {
		if (isLoggable(logLevel, self)) {
			// The params are handed to traceln together with the built message instead of being
			// joined into it here.
			Utilities.traceln(logLevel + ": " + self.getSimpleName() + " - " + message, params);
		}
	}

	private static void log(LogLevel logLevel, Class self, Agent agent, String message, Object... params) {
		if (isLoggable(logLevel, self)) {
			Utilities.traceln(logLevel + ": " + self.getSimpleName() + " [" + agent.getFullName() + "] - " + message, params);
		}
	}

	/**
	 * Errors always print. Warnings depend only on SHOW_WARNING and ignore the class set. Any
	 * other level must pass the class check, and DEBUG must also pass the switch. For example,
	 * with DEBUG true and the set holding only A, a debug message from A prints and one from B
	 * does not. With DEBUG false, neither prints.
	 */
	private static boolean isLoggable(LogLevel logLevel, Class self) {
		if (logLevel == LogLevel.ERROR) return true;
		if (logLevel == LogLevel.WARNING) return SHOW_WARNING;

		if (logLevel == LogLevel.DEBUG && !DEBUG) return false;

		// An empty set means no class restriction. Otherwise the exact Class object must be
		// present, so a subclass of a registered class does not match.
		if (!loggedClasses.isEmpty() && !loggedClasses.contains(self)) {
			return false;
		}

		return true;
	}

	/**
	 * The list of log levels
	 */
	enum LogLevel {
		/**
		 * The constant names are printed as the message prefix through string concatenation.
		 */
		ERROR,
		INFO,
		WARNING,
		DEBUG
	}

}
