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
    Color gray = new Color(0x808080);
    Color maroon = new Color(0x800000);
    Color darkOliveGreen = new Color(0x556B2F);
    Color gold = new Color(0xFFD700);
    Color deepSkyBlue = new Color(0x00BFFF);
    Color yellowGreen = new Color(0x9ACD32);
    Color yellow = new Color(0xFFFF00);
    Color oliveDrab = new Color(0x6B8E23);
    Color mediumOrchid = new Color(0xBA55D3);
    Color forestGreen = new Color(0x228B22);
    Color royalBlue = new Color(0x4169E1);
    Color mediumPurple = new Color(0x9370DB);
    Color limeGreen = new Color(0x32CD32);
    Color darkOrange = new Color(0xFF8C00);
    Color teal = new Color(0x008080);
    Color sienna = new Color(0xA0522D);
    Color seaGreen = new Color(0x2E8B57);
    Color peru = new Color(0xCD853F);
    Color navy = new Color(0x000080);
    Color crimson = new Color(0xDC143C);
    Color cornflowerBlue = new Color(0x6495ED);
    Color blueViolet = new Color(0x8A2BE2);
    Color RED = red;
    Color BLUE = blue;
    Color LIME = lime;
    Color CORNFLOWER_BLUE = cornflowerBlue;
}
