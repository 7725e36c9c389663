/*
 * Attaches pedestrian state to an Agent and decides, call by call, whether the pedestrian
 * simulation or the inherited continuous-movement behavior owns the agent's location. While
 * waiting is off and settings are present, location comes from the simulated position plus the
 * step offset scaled by the elapsed fraction of the step, and speed comes from the velocity
 * vector. In that mode every moveTo, jumpTo and speed or velocity setter throws
 * UnsupportedOperationException. Otherwise each call goes to the superclass and the simulated
 * position is copied back from the agent. Group membership feeds in too: a leader reports the
 * group's pooled comfortable speed, and other members borrow the leader's color.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityContinuousDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Path2D;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PedExtension extends ExtEntityContinuousDelegate<ExtEntity> implements IPedestrian, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient and handled by custom serialization, like level, group and areaDescriptor below;
	 * while settings is null the pedestrian model counts as inactive and calls fall through to the
	 * superclass.
	 */
	@MireMexCustomSerialization private transient PedSettings settings;
	@MireMexCustomSerialization private transient PedLevel_xjal level;
	@MireMexCustomSerialization
	private transient PedGroup group;
	@MireMexCustomSerialization private transient PedAreaDescriptor areaDescriptor;
	/**
	 * NaN until set; while NaN, updateRotation turns the agent toward its navigation target
	 * instead.
	 */
	private double heading;
	private double diameter;
	private final Point position;
	private double comfortableSpeed;
	/**
	 * Starts as NaN, meaning no target speed has been assigned.
	 */
	private double targetSpeed;
	private final Vector2D velocity;
	private final Vector2D acceleration;
	private final CommandList navigation;
	/**
	 * Displacement applied over the current simulation step; updateAnimationPosition adds it
	 * scaled by the elapsed fraction of the step, and setWaitEnabled(true) zeroes it.
	 */
	private final Point offset;
	private boolean groupFormationEnabled;
	private boolean ignoringConstraints;
	/**
	 * Holds the wait, queue and overtake flags and the mass and relaxation time that the accessors
	 * below read and write.
	 */
	private PedMovementParams dynamics = new PedMovementParams();
	private PedMovementState behavior;
	/**
	 * Insertion-ordered and duplicate-free; getAreaNodes hands out this live set.
	 */
	private final Set<AreaNode> areaNodes = new LinkedHashSet<>();
	/**
	 * Reused on every refresh to carry the interpolated coordinates and heading to the agent.
	 */
	Position currentPosition = new Position();
	/**
	 * Model time of the last animation refresh; it is -1 until the first one, and updatePosition
	 * skips refreshing when the agent's time equals it.
	 */
	private double lastUpdateTime = -1.0D;
	private ConstraintGridCell constraintCell;
	private PedCell densityCell;

	/**
	 * Settings, level and group stay null until set, so a new extension starts in the inherited
	 * movement mode.
	 */
	PedExtension(Agent agent) {
		super(agent);
		this.position = new Point();
		this.velocity = new Vector2D();
		this.acceleration = new Vector2D();
		this.navigation = new CommandList();
		this.groupFormationEnabled = true;
		this.heading = Double.NaN;
		this.targetSpeed = Double.NaN;
		this.offset = new Point();
	}

	@Override
	public PedSettings getSettings() {
		return this.settings;
	}

	@Override
	public PedGroup getGroup() {
		return this.group;
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double getDiameter() {
		return this.diameter;
	}

	@Override
	public double getDiameter(LengthUnits to) {
		return LengthUnits.METER.convertTo(this.getDiameter(), to);
	}

	@Override
	public void setDiameter(double diameter) {
		this.diameter = diameter;
	}

	@Override
	public void setDiameter(double diameter, LengthUnits of) {
		this.setDiameter(of.convertTo(diameter, LengthUnits.METER));
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double getRadius() {
		return this.diameter * 0.5D;
	}

	@Override
	public double getRadius(LengthUnits to) {
		return LengthUnits.METER.convertTo(this.getRadius(), to);
	}

	@Override
	public void setRadius(double radius) {
		this.diameter = radius * 2.0D;
	}

	@Override
	public void setRadius(double radius, LengthUnits of) {
		this.setRadius(of.convertTo(radius, LengthUnits.METER));
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double getComfortableSpeed() {
		// A group leader reports the group's pooled speed from PedGroup.comforatableSpeed;
		// everyone else, including ungrouped pedestrians, reports their own base value.
		return this.group != null && this.group.getLeader() == this.getAgent() ? this.group.comforatableSpeed() : this.comfortableSpeed;
	}

	/**
	 * Raw per-pedestrian speed that bypasses the leader rule above; PedGroup reads and rewrites it
	 * when pooling.
	 */
	double getBaseComfortableSpeed() {
		return this.comfortableSpeed;
	}

	@Override
	public double getComfortableSpeed(SpeedUnits to) {
		return SpeedUnits.MPS.convertTo(this.getComfortableSpeed(), to);
	}

	@Override
	public void setComfortableSpeed(double mps) {
		// A NaN, negative or above-10 value is passed to error with the range message before the
		// value is stored; for example 12 triggers it and 10 does not.
		if(Double.isNaN(mps) || mps < 0.0D || mps > 10.0D) {
			this.error(Messages.ValidationMessage.PARAMETER_SHOULD_BE_IN_RANGE.formatMessage("comfortableSpeed", "0 mps", "10 mps"));
		}
		this.setBaseComfortableSpeed(mps);
		// The group's pooled speed depends on every member's base speed, so any change here makes
		// the group recompute it.
		if(this.group != null) {
			this.group.updateComfortableSpeed();
		}
	}

	void setBaseComfortableSpeed(double speed) {
		this.comfortableSpeed = speed;
	}

	@Override
	public void setComfortableSpeed(double speed, SpeedUnits of) {
		this.setComfortableSpeed(of.convertTo(speed, SpeedUnits.MPS));
	}

	@Override
	public double getX() {
		return this.getAgent().getX();
	}

	@Override
	public double getY() {
		return this.getAgent().getY();
	}

	@Override
	public double getZ() {
		return this.getAgent().getZ();
	}

	void setTargetSpeed(double speed) {
		this.targetSpeed = speed;
	}

	double getTargetSpeed() {
		return this.targetSpeed;
	}

	void setWaitEnabled(boolean waitEnabled) {
		this.dynamics.setWaitEnabled(waitEnabled);
		// Turning waiting on clears velocity and offset so that no leftover step motion is
		// interpolated or reported; turning it off leaves both unchanged.
		if(waitEnabled) {
			this.velocity.set(0.0D, 0.0D);
			this.offset.setLocation(0.0D, 0.0D, 0.0D);
		}

	}

	boolean isWaitEnabled() {
		return this.dynamics.isWaitEnabled();
	}

	void setQueueEnabled(boolean queueEnabled) {
		this.dynamics.setQueueEnabled(queueEnabled);
	}

	boolean isQueueEnabled() {
		return this.dynamics.isQueueEnabled();
	}

	void setOvertakeEnabled(boolean overtakeEnabled) {
		this.dynamics.setOvertakeEnabled(overtakeEnabled);
	}

	boolean isOvertakeEnabled() {
		return this.dynamics.isOvertakeEnabled();
	}

	/** Whether the pedestrian walks through walls (its movement takes no constraint force). */
	boolean ignoresConstraints() {
		return this.ignoringConstraints;
	}

	void setIgnoringConstraints(boolean ignoring) {
		this.ignoringConstraints = ignoring;
	}

	void setSettings(PedSettings settings) {
		this.settings = settings;
	}

	PedLevel_xjal getPedLevel() {
		return this.level;
	}

	void setLevel(PedLevel_xjal level) {
		// Acts only on an actual change; a non-null level also moves the agent onto that level's
		// markup and refreshes its drawn position, while a null level only clears the reference.
		if(this.level != level) {
			this.level = level;
			if(this.level != null) {
				this.getAgent().setLevel(this.level.markup);
				this.updateAnimationPosition();
			}

		}
	}

	PedAreaDescriptor getAreaDescriptor() {
		return this.areaDescriptor;
	}

	void setAreaDescriptor(PedAreaDescriptor descriptor) {
		this.areaDescriptor = descriptor;
	}

	void setGroup(PedGroup group) {
		this.group = group;
	}

	public boolean isGroupFormationEnabled_xjal() {
		return this.groupFormationEnabled;
	}

	public void setGroupFormationEnabled_xjal(boolean active) {
		this.groupFormationEnabled = active;
	}

	PedMovementParams getDynamics() {
		return this.dynamics;
	}

	public double getMass() {
		return this.dynamics.getMass();
	}

	public void setMass(double mass) {
		this.dynamics.setMass(mass);
	}

	public double getRelaxationTime() {
		return this.dynamics.getRelaxationTime();
	}

	public void setRelaxationTime(double tau) {
		this.dynamics.setRelaxationTime(tau);
	}

	void setHeading(double heading) {
		this.heading = heading;
	}

	double getHeading() {
		return this.heading;
	}

	Point getOffset() {
		return this.offset;
	}

	Vector2D getVelocityVector() {
		return this.velocity;
	}

	Vector2D getAcceleration() {
		return this.acceleration;
	}

	CommandList getNavigation() {
		return this.navigation;
	}

	PedAreaPlacement getNavigationTarget() {
		return this.navigation.getLastTask();
	}

	Point getPosition() {
		return this.position;
	}

	void setPosition(double x, double y) {
		this.position.setLocation(x, y);
	}

	void setPosition(double x, double y, double z) {
		this.position.setLocation(x, y, z);
	}

	void setPosition(Point p) {
		this.position.setLocation(p);
	}

	void setPositionCopy(Point p) {
		this.position.setLocation(p);
	}

	void setZ(double z) {
		this.position.z = z;
	}

	Point getAbsolutePosition() {
		// Applies the full step offset in x and y but not in z; for example, position (2, 3, 0)
		// with offset (0.4, 0.2) gives (2.4, 3.2, 0).
		return new Point(this.position.x + this.offset.x, this.position.y + this.offset.y, this.position.z);
	}

	double toPixels(double meters) {
		return this.getSpace().getScale().toPixels(meters, AgentConstants.METER);
	}

	double toLengthUnits(double pixels) {
		return this.getSpace().getScale().toLengthUnits(pixels, AgentConstants.METER);
	}

	@Override
	public void updatePosition() {
		if(this.getSpace() != null) {
			// Refreshes at most once per model time, because updateAnimationPosition stores the
			// time it ran at.
			if(this.getAgent().time() != this.lastUpdateTime) {
				this.updateAnimationPosition();
			}

		}
	}

	void updateAnimationPosition() {
		this.lastUpdateTime = this.getAgent().time();
		// Simulated mode interpolates between steps: with the last step at 10.0 s, a step of 0.1 s
		// and the time now 10.05 s, the factor is 0.5, so x = 2 with offset 0.4 is drawn at 2.2.
		if(!this.isWaitEnabled() && this.settings != null) {
			double factor = this.interpolationFactor();
			this.currentPosition.x = this.position.x + (this.offset.x * factor);
			this.currentPosition.y = this.position.y + (this.offset.y * factor);
			this.currentPosition.z = this.position.z + (this.offset.z * factor);
			this.updateRotation();
			this.currentPosition.rotation = this.heading;
			this.getAgent().setPosition(this.currentPosition);
		} else {
			super.updatePosition();
			this.currentPosition.x = this.getX();
			this.currentPosition.y = this.getY();
			this.currentPosition.z = this.getZ();
			this.position.x = this.currentPosition.x;
			this.position.y = this.currentPosition.y;
			this.position.z = this.currentPosition.z;
		}
	}

	private void updateRotation() {
		// Without an explicit heading the agent faces its target: a target at (5, 5) seen from (2,
		// 3) gives atan2(2, 3), about 0.59 rad; with no navigation task, getTargetX/Y return the
		// current location and atan2(0, 0) gives 0.
		if(!Double.isNaN(this.heading)) {
			this.getAgent().setRotation(this.heading);
		} else {
			double dx = this.getTargetX() - this.getX();
			double dy = this.getTargetY() - this.getY();
			this.getAgent().setRotation(Math.atan2(dy, dx));
		}
	}

	double getScaledDiameter() {
		// Pixels in simulated mode and the stored metre value otherwise; getScaledRadius follows
		// the same rule.
		return !this.isWaitEnabled() && this.settings != null?this.toPixels(this.getDiameter()):this.getDiameter();
	}

	double getScaledRadius() {
		return !this.isWaitEnabled() && this.settings != null?this.toPixels(this.getRadius()):this.getRadius();
	}

	// Fraction of the current pedestrian simulation step that has elapsed.
	private double interpolationFactor() {
		return (this.settings.time(AgentConstants.SECOND) - this.settings.lastStepTime()) / this.settings.stepDuration();
	}

	@Override
	public double getTargetX() {
		// The target is the centre of the last navigation task; when there is none, the current x
		// is used, so the target coincides with the agent.
		return !this.isWaitEnabled() && this.settings != null?(this.navigation.getLastTask() == null?this.getX():this.navigation.getLastTask().getCenter().x):super.getTargetX();
	}

	@Override
	public double getTargetY() {
		return !this.isWaitEnabled() && this.settings != null?(this.navigation.getLastTask() == null?this.getY():this.navigation.getLastTask().getCenter().y):super.getTargetY();
	}

	@Override
	public double getTargetZ() {
		// Simulated mode has no vertical target, so the current z is returned.
		return !this.isWaitEnabled() && this.settings != null?this.getZ():super.getTargetZ();
	}

	@Override
	public double getVelocity() {
		if(!this.isWaitEnabled() && this.settings != null) {
			// Converts the velocity length from metres per second to pixels per model time unit:
			// 1.2 m/s with 10 px per metre and 1 model unit per second gives 12.
			double v = this.getSpace().getScale().toPixels(1.0D, LengthUnits.METER);
			double t = this.getSpace().toModelTime(1.0D, TimeUnits.SECOND);
			return this.velocity.length() * v / t;
		} else {
			return super.getVelocity();
		}
	}

	/**
	 * In simulated mode the pedestrian model alone sets speed and location, so this method and
	 * each setSpeed, moveTo and jumpTo overload below throw UnsupportedOperationException; with
	 * waiting on or no settings they behave as inherited.
	 */
	@Override
	public void setVelocity(double v) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.setVelocity(v);
		}
	}

	@Override
	public double getSpeed() {
		// Simulated speed is the velocity length read as metres per second, which
		// getSpeed(SpeedUnits) converts from MPS.
		return !this.isWaitEnabled() && this.settings != null?this.velocity.length():super.getSpeed();
	}

	@Override
	public void setSpeed(double mps) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.setSpeed(mps);
		}
	}

	@Override
	public void setSpeed(double mps, SpeedUnits inUnits) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.setSpeed(mps, inUnits);
		}
	}

	public double getSpeed(SpeedUnits units) {
		return SpeedUnits.MPS.convertTo(!this.isWaitEnabled() && this.settings != null?this.velocity.length():super.getSpeed(), units);
	}

	@Override
	public void moveTo(double x, double y) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(x, y);
		}
	}

	@Override
	public void moveTo(double x, double y, double z) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(x, y, z);
		}
	}

	@Override
	public void moveTo(double x, double y, double z, Path3D path) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(x, y, z, path);
		}
	}

	@Override
	public void moveTo(double x, double y, Path2D path) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(x, y, path);
		}
	}

	@Override
	public void moveTo(Point destination) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(destination);
		}
	}

	@Override
	public void moveTo(Point destination, Path3D path) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveTo(destination, path);
		}
	}

	@Override
	public void moveToNearestAgent(Iterable<? extends Agent> destinations) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.moveToNearestAgent(destinations);
		}
	}

	@Override
	public void jumpTo(double x, double y) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.jumpTo(x, y);
		}
	}

	@Override
	public void jumpTo(double x, double y, double z) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.jumpTo(x, y, z);
		}
	}

	@Override
	public void jumpTo(Point destination) {
		if(!this.isWaitEnabled() && this.settings != null) {
			throw new UnsupportedOperationException();
		} else {
			super.jumpTo(destination);
		}
	}

	@Override
	public Color getColor() {
		// Non-leader members are drawn in the leader's color; leaders and ungrouped pedestrians
		// keep their own.
		return this.group != null && this.group.getLeader() != this.getAgent()?this.group.getLeader().getColor():super.getColor();
	}

	@MireMexInternalAPI
	public ShapeTopLevelPresentationGroup createDefaultAnimation() {
		// Requires settings to be set; the clickable shape is chosen only when the settings allow
		// selecting pedestrians by click.
		return new ShapeTopLevelPresentationGroup(this.getAgent(), true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[]{this.getSettings().allowPedestrianSelectionByClick?new PedClickableAgentShape(this.getAgent()):new PedAgentShape(this.getAgent())});
	}

	@MireMexInternalAPI
	public boolean onClick() {
		// Returns true only when the click selected this pedestrian through the settings.
		if(this.getSettings().allowPedestrianSelectionByClick) {
			this.getSettings().selectPed(this.getAgent());
			return true;
		} else {
			return false;
		}
	}

	void updateGoToState() {
		// Advances the movement element at the tail of the navigation list by one step, and only
		// when the last task is a GO_TO.
		if(this.getNavigation().getLastType() == PedConstants.PedTaskType.GO_TO) {
			((PedMovementElement)this.getNavigation().getTail()).onStep();
		}

	}

	PedMovementState getBehavior() {
		return this.behavior;
	}

	void setBehavior(PedMovementState behavior) {
		this.behavior = behavior;
	}

	static PedExtension findExtension(Agent ped) {
		// Both lookups fetch the PedExtension attached to the agent through ext.
		return ped.ext(PedExtension.class);
	}

	static PedExtension findExtensionForAgent(Agent ped) {
		return ped.ext(PedExtension.class);
	}

	LevelNavigator getLevelSystem() {
		// Requires a level to have been set.
		return this.level.getLevelSystem();
	}

	ConstraintGridCell getConstraintCell() {
		return this.constraintCell;
	}

	void setConstraintCell(ConstraintGridCell constraintCell) {
		this.constraintCell = constraintCell;
	}

	PedCell getDensityCell() {
		return this.densityCell;
	}

	void setDensityCell(PedCell densityCell) {
		this.densityCell = densityCell;
	}

	Set<AreaNode> getAreaNodes() {
		// Returns the live set, so changes made by callers affect this pedestrian.
		return this.areaNodes;
	}

	double getCollisionRadius() {
		// The radius in metres, widened by PedConstants.defaultSpeed.
		return this.getRadius(AgentConstants.METER) + PedConstants.defaultSpeed;
	}
}
