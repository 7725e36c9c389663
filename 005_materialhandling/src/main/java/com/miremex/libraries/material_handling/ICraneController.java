/*
 * Crane controller contract: build the controller, return a crane's seizer Agent, and test whether
 * a crane reaches a point.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

public interface ICraneController {

    void build();

    Agent getSeizer(Crane crane);

    boolean isAccessible(Crane crane, Point point);

}
