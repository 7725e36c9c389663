// Stand-in for the simulation engine (host): color helpers and the named colors.
package com.miremex.engine.presentation;

import java.awt.Color;

public class UtilitiesColor implements ColorConstants {
    /** The color with each RGB component multiplied by {@code factor}, alpha kept. */
    public static Color darker(Color c, double factor) {
        return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor), (int) (c.getBlue() * factor), c.getAlpha());
    }

    /** The color {@code fraction} (0 to 1) of the way from {@code from} to {@code to}, alpha included. */
    public static Color lerpColor(double fraction, Color from, Color to) {
        return new Color(lerp(fraction, from.getRed(), to.getRed()), lerp(fraction, from.getGreen(), to.getGreen()),
                lerp(fraction, from.getBlue(), to.getBlue()), lerp(fraction, from.getAlpha(), to.getAlpha()));
    }

    private static int lerp(double fraction, int from, int to) {
        return (int) Math.round(from + (to - from) * fraction);
    }

    /** Color number {@code index} of {@code count} spread evenly over the hue circle. */
    public static Color spectrumColor(int index, int count) {
        return Color.getHSBColor((float) index / Math.max(1, count), 1f, 1f);
    }
}
