package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Default resources for the navigation mesh module.
 * <p>
 * Keys are taken from the {@link MessageKeys.MessageKey} enum.
 */
@MireMexInternalAPI
public class NavMeshResourceBundle extends ListResourceBundle {
  /**
   * Each row pairs a MessageKey key with its default text. Keys must match the keys the enum
   * generates.
   */
  private Object[][] contents = {
      /*  0: */ {MessageKeys.MessageKey.INCORRECT_OBSTACLE_OPTIMIZATION.getKey(),
            "MireMex detected not entirely correct behavior concerning the free " +
            "space topology in this model. It shouldn't affect the model execution. " +
            "To help us diagnose this behavior and improve the free space algorithms, " +
            "please, send this model to our support team, if possible.",
      },
  };

  private static final ResourceBundle bundle;

  static {
    ResourceBundle resourceBundle;
    try {
      // Locale lookup resolves to this class or a locale variant such as the _ru bundle.
      resourceBundle = ResourceBundle.getBundle(NavMeshResourceBundle.class.getCanonicalName());
    } catch (Exception e) {
      // The failure is printed to standard error so class initialization still completes.
      System.err.println(String.format(
          "Error! Couldn't load resources of NavigationMesh internal module: %s: %s",
          e.getClass().getName(),
          e.getMessage()));

      //fallback bundle that answers every key with "<key>",
      //so lookups never fail with MissingResourceException
      resourceBundle = new ResourceBundle() {
            // Keys cannot be enumerated; getKeys returns null.
            public Enumeration<String> getKeys() {
                return null;
            }

            protected Object handleGetObject(String key) {
                return "<" + key + ">";
            }

            public String toString() {
                return "NONEXISTENT_BUNDLE";
            }
        };
    }

    bundle = resourceBundle;
  }

  /**
   * Loads the text message for the key.
   *
   * @param key key from the {@link MessageKeys.MessageKey} enum
   * @return String loaded from resource bundle for the key
   */
  static String lookup(String key) { return bundle.getString(key); }

  /**
   * Formats the message template for the key using {@code String.format}.
   *
   * @param key key from the {@link MessageKeys.MessageKey} enum
   * @param args Arguments referenced by the format specifiers in the format string
   * @return String
   */
  static String format(String key, Object... args) {
    // Throws if the args don't fit the template's format specifiers. The fallback template "<key>"
    // has no specifiers.
    return String.format(lookup(key), args);
  }

  @Override
  protected Object[][] getContents() {
    return contents;
  }
}
