// Stand-in for the simulation engine (host): color helpers and the named colors.
package com.miremex.engine.presentation;

import java.awt.Color;

public class UtilitiesColor implements ColorConstants {
    /** The color with each RGB component multiplied by {@code factor}, alpha kept. */
    public static Color darker(Color c, double factor) {
        return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor), (int) (c.getBlue() * factor), c.getAlpha());
    }

    /** Color number {@code index} of {@code count} spread evenly over the hue circle. */
    public static Color spectrumColor(int index, int count) {
        return Color.getHSBColor((float) index / Math.max(1, count), 1f, 1f);
    }
}
