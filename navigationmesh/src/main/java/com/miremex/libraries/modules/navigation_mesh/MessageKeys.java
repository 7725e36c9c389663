package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Message keys of the navigation mesh module.
 */
@MireMexInternalAPI
final class MessageKeys {
  /**
   * Keys follow the declaration order of MessageKey constants: the first gets "0", the next "1".
   * Reordering constants changes keys, so bundle rows must follow.
   */
  private static int counter = 0;

  static String nextKey() { return String.valueOf(counter++); }

  @MireMexInternalAPI
  interface LocalizedMessage {
    /**
     * Every constant in this enumeration is associated with the particular message key
     *
     * @return message key assigned to the message enum constant
     */
    String getKey();

    /**
     * See {@link NavMeshResourceBundle#lookup(String)}
     *
     * @return The message associated with key specified
     */
    default String getMessage() { return NavMeshResourceBundle.lookup(getKey()); }

    /**
     * See {@link NavMeshResourceBundle#format(String, Object...)}
     * @param objects Arguments referenced by the format specifiers in the format string
     * @return The message associated with key specified, formatted with arguments
     */
    default String getFormattedMessage(Object... objects) { return NavMeshResourceBundle.format(getKey(), objects); }
  }

  /**
   * Messages of the navigation mesh module.
   */
  enum MessageKey implements LocalizedMessage {
    /**
     * Bundles use this key through getKey, not as a literal.
     */
    INCORRECT_OBSTACLE_OPTIMIZATION(nextKey()),
    ;

    private final String key;

    MessageKey(String key) {
      this.key = key;
    }

    @Override
    public String getKey() { return key; }
  }
}
