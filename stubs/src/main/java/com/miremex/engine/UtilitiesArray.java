// Stand-in for the simulation engine (host): array helpers.
package com.miremex.engine;

import java.util.Objects;

public class UtilitiesArray {
    public static boolean arrayContains(Object[] array, Object o) {
        if (array != null) {
            for (Object e : array) {
                if (Objects.equals(e, o)) {
                    return true;
                }
            }
        }
        return false;
    }
}
