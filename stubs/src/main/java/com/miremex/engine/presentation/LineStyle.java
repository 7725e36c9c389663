// Stand-in for the simulation engine (host): LineStyle.
package com.miremex.engine.presentation;

public enum LineStyle {
    LINE_STYLE_SOLID, LINE_STYLE_DOTTED, LINE_STYLE_DASHED
}
