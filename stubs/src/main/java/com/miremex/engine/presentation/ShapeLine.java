// Stand-in for the simulation engine (host): ShapeLine.
package com.miremex.engine.presentation;

import java.awt.Color;

public class ShapeLine extends Shape {
    private Color color;
    private double endX, endY;

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setEndX(double endX) {
        this.endX = endX;
    }

    public void setEndY(double endY) {
        this.endY = endY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }
}
