// Stand-in for the simulation engine (host): a robot arm standing on a level.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.material_handling.IRobotDescriptor;

/**
 * A six-joint arm whose base stands at (x, y, z) of its level. Its links (pixels) are the base
 * height, upper arm, forearm, wrist, flange offset and tool; the arm reaches as far as upper arm,
 * forearm and wrist together. A blocked zone is a sector of directions (radians, counterclockwise
 * from {@code from} to {@code to}) the base may not turn to. What the robot does is passed on to its
 * library descriptor; the tool and gripper it is given are kept.
 */
public class Robot<T extends Agent> extends MarkupShape {
    private final double[] linkLengths;
    private boolean blockedZoneEnabled;
    private double blockedZoneFrom, blockedZoneTo;
    private IRobotDescriptor<T> libraryDescriptor;
    private RobotEndEffector endEffector = RobotEndEffector.ROBOT_END_EFFECTOR_GRIPPER;
    private double gripperWidth;

    public Robot(double x, double y, double z, double baseHeight, double upperArmLength, double forearmLength,
            double wristLength, double flangeOffset, double toolLength) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.linkLengths = new double[]{baseHeight, upperArmLength, forearmLength, wristLength, flangeOffset, toolLength};
    }

    /** Base height, upper arm, forearm, wrist, flange offset and tool, in pixels. */
    public double[] getLinkLengths() {
        return linkLengths.clone();
    }

    /** How far (pixels) the wrist reaches from the shoulder. */
    public double getMaxArmReach() {
        return linkLengths[1] + linkLengths[2] + linkLengths[3];
    }

    public Point getXYZ() {
        return new Point(x, y, z);
    }

    public void setBlockedZone(double from, double to) {
        this.blockedZoneFrom = from;
        this.blockedZoneTo = to;
        this.blockedZoneEnabled = true;
    }

    public boolean isBlockedZoneEnabled() {
        return blockedZoneEnabled;
    }

    public double getBlockedZoneFrom() {
        return blockedZoneFrom;
    }

    public double getBlockedZoneTo() {
        return blockedZoneTo;
    }

    public IRobotDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IRobotDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
        libraryDescriptor.setMarkup(this);
    }

    /** Where the tool is, in the coordinates of the robot's space (the base without a descriptor). */
    public Position getEndEffectorPosition() {
        double[] end = libraryDescriptor == null ? new double[3] : libraryDescriptor.getLinkEnd(5);
        double levelZ = getLevel() == null ? 0 : getLevel().getZ();
        return new Position(x + end[0], y + end[1], z + levelZ + end[2]);
    }

    public void setEndEffector(RobotEndEffector endEffector) {
        this.endEffector = endEffector;
    }

    public void setGripperWidth(double gripperWidth) {
        this.gripperWidth = gripperWidth;
    }

    public void onSeize(T agent) {
        if (libraryDescriptor != null) {
            libraryDescriptor.onSeize(agent);
        }
    }

    public void onRobotMovementStart() {
        if (libraryDescriptor != null) {
            libraryDescriptor.onRobotMovementStart();
        }
    }

    public void onRobotMovementEnd() {
        if (libraryDescriptor != null) {
            libraryDescriptor.onRobotMovementEnd();
        }
    }

    public void onAgentProcessingStart(T agent) {
        if (libraryDescriptor != null) {
            libraryDescriptor.onAgentProcessingStart(agent);
        }
    }

    public void onAgentProcessingEnd(T agent) {
        if (libraryDescriptor != null) {
            libraryDescriptor.onAgentProcessingEnd(agent);
        }
    }

    public void onRelease(T agent) {
        if (libraryDescriptor != null) {
            libraryDescriptor.onRelease(agent);
        }
    }

    public void onRobotStateChanged(T agent, RobotState state) {
        if (libraryDescriptor != null) {
            libraryDescriptor.onRobotStateChanged(agent, state);
        }
    }
}
