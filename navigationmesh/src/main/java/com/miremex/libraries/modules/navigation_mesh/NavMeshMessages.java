/*
 * Supplies message keys for the navigation mesh module and turns them into text through
 * NavMeshResourceBundle. Enum constants take their keys from a shared counter when they are
 * created, so each key depends on the order of creation.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
final class NavMeshMessages {

    private static int counter = 0;

    static String nextId() {
        // Post-increment returns the current value, so the first call yields "0" and the next "1".
        return String.valueOf(counter++);
    }

    @MireMexInternalAPI
    interface Message {

        String key();

        default String getText() {
            return NavMeshResourceBundle.lookup(key());
        }

        default String format(Object... args) {
            return NavMeshResourceBundle.format(key(), args);
        }
    }

    enum ObstacleMessage implements Message {

        /**
         * The key is assigned during enum initialization, for example "0" if no earlier nextId
         * call happened.
         */
        INCORRECT_OBSTACLE_OPTIMIZATION(NavMeshMessages.nextId());

        private final String text;

        ObstacleMessage(String text) {
            this.text = text;
        }

        @Override
        public String key() {
            return text;
        }
    }
}
