/*
 * Releases the crane that an agent arriving at this block holds, as one step of a crane-handling
 * flowchart. Agents enter through the `in` port, which is mapped onto an embedded PlainTransfer.
 * That transfer's onEnter calls releaseAgent. releaseAgent reads the seized crane from the agent's
 * CraneItemExtension and hands it to that crane's controller. Afterwards it clears the crane
 * reference and calls the onEnter, onRelease and onExit hooks. A constructor or
 * instantiateBaseStructure_xjal builds the transfer, the level and the 2D shapes, doCreate groups
 * the shapes, maps the ports and creates the transfer, and doStart starts it. For controllers that
 * take release requests, a ReleaseRequestListener may queue a home move once the release
 * completes, depending on returnToInitialPositionPolicy.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Block for releasing crane.
 *
 * @param <T> the type of agents this block processes
 */
public class ReleaseCrane<T extends Agent> extends MHLBlock_xjal implements
		CraneMovementStrategy<T>,
		ResourceCompatibleBlock {

	/**
	 * Built once per class from ReleaseCrane.class and shared by every instance;
	 * getElementDesciptors returns this same map.
	 */
	@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ReleaseCrane.class);

	/**
	 * A single scale of 10.0 shared by all instances and returned by getScale.
	 */
	@MireMexCustomProposalPriority(type=MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10.0);

	@MireMexInternalCodegenAPI protected static final int BASE_INDEX = 0;
	/**
	 * Decides what a crane does once a release request completes. Only
	 * MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS changes behaviour: isReturnNeeded returns
	 * true, and the listener may queue a home movement.
	 */
	public enum CraneReleaseMovingPolicy {
		MP_STAYS_WHERE_IT_IS,
		MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS
	}
	/**
	 * Class-level aliases of the enum constants, so the overridable policy method and the
	 * comparisons below can use the short names.
	 */
	public static final CraneReleaseMovingPolicy MP_STAYS_WHERE_IT_IS =
			CraneReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;
	public static final CraneReleaseMovingPolicy MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS =
			CraneReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
	/**
	 * The embedded block that agents actually pass through. initializeComponents replaces it, and
	 * its onEnter performs the release. doCreate maps the `in` and `out` ports onto its ports.
	 */
	public PlainTransfer<T> plainTransfer;
	@MireMexInternalCodegenAPI protected static final Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 10);
	@MireMexInternalCodegenAPI protected static final Font LABEL_FONT = SMALL_FONT;
	@MireMexInternalCodegenAPI protected static final int SECOND_INDEX = 2;
	@MireMexInternalCodegenAPI protected static final int THIRD_INDEX = 3;
	@MireMexInternalCodegenAPI protected static final int FOURTH_INDEX = 4;
	@MireMexInternalCodegenAPI protected static final int FIFTH_INDEX = 5;
	@MireMexInternalCodegenAPI protected static final int SIXTH_INDEX = 6;
	@MireMexInternalCodegenAPI protected static final int SEVENTH_INDEX = 7;
	@MireMexInternalCodegenAPI protected static final int EIGHTH_INDEX = 8;
	@MireMexInternalCodegenAPI protected static final int NINTH_INDEX = 9;
	@MireMexInternalCodegenAPI protected static final int TENTH_INDEX = 10;
	@MireMexInternalCodegenAPI protected static final int ELEVENTH_INDEX = 11;
	@MireMexInternalCodegenAPI protected static final int TWELFTH_INDEX = 12;
	@MireMexInternalCodegenAPI protected static final int THIRTEENTH_INDEX = 13;
	@MireMexInternalCodegenAPI protected static final int FOURTEENTH_INDEX = 14;
	/**
	 * Shape fields are filled by createShapes2D. countersGroup and iconGroup stay null until
	 * createShapeGroups runs in doCreate.
	 */
	protected ShapeText outCountText;
	protected ShapeText inCountText;
	protected ShapeGroup countersGroup;
	protected ShapeRectangle bodyRectangle;
	protected ShapePolyLine liftPolyLine;
	protected ShapeLine hookLine;
	protected ShapePolyLine mastPolyLine;
	protected ShapeLine mastLine;
	protected ShapeArc armArc;
	protected ShapeOval hookOval;
	protected ShapePolyLine ropePolyLine;
	protected ShapeGroup iconGroup;
	/**
	 * Created in createLevels and later passed to the presentation in doCreate. addLevelElements
	 * adds no elements to it.
	 */
	protected Level mainLevel;
	/**
	 * Inherited levels followed by mainLevel; getLevels returns null until createLevels has run.
	 */
	private Level[] allLevels;
	/**
	 * Mapped onto plainTransfer.in in doCreate, so its count is the number shown by inCountText.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	/**
	 * Resolved from the owner by bindOwnerReferences, and null when the owner is not a
	 * MoveByCrane. The field is transient and serialized as a reference.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient MoveByCrane moveByCrane;
	/**
	 * The owner itself if it is a Store, otherwise the Store of a MoveByCrane owner, otherwise
	 * null.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Store store;
	/**
	 * Only reachable through a MoveByCrane owner; null otherwise.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Retrieve retrieve;

	/**
	 * Passed into every release request built for an ICraneControllerNew, so it is told when each
	 * of those requests is done. createReleaseListener sets it in both doCreate and
	 * setupPlainVariables_xjal.
	 */
	private ReleaseRequestListener releaseListener;

	/**
	 * The policy to return a crane
	 */
	public CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
		ReleaseCrane self = this;
		// The default ignores the crane and keeps it where it is, so isReturnNeeded returns false
		// and the listener queues nothing unless a subclass overrides this.
		return MP_STAYS_WHERE_IT_IS;
	}

	/**
	 * Safe height used for the crane after the agent is released
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double safeHeight(T agent, Crane crane) {
		ReleaseCrane self = this;
		// The default is 1.0 meter for every agent and crane. checkSafeHeight rejects the value if
		// it is NaN, infinite or above the crane's height.
		return 1.0;
	}
	public final double safeHeight(T agent, Crane crane, LengthUnits units) {
		// The overridable safeHeight is taken to be in meters and converted to the requested
		// units. Both release paths ask for METER, so checkSafeHeight compares meters with meters.
		return METER.convertTo(safeHeight(agent, crane), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_safeHeight() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_safeHeight() {
		return METER;
	}

	/**
	 * This handler is invoked when agent enters routine of releasing a crane
	 * <p>
	 * agent - The reference to agent
	 */
	public void onEnter(T agent) {
		// Runs first in releaseAgent, before the seized crane is read, so an override still sees
		// the agent holding its crane.
		ReleaseCrane self = this;
	}

	/**
	 * This handler is invoked when agent exits routine of releasing a crane
	 * <p>
	 * agent - The reference to agent
	 */
	public void onExit(T agent) {
		// Runs last in releaseAgent, after the agent's crane reference has been set to null.
		ReleaseCrane self = this;
	}

	/**
	 * This handler is invoked after agent released a crane
	 * <p>
	 * agent - The reference to agent
	 */
	public void onRelease(T agent, Crane crane) {
		// Runs after the controller has been given the release, but before the agent's crane
		// reference is cleared; crane is the one the agent had seized.
		ReleaseCrane self = this;
	}

	/**
	 * Resets the parameters to their default values.
	 */
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@Override @MireMexInternalCodegenAPI public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override public Scale getScale() {
		return scale;
	}

	@Override
	public String getNameOf(Agent agent) {
		// Matched by reference, so only the embedded transfer gets this name; every other agent is
		// named by the superclass.
		if (agent == plainTransfer) {
			return "plainTransfer";
		}
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> agentList) {
		return super.getNameOf(agentList);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
		return super.getAnimationSettingsOf(agentList);
	}

	/**
	 * Anonymous subclass owned by this block. Its onEnter runs the whole release synchronously for
	 * each agent that enters the transfer.
	 */
	protected PlainTransfer<T> createPlainTransfer() {

		return new PlainTransfer<T>(getEngine(), this, null) {
			@Override
			@SuppressWarnings({"synthetic-access", "boxing", "unchecked"})
			public void onEnter(T agent) {
				releaseAgent(this, agent);
			}
		};
	}

	@SuppressWarnings({"unused", "boxing"})
	private void onTransferTableInput(PlainTransfer<T> plainTransfer, TableInput tableInput) {
		// do nothing
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings({"unused", "boxing"})
	private void onTransferTableInputCodegen(PlainTransfer<T> plainTransfer, TableInput tableInput) {
		// do nothing
	}

	/**
	 * Order matters here. The crane is read from the agent before anything else, and the
	 * controller is looked up through that same reference. The reference is cleared only after the
	 * controller has been handed the release.
	 */
	@SuppressWarnings("unchecked")
	private void releaseAgent(PlainTransfer<T> sourceBlock,
							  T agent) {
		onEnter(agent);

		// The crane the agent holds is kept on its CraneItemExtension; it is null when the agent
		// never seized one.
		Crane seizedCrane = CraneItemExtension.getExt(agent).getCrane();

		// An error is reported for an agent that holds no crane.
		if (seizedCrane == null) {
			error(MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.getFormattedText(agent));
		}

		// Must run before the reference is cleared below, because getCraneController reads the
		// crane from the agent again.
		ICraneController controller = getCraneController(agent);

		// New-style controllers receive a release request, together with the listener, for later
		// completion. Any other controller is handled as ICraneControllerOld.
		if (controller instanceof ICraneControllerNew) {
			ICraneControllerNew craneController = (ICraneControllerNew) controller;
			// Tasks still tied to this agent are dropped before the release request is built.
			craneController.discardAssociatedTasks(agent);
			ICraneReleaseRequest releaseRequest = craneController
					.createReleaseRequest(agent, seizedCrane, releaseListener);
			// The agent is detached from the request's crane before the request is registered.
			craneController.detachAgent(releaseRequest.getCrane(), false);
			// Registration hands the request to the controller; releaseListener.notifyRequestDone
			// is called with it once it is done.
			craneController.registerReleaseRequest(releaseRequest);
		} else {
			ICraneControllerOld craneController = (ICraneControllerOld) controller;

			// Old-style path: the safe height is computed in meters and validated before the
			// controller gets it.
			double safeHeight = safeHeight(agent, seizedCrane, METER);
			checkSafeHeight(safeHeight, seizedCrane);

			craneController.setIdleSafeHeight(safeHeight);
			// This block is passed as parameter provider; as a CraneMovementStrategy it answers
			// isReturnNeeded for the controller.
			craneController.setParameterProvider(agent, this);
			craneController.notifyOnRelease(seizedCrane);
		}

		onRelease(agent, seizedCrane);
		// Clearing the reference marks the agent as no longer holding a crane. The cast picks the
		// Crane-typed overload for the null argument.
		CraneItemExtension.getExt(agent).setCrane((Crane) null);
		onExit(agent);
	}

	@SuppressWarnings("boxing")
	private ICraneController getCraneController(Agent agent) {
		// Looks up the controller from the settings using the crane currently stored on the agent.
		return getSettings().getController(CraneItemExtension.getExt(agent).getCrane());
	}

	@Override
	@MireMexInternalAPI
	public boolean isReturnNeeded(Crane crane) {
		// True only for MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS; every other policy value
		// gives false.
		if (returnToInitialPositionPolicy(crane) == MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS) {
			return true;
		}
		return false;
	}

	@Override public String toString() {
		// Example: with 3 agents through `in` and 2 through `out`, the text is the full name
		// followed by ": ReleaseCrane", then the lines "  In: 3" and "  Out: 2".
		return new StringBuilder(String.valueOf(getFullName()))
				.append(": ReleaseCrane\n")
				.append("  In: ").append(in.count()).append("\n")
				.append("  Out: ").append(out.count()).append("\n")
				.toString();
	}

	/**
	 * The crane height is read in meters, so safeHeight must be in meters too. Example: with a
	 * crane height of 8, a safe height of 10 is reported as an error, while 8 passes.
	 */
	private void checkSafeHeight(double safeHeight, Crane seizedCrane) {

		double craneHeight = seizedCrane.getCraneHeight(METER);

		// NaN is checked separately, because NaN > craneHeight is false and would otherwise pass
		// the second check.
		if ((Double.isNaN(safeHeight)) || (Double.isInfinite(safeHeight))) {
			error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("safeHeight", safeHeight));
		}
		if (safeHeight > craneHeight) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getFormattedText("safeHeight", "craneHeight"));
		}
	}

	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> port) {
		// Port lookups go to the embedded transfer, which owns the real input port.
		return plainTransfer.getInPort(port);
	}

	@Override @MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override @MireMexInternalCodegenAPI public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Lift triangle with corners (0,0), (10,10) and (10,0), relative to liftPolyLine's position.
	 */
	@MireMexInternalCodegenAPI protected static final double[] getFrameXCoords() { return new double[] {0.0,10.0,10.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getFrameYCoords() { return new double[] {0.0,10.0,0.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getFrameZCoords() { return new double[] {0.0,0.0,0.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getBaseXCoords() { return new double[] {0.0,14.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getBaseYCoords() { return new double[] {0.0,0.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getBaseZCoords() { return new double[] {0.0,0.0}; }
	/**
	 * Three-point V shape (0,0), (5,6), (10,0), used by ropePolyLine.
	 */
	@MireMexInternalCodegenAPI protected static final double[] getHookXCoords() { return new double[] {0.0,5.0,10.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getHookYCoords() { return new double[] {0.0,6.0,0.0}; }
	@MireMexInternalCodegenAPI protected static final double[] getHookZCoords() { return new double[] {0.0,0.0,0.0}; }

	@SuppressWarnings("unused")
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// An empty array, so mainLevel receives no elements.
		mainLevel.addAll(new LevelElement[] {});
	}

	@SuppressWarnings("synthetic-access")
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int index, double xc, double yc) {
		// Click ids are fixed by the shapes' onClick overrides: 4 is countersGroup, 5 is
		// bodyRectangle, 6 is liftPolyLine. Any other id goes to the superclass.
		switch (id) {
			case 4:
				ShapeGroup countersGroup = this.countersGroup;
				// Clicking the counters hides them; the change shows at the group's next
				// updateDynamicProperties.
				setCountersVisible(false);
				return false;
			case 5:
				// do nothing
				ShapeRectangle bodyRectangle = this.bodyRectangle;
				// The body click changes nothing and is the only case here that returns true.
				return true;
			case 6:
				ShapePolyLine liftPolyLine = this.liftPolyLine;
				// Clicking the lift toggles counter visibility.
				if (!isCountersVisible()) { setCountersVisible(true); } else { setCountersVisible(false); }
				return false;
			default:
				return super.onShapeClick(id, index, xc, yc);
		}
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateOutCountText(ShapeText shape) {
		// Placed at x = 41, while the constructor used x = 30; every dynamic update resets the
		// position and refreshes the out count.
		shape.setX(41.000000);
		shape.setY(0.000000);
		shape.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateInCountText(ShapeText shape) {
		// Placed at x = -1 and right-aligned, so the in count ends just left of the icon.
		shape.setX(-1.000000);
		shape.setY(0.000000);
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateCountersVisibility(ShapeGroup shape) {
		// Visibility follows isCountersVisible, which the click handlers set.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateBodyFill(ShapeRectangle shape) {
		// Status colour is on while the embedded transfer's input holds at least one agent: a
		// count of 1 gives true, 0 gives false.
		shape.setFillColor(ShapeColors.statusColor((plainTransfer.in.count() > 0L)));
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateLiftFill(ShapePolyLine shape) {
		shape.setFillColor(ShapeColors.highlightColor);
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("synthetic-access")
	private void updateHookColor(ShapeLine shape) {
		shape.setColor(UtilitiesColor.white);
	}

	/**
	 * Null until createLevels has run.
	 */
	@Override
	public Level[] getLevels() {
		return allLevels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes2D() {
		// Each dynamic shape applies its update method before super.updateDynamicProperties, so
		// the values are fresh before the shape is drawn. The shapes are only grouped later, in
		// createShapeGroups.
		outCountText = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				30.000000,
				0.000000,
				0.000000,
				0.000000,
				UtilitiesColor.blue,
				"0", SMALL_FONT, ALIGNMENT_LEFT) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		inCountText = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				10.000000,
				0.000000,
				0.000000,
				0.000000,
				UtilitiesColor.blue,
				"0", LABEL_FONT, ALIGNMENT_RIGHT) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		// A 40 by 30 rectangle placed at (-20, -15), so it is centred on the origin. Its fill
		// comes from updateBodyFill.
		bodyRectangle = new ShapeRectangle(
				SHAPE_DRAW_2D,
				true,
				-20.000000,
				-15.000000,
				0.000000,
				0.000000,
				null,
				UtilitiesColor.purple,
				40.000000,
				30.000000,
				10.000000,
				1.000000,
				LINE_STYLE_SOLID) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateBodyFill(this);
				super.updateDynamicProperties();
			}
			@Override
			@MireMexInternalCodegenAPI
			@SuppressWarnings("synthetic-access")
			public boolean onClick(double xc, double yc) {
				return ReleaseCrane.this.onShapeClick(5, 0, xc, yc);
			}
		};
		// Its three points come from getFrameXCoords, getFrameYCoords and getFrameZCoords. Clicks
		// are routed as id 6.
		liftPolyLine = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				10.000000,
				-15.000000,
				0.000000,
				null,
				UtilitiesColor.purple,
				3,
				getFrameXCoords(),
				getFrameYCoords(),
				getFrameZCoords(),
				true,
				10.000000,
				1.000000,
				LINE_STYLE_SOLID) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateLiftFill(this);
				super.updateDynamicProperties();
			}
			@Override
			@MireMexInternalCodegenAPI
			@SuppressWarnings("synthetic-access")
			public boolean onClick(double xc, double yc) {
				return ReleaseCrane.this.onShapeClick(6, 0, xc, yc);
			}
		};
		// Colour is reset to white on every update by updateHookColor.
		hookLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				10.000000,
				-15.000000,
				0.000000,
				UtilitiesColor.white,
				10.000000,
				10.000000,
				0.000000,
				1.000000,
				10.000000,
				LINE_STYLE_SOLID) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateHookColor(this);
				super.updateDynamicProperties();
			}
		};
		mastPolyLine = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				-15.000000,
				-10.000000,
				0.000000,
				UtilitiesColor.white,
				null,
				2,
				getBaseXCoords(),
				getBaseYCoords(),
				getBaseZCoords(),
				false,
				10.000000,
				2.000000,
				LINE_STYLE_SOLID);
		mastLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-6.000000,
				-7.000000,
				0.000000,
				UtilitiesColor.white,
				-5.000000,
				0.000000,
				0.000000,
				2.000000,
				10.000000,
				LINE_STYLE_SOLID);
		armArc = new ShapeArc(
				SHAPE_DRAW_2D,
				true,
				-9.000000,
				-1.000000,
				0.000000,
				4.71238898038469,
				UtilitiesColor.white,
				null,
				3.000000,
				3.000000,
				10.000000,
				0.000000,
				0.000000,
				4.363323129985824,
				2.000000,
				LINE_STYLE_SOLID);
		hookOval = new ShapeOval(
				SHAPE_DRAW_2D,
				true,
				-9.000000,
				10.000000,
				0.000000,
				0.000000,
				null,
				UtilitiesColor.white,
				2.500000,
				2.500000,
				10.000000,
				1.000000,
				LINE_STYLE_SOLID);
		ropePolyLine = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				3.000000,
				-2.000000,
				0.000000,
				null,
				UtilitiesColor.white,
				3,
				getHookXCoords(),
				getHookYCoords(),
				getHookZCoords(),
				true,
				10.000000,
				1.000000,
				LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// Holds the two counter texts at (330, -200); clicks are routed as id 4 and visibility
		// follows updateCountersVisibility.
		countersGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				330.000000,
				-200.000000,
				0.000000,
				0.000000,
			new Object[] {
				outCountText,
				inCountText
			}) {
			@Override
			@SuppressWarnings("synthetic-access")
			public void updateDynamicProperties() {
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			@Override
			@MireMexInternalCodegenAPI
			@SuppressWarnings("synthetic-access")
			public boolean onClick(double xc, double yc) {
				return ReleaseCrane.this.onShapeClick(4, 0, xc, yc);
			}
		};
		// Holds the eight icon shapes at (350, -200). It has no click or update override of its
		// own.
		iconGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				350.000000,
				-200.000000,
				0.000000,
				0.000000,
			new Object[] {
				bodyRectangle,
				liftPolyLine,
				hookLine,
				mastPolyLine,
				mastLine,
				armArc,
				hookOval,
				ropePolyLine
			});
	}

	@MireMexInternalCodegenAPI
	private void onShapesCreated() {

	}

	private void createLevels() {
		mainLevel = new Level(
				this,
				"level",
				SHAPE_DRAW_2D3D,
				0.0,
				true,
				true);
		// mainLevel is appended after the inherited levels. The shapes are created only after the
		// level exists.
		allLevels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {mainLevel});
		createShapes2D();
	}

	@MireMexInternalCodegenAPI @Override public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@MireMexInternalCodegenAPI @Override public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		// Matched by reference against the two mapped ports; any other port is named by the
		// superclass.
		if (port == in) {
			return "in";
		} else if (port == out) {
			return "out";
		} else {
			return super.getNameOf(port);
		}
	}

	public ReleaseCrane(Engine engine, Agent owner, AgentList<? extends ReleaseCrane> agentList) {
		super(engine, owner, agentList);
		// The constructor with an engine builds the components at once.
		initializeComponents();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// Owner-derived references are re-resolved whenever the owner changes.
		super.onOwnerChanged_xjal();
		bindOwnerReferences();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Rebuilds the transfer, levels and shapes, and rebinds the owner references, on this path
		// too.
		initializeComponents();
	}

	@MireMexInternalCodegenAPI
	private void initializeComponents() {
		// The transfer comes first, because shape updates such as updateBodyFill read
		// plainTransfer. Owner references are bound last.
		plainTransfer = createPlainTransfer();
		createLevels();
		bindOwnerReferences();
	}

	@MireMexInternalCodegenAPI
	private void bindOwnerReferences() {
		moveByCrane = get_MoveByCrane();
		store = get_Store();
		retrieve = get_Retrieve();
	}

	/**
	 * Builds nothing; plainTransfer, the levels and the shapes stay null until
	 * instantiateBaseStructure_xjal runs initializeComponents.
	 */
	public ReleaseCrane() {
	}

	@MireMexInternalCodegenAPI
	private void prepareCreate() {

	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		prepareCreate();
		// The listener is created before any agent can enter. The groups need the shapes made by
		// createShapes2D, and the presentation and the icon need those groups.
		createReleaseListener();
		createShapeGroups();
		addLevelElements();
		mainLevel.initialize();
		presentation.initialize_xjal(false, false, new Object[] {mainLevel});
		prepareCreate();
		icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ReleaseCrane.icon", "modelElementDescriptors"), true, true, new Object[] {countersGroup, iconGroup});
		// Icon offset (330, -210) pairs with the group positions above.
		icon.setIconOffsets(330.000000, -210.000000);
		onTransferTableInput(((PlainTransfer<T>) plainTransfer), ((TableInput) null));
		onTransferTableInputCodegen(((PlainTransfer<T>) plainTransfer), ((TableInput) null));
		((PlainTransfer<T>) plainTransfer).createAsEmbedded();
		// Ports are mapped only after the transfer is created, so agents arriving at `in` go
		// straight into plainTransfer.
		in.map(((Port) plainTransfer.in));
		out.map(((Port) plainTransfer.out));
		setupInitialConditions_xjal(ReleaseCrane.class);
		onShapesCreated();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// The embedded transfer starts after this block's own start.
		super.doStart();
		((PlainTransfer<T>) plainTransfer).startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		// Also set here; each call replaces releaseListener with a new instance.
		createReleaseListener();
	}

	@MireMexInternalCodegenAPI
	private void createReleaseListener() {
		releaseListener = new ReleaseRequestListener();
	}

	@SuppressWarnings({"unchecked", "synthetic-access"})
	public MoveByCrane get_MoveByCrane() {
		Agent _xjal_owner = getOwner();

		// Matches only when the direct owner is a MoveByCrane; there is no deeper search.
		if (_xjal_owner instanceof MoveByCrane) {
			return (MoveByCrane) _xjal_owner;
		}
		return null;
	}

	@SuppressWarnings({"unchecked", "synthetic-access"})
	public Store get_Store() {
		Agent _xjal_owner = getOwner();

		// The owner itself takes priority; otherwise the Store of a MoveByCrane owner is used.
		if (_xjal_owner instanceof Store) {
			return (Store) _xjal_owner;
		}
		final MoveByCrane def_localCraneHandler;
		if ((def_localCraneHandler = get_MoveByCrane()) != null) {
			final Store def_store;
			if ((def_store = def_localCraneHandler.get_Store()) != null) {
				return def_store;
			}
		}
		return null;
	}

	@SuppressWarnings({"unchecked", "synthetic-access"})
	public Retrieve get_Retrieve() {
		final MoveByCrane def_localCraneHandler;
		// Retrieve is found only through a MoveByCrane owner's get_Retrieve.
		if ((def_localCraneHandler = get_MoveByCrane()) != null) {
			final Retrieve def_retrieve;
			if ((def_retrieve = def_localCraneHandler.get_Retrieve()) != null) {
				return def_retrieve;
			}
		}
		return null;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> ___xjal_return_value;
		___xjal_return_value = super.getEmbeddedObjects();
		// A null list from the superclass is replaced by a new list, so the transfer is always
		// added.
		if (___xjal_return_value == null)
			___xjal_return_value = new LinkedList<Object>();
		___xjal_return_value.add(plainTransfer);
		return ___xjal_return_value;
	}

	@Override
	public AgentList<? extends ReleaseCrane> getPopulation() {
		return (AgentList<? extends ReleaseCrane>) super.getPopulation();
	}

	@Override
	public List<? extends ReleaseCrane> agentsInRange(double radius) {
		return (List<? extends ReleaseCrane>) super.agentsInRange(radius);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Both ports are destroyed before the transfer, and the superclass goes last.
		in.onDestroy();
		out.onDestroy();
		plainTransfer.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// The embedded transfer finishes after this block's own finish.
		super.doFinish();
		((PlainTransfer<T>) plainTransfer).doFinish();
	}

	/**
	 * A non-static inner class, so each listener works through the ReleaseCrane that created it,
	 * using its policy, settings and safe height.
	 */
	private class ReleaseRequestListener implements ICraneRequestDoneListener, Serializable {

		private static final long serialVersionUID = 1L;

		@SuppressWarnings("boxing")
		@Override
		public void notifyRequestDone(CraneHolder requestHolder) {
			// Only release requests are created with this listener, so the holder is cast to
			// ICraneReleaseRequest.
			@SuppressWarnings("unchecked") ICraneReleaseRequest request = (ICraneReleaseRequest) requestHolder;

			// The policy is read again for the request's crane at completion time, not at release
			// time.
			if (returnToInitialPositionPolicy(request.getCrane()) == MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS) {
				// Only ICraneControllerNew controllers register release requests, so the cast
				// matches the path that created this request.
				ICraneControllerNew controller = (ICraneControllerNew) getSettings().getController(request.getCrane());
				// With no other tasks for the crane, a home movement is queued at the checked safe
				// height. Otherwise an overhead crane bridge is marked out of cycle instead of
				// being sent home.
				if (controller.hasNoTasksFor(request.getCrane())) {
					// The height is computed for the request's agent, in meters, and checked
					// against the crane height before the home movement is built.
					double safeHeight = safeHeight((T) request.getAgent(), requestHolder.getCrane(), METER);
					checkSafeHeight(safeHeight, requestHolder.getCrane());
					controller.addTask(controller.createHomeMovementTask(
							requestHolder.getCrane(), request.getAgent(), safeHeight, null));
				} else if (request.getCrane() instanceof OverheadCraneBridge) { // there are other tasks, mark the bridge as out of cycle
					((OverheadCraneMultiController_xjal) controller).setBridgeState((OverheadCraneBridge) request.getCrane(), OverheadCraneMultiController_xjal.BridgeState.OUT_OF_CYCLE);
				}
			}
		}
	}
}
