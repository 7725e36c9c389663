/*
 * Resolves rail library messages. A static bundle, loaded once by this class's canonical name,
 * serves lookup and format for all callers. If loading fails, an error is printed and a fallback
 * bundle answers every key with the key in angle brackets. Instances also expose a built-in
 * message table through getContents, keyed by RailMessage enum keys.
 */
package com.miremex.libraries.rail;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class RailResourceBundle extends ListResourceBundle {

  private static final ResourceBundle resourceBundle;

  static {
    ResourceBundle bundle;
    try {
      // getBundle may resolve this very class as the bundle, since the base name is its own
      // canonical name.
      bundle = ResourceBundle.getBundle(RailResourceBundle.class.getCanonicalName());
    } catch (Exception e) {
      System.err.println(String.format("Error! Couldn't load resources of Rail library: %s: %s", e.getClass().getName(), e.getMessage()));
      bundle = new ResourceBundle() {
        public Enumeration<String> getKeys() {
          // The fallback offers no key enumeration.
          return null;
        }
        protected Object handleGetObject(String key) {
          // Example: lookup("abc") returns "<abc>", so format receives a pattern with no
          // specifiers, and its arguments are ignored.
          return "<" + key +">";
        }
        public String toString() {
          return "NONEXISTENT_BUNDLE";
        }
      };
    }
    resourceBundle = bundle;
  }

  static String lookup(String key) {
    return resourceBundle.getString(key);
  }

  static String format(String key, Object... args) {
    String pattern = lookup(key);
    // Placeholders in the pattern must match the arguments; a missing argument makes String.format
    // throw. Example: the null-argument message with "foo" gives "Function foo doesn't accept null
    // arguments".
    return String.format(pattern, args);
  }

  /**
   * Each row pairs a RailMessage key with its template.
   */
  private Object[][] contents = {
    { RailMessages.RailMessage.METHOD_CANNOT_ACCEPT_NULL_ARGUMENT.getKey(), "Function %s doesn't accept null arguments" },
    { RailMessages.RailMessage.CANNOT_RESERVE_TRACK_ALREADY_RESERVED.getKey(), "Cannot reserve track %s. Track is already reserved for train(s) %s, call cancelReservation() first" },
    { RailMessages.RailMessage.TRAIN_AND_TRAIN_ARE_TRYING_TO_OCCUPY_THE_SWITCH_SIMULTANEOUSLY.getKey(), "Train %s and train %s are trying to occupy the switch %s simultaneously" },
    { RailMessages.RailMessage.PLE_BLOCK_COUNT.getKey(), "Rail Library in MireMex Personal Learning Edition doesn't allow creation of more than %d instances of %s block" },
    { RailMessages.RailMessage.PLE_UNSUPPORTED_BLOCKS.getKey(), "Rail Library in MireMex Personal Learning Edition doesn't support %s blocks" },
    { RailMessages.RailMessage.PLE_BLOCK_TOTAL_COUNT.getKey(), "Rail Library in MireMex Personal Learning Edition allows using up to 60 library blocks only" },
    { RailMessages.RailMessage.PLE_SIMULATION_TIME.getKey(), new EncodedName(new long[]{-8168998643255764936L, 7631449420606599030L, -1639373997394334585L, -1594237532629863187L, -5774987872872091163L, -7910462538923965077L, -2274404279297007571L, 7361599441766926836L, 5495748656099410734L, -528419120971136814L, 5874207272338657604L, -6627069809153210411L, -7895798132524018245L, 1922067638911521284L, 1240742133622588333L, -700522825365260214L, 1926618427812060446L}).toString() },
    { RailMessages.RailMessage.NOT_AVAILABLE.getKey(), "Rail Library is not available in this edition. Please try using MireMex Professional or University Researcher depending on your license." },
  };

  @Override
  protected Object[][] getContents() {
    return contents;
  }
}
