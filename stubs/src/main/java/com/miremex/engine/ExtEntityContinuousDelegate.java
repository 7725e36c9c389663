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

    /** Where the agent's movement ends (where it stands when it is not moving). */
    public double getTargetX() {
        return getAgent().getTargetPoint().x;
    }

    public double getTargetY() {
        return getAgent().getTargetPoint().y;
    }

    public double getTargetZ() {
        return getAgent().getTargetPoint().z;
    }

    /** Current speed (meters per second): the agent's speed while it moves, else 0. */
    public double getVelocity() {
        return isMoving() ? getAgent().getSpeed() : 0;
    }

    public void setVelocity(double mps) {
        getAgent().setSpeed(mps);
    }

    public void moveTo(double x, double y) {
        getAgent().moveTo(x, y, getAgent().getZ());
    }

    public void moveTo(double x, double y, double z) {
        getAgent().moveTo(x, y, z);
    }

    public void moveTo(Point destination) {
        getAgent().moveTo(destination);
    }

    /** Moves to the point; the stand-in moves agents straight, so the path is not followed. */
    public void moveTo(double x, double y, double z, Path3D path) {
        moveTo(x, y, z);
    }

    public void moveTo(double x, double y, Path2D path) {
        moveTo(x, y);
    }

    public void moveTo(Point destination, Path3D path) {
        moveTo(destination);
    }

    /** Moves to the nearest of the agents. */
    public void moveToNearestAgent(Iterable<? extends Agent> destinations) {
        Agent nearest = null;
        for (Agent a : destinations) {
            if (nearest == null || getAgent().distanceTo(a) < getAgent().distanceTo(nearest)) {
                nearest = a;
            }
        }
        if (nearest != null) {
            moveTo(nearest.getX(), nearest.getY(), nearest.getZ());
        }
    }

    public void jumpTo(double x, double y) {
        getAgent().jumpTo(x, y);
    }

    public void jumpTo(double x, double y, double z) {
        getAgent().jumpTo(x, y, z);
    }

    public void jumpTo(Point destination) {
        getAgent().jumpTo(destination);
    }
}
