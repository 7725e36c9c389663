// Stand-in for the simulation engine (host): ViewArea.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import java.io.Serializable;

public class ViewArea implements Serializable {
    private final Agent owner;
    private final String title;
    private final double x, y, width, height;

    public ViewArea(Agent owner, String title, double x, double y, double width, double height) {
        this.owner = owner;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
