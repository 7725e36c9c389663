/*
 * Holds a label's position, text and look as public mutable fields, defaulting to font scale 1,
 * black and left alignment.
 */
package com.miremex.libraries.road;

import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.io.Serializable;

class TextLabel implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vec2D position;
    public String text;
    public double fontScale = 1;
    public Color color = UtilitiesColor.black;
    public TextAlignment alignment = TextAlignment.ALIGNMENT_LEFT;
}
