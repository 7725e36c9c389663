/*
 * Draws runtime debug overlays for one agent: a red dotted line to its current free-space target,
 * a text label with its transporter state and blockers, its route, solid and dotted red collision
 * outlines, a magenta detour outline with its own line animator, and kinematic geometry when the
 * settings ask for it. update() refreshes each overlay in turn. Each lookup returns null when its
 * overlay should vanish, and the overlay is then removed. setGroup moves the line, the label and
 * the child animators into a shape group. setSelectedAgent registers this animator with the
 * selected agent's animator group, and dispose undoes that registration and releases every child
 * animator.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.Animator;
import com.miremex.libraries.modules.core.AnimatorGroup;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.core.RouteDataAnimator;

import java.awt.Font;
import java.io.Serializable;
import java.util.stream.Collectors;

/**
 * Draws direction of movement of a selected agent in runtime
 */
class SelectedAgentAnimator implements Animator {
	/**
	 * Compile-time switches: when one is false, the matching update, setGroup and dispose steps
	 * are skipped, so that overlay's animator is never created.
	 */
	private static final boolean showBoundingShape = true; // Toggles bounding shape animator

	private static final boolean showDottedShape = true; // Toggles dotted shape animator

	private static final boolean showRoute = true; // Toggles route animator

	private static final boolean showDetour = true; // Toggles detour animator

	private static final boolean showLineGuided = true;

	private static final long serialVersionUID = 1L;

	/**
	 * Collision snapshot for one agent, read from RouteMovementHelper.getBlockState for the label;
	 * when blocked is set, the label also lists the blocking agents.
	 */
	static class BlockState implements Serializable {
		String collisionText;
		boolean blocked; // is blocked by other agents
	}

	/**
	 * Replaced whenever getRouteData returns a different object, compared by identity rather than
	 * by content.
	 */
	private RouteDataAnimator routeAnimator;

	@MireMexCustomSerialization
	private final transient MHLSettings settings;

	@MireMexCustomSerialization
	private final transient Agent agent;

	@MireMexCustomSerialization
	private transient Agent selectedAgent;

	/**
	 * Group that holds directionLine and label: each is added when it is created, and both move
	 * when setGroup receives a different group.
	 */
	@MireMexCustomSerialization
	private transient ShapeGroup shapeGroup;

	/**
	 * Created lazily once a free-space target exists, and set back to null when the target
	 * disappears while a group is set.
	 */
	@MireMexCustomSerialization
	private transient ShapeLine directionLine;

	@MireMexCustomSerialization
	private transient ShapeText label;

	@MireMexCustomSerialization
	private transient KinematicGeometryAnimator kinematicAnimator;
	
	@MireMexCustomSerialization
	private transient BoundingShapeAnimator boundingShapeAnimator;

	@MireMexCustomSerialization
	private transient BoundingShapeAnimator dottedShapeAnimator;

	@MireMexCustomSerialization
	private transient LineGuidedVisibleAgentAnimator lineGuidedAnimator;
	
	@MireMexCustomSerialization
	private transient BoundingShapeAnimator detourShapeAnimator;

	@MireMexCustomSerialization
	private transient LineGuidedVisibleAgentAnimator detourLineAnimator;

	/**
	 * The kinematic and line-guided animators exist for the whole lifetime, so setGroup, update
	 * and dispose call them without null checks; the line-guided one is shown at once, and the
	 * optional ones appear only through update.
	 */
	SelectedAgentAnimator(MHLSettings settings, Agent agent) {
		this.settings = settings;
		this.agent = agent;
		kinematicAnimator = new KinematicGeometryAnimator(settings, agent);
		lineGuidedAnimator = new LineGuidedVisibleAgentAnimator(settings, agent, false);
		lineGuidedAnimator.show();
	}
	
	/**
	 * Moves this animator's registration from the previously selected agent's animator group to
	 * the new one; passing the agent already selected does nothing, and null only unregisters.
	 */
	void setSelectedAgent(Agent selectedAgent) {
		if (this.selectedAgent == selectedAgent) {
			return;
		}
		
		if (this.selectedAgent != null && shapeGroup != null) {
			AnimatorShapeGroups.getShapeGroup(this.selectedAgent).removeAnimator(this);
		}
		
		this.selectedAgent = selectedAgent;
		
		if (this.selectedAgent != null) {
			AnimatorShapeGroups.getShapeGroup(selectedAgent).addAnimator(this);
		}
	}
	
