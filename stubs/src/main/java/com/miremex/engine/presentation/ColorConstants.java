// Stand-in for the simulation engine (host): named colors.
package com.miremex.engine.presentation;

import java.awt.Color;

public interface ColorConstants {
    Color black = Color.BLACK;
    Color white = Color.WHITE;
    Color red = new Color(0xFF0000);
    Color blue = new Color(0x0000FF);
    Color lime = new Color(0x00FF00);
    Color green = new Color(0x008000);
    Color cyan = new Color(0x00FFFF);
    Color magenta = new Color(0xFF00FF);
    Color orange = new Color(0xFFA500);
    Color purple = new Color(0x800080);
    Color silver = new Color(0xC0C0C0);
    Color tomato = new Color(0xFF6347);
    Color dodgerBlue = new Color(0x1E90FF);
    Color lightSteelBlue = new Color(0xB0C4DE);
    Color saddleBrown = new Color(0x8B4513);
    Color RED = red;
    Color BLUE = blue;
    Color LIME = lime;
}
