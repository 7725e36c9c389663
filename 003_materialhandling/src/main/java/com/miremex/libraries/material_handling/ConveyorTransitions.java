/*
 * Precomputes, for one transitional conveyor node, how each connected conveyor meets its
 * transition path and which transition ends face each other. For every connection it records a
 * forward end and a reverse end, each holding a conveyor direction, a transition direction and an
 * angle taken from the transition path's start rotation. It then links forward and reverse ends of
 * different transitions whose angles agree. Callers look up ends with transferBetween and
 * getOpposite and apply or test directions through TransitionEnd, while the visitor methods pass
 * conveyor data for the connected conveyors or their transition paths to a TransferVisitor.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransitionalNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ConveyorTransitions implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The settings, the node and both end maps are transient, so default Java serialization leaves
     * them out, while oppositeEnds is written together with the TransitionEnd objects it holds.
     */
    @MireMexCustomSerialization
    private final transient MHLSettings settings;
    @MireMexCustomSerialization
    private final transient ConveyorTransitionalNode<?> node;
    /**
     * Keyed by connected conveyor; LinkedHashMap keeps the node's connection order when iterating.
     */
    @MireMexCustomSerialization
    private final transient Map<ConveyorPath<?>, ConveyorTransitions.TransitionEnd> forwardEnds = new LinkedHashMap();
    @MireMexCustomSerialization
    private final transient Map<ConveyorPath<?>, ConveyorTransitions.TransitionEnd> reverseEnds = new LinkedHashMap();
    /**
     * Symmetric map in which each linked end maps to its partner and back. TransitionEnd keeps
     * Object identity for equals, so lookups need the same instances that are stored in
     * forwardEnds and reverseEnds.
     */
    private final Map<ConveyorTransitions.TransitionEnd, ConveyorTransitions.TransitionEnd> oppositeEnds = new LinkedHashMap();

    ConveyorTransitions(MHLSettings settings, ConveyorTransitionalNode<?> node) {
        this.settings = settings;
        this.node = node;
        // Ends are built in the constructor, so every map is complete before any lookup.
        this.initEnds();
    }

    /**
     * Both getters return the live values view of forwardEnds; reverse ends are reachable only
     * through getOpposite or transferBetween.
     */
    Collection<ConveyorTransitions.TransitionEnd> getEnds() {
        return this.forwardEnds.values();
    }

    Collection<ConveyorTransitions.TransitionEnd> getEndList() {
        return this.forwardEnds.values();
    }

    /**
     * Returns null for an end that has no matching opposite.
     */
    ConveyorTransitions.TransitionEnd getOpposite(ConveyorTransitions.TransitionEnd end) {
        return (ConveyorTransitions.TransitionEnd)this.oppositeEnds.get(end);
    }

    void applyToForward(TransferVisitor visitor) {
        for (ConveyorPath<?> path : (List<ConveyorPath<?>>) (List) this.node.getConnections()) {
            this.settings.getConveyorData(path).accept(visitor);
        }

    }

    /**
     * Unlike applyToForward, this visits the conveyor data of each connection's transition path
     * rather than that of the connected conveyor.
     */
    void applyToReverse(TransferVisitor visitor) {
        for (ConveyorPath<?> path : (List<ConveyorPath<?>>) (List) this.node.getConnections()) {
            ConveyorPath<?> transitionPath = this.node.getTransition(path);
            this.settings.getConveyorData(transitionPath).accept(visitor);
        }

    }

    ConveyorTransitions.TransitionPair transferBetween(ConveyorPath<?> from, ConveyorPath<?> to) {
        // from is looked up among the forward ends and to among the reverse ends, so the pair
        // joins the end that carries items toward the node with the end that carries them away.
        ConveyorTransitions.TransitionEnd fromEnd = (ConveyorTransitions.TransitionEnd)this.forwardEnds.get(from);
        ConveyorTransitions.TransitionEnd toEnd = (ConveyorTransitions.TransitionEnd)this.reverseEnds.get(to);
        if (fromEnd != null && toEnd != null) {
            return new ConveyorTransitions.TransitionPair(fromEnd, toEnd);
        } else {
            // A missing end means one of the conveyors is not a connection of this node; the node
            // builds the exception that is thrown.
            throw this.node.error(String.format("Internal error: Transfer path not found {node=%s, sourcePath=%s, targetPath=%s}", this.node.getName(), from.getName(), to.getName()));
        }
    }

    private void initEnds() {
        for (ConveyorPath<?> path : (List<ConveyorPath<?>>) (List) this.node.getConnections()) {
            ConveyorPath<?> transitionPath = this.node.getTransition(path);
            // Copies the connected conveyor's max speed, in m/s, onto its transition path, which
            // changes that path during construction.
            if (this.node.isTakeSpeedOfConnectedConveyors()) {
                transitionPath.setMaxSpeed(path.getMaxSpeed(AgentConstants.MPS), AgentConstants.MPS);
            }

            // Forward end: the direction is FORWARD when the conveyor ends at this node, i.e. the
            // conveyor direction that carries items toward the node.
            ConveyorDirection direction = path.getTarget() == this.node ? AgentConstants.CONVEYOR_FORWARD : AgentConstants.CONVEYOR_BACKWARD;
            double angle = MhlGeometry.normalizeAnglePositive(transitionPath.getStartPosition().rotation);
            this.forwardEnds.put(path, new ConveyorTransitions.TransitionEnd(path, direction, transitionPath, AgentConstants.CONVEYOR_FORWARD, angle));
            ConveyorDirection directionSource = path.getSource() == this.node ? AgentConstants.CONVEYOR_FORWARD : AgentConstants.CONVEYOR_BACKWARD;
            // The reverse end points the other way: its angle is the forward angle plus π, and its
            // direction is FORWARD when the conveyor starts at this node.
            double reverseAngle = MhlGeometry.normalizeAnglePositive(angle + 3.141592653589793D);
            this.reverseEnds.put(path, new ConveyorTransitions.TransitionEnd(path, directionSource, transitionPath, AgentConstants.CONVEYOR_BACKWARD, reverseAngle));
        }

        // Link ends of different transitions whose angles match
        for (ConveyorTransitions.TransitionEnd forwardEnd : this.forwardEnds.values()) {
            for (ConveyorTransitions.TransitionEnd reverseEnd : this.reverseEnds.values()) {
                // Because a reverse angle is its transition's angle plus π, a match means two
                // transitions start facing opposite ways to within 1e-4 rad; a later match for the
                // same end overwrites an earlier one.
                if (forwardEnd.transitionPath != reverseEnd.transitionPath && Math.abs(MhlGeometry.normalizeAngle(forwardEnd.angle - reverseEnd.angle)) < 1.0E-4D) {
                    this.oppositeEnds.put(forwardEnd, reverseEnd);
                    this.oppositeEnds.put(reverseEnd, forwardEnd);
                }
            }
        }
    }

    /**
     * One side of a transition: a conveyor and its transition path with the direction each must
     * have for this side to be in use, plus the side's normalized angle.
     */
    static class TransitionEnd implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        final transient ConveyorPath<?> path;
        final ConveyorDirection direction;
        @MireMexCustomSerialization
        final transient ConveyorPath<?> transitionPath;
        final ConveyorDirection transitionDirection;
        final double angle;

        TransitionEnd(ConveyorPath<?> path, ConveyorDirection direction, ConveyorPath<?> transitionPath, ConveyorDirection transitionDirection, double angle) {
            this.path = path;
            this.direction = direction;
            this.transitionPath = transitionPath;
            this.transitionDirection = transitionDirection;
            this.angle = angle;
        }

        /**
         * The two apply methods change the direction of a shared conveyor, while the two is
         * methods only test it.
         */
        void applyDirection() {
            this.path.setDirection(this.direction);
        }

        void applyTransitionDirection() {
            this.transitionPath.setDirection(this.transitionDirection);
        }

        boolean isPathDirection() {
            return this.path.getDirection() == this.direction;
        }

        boolean isTransitionDirection() {
            return this.transitionPath.getDirection() == this.transitionDirection;
        }
    }

    static class TransitionPair implements Serializable {
        private static final long serialVersionUID = 1L;
        final ConveyorTransitions.TransitionEnd from;
        final ConveyorTransitions.TransitionEnd to;
        final double angleDifference;

        TransitionPair(ConveyorTransitions.TransitionEnd from, ConveyorTransitions.TransitionEnd to) {
            this.from = from;
            this.to = to;
            // Signed angle between the two ends after normalization; e.g. two ends at equal angles
            // give 0.
            this.angleDifference = MhlGeometry.normalizeAngle(from.angle - to.angle);
        }
    }
}
