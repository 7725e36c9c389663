/*
 * Agent-based crane controller contract: agents are queued per crane, then taken, cancelled or
 * removed. Movement parameters come per agent from a strategy, and one idle safe height applies.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

public interface ICraneControllerOld extends ICraneController {

    void setParameterProvider(Agent agent, CraneMovementStrategy strategy);

    void take(Agent agent);

    void addInQueue(Crane crane, Agent seizer, SeizeCrane seizeCrane);

    void notifyOnRelease(Crane crane);

    void cancel(Agent agent);

    void cancelSeize(Agent agent);

    Agent remove(Agent agent, boolean returnHome);

    void removeFromQueue(Agent agent);

    void updateAnimation(Agent agent);

    @Override
    boolean isAccessible(Crane crane, Point destination);

    void setIdleSafeHeight(double value);

}