	/**
	 * Child animators get the group on every call, even an unchanged one. The early return below
	 * only guards moving directionLine and label, which leave the old group before joining the new
	 * one, so neither stays in both.
	 */
	@Override
	public void setGroup(ShapeGroup group) {
		kinematicAnimator.setGroup(group);
		lineGuidedAnimator.setGroup(group);
		if (showBoundingShape && boundingShapeAnimator != null) {
			boundingShapeAnimator.setGroup(group);
		}
		if (showDottedShape && dottedShapeAnimator != null) {
			dottedShapeAnimator.setGroup(group);
		}
		if (showDetour) {
			if (detourShapeAnimator != null) {
				detourShapeAnimator.setGroup(group);
			}
		}
		
		if (this.shapeGroup == group) {
			return;
		}
		
		if (this.shapeGroup != null && directionLine != null) {
			this.shapeGroup.remove(directionLine);
		}
		if (this.shapeGroup != null && label != null) {
			this.shapeGroup.remove(label);
		}
		this.shapeGroup = group;
		
		if (this.shapeGroup != null && directionLine != null) {
			this.shapeGroup.add(directionLine);
		}
		if (this.shapeGroup != null && label != null) {
			this.shapeGroup.add(label);
		}
	}

	/**
	 * Runs each overlay refresh in sequence. The kinematic animator is hidden, not disposed, while
	 * settings.showKinematicGeometry is off, and is updated again once it is back on.
	 */
	@Override
	public void update() {
		updateDirectionLine();
		updateRouteAnimator();
		updateBoundingShape();
		updateDottedShape();
		updateDetour();
		lineGuidedAnimator.update();
		updateLabel();
		if (settings.showKinematicGeometry) {
			kinematicAnimator.update();
		} else {
			kinematicAnimator.hide();
		}
	}
	
	/**
	 * Unregisters first through setSelectedAgent(null), then detaches the line and label from
	 * shapeGroup and releases each child animator, nulling the optional ones.
	 */
	void dispose() {
		setSelectedAgent(null);
		if (shapeGroup != null && directionLine != null) {
			shapeGroup.remove(directionLine);
		}
		if (shapeGroup != null && label != null) {
			shapeGroup.remove(label);
		}
		kinematicAnimator.dispose();
		lineGuidedAnimator.dispose();
		if (routeAnimator != null) {
			routeAnimator.hide();
			routeAnimator = null;
		}
		if (showBoundingShape && boundingShapeAnimator != null) {
			boundingShapeAnimator.removeShapes();
			boundingShapeAnimator = null;
		}
		if (showDottedShape && dottedShapeAnimator != null) {
			dottedShapeAnimator.removeShapes();
			dottedShapeAnimator = null;
		}
		if (showDetour && detourLineAnimator != null) {
			detourLineAnimator.dispose();
			detourLineAnimator = null;
		}
		if (showDetour && detourShapeAnimator != null) {
			detourShapeAnimator.removeShapes();
			detourShapeAnimator = null;
		}
	}
	
	/**
	 * Draws a red dotted line from the agent's position to the target of its current straight
	 * free-space movement; when getTargetPoint returns null, the line leaves the group and is
	 * dropped.
	 */
	private void updateDirectionLine() {
		final Point targetPoint = getTargetPoint();	
		if (targetPoint == null) {
			if (shapeGroup != null && directionLine != null) {
				shapeGroup.remove(directionLine);
				directionLine = null;
			}
			return;
		}
		
		if (directionLine == null) {
			directionLine = new ShapeLine();
			directionLine.setColor(ColorConstants.RED);
			directionLine.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
			if (shapeGroup != null) {
				shapeGroup.add(directionLine);
			}
		}
		
		final Point agentPos = agent.getXYZ();
		directionLine.setPos(agentPos);
		directionLine.setEndX(targetPoint.x);
		directionLine.setEndY(targetPoint.y);
	}
	
	/**
	 * Yields a point only for a transporter with a registered FREE_SPACE_SEND_TO command whose
	 * current movement is a PlainMovement; any other movement kind gives null and hides the line.
	 */
	private Point getTargetPoint() {
		final Agent agent = this.agent;
		final TransporterExtension transporter = (TransporterExtension) agent.tryExt(TransporterExtension.class);
		if (transporter == null) {
			return null;
		}
		final CommandRegistry commandRegistry = CommandRegistry.get(agent);
		final FreeSpaceCommand sendToCommand = (FreeSpaceCommand) commandRegistry.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
		if (sendToCommand == null) {
			return null;
		}
		final IMovement movement = sendToCommand.getCurrentMovement();
		if (movement instanceof PlainMovement) {
			return ((PlainMovement) movement).getTarget();
		}
		return null;
	}
	
