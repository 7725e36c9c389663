// Stand-in for the simulation engine (host): GISPoint.
package com.miremex.engine.markup;

import com.miremex.engine.Position;
import java.io.Serializable;

public class GISPoint implements INode, Serializable {
    private final String name;
    private final double latitude, longitude;

    public GISPoint(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Writes latitude into x and longitude into y (z = 0). */
    public Position getLocation(Position out) {
        Position p = out != null ? out : new Position();
        p.x = latitude;
        p.y = longitude;
        p.z = 0;
        return p;
    }

    /** Every position of a point is the point itself. */
    public Position getPosition(int index, int count, Position out) {
        return getLocation(out);
    }
}
