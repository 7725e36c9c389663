/*
 * Static helpers shared by the blocks of this package; the class is never instantiated. They place
 * an entity in a markup's space and save or restore its position, and move or jump an agent to a
 * point measured backwards from a path's last point. They detach agents from block queues, with
 * each removal first calling the block's onAgentDetached. They also read resource units, tasks and
 * seizes through the resource unit extension, and build debug strings and priority codes. Entity
 * and resource state is reached through ext() with the extension classes held in ENTITY_CLASS and
 * RESOURCE_UNIT_EXTENSION_CLASS.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.Path2D;
import com.miremex.engine.Path3D;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.PalletRack;
import com.miremex.engine.markup.PalletRackAccess;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

final class Utils {
    static final boolean DEBUG = false;
    static final Class<ExtEntityImpl> ENTITY_CLASS = ExtEntityImpl.class;
    static final Class<AbstractResourceUnitExtension> RESOURCE_UNIT_EXTENSION_CLASS = AbstractResourceUnitExtension.class;
    static final int MAX_ITEMS = 100;
    static final double INFINITY_THRESHOLD = 1E15;

    /**
     * Throws rather than only being private, so reflection cannot create an instance either.
     */
    private Utils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Object-typed variant of applyMarkup: only an AbstractMarkup moves the agent into the
     * markup's space and sets the in-markup flag to adjustLocation. Any other location, including
     * null, clears the flag and leaves the agent's space as it was.
     */
    static void applyMarkupSpace(ExtEntityImpl entityImpl, Object markup, boolean adjustLocation) {
        if (markup instanceof AbstractMarkup) {
            entityImpl.setInMarkup(adjustLocation);
            entityImpl.getAgent().setSpace(((AbstractMarkup) markup).getSpace());
        } else {
            entityImpl.setInMarkup(false);
        }
    }

    /**
     * Same effect as applyMarkupSpace for an already typed markup, with the space set before the
     * flag; null only clears the flag.
     */
    static void applyMarkup(ExtEntityImpl entityImpl, AbstractMarkup markup, boolean adjustLocation) {
        if (markup != null) {
            entityImpl.getAgent().setSpace(markup.getSpace());
            entityImpl.setInMarkup(adjustLocation);
        } else {
            entityImpl.setInMarkup(false);
        }
    }

    /**
     * Does nothing if either location or entity is null. A fixed location lets the entity
     * extension update its own position; otherwise the updater recomputes the coordinates and the
     * entity's network node reference is cleared.
     */
    static void updateEntityLocation(EntityLocationUpdater entityLocationUpdater, Agent entity, Object location, boolean isFixedLocation) {
        if (location == null || entity == null) {
            return;
        }
        final ExtEntityImpl entityImpl = entity.ext(ENTITY_CLASS);
        if (isFixedLocation) {
            entityImpl.updateFixedLocation();
        } else {
            entityLocationUpdater.updateCoordinates(entity, true);
            entityImpl.setNetworkNode(null);
        }
    }

    /**
     * Removes entity, matched by identity, and returns it, or returns null if it is absent. The
     * head is checked first in constant time; otherwise the queue is scanned from tail to head.
     * block.onAgentDetached runs while the agent is still in the queue.
     */
    @SuppressWarnings("unchecked")
    static <T extends Agent> T removeAgentFromQueue(Deque<T> queue, Agent entity, DEBlock block) {
        // check the head of the queue first
        if (!queue.isEmpty() && queue.getFirst() == entity) {
            block.onAgentDetached(entity);
            queue.removeFirst();
            return (T) entity;
        }
        // try to find entity from last to first
        T element;
        final Iterator<T> it = queue.descendingIterator();
        while (it.hasNext()) {
            element = it.next();
            if (element == entity) {
                block.onAgentDetached(entity);
                it.remove();
                return element;
            }
        }
        return null;
    }

    /**
     * Scans from head to tail and detaches the first agent whose entity extension matches the
     * given ports; earlier non-matching agents keep their places. Returns null when none match.
     */
    static <T extends Agent> T pollMatchingAgent(Deque<T> queue, List<DEPort> ports, DEBlock block) {
        T agent;
        final Iterator<T> it = queue.iterator();
        while (it.hasNext()) {
            agent = it.next();
            if (agent.ext(ENTITY_CLASS).matchesPorts(ports)) {
                block.onAgentDetached(agent);
                it.remove();
                return agent;
            }
        }
        return null;
    }

    /**
     * Every id is followed by a comma, including the last: ids 3 and 7 give "3,7,", and an empty
     * iterable gives an empty string.
     */
    static String joinEntityIds(Iterable<? extends Agent> entities) {
        final StringBuilder sb = new StringBuilder();
        for (Agent entity : entities) {
            sb.append(entity.ext(ENTITY_CLASS).getId()).append(',');
        }
        return sb.toString();
    }

    /**
     * Places the agent at distance measured backwards from the path's last point; point offsets
     * are relative to the path origin, plus z and zOffset for a Path3D. Walking segments from the
     * end, the first segment whose cumulative length reaches distance holds the spot. Example:
     * points (0,0) and (10,0) with distance 3 give len 10, delta -7, k -0.7 and x = 0 + -0.7 × (0
     * - 10) = 7, which is 3 units before the end.
     */
    static void jumpAlongPath(Agent agent, Path2D path, double distance, boolean isExit) {
        double x = path.getX();
        double y = path.getY();
        final Path3D path3D = path instanceof Path3D ?(Path3D)path : null;
        double z = path3D != null ? path3D.getZ() + path3D.getZOffset() : 0.0;
        double rotation = 0.0;
        double verticalRotation = 0.0;

        if (isExit) {
            throw new UnsupportedOperationException("test version, no implementation");
        }

        double length = 0.0;

        // path points are walked from the last one towards the first one
        for (int i = path.getNPoints() - 1; i > 0; i--) {
            final double len = Utilities.getDistance(path.getPointDx(i - 1), path.getPointDy(i - 1), path.getPointDx(i),
                    path.getPointDy(i));
            length += len;
            final double delta = distance - length;
            if (delta <= 0.0) {
                x += path.getPointDx(i - 1);
                y += path.getPointDy(i - 1);
                if (path3D != null) {
                    z += path3D.getPointDz(i - 1);
                }
                // For a non-negative distance k lies in [-1, 0], so the next lines move from point
                // i-1 toward point i by the fraction -k.
                final double k = delta / len;
                x += k * (path.getPointDx(i - 1) - path.getPointDx(i));
                y += k * (path.getPointDy(i - 1) - path.getPointDy(i));
                if (path3D != null) {
                    z += k * (path3D.getPointDz(i - 1) - path3D.getPointDz(i));
                }
                // The heading follows the segment forward, from point i-1 to point i; the vertical
                // angle is the rise over that segment's horizontal run.
                if (agent.isAutomaticHorizontalRotation()) {
                    rotation = Math.atan2(path.getPointDy(i) - path.getPointDy(i - 1), path.getPointDx(i) - path.getPointDx(i - 1));
                    if (path3D != null && agent.isAutomaticVerticalRotation()) {
                        verticalRotation = Math.atan2(path3D.getPointDz(i) - path3D.getPointDz(i - 1),
                                Utilities.getLength(path.getPointDy(i) - path.getPointDy(i - 1), path.getPointDx(i) - path.getPointDx(i - 1)));
                    }
                }
                break;
            }
        }

        // Reached only when no segment covered distance; adding the first point's offset clamps
        // the agent to the path start.
        if (distance > length) {
            x += path.getPointDx(0);
            y += path.getPointDy(0);
            if (path3D != null) {
                z += path3D.getPointDz(0);
            }
        }
        agent.jumpTo(x, y, z);
        if (agent.isAutomaticHorizontalRotation()) {
            agent.setRotation(rotation);
            if (agent.isAutomaticVerticalRotation()) {
                agent.setVerticalRotation(verticalRotation);
            }
        }
    }

    /**
     * Places the entity at fromDist from the path end, as jumpAlongPath does, and aims it using a
     * second point at toDist = fromDist + deltaDist; (x, y, z) tracks the first point and (xl, yl,
     * zl) the second. Example with points (0,0), (10,0), (10,10), fromDist 5 and deltaDist 10: the
     * last segment gives (10,5), the first gives (5,0), so rotation = atan2(5 - 0, 10 - 5) = 45
     * degrees.
     */
    static void moveAlongPath(Agent entity, Path2D path, double fromDist, double deltaDist, boolean isExit) {
        if (!entity.isAutomaticHorizontalRotation()) {
            jumpAlongPath(entity, path, fromDist, isExit);
            return;
        }
        // NaN marks that no segment heading was chosen; after the loop it is replaced by the chord
        // direction.
        double rotation = Double.NaN;
        double verticalRotation = 0.0;
        final double toDist = fromDist + deltaDist;

        double x = path.getX();
        double y = path.getY();
        final Path3D path3D = path instanceof Path3D ?(Path3D)path : null;
        double z = path3D != null ? path3D.getZ() + path3D.getZOffset() : 0.0;
        double xl = x;
        double yl = y;
        double zl = z;

        if (isExit) {
            throw new UnsupportedOperationException("test version, no implementation");
        }

        boolean started = false;
        double length = 0.0;

        for (int i = path.getNPoints() - 1; i > 0; i--) {
            final double len = Utilities.getDistance(path.getPointDx(i - 1), path.getPointDy(i - 1), path.getPointDx(i),
                    path.getPointDy(i));
            length += len;
            double delta = fromDist - length;
            double delta2 = toDist - length;
            if (delta <= 0.0) {
                // Later segments also satisfy delta <= 0 because length keeps growing, so started
                // keeps the fromDist point from being recomputed.
                if (!started) {
                    x += path.getPointDx(i - 1);
                    y += path.getPointDy(i - 1);
                    if (path3D != null) {
                        z += path3D.getPointDz(i - 1);
                    }
                    double k = delta / len;
                    x += k * (path.getPointDx(i - 1) - path.getPointDx(i));
                    y += k * (path.getPointDy(i - 1) - path.getPointDy(i));
                    if (path3D != null) {
                        z += k * (path3D.getPointDz(i - 1) - path3D.getPointDz(i));
                    }
                    started = true;
                    // Both points lie in this segment, so the segment's own direction is used and
                    // the toDist point is never computed.
                    if (delta2 <= 0.0) {
                        rotation = Math.atan2(path.getPointDy(i) - path.getPointDy(i - 1), path.getPointDx(i) - path.getPointDx(i - 1));
                        if (path3D != null) {
                            verticalRotation = Math.atan2(path3D.getPointDz(i) - path3D.getPointDz(i - 1),
                                    Utilities.getLength(path.getPointDy(i) - path.getPointDy(i - 1), path.getPointDx(i) - path.getPointDx(i - 1)));
                        }
                        // moving in one segment
                        break;
                    }
                }
            }
            // The toDist point may fall in this segment or a later one; once it is found the walk
            // stops.
            if (delta2 <= 0.0) {
                xl += path.getPointDx(i - 1);
                yl += path.getPointDy(i - 1);
                if (path3D != null) {
                    zl += path3D.getPointDz(i - 1);
                }
                double k = delta2 / len;
                xl += k * (path.getPointDx(i - 1) - path.getPointDx(i));
                yl += k * (path.getPointDy(i - 1) - path.getPointDy(i));
                if (path3D != null) {
                    zl += k * (path3D.getPointDz(i - 1) - path3D.getPointDz(i));
                }
                break;
            }
        }
        // fromDist exceeded the whole length: clamp to the first point.
        if (!started) {
            x += path.getPointDx(0);
            y += path.getPointDy(0);
            if (path3D != null) {
                z += path3D.getPointDz(0);
            }
        }
        // The walk ended without reaching toDist, so the first segment's direction is used.
        if (toDist > length) {
            rotation = Math.atan2(path.getPointDy(1) - path.getPointDy(0), path.getPointDx(1) - path.getPointDx(0));
            if (path3D != null) {
                verticalRotation = Math.atan2(path3D.getPointDz(1) - path3D.getPointDz(0),
                        Utilities.getLength(path.getPointDy(1) - path.getPointDy(0), path.getPointDx(1) - path.getPointDx(0)));
            }
        }
        entity.jumpTo(x, y, z);
        // Chord from the toDist point to the fromDist point, which points toward the path end.
        if (Double.isNaN(rotation)) {
            rotation = Math.atan2(y - yl, x - xl);
            if (path3D != null) {
                verticalRotation = Math.atan2(z - zl, Utilities.getLength(y - yl, x - xl));
            }
        }
        entity.setRotation(rotation);
        if (entity.isAutomaticVerticalRotation()) {
            // Vertical rotation is set here with its sign inverted.
            entity.setVerticalRotation(-verticalRotation);
        }
    }

    /**
     * Uses only the x and y offsets of the last point, added to the path origin.
     */
    static void jumpToPathEnd(Agent entity, Path2D path) {
        final int i = path.getNPoints() - 1;
        entity.jumpTo(path.getX() + path.getPointDx(i), path.getY() + path.getPointDy(i));
    }

    /**
     * Follows getOwner links up to an agent without an owner; an agent with no owner is its own
     * root.
     */
    static Agent getRootOwner(Agent agent) {
        Agent owner = agent;
        while (owner.getOwner() != null) {
            owner = owner.getOwner();
        }
        return owner;
    }

    /**
     * Position is always applied. Rotation is applied only when the agent rotates automatically
     * and the position's rotation is not NaN. Vertical rotation also needs a non-NaN value and a
     * continuous extension with automatic vertical rotation enabled.
     */
    static void jumpToPosition(Agent agent, Position position) {
        agent.setXYZ(position);
        if (agent.isAutomaticHorizontalRotation() && !Double.isNaN(position.rotation)) {
            agent.setRotation(position.rotation);
            if (!Double.isNaN(position.verticalRotation)) {
                final ExtAgentContinuous continuous = agent.tryExt(AgentConstants.EXT_AGENT_CONTINUOUS);
                if (continuous != null && continuous.isAutomaticVerticalRotation()) {
                    agent.setVerticalRotation(position.verticalRotation);
                }
            }
        }
    }

    /**
     * The agent enters a block with an animation location: its position is saved (to be restored
     * when it leaves, if asked) and it is put in the location's space.
     */
    static void applyEntityLocation(EntityPortState state, Object location, boolean restoreOnExit) {
        if (location == null) {
            return;
        }
        // The state must be an ExtEntityImpl or the cast throws ClassCastException; the position
        // is saved before the space changes.
        ExtEntityImpl entityImpl = (ExtEntityImpl) state;
        entityImpl.savePosition(restoreOnExit);
        applyMarkupSpace(entityImpl, location, true);
    }

    /** The agent leaves a block with an animation location: its saved position comes back. */
    static void restoreEntityLocation(Agent block, Agent agent, Object location, boolean restoreOnExit) {
        if (location != null && restoreOnExit) {
            agent.ext(ENTITY_CLASS).restorePosition();
        }
    }

    /**
     * The returned position is not used; null locations are ignored.
     */
    static void refreshLocation(AnimationStaticLocationProvider location) {
        if (location != null) {
            location.getPosition(0, Integer.MAX_VALUE, null);
        }
    }

    /**
     * Two-dimensional counterpart of Arrays.toString: {{1, 2}, {3}} gives "[[1, 2], [3]]". A null
     * row prints as "null", a null array as "null" and an empty one as "[]".
     */
    static String int2DToString(int[][] a) {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax == -1) {
            return "[]";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(Arrays.toString(a[i]));
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }

    /**
     * Lists agent names in the same bracketed form; null entries print as "<null>".
     */
    static String agentsToString(Agent[] agents) {
        if (agents == null) {
            return "null";
        }
        int iMax = agents.length - 1;
        if (iMax == -1) {
            return "[]";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(agents[i] != null ? agents[i].getName() : "<null>");
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }

    /**
     * Returns a new array one shorter, without the first entry identical (==) to element, keeping
     * the runtime component type; with no match the same array instance comes back. Example: [a,
     * b, c] minus b copies a to index 0 and c to index 1.
     */
    static <T> T[] removeElement(final T[] array, final T element) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                @SuppressWarnings("unchecked") final T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                return result;
            }
        }
        return array;
    }

    /**
     * Walks in iteration order, so the cost grows with index. For [a, b, c] and index 2 the
     * counter is checked at 2, 1, then 0 and c is returned; an index not below the size exhausts
     * the loop and throws.
     */
    static <T> T getElementAt(Collection<T> collection, int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + collection.size());
        }
        for (T item : collection) {
            if (index-- == 0) {
                return item;
            }
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + collection.size());
    }

    /**
     * Builds a code P-<priority>-<P|N>-<policy>: priority 2.0 that may preempt with
     * terminate-serving gives "P-2-P-T", and 1.5 with no preemption gives "P-1.5-N-NP". Whole
     * numbers print without a fraction; an unlisted policy adds nothing after the last dash.
     */
    static String describePriority(ResourceTaskPrioritySettings priority) {
        final StringBuilder sb = new StringBuilder("P-");
        double p = priority.priority();
        if ((int) p == p) {
            sb.append((int) p);
        } else
            sb.append(p);
        sb.append("-").append(priority.mayPreempt() ? "P" : "N").append("-");
        switch (priority.preemptionPolicy()) {
        case PP_TERMINATE_SERVING:
            sb.append("T");
            break;
        case PP_CONTINUE_WITHOUT_RESOURCE:
            sb.append("C");
            break;
        case PP_WAIT_FOR_ORIGINAL_RESOURCE:
            sb.append("W");
            break;
        case PP_SEIZE_ANY_RESOURCE:
            sb.append("S");
            break;
        case PP_NO_PREEMPTION:
            sb.append("NP");
            break;
        default:
            break;
        }
        return sb.toString();
    }

    /**
     * Orders the higher priority first because the arguments reach Double.compare swapped:
     * priorities 5 and 3 give -1. On equal priority a suspended task sorts before a non-suspended
     * one; equal states give 0.
     */
    public static int comparePriority(ResourceTaskPrioritySettings first, ResourceTaskPrioritySettings second) {
        int diff = Double.compare(second.priority(), first.priority());
        if (diff == 0) {
            boolean firstSuspended = first.isSuspended();
            boolean secondSuspended = second.isSuspended();
            diff = firstSuspended == secondSuspended ? 0 : firstSuspended ? -1 : 1;
        }
        return diff;
    }

    /**
     * The unit extension supplies the agent the resource currently holds. T is unchecked, so a
     * wrong target type fails with ClassCastException at the caller's assignment.
     */
    public static <T extends Agent> T getResourceEntity(Agent resource) {
        return getUnitEntity(resource.ext(RESOURCE_UNIT_EXTENSION_CLASS));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Agent> T getUnitEntity(AbstractResourceUnitExtension unit) {
        return (T) unit.currentAgent();
    }

    /**
     * Only a ResourceUnitEntityTask carries an entity; any other task, null included, yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Agent> T getTaskEntity(ResourceUnitTask task) {
        return task instanceof ResourceUnitEntityTask
                ? (T) ((ResourceUnitEntityTask) task).getEntity()
                : null;
    }

    public static ResourceType getResourceType2(Agent resource) {
        return resource.ext(RESOURCE_UNIT_EXTENSION_CLASS).getResourceType();
    }

    /**
     * Takes the unit's first service subtask whose service task is owned by entity, compared by
     * identity, and returns that service task's seize.
     */
    public static Seize<?> findSeizeInExtension(AbstractResourceUnitExtension resourceExt, Agent entity) {
        ResourceUnitEntityServiceSubtask firstTask = (ResourceUnitEntityServiceSubtask) resourceExt.findTask(task -> task instanceof ResourceUnitEntityServiceSubtask &&
                                                                                                                     ((ResourceUnitEntityServiceSubtask) task).serviceTask.owner == entity);
        return firstTask.serviceTask.seize;
    }

    public static Seize<?> findSeize(Agent resource, Agent entity) {
        return findSeizeInExtension(resource.ext(RESOURCE_UNIT_EXTENSION_CLASS), entity);
    }

    /**
     * True when there is no pool group at all or when any single group is empty.
     */
    public static boolean isPoolsEmpty(ResourcePool[][] pools) {
        if (pools == null || pools.length == 0) {
            return true;
        }

        for (final ResourcePool[] group : pools) {
            if (group.length == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null port gives "null" through String.valueOf instead of failing.
     */
    static String portName(Port<?, ?> port) {
        return port != null? port.getFullName() : String.valueOf(port);
    }

    /**
     * A RackDescriptor_xjal is named after its pallet rack and a PalletRack after itself; anything
     * else is cast to Agent and its full name is used.
     */
    static String accessName(PalletRackAccess<?> rackAccess) {
        return rackAccess instanceof RackDescriptor_xjal
                ? ((RackDescriptor_xjal) rackAccess).palletRack.getName()
                : rackAccess instanceof PalletRack
                    ? ((PalletRack) rackAccess).getName()
                    : ((Agent) rackAccess).getFullName();
    }

    /**
     * isInfinite takes precedence over value and yields the Messages.INFINITE text.
     */
    static String formatValue(int value, boolean isInfinite) {
        return isInfinite
                ? Messages.get(Messages.INFINITE)
                : Utilities.format(value);
    }

    static ExtEntityImpl getEntityImpl(Agent agent) {
        return agent == null ? null : agent.ext(ENTITY_CLASS);
    }

    static TimeUnits getTimeUnit(Agent agent) {
        return agent.getEngine().getTimeUnit();
    }

    enum SettingsKey {
        ENTITY_ID_COUNTER, PM_SETTINGS
    }
}