	/**
	 * The label is centered 5 units above the agent in y, using a size-3 font; it is created for
	 * the first non-null text and removed once getLabelText returns null.
	 */
	private void updateLabel() {
		final String labelText = getLabelText();
		if (labelText == null) {
			if (shapeGroup != null && label != null) {
				shapeGroup.remove(label);
				label = null;
			}
			return;
		}
		
		if (label == null) {
			label = new ShapeText();
			label.setAlignment(TextAlignment.ALIGNMENT_CENTER);
			label.setFont(new Font("Arial", Font.PLAIN, 3));
			if (shapeGroup != null) {
				shapeGroup.add(label);
			}
		}
		final Point agentPos = agent.getXYZ();
		label.setPos(agentPos.x, agentPos.y + 5);
		label.setText(labelText);
	}
	
	/**
	 * Text exists only for agents whose motion is a LineGuidedTransporter; any other motion, or a
	 * missing delegate, yields null.
	 */
	private String getLabelText() {
		final MovingEntityDelegate movementExt = MovingEntityDelegate.findDelegate(agent);
		if (movementExt == null) {
			return null;
		}
		if (movementExt.getMotion() instanceof LineGuidedTransporter) {
			return describeState((LineGuidedTransporter) movementExt.getMotion());
		}
		return null;
	}
	
	/**
	 * Builds for example "{agent=A, state=S, collision=C}" and, when the helper reports the agent
	 * blocked, a second line "BlockedBy: [B1, B2]" from the blockers' toString values. The block
	 * state fields are read directly, so getBlockState must return non-null for this agent.
	 */
	private String describeState(LineGuidedTransporter transporter) {
		final TransporterState state = TransporterExtension.ext(transporter.getAgent()).getState();							
		final RouteMovementHelper helper = settings.getRouteMovementHelper();
		final BlockState selectedAgentState = helper.getBlockState(agent);
		StringBuilder sb = new StringBuilder();
		sb.append("{agent=").append(agent);
		sb.append(", state=").append(state);
		sb.append(", collision=").append(selectedAgentState.collisionText).append("}");
		if (selectedAgentState.blocked) {
			String collectionStr = helper.getBlockingAgents(agent).stream().map(blocker -> blocker.toString()).collect(Collectors.joining(", ", "[", "]"));
			sb.append("\nBlockedBy: ").append(collectionStr);
		}
		return sb.toString();
	}
	
	/**
	 * Keeps at most one RouteDataAnimator. Unchanged route data leaves it as is; otherwise the old
	 * one is hidden and a new one is shown for non-null data.
	 */
	private void updateRouteAnimator() {
		if (!showRoute) {
			return;
		}
		final RouteData routeData = getRouteData();
		if (routeAnimator != null && routeAnimator.getRouteData() == routeData) {
			return;
		}
		
		if (routeAnimator != null) {
			routeAnimator.hide();
			routeAnimator = null;
		}
		
		if (routeData != null) {
			routeAnimator = new RouteDataAnimator(routeData);
			routeAnimator.show();			
		}
	}
	
	/**
	 * Picks the send-to command that matches the transporter's navigation type, path-guided or
	 * free-space, and returns the data of its navigation route. Other navigation types, a missing
	 * command or a non-transporter give null.
	 */
	private RouteData getRouteData() {
		final TransporterExtension transporter = (TransporterExtension) agent.tryExt(TransporterExtension.class);
		if (transporter == null) {
			return null;
		}
		if (transporter.getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
			final CommandRegistry commandRegistry = CommandRegistry.get(agent);
			final SendToCommand sendToCommand = (SendToCommand) commandRegistry.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
			return sendToCommand == null ? null : sendToCommand.getNavigationRoute().getRouteData();
		}
		if (transporter.getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
			final CommandRegistry commandRegistry = CommandRegistry.get(agent);
			final FreeSpaceCommand sendToCommand = (FreeSpaceCommand) commandRegistry.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
			return sendToCommand == null ? null : sendToCommand.getNavigationRoute().getRouteData();
		}
		return null;
	}
	
	/**
	 * Compares shapes by identity: an unchanged shape only gets update(), and a changed or
	 * vanished shape has its animator's shapes removed. A new non-null shape then gets a solid red
	 * animator in shapeGroup, which is added and updated at once.
	 */
	private void updateBoundingShape() {
		if (showBoundingShape == false) {
			return;
		}
		final IIntersectableShape shape = getBoundingShape();
		if (this.boundingShapeAnimator != null) {
			if (boundingShapeAnimator.getShape() == shape) {
				boundingShapeAnimator.update();
				return;
			} else {
				boundingShapeAnimator.removeShapes();
				boundingShapeAnimator = null;
			}
		}
		
		if (shape != null) {
			boundingShapeAnimator = new BoundingShapeAnimator(shape).setLineColor(ColorConstants.red).setLineStyle(LineStyle.LINE_STYLE_SOLID);
			boundingShapeAnimator.setGroup(shapeGroup);
			boundingShapeAnimator.addShapes();
			boundingShapeAnimator.update();
		}
	}
	
