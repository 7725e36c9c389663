// Stand-in for the simulation engine (host): base of extensions that pass the calls of an entity moving in continuous space on to the agent's entity extension.
package com.miremex.engine;

/** Speed and movement are the agent's own (see {@link Agent#getSpeed()}); subclasses may answer them instead. */
public abstract class ExtEntityContinuousDelegate<E extends ExtEntity> extends ExtEntityDelegate<E> {
    public ExtEntityContinuousDelegate(Agent agent) {
        super(agent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<E> extClass() {
        return (Class<E>) ExtEntity.class;
    }

    /** Speed in meters per second. */
    public double getSpeed() {
        return getAgent().getSpeed();
    }

    public double getSpeed(SpeedUnits units) {
        return getAgent().getSpeed(units);
    }

    public boolean isMoving() {
        return getAgent().isMoving();
    }
}
