package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Collection of low level tugger-related utility functions.
 *
 */
class TuggerUtils
{

    /**
     * Validates that agent is at the leader position. If not throws RuntimeException.
     * @param agent
     */
    static void validateLeader(Agent agent)
    {
        // Checks only in debug mode; otherwise this method does nothing, even if the agent is a
        // trailer.
        if (MHLLogger.DEBUG && hasLeader(agent))
            throw new RuntimeException("Internal error: expecting leader but got trailer");
    }

    /**
     * Check if agent assumes trailer position and therefore has leader assigned
     * @param agent
     * @return
     */
    static boolean hasLeader(Agent agent)
    {
        // An agent counts as having a leader exactly when it has a trailer delegate.
        if (TrailerDelegate.findTrailer(agent) != null)
            return true;
        else
            return false;
    }

    /**
     * Checks if agent exists and can be a tugger (pulling other trailer agents)
     * @param agent
     * @return
     */
    static boolean isTuggerAgent(Agent agent)
    {
        // A null agent or an agent without a transporter extension is never a tugger.
        if (agent != null && isTugger(TransporterExtension.tryExt(agent)))
            return true;
        else
            return false;
    }

    /**
     * Checks if transporter extension can be a tugger (pulling other trailer agents)
     * @param ext
     * @return
     */
    static boolean isTugger(TransporterExtension ext)
    {

        // The fleet must be set and marked as a tugger fleet; an extension with no fleet yet
        // returns false.
        if (ext != null && ext.getFleet() != null && ext.getFleet().isTugger)
            return true;
        else
            return false;
    }

    /**
     * Checks if agents assumes leader position and pulls trailers
     *
     * @param agent
     * @return
     */
    static boolean hasTrailers(Agent agent)
    {
        return hasTrailers(TransporterExtension.tryExt(agent));
    }

