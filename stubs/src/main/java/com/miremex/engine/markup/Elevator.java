// Stand-in for the simulation engine (host): elevator markup.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

public class Elevator extends MarkupShape {
    /** A call of the elevator from a level. */
    public interface Call<T extends Agent> {
        Level getLevel();

        ElevatorDirection getDirection();

        List<T> getWaitingPeds();
    }
}