	/**
	 * Path-guided transporters get no outline; otherwise the shape comes from the agent's
	 * BoundingShapeDelegate, or null without one.
	 */
	private IIntersectableShape getBoundingShape() {
		final TransporterExtension transporterExt = TransporterExtension.tryExt(agent);
		if (transporterExt != null && transporterExt.isPathGuided()) {
			return null;
		}
		final BoundingShapeDelegate shapeSource = BoundingShapeDelegate.find(agent);
		if (shapeSource == null) {
			return null;
		}
		return shapeSource.getShape();
	}
	
	/**
	 * Follows the same identity pattern as updateBoundingShape, but with a dotted red line for the
	 * collision info's actual shape.
	 */
	private void updateDottedShape() {
		if (!showDottedShape) {
			return;
		}
		final IIntersectableShape shape = getDottedShape();
		if (this.dottedShapeAnimator != null) {
			if (dottedShapeAnimator.getShape() == shape) {
				dottedShapeAnimator.update();
				return;
			} else {
				this.dottedShapeAnimator.removeShapes();
				this.dottedShapeAnimator = null;
			}
		}
		
		if (shape != null) {
			dottedShapeAnimator = new BoundingShapeAnimator(shape).setLineColor(ColorConstants.red).setLineStyle(LineStyle.LINE_STYLE_DOTTED);
			dottedShapeAnimator.setGroup(shapeGroup);
			dottedShapeAnimator.addShapes();
			dottedShapeAnimator.update();
		}
	}
	
	/**
	 * Requires an agent that is not path-guided and whose motion is a LineGuidedTransporter;
	 * returns the actual shape from that transporter's collision info.
	 */
	private IIntersectableShape getDottedShape() {
		final TransporterExtension transporterExt = TransporterExtension.tryExt(agent);
		if (transporterExt != null && transporterExt.isPathGuided()) {
			return null;
		}
		final MovingEntityDelegate movementExt = MovingEntityDelegate.findDelegate(agent);
		if (movementExt == null) {
			return null;
		}
		if (movementExt.getMotion() instanceof LineGuidedTransporter transporter) {
			return transporter.getCollisionInfo().getActualShape(); 
		}	
		return null;
	}
	
	/**
	 * Treats the detour outline and its line animator as a pair: they are updated together, torn
	 * down together when the detour shape changes, and created together for a new shape. Both go
	 * into the detour agent's animator group rather than shapeGroup, and this line animator is
	 * built with true as its third argument.
	 */
	private void updateDetour() {
		if (!showDetour) {
			return;
		}
		final IIntersectableShape shape = getDetourShape();
		if (this.detourShapeAnimator != null) {
			if (detourShapeAnimator.getShape() == shape) {
				detourLineAnimator.update();
				detourShapeAnimator.update();
				return;
			} else {
				this.detourShapeAnimator.removeShapes();
				this.detourShapeAnimator = null;
				detourLineAnimator.hide();
				detourLineAnimator = null;
			}
		}	
		if (shape != null) {
			AnimatorGroup shapeGroup = AnimatorShapeGroups.getShapeGroup(getDetourAgent());
			detourShapeAnimator = new BoundingShapeAnimator(shape).setLineColor(ColorConstants.magenta).setLineStyle(LineStyle.LINE_STYLE_DOTTED);
			detourShapeAnimator.setGroup(shapeGroup);
			detourShapeAnimator.addShapes();
			detourShapeAnimator.update();
			detourLineAnimator = new LineGuidedVisibleAgentAnimator(settings, agent, true);
			detourLineAnimator.setGroup(shapeGroup);
			detourLineAnimator.show();
			detourLineAnimator.update();
		}
	}
	
	/**
	 * Read from the same LineGuidedTransporter collision info as the dotted shape, but path-guided
	 * transporters are not excluded here.
	 */
	private IIntersectableShape getDetourShape() {
		final MovingEntityDelegate movementExt = MovingEntityDelegate.findDelegate(agent);
		if (movementExt == null) {
			return null;
		}
		if (movementExt.getMotion() instanceof LineGuidedTransporter transporter) {
			return transporter.getCollisionInfo().getDetourShape(); 
		}	
		return null;		
	}
	
	private Agent getDetourAgent() {
		final MovingEntityDelegate movementExt = MovingEntityDelegate.findDelegate(agent);
		if (movementExt == null) {
			return null;
		}
		if (movementExt.getMotion() instanceof LineGuidedTransporter transporter) {
			return transporter.getCollisionInfo().getDetourAgent(); 
		}
		return null;
	}

}