    /**
     * Checks if transporter extension assumes leader position and pulls trailers
     *
     * @param ext
     * @return
     */
    static boolean hasTrailers(TransporterExtension ext)
    {
        if (getNumberOfTrailers(ext) > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns number of trailers behind this agent. Positive for agents assuming leader position. 0 otherwise
     * @param ext
     * @return
     */
    static int getNumberOfTrailers(TransporterExtension ext)
    {
        // Agents outside a tugger fleet report 0 whatever count their extension holds.
        if (ext != null && ext.getFleet() != null && ext.getFleet().isTugger)
            return ext.getNumberOfTrailers();
        else
            return 0;
    }

    /**
     * Returns number of trailers behind this agent. Positive for agents assuming leader position. 0 otherwise
     * @param agent
     * @return
     */
    static int getNumberOfTrailers(Agent agent)
    {
        return getNumberOfTrailers(TransporterExtension.tryExt(agent));
    }

    /**
     * Returns the leader for the agent in the trailer position
     * @param agent
     * @return
     */
    static Agent getLeader(Agent agent)
    {
        TrailerDelegate ext = TrailerDelegate.findTrailer(agent);
        // Null for agents that are not trailers.
        return ext != null ? ext.getLeaderAgent() : null;
    }

    /**
     * Returns stream of trailer agents attached to this agent.
     *
     * @param agent
     * @return
     */
    static Stream<Agent> getTrailersStream(Agent agent)
    {
        return getTrailersStream(TransporterExtension.tryExt(agent));
    }

    /**
     * Returns stream of trailer agents attached to this leader agent.
     * @param tugger
     * @return
     */
    static Stream<Agent> getTrailersStream(TransporterExtension tugger)
    {
        // Non-tugger or null extensions yield an empty stream, so callers can stream without null
        // checks.
        if (tugger != null && tugger.getFleet() != null && tugger.getFleet().isTugger)
            return tugger.getTrailers().stream();
        else
            return Stream.empty();
    }

    /**
     * Returns the trailer in specified offset behind this agent
     * @param leader
     * @param offset
     * @return
     */
    static TrailerDelegate findTrailer(Agent leader, double offset)
    {
        // Offsets are matched by exact double equality. Throws NoSuchElementException if the agent
        // is not a tugger or no trailer has that offset.
        return getTrailersStream(leader)
           .map(TrailerDelegate::getTrailer)
           .filter(t -> t.getOffset() == offset)
           .findFirst()
           .orElseThrow();
    }

    /**
     * Returns the trailer in specified offset behind this agent
     * @param leader
     * @param offset
     * @return
     */
    static TrailerDelegate findTrailer(TransporterExtension leader, double offset)
    {
        // Same exact-match and throw rules as the Agent overload.
        return getTrailersStream(leader)
            .map(TrailerDelegate::getTrailer)
            .filter(t -> t.getOffset() == offset)
            .findFirst()
            .orElseThrow();
    }

    /**
     * Returns leader for trailer and itself for non-trailer agents
     *
     * @param e
     * @return
     */
    static Agent resolveAgent(LineGuidedVisionProcessor.AgentVisibility e)
    {
        var agent = e.getAgent();
        // For a flagged record the agent is replaced by its leader, which is null if the agent has
        // no trailer delegate.
       if (hasLeader(agent))
            agent = TuggerUtils.getLeader(agent);
        return agent;
    }

    /**
     * @return Returns a collection of trailers attached to this tugger or empty collection
     */
    static Collection<Agent> getTrailers(Agent agent)
    {
        return getTrailers(TransporterExtension.tryExt(agent));
    }

    /**
     * @return Returns a collection of trailers attached to this tugger or empty collection
     */
    static Collection<Agent> getTrailers(TransporterExtension ext)
    {
        // An empty list is returned instead of null for non-tuggers.
        if (ext != null && ext.getFleet() != null && ext.getFleet().isTugger)
            return ext.getTrailers();
        else
            return Collections.emptyList();
    }

    /**
     * Returns remaining distance to specified marking from the position on current tugger route
     * @param marking
     * @param ext
     * @param motionData - current agents motion data passed as cache
     * @return
     */
    static Optional<Double> findDistanceToElement(INetworkMarkupElement marking, TransporterExtension ext, LineGuidedTransporterData motionData)
    {
        List<RouteData> routes = ext.tugger().getCachedRouteData();
        double total = 0;
        double distance = 0, currentDistance = 0;
        // Routes and their movements are scanned from last to first, so the last occurrence of the
        // marking on the cached route is the one measured.
        for (int i = routes.size() - 1; i >= 0; --i)
        {
            RouteData rd = routes.get(i);
            distance += rd.distance(AgentConstants.METER);
            double[] cumDistances = MaterialHandlingUtils.getCumulativeDistances(rd);

            List<IMovement> moves = rd.getMovements();
            for (int j = moves.size() - 1; j >= 0; --j)
            {
                if (moves.get(j).getNetworkElement().equals(marking))
                    return Optional.of(motionData.getMotionInfo().getTraveled() + distance - cumDistances[j]);
            }
        }
        // Empty when the marking does not appear on any cached route.
        return Optional.empty();
    }

    /**
     * Returns total length for the agent if it is a tugger (a leader for a train).
     *
     * @param agent
     * @param units
     * @return
     */
    static double getTotalLength(Agent agent, LengthUnits units)
    {
        if (agent == null)
            return 0.0;

        // An agent without a fleet may be a trailer; the train is then measured from its leader.
        TransporterExtension tugger = agent.tryExt(TransporterExtension.class);
        if (tugger == null || tugger.getFleet() == null)
        {
            Agent leader = TuggerUtils.getLeader(agent);
            if (leader != null)
                tugger = leader.ext(TransporterExtension.class);
        }

        // With no extension and no leader, only the agent's own length is returned.
        if (tugger != null)
            return getTotalLength(tugger, units);
        else
            return agent.getLength(units);
    }

    /**
     * Returns total length of the agent taking into account the length of each trailer
     * @param ext
     * @param units
     * @return
     */
    static double getTotalLength(TransporterExtension ext, LengthUnits units)
    {
        if (ext == null)
            return 0.0;

        double length = ext.getAgent().getLength(units);

        if (isTugger(ext))
        {
            // One gap is added per trailer, including the gap between the tugger and the first
            // trailer. Example: tugger 3 m, two 2 m trailers, gap 0.5 m gives 3 + 2.5 + 2.5 = 8 m.
            double tuggerTrailerGap = ext.getFleet().tuggerTrailerGap(units);
            length += getTrailersStream(ext)
                .mapToDouble(t -> t.getLength(units) + tuggerTrailerGap)
                .sum();
        }

        return length;

    }

    /**
     * Returns half of maximum width of leader and all trailers.
     * May return 0 if there are agents with unspecified width.
     *
     * @param ext
     * @return
     */
    static double getHalfWidth(TransporterExtension ext)
    {
        double agentMax = ext.getWidth(AgentConstants.METER) * 0.5;
        // With no trailers max() is empty and the trailer half-width is 0, so only the leader
        // counts. Example: leader 1.2 m, trailers 1.0 and 1.6 m gives max(0.6, 0.8) = 0.8 m.
        double trailerMax = ext.getTrailers().stream()
            .mapToDouble(t->t.getWidth(AgentConstants.METER))
            .max()
            .orElse(0) * 0.5;
        return Math.max(agentMax, trailerMax);
    }

    /**
     * Returns trailer and leader half-width extended in the case if the transporter has load
     * @param ext
     * @return
     */
    static double getExtendedHalfWidth(TransporterExtension ext)
    {
        double loadWidth = 0.0;
        // Load width is added only when a fleet is assigned, and it is added in full, not halved.
        if (ext.getFleet() != null)
           loadWidth = ext.getTransportedAgents().stream().mapToDouble(agent -> agent.getWidth(AgentConstants.METER)).max().orElse(0);
        return getHalfWidth(ext) + loadWidth;
    }

    /**
     * Returns position rotating a base position around another position
     *
     * @param base position to rotate
     * @param pivot position of the pivot
     * @param offsetAngle additional angle to rotate the base position
     * @return
     */
    static Position rotatePosition(Position base, Position pivot, double offsetAngle)
    {
        // Copies are made because rotatePoint modifies its first argument; base and pivot stay
        // unchanged.
        Point p = new Point(base.getX(), base.getY(), base.getZ());
        Point o = new Point(pivot.getX(), pivot.getY(), pivot.getZ());
        var res = new Position(rotatePoint(p, o, offsetAngle));
        // Heading turns by the same angle as the location, so the orientation relative to the
        // pivot is kept.
        res.rotation = base.getRotation() + offsetAngle;
        return res;
    }

    /**
     * Rotates base point around pivot point by the given angle. The base point is modified and returned.
     *
     * @param base
     * @param pivot
     * @param angle
     * @return
     */
    static Point rotatePoint(Point base, Point pivot, double angle)
    {

        // Angle is in radians. Z is not touched. Example: base (1,0), pivot (0,0), angle pi/2
        // gives (0,1).
        double s = Math.sin(angle);
        double c = Math.cos(angle);
        Point res = base;

        // translate base point back to origin:
        double dx = base.getX() - pivot.getX();
        double dy = base.getY() - pivot.getY();

        // rotate point
        double xnew = dx * c - dy * s;
        double ynew = dx * s + dy * c;

        // translate point back:
        res.x = xnew + pivot.getX();
        res.y = ynew + pivot.getY();
        return res;
    }


    /**
     * Returns position rotating a base position to look as another position and setting its coordinates.
     *
     * @param base position to rotate and assign a location
     * @param pivot position to rotate against. Pivot is not modified
     * @return
     */
    static Position alignPosition(Position base, Position pivot)
    {
        // The offset is chosen so that the result's rotation equals the pivot's rotation.
        return rotatePosition(base, pivot,pivot.getRotation() - base.rotation);
    }

    /**
     * Assigns spatial parameters to the trailer and moves it to the leader position.
     * Method does not make trailer register itself with the tugger, this should be done by the trailer.
     *
     * @param leader
     * @param agent
     * @param idx
     * @return
     */
    static TrailerDelegate attachTrailer(TransporterExtension leader, Agent agent, int idx)
    {
        TrailerDelegate trailer = TrailerDelegate.getTrailer(agent);
        trailer.attach(leader.getAgent());
        // The trailer takes the leader's level and space so both are placed in the same space.
        agent.setLevel(leader.getLevel());
        agent.setSpace(leader.getSpace());

        trailer.setTrailerIndex(idx);
        return trailer;
    }

    static boolean isInRestrictedArea(Agent leader, AreaNode area)
    {
        RestrictedAreaData data = TransporterExtension.ext(leader).getFleet().getSettings().getLevelSystem(area.getLevel()).getRestrictedAreaData(area);

        // An area with no restricted-area data for this fleet's level settings is never reported
        // as occupied.
        if (data == null)
            return false;

        Polygon geom = data.getGeometry();
        Geometry boundary = geom.getBoundary();

        Predicate<Agent> locationCheck = a -> {
            var p = GeometryConverter.toJtsPoint(a.getXYZ());
            // Only X and Y are tested. Points inside but within 1e-4 of the edge count as outside,
            // so an agent resting on the boundary does not count as inside.
            if (geom.contains(p) && boundary.distance(p) > 1e-4)
                return true;
            else
                return false;
        };

        // The whole train counts: one trailer inside is enough.
        if (locationCheck.test(leader) || getTrailersStream(leader).anyMatch(locationCheck))
            return true;
        else
            return false;


    }


}
