/*
 * ENTER or EXIT direction of a restricted-area boundary crossing; inverse swaps the two.
 */
package com.miremex.libraries.modules.level_system;

public enum RestrictedAreaIntersectionType {
    ENTER, EXIT;

    public RestrictedAreaIntersectionType inverse() {
        switch (this) {
            case ENTER:
                return EXIT;
            case EXIT:
                return ENTER;
            default:
                return this;
        }
    }
}
