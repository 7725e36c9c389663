/*
 * Holds the fixed drawing values of one car's marker: the car, colour, radius and line width, all
 * set once in the constructor and serializable.
 */
package com.miremex.libraries.road;

import java.awt.Color;
import java.io.Serializable;

/**
 * A ring the highlighter draws around a car: centred on the car's position, of the given radius
 * and line width (network length units) and colour.
 */
class CarMarker implements Serializable {
    final Car_xjal car;
    final Color color;
    final double radius;
    final double lineWidth;

    CarMarker(Car_xjal car, Color color, double radius, double lineWidth) {
        this.car = car;
        this.color = color;
        this.radius = radius;
        this.lineWidth = lineWidth;
    }

    private static final long serialVersionUID = 1L;
}
