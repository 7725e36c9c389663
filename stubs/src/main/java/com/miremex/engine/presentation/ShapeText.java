// Stand-in for the simulation engine (host): ShapeText.
package com.miremex.engine.presentation;

import java.awt.Color;
import java.awt.Font;

public class ShapeText extends Shape {
    private String text = "";
    private Font font;
    private Color color;

    public ShapeText() {
    }

    public ShapeText(ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double rotation,
            Color color, String text, Font font, TextAlignment alignment) {
        setPos(x, y);
        this.color = color;
        this.text = text;
        this.font = font;
        this.alignment = alignment;
    }

    /** Shows {@code value} as text (its string form). */
    public void setText(Object value) {
        this.text = String.valueOf(value);
    }

    public String getText() {
        return text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    private TextAlignment alignment = TextAlignment.ALIGNMENT_LEFT;

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
