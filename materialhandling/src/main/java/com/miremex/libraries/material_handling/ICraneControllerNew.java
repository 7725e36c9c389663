/*
 * Extends the crane controller with a request and task API. Factory methods build seize requests,
 * release requests, movement tasks and wait tasks from a crane, an owner or seizer, target data
 * and a done listener. registerSeizeRequest, registerReleaseRequest and addTask take those
 * objects, and the two discard methods drop work by owner. attachAgent and detachAgent bind or
 * unbind an agent on a crane.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

public interface ICraneControllerNew extends ICraneController {

    /**
     * Takes the CraneTargetControl type that createSeizeRequest returns.
     */
    void registerSeizeRequest(CraneTargetControl item);

    /**
     * Takes the ICraneReleaseRequest type that createReleaseRequest returns.
     */
    void registerReleaseRequest(ICraneReleaseRequest item);

    /**
     * owner is typed Object, matching the Object owner and seizer parameters of the task
     * factories.
     */
    void discardAssociatedTasks(Object owner);

    void discardSeizeRequests(Object owner);

    /**
     * Accepts any CraneCargoControl; ICraneMovementTask and ICraneWaitTask both extend it, so the
     * result of every task factory fits here.
     */
    void addTask(CraneCargoControl movement);

    boolean hasNoTasksFor(Crane crane);

    void attachAgent(Crane crane, Agent agent, boolean keepOrientation);

    void detachAgent(Crane crane, boolean keepOrientation);

    /**
     * priority is a double; the overload below leaves it out.
     */
    CraneTargetControl createSeizeRequest(Agent seizer,
                                          Crane crane,
                                          Point target,
                                          Point hookOffset,
                                          ICraneRequestDoneListener listener,
                                          double priority);

    /**
     * Same as the overload above, but without the priority argument.
     */
    CraneTargetControl createSeizeRequest(Agent seizer,
                                          Crane crane,
                                          Point target,
                                          Point hookOffset,
                                          ICraneRequestDoneListener listener);

    /**
     * Here the seizer is an Object, whereas createSeizeRequest requires an Agent.
     */
    ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset,
                                                 Point target, double safeHeight, ICraneRequestDoneListener listener);

    ICraneMovementTask createWithAgentMovementTask(Crane crane,
                                                   Object owner,
                                                   double offset,
                                                   Point target,
                                                   double safeHeight,
                                                   ICraneRequestDoneListener listener);

    /**
     * Overloads taking moveTime add the movement time after safeHeight. Keep the
     * three doubles in this order.
     */
    ICraneMovementTask createToSeizeMovementTask(Crane crane,
                                                 Object seizer,
                                                 double offset,
                                                 Point target,
                                                 double safeHeight,
                                                 double moveTime,
                                                 ICraneRequestDoneListener listener);

    /**
     * safeHeight and moveTime are both double, so swapping them still compiles.
     */
    ICraneMovementTask createWithAgentMovementTask(Crane crane,
                                                   Object owner,
                                                   double offset,
                                                   Point target,
                                                   double safeHeight,
                                                   double moveTime,
                                                   ICraneRequestDoneListener listener);

    ICraneMovementTask createManualMovementTask(Crane crane,
                                                Object owner,
                                                double offset,
                                                Point target,
                                                double safeHeight,
                                                ICraneRequestDoneListener listener);

    /**
     * Takes no target or offset, only a safe height and a listener.
     */
    ICraneMovementTask createHomeMovementTask(Crane crane,
                                              Object owner,
                                              double safeHeight,
                                              ICraneRequestDoneListener listener);

    /**
     * Has no listener parameter, unlike every other factory here.
     */
    ICraneWaitTask createWaitTask(Crane crane, Object owner);

    /**
     * Owner is an Agent here, not an Object as in the task factories; the returned
     * ICraneReleaseRequest offers getAgent.
     */
    ICraneReleaseRequest createReleaseRequest(Agent owner, Crane crane, ICraneRequestDoneListener listener);

}
