/*
 * Gives other rail code one static entry point for reading and driving a train agent: its cars and
 * length, speed settings, position on tracks, target and route, yard and settings, switch links,
 * and commands that start, stop or shape its motion. No state is kept here. Each helper fetches
 * the extension again through getExtension and returns or forwards the result untouched, so every
 * rule on values and call order is TrainExtension's own.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;

/**
 * Static helpers that forward each call to the TrainExtension attached to the agent. Every method
 * assumes the agent carries one.
 */
class TrainAgents {

    /**
     * Every other helper goes through this lookup, keyed by the TrainExtension class, so any
     * change to how the extension is found changes all of them at once.
     */
    static TrainExtension getExtension(Agent agent) {
        // The cast assumes the extension stored under this key is a TrainExtension.
        return (TrainExtension) agent.ext(TrainExtension.class);
    }

    /**
     * The extension is looked up first and that same instance is handed to removeExt_xjal, so the
     * object removed is the one the other helpers were reaching.
     */
    static void removeExtension(Agent agent) {
        // After removal, the other helpers here no longer reach an extension for this agent.
        agent.removeExt_xjal(getExtension(agent));
    }

    /**
     * Reports size() from the extension, which is a different value from getLength below.
     */
    static int getSize(Agent agent) {
        return getExtension(agent).size();
    }

    static double getLength(Agent agent) {
        return getExtension(agent).getLength();
    }

    static boolean isEmpty(Agent agent) {
        return getExtension(agent).isEmpty();
    }

    /**
     * getFirst and getLast call different extension methods from getHeadCar, getNextCar and
     * getTailCar further down.
     */
    static Agent getFirst(Agent agent) {
        return getExtension(agent).getFirst();
    }

    static Agent getLast(Agent agent) {
        return getExtension(agent).getLast();
    }

    /**
     * The index is passed on as given; its valid range and what happens outside it are decided in
     * TrainExtension.getCar.
     */
    static Agent getCar(Agent agent, int index) {
        return getExtension(agent).getCar(index);
    }

    static void reset(Agent agent) {
        getExtension(agent).reset();
    }

    /**
     * Setters store nothing in this class. A value set here is read back by the matching getter
     * through the same extension lookup.
     */
    static void setCruiseSpeed(Agent agent, double cruiseSpeed) {
        getExtension(agent).setCruiseSpeed(cruiseSpeed);
    }

    static double getCruiseSpeed(Agent agent) {
        return getExtension(agent).getCruiseSpeed();
    }

    static void setAcceleration(Agent agent, double acceleration) {
        getExtension(agent).setAcceleration(acceleration);
    }

    static double getAcceleration(Agent agent) {
        return getExtension(agent).getAcceleration();
    }

    static void setDeceleration(Agent agent, double deceleration) {
        getExtension(agent).setDeceleration(deceleration);
    }

    static double getDeceleration(Agent agent) {
        return getExtension(agent).getDeceleration();
    }

    static boolean isMoving(Agent agent) {
        return getExtension(agent).isMoving();
    }

    static Agent getHeadCar(Agent agent) {
        return getExtension(agent).getHeadCar();
    }

    static Agent getNextCar(Agent agent) {
        return getExtension(agent).getNextCar();
    }

    static Agent getTailCar(Agent agent) {
        return getExtension(agent).getTailCar();
    }

    /**
     * setVelocity and accelerateTo reach separate extension methods; this class adds no ramp or
     * check of its own to either.
     */
    static void setVelocity(Agent agent, double velocity) {
        getExtension(agent).setVelocity(velocity);
    }

    static double getVelocity(Agent agent) {
        return getExtension(agent).getVelocity();
    }

    static void accelerateTo(Agent agent, double speed) {
        getExtension(agent).accelerateTo(speed);
    }

    static boolean getDirection(Agent agent) {
        return getExtension(agent).getDirection();
    }

