// Stand-in for the simulation engine (host): TextAlignment.
package com.miremex.engine.presentation;

public enum TextAlignment {
    ALIGNMENT_LEFT, ALIGNMENT_CENTER, ALIGNMENT_RIGHT
}
