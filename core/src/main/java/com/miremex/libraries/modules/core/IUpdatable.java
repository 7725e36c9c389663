/*
 * Anything that can be advanced by a call to update with no arguments.
 */
package com.miremex.libraries.modules.core;

public interface IUpdatable {
    void update();
}