    static double getDistanceDriven(Agent agent) {
        return getExtension(agent).getDistanceDriven();
    }

    static void resetDistanceDriven(Agent agent) {
        getExtension(agent).resetDistanceDriven();
    }

    /**
     * The front flag is passed through unchanged; TrainExtension decides which end it selects.
     */
    static RailwayTrack getTrack(Agent agent, boolean front) {
        return getExtension(agent).getTrack(front);
    }

    /**
     * Like getTrack, this forwards the front flag as given, and getOrientation and
     * isForwardOnTrack below do the same.
     */
    static double getOffset(Agent agent, boolean front) {
        return getExtension(agent).getOffset(front);
    }

    static boolean getOrientation(Agent agent, boolean front) {
        return getExtension(agent).getOrientation(front);
    }

    static boolean isForwardOnTrack(Agent agent, boolean front) {
        return getExtension(agent).isForwardOnTrack(front);
    }

    static RailwayTrack getTargetTrack(Agent agent) {
        return getExtension(agent).getTargetTrack();
    }

    static double getTargetOffset(Agent agent) {
        return getExtension(agent).getTargetOffset();
    }

    static double getDistanceToTarget(Agent agent) {
        return getExtension(agent).getDistanceToTarget();
    }

    static Route getRoute(Agent agent) {
        return getExtension(agent).getRoute();
    }

    /**
     * Returns the network view of the yard; getYard below returns the RailYard_xjal object
     * instead.
     */
    static RailwayNetwork getRailYard(Agent agent) {
        return getExtension(agent).getRailYard();
    }

    /**
     * Returns the RailYard_xjal object, unlike getRailYard above, which returns the
     * RailwayNetwork.
     */
    static RailYard_xjal getYard(Agent agent) {
        return getExtension(agent).getYard();
    }

    static RailSettings getSettings(Agent agent) {
        return getExtension(agent).getSettings();
    }

    static void highlight(Agent agent, boolean on) {
        getExtension(agent).highlight(on);
    }

    /**
     * linkSwitch and unlinkSwitch take the same track and switch pair.
     */
    static void linkSwitch(Agent agent, RailTrackImpl track, RailSwitchImpl sw) {
        getExtension(agent).linkSwitch(track, sw);
    }

    static void unlinkSwitch(Agent agent, RailTrackImpl track, RailSwitchImpl sw) {
        getExtension(agent).unlinkSwitch(track, sw);
    }

    /**
     * The entering track, exiting track and switch are passed in that order, matching the
     * extension's own parameter order.
     */
    static void setSwitchPath(Agent agent, RailTrackImpl enter, RailTrackImpl exit, RailSwitchImpl sw) {
        getExtension(agent).setSwitchPath(enter, exit, sw);
    }

    /**
     * stop, enterTrack and startTrain forward motion commands one to one; this class adds no
     * checks before them.
     */
    static void stop(Agent agent) {
        getExtension(agent).stop();
    }

    static void enterTrack(Agent agent, RailTrackImpl track) {
        getExtension(agent).enterTrack(track);
    }

    static void startTrain(Agent agent) {
        getExtension(agent).startTrain();
    }

    static TrainMoveTo getMoveTo(Agent agent) {
        return getExtension(agent).getMoveTo();
    }

    static void resetMove(Agent agent) {
        getExtension(agent).resetMove();
    }

    /**
     * The target distance goes to the extension unchanged, with no range check here.
     */
    static void setTargetDistance(Agent agent, double targetDistance) {
        getExtension(agent).setTargetDistance(targetDistance);
    }

    /**
     * step, dv, dtsec and vfinal are forwarded unchanged; their meaning is defined by
     * TrainExtension.setSpeedProfile.
     */
    static void setSpeedProfile(Agent agent, int step, double dv, double dtsec, double vfinal) {
        getExtension(agent).setSpeedProfile(step, dv, dtsec, vfinal);
    }

}
