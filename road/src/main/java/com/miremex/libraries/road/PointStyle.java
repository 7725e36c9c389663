/*
 * Holds a drawing position, colour and size for one point, all public and mutable.
 */
package com.miremex.libraries.road;

import java.awt.Color;
import java.io.Serializable;

class PointStyle implements Serializable {
    public Vec2D position;
    public Color color;
    public double size;
    private static final long serialVersionUID = 1L;
}
