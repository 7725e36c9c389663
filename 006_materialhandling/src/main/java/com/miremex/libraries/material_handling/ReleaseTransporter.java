/*
 * Releases the transporter that carried a material item and decides where that transporter goes
 * next. Items enter through in, which maps to the embedded release block; the released item
 * continues through plainTransfer to out. The freed transporter unit leaves release's wrapUp port,
 * is routed by isMovingToHome and selectOutput into a free-space or line-guided send block, and
 * ends in taskEnd. Overridable per-agent methods such as movingPolicy, returnPolicy and the
 * destination* family supply the settings, and private callbacks turn them into wrap-up policies,
 * destination locations and transporter state changes. locationsByAgent holds each moving
 * transporter's chosen home location from the moment the destination is picked until the trip
 * ends.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceTaskEnd;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.ResourceUnitTask;
import com.miremex.libraries.processmodeling.ResourceUnitWrapUpTask;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Composite block made of seven embedded blocks wired together in doCreate. Each block is an
 * anonymous subclass that forwards its callbacks to a private method of this class, so all
 * behaviour can be read and changed in one place.
 */
@SuppressWarnings("unused")
public class ReleaseTransporter<T extends Agent>
		extends MHLBlock_xjal
		implements ResourceCompatibleBlock {

	/**
	 * Selects which destination* method destinationLocation reads when the moving policy is
	 * MP_GO_TO; each of the seven values maps to exactly one builder method there.
	 */
	public static enum DestinationType {

		DEST_NODE,

		DEST_ATTRACTOR,

		DEST_PATH,

		DEST_CONVEYOR,

		DEST_POSITION_ON_CONVEYOR,

		DEST_CONVEYOR_STATION,

		DEST_XYZ;

		private DestinationType() {
		}

	}

	/**
	 * Moving policy for a released transporter, always called with the transporter unit as its
	 * argument. It defaults to MP_RETURNS_TO_HOME unless a subclass overrides it. It drives the
	 * isMovingToHome branch, the wrap-up policy and the destination lookup, so these must agree
	 * for the same unit.
	 */
	public TransporterReleaseMovingPolicy movingPolicy(Agent agent) {
		return MP_RETURNS_TO_HOME;
	}

	/**
	 * Read only by destinationLocation; a null value makes it report that the parameter is not
	 * specified.
	 */
	public DestinationType destinationType;

	/**
	 * Used by setParametersToDefaultValues, so a reset block starts with node destinations.
	 */
	@MireMexInternalCodegenAPI
	public DestinationType _destinationType_DefaultValue_xjal() {
		return DEST_NODE;
	}

	/**
	 * Returns early when the value is unchanged, so listeners fire only on a real change. The
	 * field is assigned before the hook runs, which lets the hook compare the new field value with
	 * the old value it receives.
	 */
	public void set_destinationType(DestinationType destinationType) {
		if(destinationType==this.destinationType)
			return;
		DestinationType oldValue = this.destinationType;
		this.destinationType = destinationType;
		onChange_destinationType_xjal(oldValue);
		onChange();
	}

	/**
	 * Re-runs the change hook with the current value as its argument, so the "old" and current
	 * values are the same in that call.
	 */
	protected void onChange_destinationType() {
		onChange_destinationType_xjal(destinationType);
	}

	@MireMexInternalCodegenAPI
	protected void onChange_destinationType_xjal(DestinationType oldValue) {
	}

	/**
	 * Null by default, which makes pathLocation report a missing parameter unless a subclass
	 * returns a path.
	 */
	public Path destinationPath(Agent agent) {
		return null;
	}

	/**
	 * True measures destinationPathOffset from the start of the path; false measures it back from
	 * the end (see pathLocation).
	 */
	public boolean destinationPathOffsetFromBeginning(Agent agent) {
		return true;
	}

	/**
	 * Offset in meters; pathLocation rejects negative values.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationPathOffset(Agent agent) {
		return 0;
	}

	/**
	 * Converts the meter value into the caller's units, e.g. 2.5 m asked for in centimeters
	 * becomes 250.
	 */
	public final double destinationPathOffset(Agent agent, LengthUnits _units)
	{
		return METER.convertTo(destinationPathOffset(agent), _units);
	}

	/**
	 * Unit in which the destinationPathOffset expression is written; always METER.
	 */
	@MireMexInternalCodegenAPI
	public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationPathOffset()
	{
		return METER;
	}

	/**
	 * Unit of the stored destinationPathOffset value; also METER, so no conversion happens between
	 * the two.
	 */
	@MireMexInternalCodegenAPI
	public com.miremex.engine.LengthUnits getUnitsOf_destinationPathOffset()
	{
		return METER;
	}

	/**
	 * Null by default; attractorLocation then reports a missing parameter.
	 */
	public Attractor destinationAttractor(Agent agent) {
		return null;
	}

	/**
	 * Null by default; nodeLocation then reports a missing parameter. Used for the default
	 * DEST_NODE type.
	 */
	public Node destinationNode(Agent agent) {
		return null;
	}

	/**
	 * Null by default; conveyorLocation then reports a missing parameter.
	 */
	public ConveyorPath destinationConveyor(Agent agent) {
		return null;
	}

	/**
	 * Same meaning as destinationPathOffsetFromBeginning, applied to the conveyor length.
	 */
	public boolean destinationConveyorOffsetFromBeginning(Agent agent) {
		return true;
	}

	/**
	 * Offset along the conveyor in meters; conveyorLocation rejects negative values.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationConveyorOffset(Agent agent) {
		return 0;
	}

	/**
	 * conveyorLocation calls this with METER, so the conversion there returns the value unchanged.
	 */
	public final double destinationConveyorOffset(Agent agent, LengthUnits _units)
	{
		return METER.convertTo(destinationConveyorOffset(agent), _units);
	}

	/**
	 * Unit of the conveyor offset expression; always METER.
	 */
	@MireMexInternalCodegenAPI
	public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationConveyorOffset()
	{
		return METER;
	}

	/**
	 * Unit of the stored conveyor offset; always METER.
	 */
	@MireMexInternalCodegenAPI
	public com.miremex.engine.LengthUnits getUnitsOf_destinationConveyorOffset()
	{
		return METER;
	}

	/**
	 * Null by default; positionOnConveyorLocation then reports a missing parameter. The conveyor
	 * and offset are both taken from this object.
	 */
	public PositionOnConveyor destinationPositionOnConveyor(Agent agent) {
		return null;
	}

	/**
	 * Null by default; conveyorStationLocation then reports a missing parameter.
	 */
	public ConveyorStation destinationConveyorStation(Agent agent) {
		return null;
	}

	/**
	 * x of the DEST_XYZ point; xyzLocation combines it with destinationY and destinationZ into a
	 * single Point.
	 */
	public double destinationX(Agent agent) {
		return 0;
	}

	public double destinationY(Agent agent) {
		return 0;
	}

	public double destinationZ(Agent agent) {
		return 0;
	}

	/**
	 * Chooses whether the XYZ point is placed in destinationNetwork (true) or destinationLevel
	 * (false) before xyzLocation falls back to the agent's own network, level or space.
	 */
	public boolean destinationInNetwork(Agent agent) {
		return false;
	}

	/**
	 * Read only when destinationInNetwork is true; a null result makes xyzLocation fall back.
	 */
	public INetwork destinationNetwork(Agent agent) {
		return null;
	}

	/**
	 * Read only when destinationInNetwork is false; a null result makes xyzLocation fall back.
	 */
	public Level destinationLevel(Agent agent) {
		return null;
	}

	/**
	 * Return policy for a moving transporter. It is consulted only when the moving policy is not
	 * MP_STAYS_WHERE_IT_IS, both in wrapUpPolicyFor and in handleReleaseUnit.
	 */
	public TransporterReleaseReturnPolicy returnPolicy(Agent agent) {
		return RP_IF_NO_OTHER_TASKS;
	}

	/**
	 * wrapUpPolicyFor maps RP_EACH_TIME to WRAP_UP_ALWAYS and RP_IF_NO_OTHER_TASKS to
	 * WRAP_UP_IF_NO_TASKS.
	 */
	public static enum TransporterReleaseReturnPolicy {

		RP_EACH_TIME,

		RP_IF_NO_OTHER_TASKS;

		private TransporterReleaseReturnPolicy() {
		}

	}

	/**
	 * MP_STAYS_WHERE_IT_IS sends the unit straight from wrapUp to taskEnd. The other three values
	 * send it through a send block whose target comes from movingPolicyLocation.
	 */
	public static enum TransporterReleaseMovingPolicy {

		MP_STAYS_WHERE_IT_IS,

		MP_RETURNS_TO_HOME,

		MP_RETURNS_TO_NEAREST_HOME,

		MP_GO_TO;

		private TransporterReleaseMovingPolicy() {
		}

	}

	/**
	 * These static aliases let this class and its subclasses name enum values without the enum
	 * prefix.
	 */
	public static final TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME = TransporterReleaseMovingPolicy.MP_RETURNS_TO_NEAREST_HOME;

	public static final TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = TransporterReleaseMovingPolicy.MP_RETURNS_TO_HOME;

	public static final TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS = TransporterReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;

	public static final TransporterReleaseReturnPolicy RP_EACH_TIME = TransporterReleaseReturnPolicy.RP_EACH_TIME;

	public static final TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = TransporterReleaseReturnPolicy.RP_IF_NO_OTHER_TASKS;

	public static final TransporterReleaseMovingPolicy MP_GO_TO = TransporterReleaseMovingPolicy.MP_GO_TO;

	public static final DestinationType DEST_PATH = DestinationType.DEST_PATH;

	public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;

	public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;

	public static final DestinationType DEST_XYZ = DestinationType.DEST_XYZ;

	public static final DestinationType DEST_CONVEYOR = DestinationType.DEST_CONVEYOR;

	public static final DestinationType DEST_POSITION_ON_CONVEYOR = DestinationType.DEST_POSITION_ON_CONVEYOR;

	public static final DestinationType DEST_CONVEYOR_STATION = DestinationType.DEST_CONVEYOR_STATION;

	/**
	 * Maps each transporter unit to the home location chosen for its current trip, keeping
	 * insertion order. Entries are added only for the two home policies by movingPolicyLocation.
	 * They are removed when the unit leaves or is removed from taskEnd, when the line-guided send
	 * reaches its target, or when remove_xjal pulls the unit out.
	 */
	private LinkedHashMap<Agent, ILocation> locationsByAgent = new LinkedHashMap<>();

	/**
	 * Runs for every item entering release, before the transporter check in validateReleaseEnter.
	 */
	public void onEnter(T agent) {
	}

	/**
	 * Runs after the unit's assigned agent is cleared and any multi-load removal is done, so the
	 * unit no longer refers to the item.
	 */
	public void onReleaseTransporter(T agent, Agent _sourceTransporter) {
	}

	/**
	 * Runs when the item leaves the embedded release block.
	 */
	public void onExit(T agent) {
	}

	/**
	 * Resets the superclass parameters first, then restores destinationType to DEST_NODE.
	 */
	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		destinationType = _destinationType_DefaultValue_xjal();
	}

	/**
	 * The hashCode switch only narrows the candidates; the equals test decides. A different name
	 * sharing the hash breaks out and is handled by super. With _checkValues set, the value goes
	 * through set_destinationType so the change hooks fire; otherwise the field is written
	 * directly with no hooks.
	 */
	@Override
	public boolean setParameter(String parameter, Object value, boolean _checkValues) {
		switch( parameter.hashCode() )
		{
			case -1762553752:
				if( !parameter.equals("destinationType") )
					{
						break;
					}
				else
				{
					if( _checkValues ) set_destinationType((DestinationType) value); else
					destinationType = (DestinationType) value;
					return true;
				}
		}
		return super.setParameter(parameter, value, _checkValues);
	}

	/**
	 * Uses the same hash-then-equals match as setParameter; the cast to T is unchecked, so a
	 * caller asking for the wrong type fails at its own assignment.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String parameter)
	{
		switch( parameter.hashCode() )
		{
			case -1762553752:
				if( !parameter.equals("destinationType") )
					{
						break;
					}
				else
				{
					return (T) destinationType;
				}
		}
		return super.getParameter(parameter);
	}

	/**
	 * Builds the name list once, the superclass names followed by "destinationType", and reuses it
	 * on later calls.
	 */
	@Override
	public String[] getParameterNames()
	{
		String[] names = parameterNamesCache;
		if( names == null )
		{
			List<String> ls = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			ls.add("destinationType");
			names = ls.toArray(new String[ls.size()]);
			parameterNamesCache = names;
		}
		return names;
	}

	/**
	 * Static, so one cached array is shared by every instance of this class.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/**
	 * Built once when the class loads and returned by getElementDesciptors for every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ReleaseTransporter.class);

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * Embedded block that releases the item's transporter; its in port is the block's in.
	 */
	public Release<T> release;

	/**
	 * Final block for every transporter unit, whichever branch it took.
	 */
	public ResourceTaskEnd<Agent> taskEnd;

	/**
	 * Routes units from release.wrapUp: true to selectOutput, false to taskEnd.
	 */
	public SelectOutput<Agent> isMovingToHome;

	/**
	 * Routes moving units: true to lineGuidedSendTo, false to freeSpaceSendTo.
	 */
	public SelectOutput<Agent> selectOutput;

	public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo;

	public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo;

	/**
	 * Carries the released item from release.out to the block's out port.
	 */
	public PlainTransfer<Agent> plainTransfer;

	/**
	 * Matches by identity, so only these exact embedded instances get the short names; anything
	 * else is named by super.
	 */
	@Override
	public String getNameOf(Agent agent)
	{
		if( agent == release ) return "release";
		if( agent == taskEnd ) return "taskEnd";
		if( agent == isMovingToHome ) return "isMovingToHome";
		if( agent == selectOutput ) return "selectOutput";
		if( agent == freeSpaceSendTo ) return "freeSpaceSendTo";
		if( agent == lineGuidedSendTo ) return "lineGuidedSendTo";
		if( agent == plainTransfer ) return "plainTransfer";
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> population)
	{
		return super.getNameOf(population);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population)
	{
		return super.getAnimationSettingsOf(population);
	}

	/**
	 * Each override forwards to a private method with the block itself as first argument; the
	 * casts are unchecked because release is typed on T.
	 */
	protected Release<T> instantiate_release_xjal()
	{
		return new Release<T>(this.getEngine(), this, null)
		{
			@Override
			@SuppressWarnings("unchecked")
			public ResourcePool[] resources(T agent_xjal)
			{
				return ReleaseTransporter.this.resourcesOf(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean movingGoHome(T agent_xjal, Agent unit_xjal)
			{
				return ReleaseTransporter.this.shouldGoHome(this, agent_xjal, unit_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public WrapUpPolicy wrapUpTaskPolicyType(T agent_xjal, Agent unit_xjal)
			{
				return ReleaseTransporter.this.wrapUpPolicyOf(this, agent_xjal, unit_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onEnter(T agent_xjal)
			{
				ReleaseTransporter.this.validateReleaseEnter(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onReleaseUnit(T agent_xjal, Agent unit_xjal)
			{
				ReleaseTransporter.this.handleReleaseUnit(this, agent_xjal, unit_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onExit(T agent_xjal)
			{
				ReleaseTransporter.this.handleReleaseExit(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onWrapUpTerminated(Agent unit_xjal, T agent_xjal)
			{
				ReleaseTransporter.this.handleWrapUpTerminated(this, unit_xjal, agent_xjal);
			}

		};
	}

	/**
	 * SPECIFIED_RESOURCES makes release free the pools returned by resources(), which here is the
	 * pool of the item's own transporter.
	 */
	private void configureRelease(Release<T> block, TableInput _input)
	{
		block.releaseMode = Release.SPECIFIED_RESOURCES;
		block.seizeBlocks = block._seizeBlocks_DefaultValue_xjal();
	}

	/**
	 * Sets the embedded release's speed to 10 in MPS units.
	 */
	@MireMexInternalCodegenAPI
	private void applyReleaseSpeed(Release<T> block, TableInput _input)
	{
		block.setSpeed(10.0, MPS);
	}

	/**
	 * Logging to the database is off. Both the exit and the removal callbacks drop the unit's
	 * cached location, so a unit that leaves either way does not keep a stale home in
	 * locationsByAgent.
	 */
	protected ResourceTaskEnd<Agent> instantiate_taskEnd_xjal()
	{
		return new ResourceTaskEnd<Agent>(this.getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _type)
			{
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onExit(Agent agent_xjal, Agent unit_xjal)
			{
				ReleaseTransporter.this.removeLocationOnExit(this, agent_xjal, unit_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onRemove(Agent agent_xjal)
			{
				ReleaseTransporter.this.removeLocation(this, agent_xjal);
			}

		};
	}

	private void configureTaskEnd(ResourceTaskEnd<Agent> block, TableInput _input)
	{
	}

	@MireMexInternalCodegenAPI
	private void applyTaskEndSpeed(ResourceTaskEnd<Agent> block, TableInput _input)
	{
		block.setSpeed(10.0, MPS);
	}

	/**
	 * condition() is true for units that should move after release. On the false exit,
	 * setIdleIfEmpty runs before the unit reaches taskEnd.
	 */
	protected SelectOutput<Agent> instantiate_isMovingToHome_xjal()
	{
		return new SelectOutput<Agent>(this.getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _type)
			{
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean condition(Agent agent_xjal)
			{
				return ReleaseTransporter.this.shouldMoveToHome(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onExitFalse(Agent agent_xjal)
			{
				ReleaseTransporter.this.setIdleIfEmpty(this, agent_xjal);
			}

		};
	}

	/**
	 * conditionIsProbabilistic false makes condition() a yes/no test rather than a probability.
	 */
	private void configureIsMovingToHome(SelectOutput<Agent> block, TableInput _input)
	{
		block.conditionIsProbabilistic = false;
		block.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI
	private void applyIsMovingToHomeSpeed(SelectOutput<Agent> block, TableInput _input)
	{
		block.setSpeed(10.0, MPS);
	}

	/**
	 * condition() is true for path-guided units, which go to lineGuidedSendTo; all others go to
	 * freeSpaceSendTo.
	 */
	protected SelectOutput<Agent> instantiate_selectOutput_xjal()
	{
		return new SelectOutput<Agent>(this.getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _type)
			{
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean condition(Agent agent_xjal)
			{
				return ReleaseTransporter.this.isPathGuided(this, agent_xjal);
			}

		};
	}

	private void configureSelectOutput(SelectOutput<Agent> block, TableInput _input)
	{
		block.conditionIsProbabilistic = false;
		block.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI
	private void applySelectOutputSpeed(SelectOutput<Agent> block, TableInput _input)
	{
	}

	/**
	 * Free-space move for units that are not path guided. The target comes from movingLocation,
	 * with no network conversion. The enter, exit and target-reach callbacks update the unit's
	 * state and location.
	 */
	protected FreeSpaceSendTo_xjal<Agent> instantiate_freeSpaceSendTo_xjal()
	{
		return new FreeSpaceSendTo_xjal<Agent>(this.getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _type)
			{
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public ILocation destinationLocation(Agent agent_xjal)
			{
				return ReleaseTransporter.this.freeSpaceDestination(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onEnter(Agent agent_xjal)
			{
				ReleaseTransporter.this.onFreeSpaceEnter(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onExit(Agent agent_xjal)
			{
				ReleaseTransporter.this.onFreeSpaceExit(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onTargetReach(Agent agent_xjal)
			{
				ReleaseTransporter.this.onFreeSpaceTargetReach(this, agent_xjal);
			}

		};
	}

	private void configureFreeSpaceSendTo(FreeSpaceSendTo_xjal<Agent> block, TableInput _input)
	{
	}

	@MireMexInternalCodegenAPI
	private void applyFreeSpaceSendToSpeed(FreeSpaceSendTo_xjal<Agent> block, TableInput _input)
	{
	}

	/**
	 * Path-guided move. The target is converted into a location on the unit's network by
	 * pathGuidedLocation before the move starts.
	 */
	protected LineGuidedSendTo_xjal<Agent> instantiate_lineGuidedSendTo_xjal()
	{
		return new LineGuidedSendTo_xjal<Agent>(this.getEngine(), this, null)
		{
			@Override
			@SuppressWarnings("unchecked")
			public ILocation destinationLocation(Agent agent_xjal)
			{
				return ReleaseTransporter.this.lineGuidedDestination(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onEnter(Agent agent_xjal)
			{
				ReleaseTransporter.this.onLineGuidedEnter(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onExit(Agent agent_xjal)
			{
				ReleaseTransporter.this.onLineGuidedExit(this, agent_xjal);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onTargetReach(Agent agent_xjal)
			{
				ReleaseTransporter.this.onLineGuidedTargetReach(this, agent_xjal);
			}

		};
	}

	private void configureLineGuidedSendTo(LineGuidedSendTo_xjal<Agent> block, TableInput _input)
	{
	}

	@MireMexInternalCodegenAPI
	private void applyLineGuidedSendToSpeed(LineGuidedSendTo_xjal<Agent> block, TableInput _input)
	{
	}

	/**
	 * Its only override tells the item's extension that its transporter has been released, as the
	 * item passes toward out.
	 */
	protected PlainTransfer<Agent> instantiate_plainTransfer_xjal()
	{
		return new PlainTransfer<Agent>(this.getEngine(), this, null)
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onEnter(Agent agent_xjal)
			{
				ReleaseTransporter.this.onPlainTransferEnter(this, agent_xjal);
			}

		};
	}

	private void configurePlainTransfer(PlainTransfer<Agent> block, TableInput _input)
	{
	}

	@MireMexInternalCodegenAPI
	private void applyPlainTransferSpeed(PlainTransfer<Agent> block, TableInput _input)
	{
	}

	/**
	 * Removing an agent through this entry point is not supported: a warning is issued and null is
	 * returned, so nothing is taken out.
	 */
	public Agent remove(Agent agent, FlowchartBlock _port) {
		warning(CraneErrorMessage.WarningMessage.REMOVE_NOT_SUPPORTED_IN_RELEASE_TRANSPORTER_BLOCK.text());
		return null;
	}

	/**
	 * Returns a one-element array. The element is null when the item has no transporter (see
	 * resourcePoolOf).
	 */
	private ResourcePool[] resourcesOf(Release<T> release, T agent) {
		return new ResourcePool[] {resourcePoolOf(agent)};
	}

	/**
	 * Returns false for every unit; where the unit goes after release is decided by the
	 * isMovingToHome and selectOutput route.
	 */
	private boolean shouldGoHome(Release<T> release, T agent, Agent _sourceTransporter) {
		return false;
	}

	/**
	 * Only the released unit matters here; the item argument is ignored.
	 */
	private WrapUpPolicy wrapUpPolicyOf(Release<T> release, T agent, Agent _sourceTransporter) {
		return wrapUpPolicyFor(_sourceTransporter);
	}

	/**
	 * The user hook runs first, so it sees every item, including those that arrive without a
	 * transporter and only trigger the warning.
	 */
	private void validateReleaseEnter(Release<T> release, T agent) {
		this.onEnter(agent);
		Agent transporter = ((MaterialItemExtension) agent.ext(MaterialItemExtension.class)).getTransporter();
		if (transporter == null) {
			warning(CraneErrorMessage.WarningMessage.TRANSPORTER_RELEASE_NOT_APPLIED.text(), this.getName(), agent.getId());
		}
	}

	/**
	 * Only units with a pending release are adjusted first. A moving unit with RP_EACH_TIME is
	 * reported to its fleet as released. In every other combination, the wrap-up task that this
	 * release block scheduled is removed from the unit, if one is found. Afterwards every unit has
	 * its assigned agent cleared, and multi-load units also drop the item.
	 */
	private void handleReleaseUnit(Release<T> release, T agent, Agent _sourceTransporter) {
		if (TransporterExtension.ext(_sourceTransporter).hasPendingRelease()) {
			if (movingPolicy(_sourceTransporter) != MP_STAYS_WHERE_IT_IS && returnPolicy(_sourceTransporter) == RP_EACH_TIME) {
				((TransporterExtension) _sourceTransporter.ext(TransporterExtension.class)).getFleet().onUnitReleased(_sourceTransporter);
			} else {
				ResourceUnitExtension transporterExt = (ResourceUnitExtension) _sourceTransporter.ext(ResourceUnitExtension.class);
				// Finds the wrap-up task scheduled by this release block
				Predicate<ResourceUnitTask> predicate = (Predicate<ResourceUnitTask> & Serializable) (candidate) -> candidate instanceof ResourceUnitWrapUpTask && ((ResourceUnitWrapUpTask) candidate).getReleaseBlock() == release;
				// findTask returns null when no matching wrap-up task exists, and then nothing is
				// removed.
				ResourceUnitTask task = transporterExt.findTask(predicate);
				if (task != null) {
					transporterExt.removeTask(task);
				}
			}
		}
		// Runs for every released unit, whether or not a release was pending.
		TransporterExtension transporterExt = TransporterExtension.ext(_sourceTransporter);
		transporterExt.setAssignedAgent(null);
		if (transporterExt.isMultiLoad()) {
			removeAgentFromTransporter(_sourceTransporter, agent);
		}
		onReleaseTransporter(agent, _sourceTransporter);
	}

	private void handleReleaseExit(Release<T> release, T agent) {
		onExit(agent);
	}

	/**
	 * A null unit is ignored. A unit is set IDLE only if it still has a current task and carries
	 * nothing; otherwise its state is left unchanged.
	 */
	private void handleWrapUpTerminated(Release<T> release, Agent agent, T _sourceTransporter) {
		if (agent != null) {
			TransporterExtension transporterExt = TransporterExtension.ext(agent);
			if (transporterExt.currentTask() != null && transporterExt.isEmpty()) {
				transporterExt = TransporterExtension.ext(agent);
				transporterExt.setState(TransporterState.IDLE);
			}
		}
	}

	/**
	 * Drops the unit's cached home location as it leaves taskEnd; remove on a missing key does
	 * nothing.
	 */
	private void removeLocationOnExit(ResourceTaskEnd<Agent> block, Agent agent, Agent _repositionableBlock) {
		locationsByAgent.remove(agent);
	}

	/**
	 * Same cleanup as on exit, for units removed from taskEnd instead.
	 */
	private void removeLocation(ResourceTaskEnd<Agent> block, Agent agent) {
		locationsByAgent.remove(agent);
	}

	/**
	 * For example, MP_GO_TO and both home policies give true, while MP_STAYS_WHERE_IT_IS gives
	 * false and the unit goes straight to taskEnd.
	 */
	private boolean shouldMoveToHome(SelectOutput<Agent> block, Agent agent) {
		return movingPolicy(agent) != MP_STAYS_WHERE_IT_IS;
	}

	/**
	 * A unit that stays where it is becomes IDLE only if it carries nothing; a loaded unit keeps
	 * its current state.
	 */
	private void setIdleIfEmpty(SelectOutput<Agent> block, Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		if (transporterExt.isEmpty()) {
			transporterExt.setState(TransporterState.IDLE);
		}
	}

	/**
	 * Only PATH_GUIDED_NAVIGATION sends the unit along the network route; every other navigation
	 * type takes the free-space route.
	 */
	private boolean isPathGuided(SelectOutput<Agent> block, Agent agent) {
		return TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION;
	}

	private ILocation freeSpaceDestination(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
		return movingLocation(agent);
	}

	/**
	 * Marks the unit GOING_HOME for the whole free-space move, including MP_GO_TO moves.
	 */
	private void onFreeSpaceEnter(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
		TransporterExtension.ext(agent).setState(TransporterState.GOING_HOME);
	}

	/**
	 * The fleet is told that the destination was reached before the unit is set IDLE.
	 */
	private void onFreeSpaceExit(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		transporterExt.getFleet().onDestinationReached(agent);
		transporterExt.setState(TransporterState.IDLE);
	}

	/**
	 * Reads the cached home without removing it, so the entry stays until taskEnd's exit or
	 * removal callback clears it. For MP_GO_TO there is no cached entry, and the unit's current
	 * location is left unchanged.
	 */
	private void onFreeSpaceTargetReach(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
		ILocation location = locationsByAgent.get(agent);
		if (location != null) {
			TransporterExtension transporterExt = TransporterExtension.ext(agent);
			transporterExt.setCurrentLocation(location);
		}
	}

	/**
	 * Unlike the free-space route, the target is converted to a network location, and this fails
	 * with an error when no path is found.
	 */
	private ILocation lineGuidedDestination(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
		return pathGuidedLocation(agent);
	}

	private void onLineGuidedEnter(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		transporterExt.setState(TransporterState.GOING_HOME);
	}

	/**
	 * Same exit handling as the free-space route: the fleet is notified, then the unit becomes
	 * IDLE.
	 */
	private void onLineGuidedExit(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		transporterExt.getFleet().onDestinationReached(agent);
		transporterExt.setState(TransporterState.IDLE);
	}

	/**
	 * Takes the cached home out of the map and records it as the unit's current location. MP_GO_TO
	 * moves have no entry, so nothing is recorded for them.
	 */
	private void onLineGuidedTargetReach(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
		ILocation location = locationsByAgent.remove(agent);
		if (location != null) {
			TransporterExtension transporterExt = TransporterExtension.ext(agent);
			transporterExt.setCurrentLocation(location);
		}
	}

	/**
	 * Tells the item's extension that its transporter has been released as the item enters
	 * plainTransfer.
	 */
	private void onPlainTransferEnter(PlainTransfer<Agent> block, Agent agent) {
		((MaterialItemExtension) agent.ext(MaterialItemExtension.class)).onTransporterReleased();
	}

	/**
	 * Resolves the target of a moving unit. The two home policies are cached per unit, so repeated
	 * calls during one trip return the same location. MP_GO_TO is recomputed on each call and
	 * never cached. MP_STAYS_WHERE_IT_IS has no case and ends in the unsupported error, but units
	 * with that policy are diverted by isMovingToHome before they reach a send block.
	 */
	private ILocation movingPolicyLocation(Agent agent) {
		TransporterReleaseMovingPolicy movingPolicy = this.movingPolicy(agent);
		if (movingPolicy == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("movingPolicy"));
		}
		switch (movingPolicy) {
			case MP_RETURNS_TO_HOME:
				// computeIfAbsent runs homeLocation only when the unit has no entry, i.e. once per
				// trip.
				return locationsByAgent.computeIfAbsent(agent, a -> homeLocation(a));
			case MP_RETURNS_TO_NEAREST_HOME:
				// Because the result is cached, the nearest-home reassignment in
				// nearestHomeLocation happens at most once per trip.
				return locationsByAgent.computeIfAbsent(agent, a -> nearestHomeLocation(a));
			case MP_GO_TO:
				return destinationLocation(agent);
		}
		throw error(CraneErrorMessage.ErrorMessage.UNSUPPORTED.format("moving policy"));
	}

	/**
	 * Maps policies to wrap-up behaviour: staying gives WRAP_UP_ALWAYS; any moving policy with
	 * RP_EACH_TIME gives WRAP_UP_ALWAYS; any moving policy with RP_IF_NO_OTHER_TASKS gives
	 * WRAP_UP_IF_NO_TASKS.
	 */
	private WrapUpPolicy wrapUpPolicyFor(Agent agent) {
		TransporterReleaseMovingPolicy movingPolicy = this.movingPolicy(agent);
		if (movingPolicy == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("movingPolicy"));
		}
		switch (movingPolicy) {
			case MP_STAYS_WHERE_IT_IS:
				return WrapUpPolicy.WRAP_UP_ALWAYS;
			case MP_RETURNS_TO_HOME:
			case MP_RETURNS_TO_NEAREST_HOME:
			case MP_GO_TO:
				TransporterReleaseReturnPolicy returnPolicy = this.returnPolicy(agent);
				if (returnPolicy == null) {
					error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("returnPolicy"));
				}
				switch (returnPolicy) {
					case RP_EACH_TIME:
						return WrapUpPolicy.WRAP_UP_ALWAYS;
					case RP_IF_NO_OTHER_TASKS:
						return WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
				}
				throw error(CraneErrorMessage.ErrorMessage.UNSUPPORTED.format("return policy"));
		}
		throw error(CraneErrorMessage.ErrorMessage.UNSUPPORTED.format("moving policy"));
	}

	/**
	 * The parameter receives the item, not a transporter. It is replaced by the item's
	 * transporter, and that unit's resource pool is returned. When the item has no transporter,
	 * null is returned.
	 */
	private ResourcePool resourcePoolOf(Agent transporter) {
		transporter = MaterialItemExtension.ext(transporter).getTransporter();
		if (transporter == null) {
			return null;
		} else {
			return ((ResourceUnitExtension) transporter.ext(ResourceUnitExtension.class)).resourcePool();
		}
	}

	/**
	 * Produces three lines, e.g. "<full name>: ReleaseTransporter", "  In: 3", "  Out: 2", using
	 * the counts of the mapped ports.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFullName()).append(": ReleaseTransporter").append('\n');
		sb.append("  In: ").append(in.count()).append('\n');
		sb.append("  Out: ").append(out.count()).append('\n');
		return sb.toString();
	}

	/**
	 * Looks for the fleet target nearest to the unit's current position. It moves the unit's home
	 * there only if that target is on a different node and strictly closer. For example, with the
	 * current home 30 m away and the nearest target 10 m away, the old target is unassigned and
	 * the new one assigned. At equal distance the home is kept. The home is read again at the end,
	 * so the result reflects any switch.
	 */
	private ILocation nearestHomeLocation(Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		TransporterTarget currentTarget = transporterExt.getHome();
		Point position = agent.getPosition();
		TransporterTarget nearestTarget = transporterExt.getFleet().findNearestTarget(position);
		if (nearestTarget != null && currentTarget.getLocation().getNode() != nearestTarget.getLocation().getNode()) {
			double currentDistance = position.distance(currentTarget.getLocation().getPoint());
			if (position.distance(nearestTarget.getLocation().getPoint()) < currentDistance) {
				currentTarget.unassign();
				nearestTarget.assign(agent);
			}
		}
		return transporterExt.getHome().getLocation();
	}

	/**
	 * Dispatches on destinationType to one of seven builders; each builder reports a missing
	 * parameter when its getter returns null.
	 */
	private ILocation destinationLocation(Agent agent) {
		if (destinationType == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destintationType"));
		}
		switch (destinationType) {
			case DEST_NODE:
				return nodeLocation(agent);
			case DEST_ATTRACTOR:
				return attractorLocation(agent);
			case DEST_PATH:
				return pathLocation(agent);
			case DEST_CONVEYOR:
				return conveyorLocation(agent);
			case DEST_POSITION_ON_CONVEYOR:
				return positionOnConveyorLocation(agent);
			case DEST_CONVEYOR_STATION:
				return conveyorStationLocation(agent);
			case DEST_XYZ:
				return xyzLocation(agent);
		}
		throw error(CraneErrorMessage.ErrorMessage.UNSUPPORTED.format("destintation type"));
	}

	/**
	 * Current home location of the unit, read from its transporter extension.
	 */
	private ILocation homeLocation(Agent agent) {
		return TransporterExtension.ext(agent).getHome().getLocation();
	}

	/**
	 * A negative offset is reported. When the offset is measured from the end, it is turned into a
	 * distance from the start using the path length in meters. For example, a 20 m path with an
	 * offset of 5 from the end gives a location 15 m from the start.
	 */
	private ILocation pathLocation(Agent agent) {
		Path path = destinationPath(agent);
		if (path == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destintationPath"));
		}
		double offset = destinationPathOffset(agent);
		if (offset < 0) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.format("destinationPathOffset", 0));
		}
		if (!destinationPathOffsetFromBeginning(agent)) {
			offset = path.length(com.miremex.engine.LengthUnits.METER) - offset;
		}
		return new LocationPathOffset(path, offset, null);
	}

	private ILocation attractorLocation(Agent agent) {
		Attractor attractor = destinationAttractor(agent);
		if (attractor == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destinationAttractor"));
		}
		return new LocationAttractor(attractor);
	}

	private ILocation nodeLocation(Agent agent) {
		Node node = destinationNode(agent);
		if (node == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destinationNode"));
		}
		return new LocationNode(node);
	}

	/**
	 * The point is placed in the destination network or level when the matching getter is
	 * non-null. Otherwise it falls back to the agent's network, then the agent's level, then the
	 * agent's space. For example, with destinationInNetwork true but a null network, an agent on a
	 * level gets the point on that level.
	 */
	private ILocation xyzLocation(Agent agent) {
		double x = destinationX(agent);
		double y = destinationY(agent);
		double z = destinationZ(agent);
		Point point = new Point(x, y, z);
		if (destinationInNetwork(agent)) {
			INetwork network = destinationNetwork(agent);
			if (network != null) {
				return new LocationXYZ(network, point);
			}
		} else {
			Level level = destinationLevel(agent);
			if (level != null) {
				return new LocationXYZ(level, point);
			}
		}
		if (agent.getNetwork() != null) {
			return new LocationXYZ(agent.getNetwork(), point);
		} else if (agent.getLevel() != null) {
			return new LocationXYZ(agent.getLevel(), point);
		}
		return new LocationXYZ(agent.getSpace(), point);
	}

	/**
	 * Follows the same rules as pathLocation, using the conveyor length. For example, a 12 m
	 * conveyor with an offset of 2 from the end gives 10 m.
	 */
	private ILocation conveyorLocation(Agent agent) {
		ConveyorPath conveyor = destinationConveyor(agent);
		if (conveyor == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destinationConveyor"));
		}
		double offset = destinationConveyorOffset(agent, com.miremex.engine.LengthUnits.METER);
		if (offset < 0) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.format("destinationConveyorOffset", 0));
		}
		if (!destinationConveyorOffsetFromBeginning(agent)) {
			offset = conveyor.length(com.miremex.engine.LengthUnits.METER) - offset;
		}
		return new LocationConveyorOffset(conveyor, offset);
	}

	/**
	 * The conveyor and the offset are both taken from the position object, in meters; no range
	 * check is applied.
	 */
	private ILocation positionOnConveyorLocation(Agent agent) {
		PositionOnConveyor positionOnConveyor = destinationPositionOnConveyor(agent);
		if (positionOnConveyor == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destinationPositionOnConveyor"));
		}
		double offset = positionOnConveyor.getOffset(com.miremex.engine.LengthUnits.METER);
		return new LocationConveyorOffset(positionOnConveyor.getConveyor(), offset);
	}

	/**
	 * The target offset is the station's offset minus half its length. For example, an offset of
	 * 12 m and a length of 4 m give 10 m on the station's conveyor.
	 */
	private ILocation conveyorStationLocation(Agent agent) {
		ConveyorStation station = destinationConveyorStation(agent);
		if (station == null) {
			error(CraneErrorMessage.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.format("destinationConveyorStation"));
		}
		double offset = station.getOffset(com.miremex.engine.LengthUnits.METER) - 0.5 * station.getLength(com.miremex.engine.LengthUnits.METER);
		return new LocationConveyorOffset(station.getConveyor(), offset);
	}

	/**
	 * Free-space target: the moving-policy location is used unchanged.
	 */
	private ILocation movingLocation(Agent agent) {
		return movingPolicyLocation(agent);
	}

	/**
	 * The target is mapped onto the unit's network; the true flag is passed through to
	 * MarkupUtils.toNetworkLocation. When no network location results, an error names the unit's
	 * current location, or null if it has none, and the wanted target.
	 */
	private ILocation pathGuidedLocation(Agent agent) {
		Network network = (Network) agent.getNetwork();
		ILocation destinationLocation = movingPolicyLocation(agent);
		ILocation pathGuidedLocation = MarkupUtils.toNetworkLocation(network, destinationLocation, true);
		if (pathGuidedLocation == null) {
			ILocation currentLocation = TransporterExtension.ext(agent).getCurrentLocation();
			error(CraneErrorMessage.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.format(currentLocation == null ? null : currentLocation.toUserFriendlyString(), destinationLocation.toUserFriendlyString()));
		}
		return pathGuidedLocation;
	}

	/**
	 * When plainTransfer recognises the given port, this returns the in port that release reports
	 * for its own out port; otherwise it returns null.
	 */
	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> port)
	{
		if( this.plainTransfer.getInPort(port) != null )
		{
			return this.release.getInPort(this.release.out);
		}
		return null;
	}

	/**
	 * Mapped to release.in in doCreate, so items entering the block enter release.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Mapped to plainTransfer.out, so released items leave through it.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Only the two send blocks are searched, free-space first. When either holds the agent, its
	 * cached home is dropped and the agent is returned. Otherwise null is returned and the map is
	 * untouched.
	 */
	@Override
	@MireMexInternalAPI
	public Agent remove_xjal(Agent agent)
	{
		Agent removed = this.freeSpaceSendTo.remove_xjal(agent);
		if( removed == null )
		{
			removed = this.lineGuidedSendTo.remove_xjal(agent);
		}
		if( removed == null )
		{
			return null;
		}
		this.locationsByAgent.remove(agent);
		return agent;
	}

	/**
	 * Schedules nothing and returns the current model time.
	 */
	private double initEvents()
	{
		return this.time();
	}

	@MireMexInternalCodegenAPI
	@Override
	@SuppressWarnings("unchecked")
	public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	@SuppressWarnings("unchecked")
	public boolean isEmbeddedAgentPresentationVisible(Agent agent_xjal)
	{
		return super.isEmbeddedAgentPresentationVisible(agent_xjal);
	}

	/**
	 * Vertex offsets of polyline1, relative to its position; createLevels passes the matching
	 * point count of 3.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline1_pointsDX_xjal()
	{
		return  new double[] { 0, 4, 8 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _polyline1_pointsDY_xjal()
	{
		return  new double[] { 0, 4, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _polyline1_pointsDZ_xjal()
	{
		return  new double[] { 0, 0, 0 };
	}

	/**
	 * Vertex offsets of polyline, four points, matching the count of 4 in createLevels.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDX_xjal()
	{
		return  new double[] { 0, 0, 10, 10 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDY_xjal()
	{
		return  new double[] { 0, 4, 4, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDZ_xjal()
	{
		return  new double[] { 0, 0, 0, 0 };
	}

	/**
	 * Offsets of the three iconInfoButton vertices.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDX_xjal()
	{
		return  new double[] { 0, 10, 10 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDY_xjal()
	{
		return  new double[] { 0, 10, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDZ_xjal()
	{
		return  new double[] { 0, 0, 0 };
	}

	/**
	 * Offsets of the five iconClickSensor vertices.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _iconClickSensor_pointsDX_xjal()
	{
		return  new double[] { 0, 0, 38, 38, 30 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _iconClickSensor_pointsDY_xjal()
	{
		return  new double[] { 0, 28, 28, 8, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] _iconClickSensor_pointsDZ_xjal()
	{
		return  new double[] { 0, 0, 0, 0, 0 };
	}

	/**
	 * Adds an empty array, so level1 gets no elements here.
	 */
	@MireMexInternalCodegenAPI
	private void initDataSets()
	{
		level1.addAll(new LevelElement[0]);
	}

	/**
	 * Shape ids match the constants below. Clicking iconInfo (4) hides the counters;
	 * iconInfoButton (15) toggles them; both return false. rectangle (5) and iconClickSensor (17)
	 * return true without other action. Unknown ids go to super.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public boolean onShapeClick(int shapeNextId, int button, double x, double y)
	{
		switch( shapeNextId )
		{
			case 4:
				ShapeGroup iconInfo_xjal_1 = this.iconInfo;
				this.setCountersVisible(false);
				break;
			case 5:
				ShapeRectangle rectangle_xjal_1 = this.rectangle;
				return true;
			case 15:
				ShapePolyLine iconInfoButton_xjal_1 = this.iconInfoButton;
				if( !(this.isCountersVisible()) )
				{
					this.setCountersVisible(true);
				}
				else
				{
					this.setCountersVisible(false);
				}
				break;
			case 17:
				ShapePolyLine iconClickSensor_xjal_1 = this.iconClickSensor;
				return true;
			default:
				return super.onShapeClick(shapeNextId,button,x,y);
		}
		return false;
	}

	/**
	 * Refreshes the shape it is attached to, iconInfoOut in createLevels, placing it at x 41 and
	 * showing the count of the in port.
	 */
	@MireMexInternalCodegenAPI
	private void updateInCounter(ShapeText shape)
	{
		shape.setX(41);
		shape.setY(0);
		shape.setText(this.in.count());
	}

	/**
	 * Attached to iconInfoIn; places it at x -1 and shows the count of the out port.
	 */
	@MireMexInternalCodegenAPI
	private void updateOutCounter(ShapeText shape)
	{
		shape.setX(-1);
		shape.setY(0);
		shape.setText(this.out.count());
	}

	/**
	 * Makes the counter group visible only while counters are switched on.
	 */
	@MireMexInternalCodegenAPI
	private void updateIconInfoVisibility(ShapeGroup shape)
	{
		shape.setVisible(this.isCountersVisible());
	}

	/**
	 * The status colour is chosen by whether release's in port has counted any item yet.
	 */
	@MireMexInternalCodegenAPI
	private void updateRectangleColor(ShapeRectangle shape)
	{
		shape.setFillColor(ShapeColors.statusColor(this.release.in.count()>0));
	}

	@MireMexInternalCodegenAPI
	private void updateButtonFill(ShapePolyLine shape)
	{
		shape.setFillColor(ShapeColors.highlightColor);
	}

	@MireMexInternalCodegenAPI
	private void updateInfoButtonLine(ShapeLine shape)
	{
		shape.setColor(ColorConstants.white);
	}

	/**
	 * Created in resetPlainVariables and initialized in doCreate before the presentation, which
	 * receives it as its only level.
	 */
	protected Level level1;

	/**
	 * Superclass levels followed by level1, built in resetPlainVariables.
	 */
	private Level[] levels;

	@Override
	public Level[] getLevels()
	{
		return levels;
	}

	/**
	 * Builds the individual icon shapes. The two groups that contain them are created later in
	 * initialize, because each group takes already-built shapes. Shapes with dynamic properties
	 * call back into this class before their base update runs.
	 */
	@MireMexInternalCodegenAPI
	private void createLevels()
	{
		this.iconInfoOut = new ShapeText(SHAPE_DRAW_2D,true,30,0,0,0,ColorConstants.blue,"0",_iconInfoOut_Font,ALIGNMENT_LEFT)
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateInCounter(this);
				super.updateDynamicProperties();
			}

		};
		this.iconInfoIn = new ShapeText(SHAPE_DRAW_2D,true,10,0,0,0,ColorConstants.blue,"0",_iconInfoIn_Font,ALIGNMENT_RIGHT)
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateOutCounter(this);
				super.updateDynamicProperties();
			}

		};
		this.rectangle = new ShapeRectangle(SHAPE_DRAW_2D,true,180,-465,0,0,null,ColorConstants.purple,40,30,10.0,1.0,LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateRectangleColor(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return ReleaseTransporter.this.onShapeClick(5,0,x,y);
			}

		};
		this.polyline1 = new ShapePolyLine(SHAPE_DRAW_2D,true,6,5,0,null,ColorConstants.white,3/* end of points */,_polyline1_pointsDX_xjal(),_polyline1_pointsDY_xjal(),_polyline1_pointsDZ_xjal(),true,10.0,1.0,LINE_STYLE_SOLID);
		this.oval = new ShapeOval(SHAPE_DRAW_2D,true,-5,-9,0,0,null,ColorConstants.white,2.0,2.0,10.0,1.0,LINE_STYLE_SOLID);
		this.arc = new ShapeArc(SHAPE_DRAW_2D,true,-5,-9,0,0,ColorConstants.white,null,5.0,5.0,10.0,0.0,Math.PI,Math.PI/2,2.0,LINE_STYLE_SOLID);
		this.arc1 = new ShapeArc(SHAPE_DRAW_2D,true,-5,-9,0,0,ColorConstants.white,null,8.0,8.0,10.0,0.0,Math.PI,Math.PI/2,2.0,LINE_STYLE_SOLID);
		this.iconOval3 = new ShapeOval(SHAPE_DRAW_2D,true,3,2,0,0,null,ColorConstants.white,2.0,2.0,10.0,1.0,LINE_STYLE_SOLID);
		this.polyline = new ShapePolyLine(SHAPE_DRAW_2D,true,-5,-6,0,ColorConstants.white,null,4/* end of points */,_polyline_pointsDX_xjal(),_polyline_pointsDY_xjal(),_polyline_pointsDZ_xjal(),false,10.0,2.0,LINE_STYLE_SOLID);
		this.iconOval4 = new ShapeOval(SHAPE_DRAW_2D,true,-3,2,0,0,null,ColorConstants.white,2.0,2.0,10.0,1.0,LINE_STYLE_SOLID);
		this.iconOval5 = new ShapeOval(SHAPE_DRAW_2D,true,14,-4,0,0,null,ColorConstants.white,2.5,2.5,10.0,1.0,LINE_STYLE_SOLID);
		this.iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D,true,210,-465,0,null,ColorConstants.purple,3/* end of points */,_iconInfoButton_pointsDX_xjal(),_iconInfoButton_pointsDY_xjal(),_iconInfoButton_pointsDZ_xjal(),true,10.0,1.0,LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateButtonFill(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return ReleaseTransporter.this.onShapeClick(15,0,x,y);
			}

		};
		this.iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D,true,210,-465,0,ColorConstants.white,10,10,0,1,10.0,LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateInfoButtonLine(this);
				super.updateDynamicProperties();
			}

		};
		this.iconClickSensor = new ShapePolyLine(SHAPE_DRAW_2D,true,181,-464,0,null,null,5/* end of points */,_iconClickSensor_pointsDX_xjal(),_iconClickSensor_pointsDY_xjal(),_iconClickSensor_pointsDZ_xjal(),true,10.0,1.0,LINE_STYLE_SOLID)
		{
			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return ReleaseTransporter.this.onShapeClick(17,0,x,y);
			}

		};
	}

	protected ShapeText iconInfoOut;

	protected ShapeText iconInfoIn;

	protected ShapeGroup iconInfo;

	protected ShapeRectangle rectangle;

	protected ShapePolyLine polyline1;

	protected ShapeOval oval;

	protected ShapeArc arc;

	protected ShapeArc arc1;

	protected ShapeOval iconOval3;

	protected ShapePolyLine polyline;

	protected ShapeOval iconOval4;

	protected ShapeOval iconOval5;

	protected ShapeGroup iconMnemonic;

	protected ShapePolyLine iconInfoButton;

	protected ShapeLine iconInfoButtonLine;

	protected ShapePolyLine iconClickSensor;

	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOut_Font = new Font("SansSerif",0,10);

	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoIn_Font = _iconInfoOut_Font;

	@MireMexInternalCodegenAPI
	protected static final int _iconInfoOut = 2;

	@MireMexInternalCodegenAPI
	protected static final int _iconInfoIn = 3;

	@MireMexInternalCodegenAPI
	protected static final int _iconInfo = 4;

	@MireMexInternalCodegenAPI
	protected static final int _rectangle = 5;

	@MireMexInternalCodegenAPI
	protected static final int _polyline1 = 6;

	@MireMexInternalCodegenAPI
	protected static final int _oval = 7;

	@MireMexInternalCodegenAPI
	protected static final int _arc = 8;

	@MireMexInternalCodegenAPI
	protected static final int _arc1 = 9;

	@MireMexInternalCodegenAPI
	protected static final int _iconOval3 = 10;

	@MireMexInternalCodegenAPI
	protected static final int _polyline = 11;

	@MireMexInternalCodegenAPI
	protected static final int _iconOval4 = 12;

	@MireMexInternalCodegenAPI
	protected static final int _iconOval5 = 13;

	@MireMexInternalCodegenAPI
	protected static final int _iconMnemonic = 14;

	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButton = 15;

	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButtonLine = 16;

	@MireMexInternalCodegenAPI
	protected static final int _iconClickSensor = 17;

	/**
	 * One past the highest shape id, 17.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 18;

	/**
	 * Must run after createLevels, since both groups take its shapes as children, and before
	 * icon.initialize_xjal in doCreate, which receives the groups.
	 */
	@MireMexInternalCodegenAPI
	private void initialize()
	{
		this.iconInfo = new ShapeGroup(this,SHAPE_DRAW_2D,true,180,-450,0,0, new Object[]{iconInfoOut, iconInfoIn} )
		{
			@Override
			public void updateDynamicProperties()
			{
				ReleaseTransporter.this.updateIconInfoVisibility(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return ReleaseTransporter.this.onShapeClick(4,0,x,y);
			}

		};
		this.iconMnemonic = new ShapeGroup(this,SHAPE_DRAW_2D,true,195,-446,0,0, new Object[]{polyline1, oval, arc, arc1, iconOval3, polyline, iconOval4, iconOval5} );
	}

	@MireMexInternalCodegenAPI
	private void onOwnerSet() {}

	/**
	 * Creates level1 before the levels array, since the array includes it, and then the shapes.
	 */
	private void resetPlainVariables()
	{
		level1 = new com.miremex.engine.markup.Level(this, "level1",SHAPE_DRAW_2D3D,0,true,true);
		levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(),new Level[]{level1});
		createLevels();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentation;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return icon;
	}

	/**
	 * Identity match: only this block's own in and out ports get the short names.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(Port<?, ?> port)
	{
		if( port == this.in ) return "in";
		if( port == this.out ) return "out";
		return super.getNameOf(port);
	}

	public ReleaseTransporter() {
	}

	/**
	 * Marks the parameters as set before storing the value, so a later default reset is expected
	 * not to overwrite it.
	 */
	public ReleaseTransporter(DestinationType destinationType) {
		markParametersAreSet();
		this.destinationType = destinationType;
	}

	/**
	 * Builds the embedded blocks immediately, so they exist before doCreate configures them.
	 */
	public ReleaseTransporter(Engine engine_xjal, Agent owner_xjal, AgentList<? extends ReleaseTransporter> population)
	{
		super(engine_xjal,owner_xjal,population);
		this.getRootBlock();
	}

	/**
	 * Rebinds seizeTransporter, store and retrieve after the owner changes, since each lookup
	 * depends on the owner chain.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		bindOwnerObjects();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		getRootBlock();
	}

	/**
	 * Instantiates all seven blocks, then level1 and the shapes, then binds the enclosing objects;
	 * doCreate relies on all of these being present.
	 */
	@MireMexInternalCodegenAPI
	private void getRootBlock()
	{
		this.release = instantiate_release_xjal();
		this.taskEnd = instantiate_taskEnd_xjal();
		this.isMovingToHome = instantiate_isMovingToHome_xjal();
		this.selectOutput = instantiate_selectOutput_xjal();
		this.freeSpaceSendTo = instantiate_freeSpaceSendTo_xjal();
		this.lineGuidedSendTo = instantiate_lineGuidedSendTo_xjal();
		this.plainTransfer = instantiate_plainTransfer_xjal();
		this.resetPlainVariables();
		bindOwnerObjects();
	}

	@MireMexInternalCodegenAPI
	private void bindOwnerObjects()
	{
		seizeTransporter = get_SeizeTransporter();
		store = get_Store();
		retrieve = get_Retrieve();
	}

	@MireMexInternalCodegenAPI
	private void preCreate()
	{
	}

	/**
	 * The order matters: the shape groups are created before the icon that receives them; each
	 * block is configured and given its speed before createAsEmbedded; ports are connected only
	 * after every block exists.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		super.doCreate();

		// Are any pre-initializing actions declared in the properties?
		preCreate();

		// Setup variables
		preSetupVariables();
		@SuppressWarnings("unused")
		Map<Object, Object> usdCollections = ((ExtRootModelAgent) this.getRootAgent().ext(ExtRootModelAgent.class)).<Map<Object, Object>>getCustomObject("UsdCollections", () -> new LinkedHashMap<>());

		// Create data sets
		this.initialize();
		this.initDataSets();

		// Create levels
		level1.initialize();

		// Presentation
		presentation.initialize_xjal(false,false,new Object[] { level1 });

		// 3D settings
		presentation.getConfiguration3D().setEnvironmentRotationX(((float) 0.0));
		presentation.getConfiguration3D().setEnvironmentRotationY(((float) 0.0));
		presentation.getConfiguration3D().setEnvironmentRotationZ(((float) 0.0));
		presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);

		preCreate();

		// Post-initialize the shapes of the presentation
		icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.ReleaseTransporter.icon","modelElementDescriptors"),true,true,new Object[] { iconInfo, rectangle, iconMnemonic, iconInfoButton, iconInfoButtonLine, iconClickSensor } );
		icon.setIconOffsets(180.0, -460.0);

		// Create the blocks
		this.configureRelease(release,null);
		this.applyReleaseSpeed(release,null);
		release.createAsEmbedded();
		this.configureTaskEnd(taskEnd,null);
		this.applyTaskEndSpeed(taskEnd,null);
		taskEnd.createAsEmbedded();
		this.configureIsMovingToHome(isMovingToHome,null);
		this.applyIsMovingToHomeSpeed(isMovingToHome,null);
		isMovingToHome.createAsEmbedded();
		this.configureSelectOutput(selectOutput,null);
		this.applySelectOutputSpeed(selectOutput,null);
		selectOutput.createAsEmbedded();
		this.configureFreeSpaceSendTo(freeSpaceSendTo,null);
		this.applyFreeSpaceSendToSpeed(freeSpaceSendTo,null);
		freeSpaceSendTo.createAsEmbedded();
		this.configureLineGuidedSendTo(lineGuidedSendTo,null);
		this.applyLineGuidedSendToSpeed(lineGuidedSendTo,null);
		lineGuidedSendTo.createAsEmbedded();
		this.configurePlainTransfer(plainTransfer,null);
		this.applyPlainTransferSpeed(plainTransfer,null);
		plainTransfer.createAsEmbedded();

		// Connect blocks to each other
		isMovingToHome.in.connect((Port) release.wrapUp);
		isMovingToHome.outF.connect((Port) taskEnd.in);
		selectOutput.in.connect((Port) isMovingToHome.outT);
		selectOutput.outF.connect((Port) freeSpaceSendTo.in);
		freeSpaceSendTo.out.connect((Port) taskEnd.in);
		lineGuidedSendTo.in.connect((Port) selectOutput.outT);
		lineGuidedSendTo.out.connect((Port) taskEnd.in);
		release.out.connect((Port) plainTransfer.in);

		// connecting ports via mapping
		out.map((Port) plainTransfer.out);
		in.map((Port) release.in);

		// Initial conditions
		setupInitialConditions_xjal(ReleaseTransporter.class);

		// Enclosing objects binding
		onOwnerSet();
	}

	/**
	 * Starts the superclass first, then the embedded blocks in the same order they were created.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		super.doStart();
		release.startAsEmbedded();
		taskEnd.startAsEmbedded();
		isMovingToHome.startAsEmbedded();
		selectOutput.startAsEmbedded();
		freeSpaceSendTo.startAsEmbedded();
		lineGuidedSendTo.startAsEmbedded();
		plainTransfer.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();

		// Setup variables
		preSetupVariables();
	}

	@MireMexInternalCodegenAPI
	private void preSetupVariables() {}

	/**
	 * Reference to an enclosing SeizeTransporter, set by bindOwnerObjects; transient, and
	 * serialized only by reference.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient SeizeTransporter seizeTransporter;

	/**
	 * Returns the owner only if it is a SeizeTransporter; otherwise null.
	 */
	public SeizeTransporter get_SeizeTransporter()
	{
		Agent enclosingObject_xjal = this.getOwner();
		if( enclosingObject_xjal instanceof SeizeTransporter )
		{
			return SeizeTransporter.class.cast(enclosingObject_xjal);
		}
		return null;
	}

	/**
	 * Checks the direct owner first, then asks an enclosing SeizeTransporter for its
	 * MoveByTransporter.
	 */
	public MoveByTransporter get_MoveByTransporter()
	{
		Agent enclosingObject_xjal = this.getOwner();
		if( enclosingObject_xjal instanceof MoveByTransporter )
		{
			return MoveByTransporter.class.cast(enclosingObject_xjal);
		}
		SeizeTransporter seizeTransporter_xjal = this.get_SeizeTransporter();
		if( seizeTransporter_xjal != null )
		{
			MoveByTransporter upperEnclosingObject_xjal = seizeTransporter_xjal.get_MoveByTransporter();
			if( upperEnclosingObject_xjal != null )
			{
				return upperEnclosingObject_xjal;
			}
		}
		return null;
	}

	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Store store;

	/**
	 * Searches the direct owner, then an enclosing SeizeTransporter, then an enclosing
	 * MoveByTransporter, and returns the first Store found.
	 */
	public Store get_Store()
	{
		Agent enclosingObject_xjal = this.getOwner();
		if( enclosingObject_xjal instanceof Store )
		{
			return Store.class.cast(enclosingObject_xjal);
		}
		SeizeTransporter seizeTransporter_xjal = this.get_SeizeTransporter();
		if( seizeTransporter_xjal != null )
		{
			Store upperEnclosingObject_xjal = seizeTransporter_xjal.get_Store();
			if( upperEnclosingObject_xjal != null )
			{
				return upperEnclosingObject_xjal;
			}
		}
		MoveByTransporter moveByTransporter_xjal = this.get_MoveByTransporter();
		if( moveByTransporter_xjal != null )
		{
			Store upperEnclosingObject_xjal = moveByTransporter_xjal.get_Store();
			if( upperEnclosingObject_xjal != null )
			{
				return upperEnclosingObject_xjal;
			}
		}
		return null;
	}

	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Retrieve retrieve;

	/**
	 * The direct owner is not checked here: only an enclosing SeizeTransporter, then an enclosing
	 * MoveByTransporter, is asked for a Retrieve.
	 */
	public Retrieve get_Retrieve()
	{
		SeizeTransporter seizeTransporter_xjal = this.get_SeizeTransporter();
		if( seizeTransporter_xjal != null )
		{
			Retrieve upperEnclosingObject_xjal = seizeTransporter_xjal.get_Retrieve();
			if( upperEnclosingObject_xjal != null )
			{
				return upperEnclosingObject_xjal;
			}
		}
		MoveByTransporter moveByTransporter_xjal = this.get_MoveByTransporter();
		if( moveByTransporter_xjal != null )
		{
			Retrieve upperEnclosingObject_xjal = moveByTransporter_xjal.get_Retrieve();
			if( upperEnclosingObject_xjal != null )
			{
				return upperEnclosingObject_xjal;
			}
		}
		return null;
	}

	@Override
	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal()
	{
		return _childrenCommonAnimationSettings_xjal;
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean getChildrenLinkToAgentDrawAboveAgents_xjal()
	{
		return false;
	}

	@MireMexInternalCodegenAPI
	@Override
	public void drawLinksToAgents(boolean belowAgents_xjal, LinkToAgentAnimator linkAnimator_xjal)
	{
		super.drawLinksToAgents(belowAgents_xjal,linkAnimator_xjal);
	}

	/**
	 * Creates a new list when super returns null, then appends the seven embedded blocks in
	 * creation order.
	 */
	@Override
	public List<Object> getEmbeddedObjects()
	{
		List<Object> embedded_objects_xjal = super.getEmbeddedObjects();
		if( embedded_objects_xjal == null )
		{
			embedded_objects_xjal = new LinkedList<Object>();
		}
		embedded_objects_xjal.add(this.release);
		embedded_objects_xjal.add(this.taskEnd);
		embedded_objects_xjal.add(this.isMovingToHome);
		embedded_objects_xjal.add(this.selectOutput);
		embedded_objects_xjal.add(this.freeSpaceSendTo);
		embedded_objects_xjal.add(this.lineGuidedSendTo);
		embedded_objects_xjal.add(this.plainTransfer);
		return embedded_objects_xjal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AgentList<? extends ReleaseTransporter> getPopulation()
	{
		return (AgentList<? extends ReleaseTransporter>) super.getPopulation();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends ReleaseTransporter> agentsInRange(double distance)
	{
		return (List<? extends ReleaseTransporter>) super.agentsInRange(distance);
	}

	/**
	 * Shared by all instances: links are hidden, black, with a line width of 1.0 and no arrows.
	 */
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

	@MireMexInternalCodegenAPI
	@Override
	public boolean isLoggingToDB(LoggingType _type)
	{
		return false;
	}

	/**
	 * Destroys the mapped ports and then the embedded blocks before the superclass.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy()
	{
		in.onDestroy();
		out.onDestroy();
		release.onDestroy();
		taskEnd.onDestroy();
		isMovingToHome.onDestroy();
		selectOutput.onDestroy();
		freeSpaceSendTo.onDestroy();
		lineGuidedSendTo.onDestroy();
		plainTransfer.onDestroy();
		super.onDestroy();
	}

	/**
	 * Finishes the superclass first, then each embedded block.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doFinish()
	{
		super.doFinish();
		release.doFinish();
		taskEnd.doFinish();
		isMovingToHome.doFinish();
		selectOutput.doFinish();
		freeSpaceSendTo.doFinish();
		lineGuidedSendTo.doFinish();
		plainTransfer.doFinish();
	}

	/**
	 * Applies only to multi-load units. A tugger whose trailer count equals its agent count also
	 * drops the item's trailer. Then, unless the unit is waiting: with a serviced entity, the
	 * item's location is compared with that entity's delivery target, and a match triggers arrival
	 * through the entity's MoveByTransporter (reporting an error if it has none), while a mismatch
	 * starts delivery. With no serviced entity, an empty unit is offered to pending pool requests;
	 * a loaded one continues collecting.
	 */
	void removeAgentFromTransporter(Agent transporter, Agent agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(transporter);
		if (transporterExt.isMultiLoad()) {
			if (TuggerUtils.isTugger(transporterExt) && transporterExt.getFleet().trailersNumberType == TransporterFleet.EQUALS_NUMBER_OF_AGENTS) {
				// The trailer is looked up before the agent is removed from the transporter.
				Agent trailer = transporterExt.getTrailer(agent);
				transporterExt.removeTransportedAgent(agent);
				transporterExt.tugger().removeTrailer(trailer);
			} else {
				transporterExt.removeTransportedAgent(agent);
			}
			ResourceUnitMultiExtension resourceUnitExt = (ResourceUnitMultiExtension) (Object) transporter.ext(ResourceUnitMultiExtension.class);
			if (!resourceUnitExt.isWaiting()) {
				if (transporterExt.getServicedEntity() != null) {
					MaterialItemExtension servicedEntity = MaterialItemExtension.ext(transporterExt.getServicedEntity());
					MaterialItemExtension materialItemExt = (MaterialItemExtension) agent.ext(MaterialItemExtension.class);
					if (materialItemExt.getLocation().equalsOrSameNode(transporterExt.deliveryTargets.targetOf(transporterExt.getServicedEntity()))) {
						if (servicedEntity.getMoveByTransporter() != null) {
							servicedEntity.getMoveByTransporter().onArrivalToTarget(transporter);
						} else {
							error(CraneErrorMessage.ErrorMessage.AGENT_IS_NOT_IN_MOVE_BY_TRANSPORTER.format(servicedEntity));
						}
					} else {
						transporterExt.startDeliveryOfServicedEntity();
					}
				} else if (transporterExt.getTransportedAgents().isEmpty()) {
					transporterExt.getFleet().resourcePool.offerUnitToRequests(transporter);
				} else {
					transporterExt.processRemovalInCollectingState(agent);
				}
			}
		}
	}

}
