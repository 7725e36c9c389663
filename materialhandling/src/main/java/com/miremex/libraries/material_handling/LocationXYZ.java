/*
 * Represents a free point inside a space, which may also be tied to a level and a network. Each of
 * the three constructors fills in what it can derive. Given only a space, the level and network
 * stay null. Given a level, the space is taken from that level. Given a network, the space comes
 * from the network, and the level is taken only if the network implements HasLevel. The getters
 * return the stored fields unchanged, so callers must allow for a null level or network. No equals
 * is overridden, so instances compare by identity.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;

import java.util.Objects;

/**
 * Location ({@link LocationType#LOCATION_XYZ}) with specific {@link Point coordinates} inside the space
 * <p>
 * Consists of four values: {@link INetwork}, {@link Point}, {@link Level} and {@link Agent space}
 *
 */
public class LocationXYZ implements ILocation {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient INetwork network;

    @MireMexCustomSerialization
    private final transient Level level;

    @MireMexCustomSerialization
    private final transient Agent space;

    /**
     * Of the four fields, only this one is covered by default Java serialization, because the
     * other three are transient.
     */
    private final Point point;

    public LocationXYZ(Agent space, Point point) {
        Objects.requireNonNull(space);
        this.level = null;
        this.network = null;
        this.space = space;
        this.point = point;
    }

    public LocationXYZ(Level level, Point point) {
        Objects.requireNonNull(level);
        this.level = level;
        this.network = null;
        this.space = level.getSpace();
        this.point = point;
    }

    public LocationXYZ(INetwork network, Point point) {
        Objects.requireNonNull(network);
        this.network = network;
        // A network that does not implement HasLevel leaves the level null, and
        // toUserFriendlyString then prints the level as "null".
        this.level = network instanceof HasLevel ? ((HasLevel) network).getLevel() : null;
        this.space = network.getSpace();
        this.point = point;
    }

    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Agent getSpace() {
        return space;
    }

    public Point getXYZ() {
        return point;
    }

    @Override
    public LocationType getType() {
        return LocationType.LOCATION_XYZ;
    }

    @Override
    public AlignmentType getAlignmentType() {
        return AlignmentType.CENTER;
    }

    @Override
    public String toString() {
        // Prints only the space's full name and the point. Level and network are left out.
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append("{space=").append(space.getFullName())
                .append("point=").append(point).append("}")
                .toString();
    }

    @Override
    public String toUserFriendlyString() {
        String levelName = level == null ? "null" : level.getName();
        return String.format(
                "{ space = %s, level = %s, point = { %.2f, %.2f, %.2f } }",
                space.getFullName(),
                levelName,
                point.x,
                point.y,
                point.z
        );
    }

}
