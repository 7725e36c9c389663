/*
 * Groups arriving entities into one new entity once a set count has built up. The block's in port
 * is mapped to an embedded hold, whose out port feeds an embedded queue named contents, and the
 * out port is mapped to an embedded source named output. Each entry into the queue runs
 * handleQueueEnter; when the queue holds batchSize entities, blockIfFull blocks the hold and
 * injects one entity into the source. The source's exit callbacks then drain the queue into that
 * entity and unblock the hold. The embedded objects are built by initBaseStructure and configured
 * and wired in doCreate, and the apply and handle methods use them.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Batches incoming entities into a new entity
 */
public class Batch<T extends Agent, TBatch extends Agent> extends DEBlock implements EntityContainer<T>,
EntityLocationUpdater {

	/**
	 * Number of entities in a batch
	 */
	public int batchSize;

	/**
	 * Aliases of the InitialLocationType values, exposed on the block so locationType can be set
	 * through Batch itself; the default chosen by _locationType_DefaultValue_xjal is
	 * LOCATION_NOT_SPECIFIED.
	 */
	public static final InitialLocationType LOCATION_XYZ = InitialLocationType.LOCATION_XYZ;

	public static final InitialLocationType LOCATION_NOT_SPECIFIED = InitialLocationType.LOCATION_NOT_SPECIFIED;

	public static final InitialLocationType LOCATION_NODE = InitialLocationType.LOCATION_NODE;

	public static final InitialLocationType LOCATION_ATTRACTOR = InitialLocationType.LOCATION_ATTRACTOR;

	public static final InitialLocationType LOCATION_LATLON = InitialLocationType.LOCATION_LATLON;

	public static final InitialLocationType LOCATION_GEO_PLACE = InitialLocationType.LOCATION_GEO_PLACE;

	/**
	 * Built once per class from Batch.class and shared by every instance; getElementDesciptors
	 * returns this same map.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Batch.class);

	/**
	 * Outer exit port; doCreate maps it onto the embedded source's out port, so formed batches
	 * leave through output rather than through contents.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Hold object for blocking merged entities during batch formation
	 */
	public Hold<T> hold;

	/**
	 * Batch statistics: size
	 */
	public StatisticsContinuous statsSize = new StatisticsContinuous();

	/**
	 * New entity type
	 */
	public Agent newBatch() {
		// Default batch entity is a plain Agent; an override can supply the TBatch type, which the
		// embedded source obtains through its newEntity, newSourceEntity and this method in turn.
		return new Agent();
	}

	/**
	 * Outer entry port; doCreate maps it onto hold.in, so every arriving entity passes the hold
	 * before it can reach contents.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Internal contents container queue
	 */
	@MireMexInternalAPI
	public Queue<T> contents;

	/**
	 * All three label fonts share this one 10-point SansSerif instance; style 0 is Font.PLAIN.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font rightLabelFont = new Font("SansSerif", 0, 10);

	@MireMexInternalCodegenAPI
	protected static final Font leftLabelFont = rightLabelFont;

	@MireMexInternalCodegenAPI
	protected static final Font centerLabelFont = rightLabelFont;

	/**
	 * Fill of the body rectangle; the true flag makes Color take the alpha byte from the packed
	 * int. accentFillColor below uses the same int and feeds the size bar.
	 */
	protected static final Color fillColor = new Color(-8740391, true);

	protected static final Color accentFillColor = new Color(-8740391, true);

	/**
	 * Ids passed to onShapeClick by the click handlers in createGroupShapes and createBodyShapes;
	 * only 1, 5 and 8 have cases there, any other id goes to the superclass.
	 */
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_1 = 1, SHAPE_ID_2 = 2, SHAPE_ID_3 = 3, SHAPE_ID_4 = 4, SHAPE_ID_5 = 5, SHAPE_ID_6 = 6, SHAPE_ID_7 = 7, SHAPE_ID_8 = 8, SHAPE_ID_9 = 9, SHAPE_ID_10 = 10, SHAPE_ID_11 = 11, SHAPE_ID_12 = 12, SHAPE_ID_13 = 13, SHAPE_ID_14 = 14, SHAPE_ID_15 = 15, SHAPE_ID_16 = 16;

	/**
	 * These shape fields are filled by createBodyShapes during construction; createGroupShapes
	 * later puts several of them into groups, so they must already be set when doCreate runs.
	 */
	protected ShapePolyLine bodyShape;

	protected ShapeText inCountText;

	protected ShapeText outCountText;

	protected ShapeText contentsCountText;

	protected ShapeGroup countersGroup;

	protected ShapeRectangle bodyRectangle;

	protected ShapeRectangle sizeBarRectangle;

	protected ShapePolyLine countersToggleShape;

	protected ShapeLine connectorLine;

	protected ShapePolyLine iconLineOne;

	protected ShapePolyLine iconLineTwo;

	protected ShapePolyLine iconLineThree;

	protected ShapeOval iconOvalOne;

	protected ShapeOval iconOvalTwo;

	protected ShapeGroup iconGroup;

	/**
	 * Only level of this block, created in createLevels; levels holds just this one element.
	 */
	protected Level defaultLevel;

	private Level[] levels;

	/**
	 * Built in doCreate around defaultLevel and returned by getPresentationShape.
	 */
	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup;

	@MireMexInternalCodegenAPI
	public int _batchSize_DefaultValue_xjal() {
		// Default of 10 entities per batch, assigned by setParametersToDefaultValues without
		// running applyBatchSize.
		return 10;
	}

	/**
	 * Every parameter setter here follows this pattern: an equal value returns at once with no
	 * apply and no onChange; otherwise the field is written first and the apply method receives
	 * the previous value.
	 */
	public void set_batchSize(int batchSize) {
		if(batchSize == this.batchSize) {
			return;
		}
		int oldvalue = this.batchSize;
		this.batchSize = batchSize;
		// applyBatchSize reads the new size from the field and gets the old size only as its
		// argument.
		applyBatchSize(oldvalue);
		onChange();
	}

	protected void refreshBatchSize() {
		// Passing the current value as the old one means the size test in applyBatchSize calls
		// blockIfFull only while fewer than batchSize entities wait, where it forms no batch, so a
		// refresh just validates and resets the queue capacity.
		applyBatchSize(this.batchSize);
	}

	@MireMexInternalCodegenAPI
	protected void applyBatchSize(int oldvalue) {
		//if parameter already changed, apply is called with old value
		if(batchSize <= 0) {
			// Non-positive sizes are reported through error; onStartup repeats this check for
			// values written without a setter.
			error(Messages.get(Messages.BATCH_SIZE_NOT_POSITIVE));
		}

		// Example: old size 10, 6 entities queued, new size 5. Since 6 < 10, blockIfFull runs, and
		// since 6 >= 5 it blocks the hold and injects one batch.
		if(contents.size() < oldvalue) {
			blockIfFull();
		}

		// The queue capacity is updated after the check, so it keeps matching batchSize as
		// configureQueue first set it.
		contents.set_capacity(batchSize);
	}

	/**
	 * If set to "true", batched entities are destroyed, if set to "false", they are kept inside the new entity
	 */
	public boolean permanent;

	@MireMexInternalCodegenAPI
	public boolean _permanent_DefaultValue_xjal() {
		// Default false: handleSourceAtExit then moves each queued entity into the batch instead
		// of destroying it.
		return false;
	}

	public void set_permanent(boolean permanent) {
		if(permanent == this.permanent) {
			return;
		}
		boolean oldvalue = this.permanent;
		this.permanent = permanent;
		applyPermanent(oldvalue);
		onChange();
	}

	protected void refreshPermanent() {
		applyPermanent(this.permanent);
	}

	/**
	 * Nothing is pushed anywhere; handleSourceAtExit reads permanent each time a batch forms, so a
	 * change affects only later batches.
	 */
	@MireMexInternalCodegenAPI
	protected void applyPermanent(boolean oldvalue) {
		//if parameter already changed, apply is called with old value
	}

	/**
	 * Allows to change default new entity dimensions
	 */
	public boolean changeDimensions(TBatch what) {
		// Default answer false; the embedded source reaches this method through
		// sourceChangeDimensions.
		return false;
	}

	/**
	 * Length of processed entity, [m]
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double length(TBatch entity) {
		// Default length of 1 m; the embedded source reads it through sourceLength.
		return 1.0;
	}

	public final double length(TBatch entity, LengthUnits units) {
		// Converts the meter value from the overridable length into the requested units; with
		// METER as target it returns the value unchanged.
		return METER.convertTo(length(entity), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_length() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_length() {
		return METER;
	}

	/**
	 * Width of processed entity, [m]
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double width(TBatch entity) {
		// Default width of 1 m, read by the source through sourceWidth.
		return 1.0;
	}

	public final double width(TBatch entity, LengthUnits units) {
		return METER.convertTo(width(entity), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_width() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_width() {
		return METER;
	}

	/**
	 * Height of processed entity, [m]
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double height(TBatch entity) {
		// Default height of 1 m, read by the source through sourceHeight.
		return 1.0;
	}

	public final double height(TBatch entity, LengthUnits units) {
		return METER.convertTo(height(entity), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_height() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_height() {
		return METER;
	}

	/**
	 * Animation location handed to contents by configureQueue and, after changes, by
	 * applyEntityLocation; its default is null.
	 */
	public AnimationStaticLocationProvider entityLocation;

	@MireMexInternalCodegenAPI
	public AnimationStaticLocationProvider _entityLocation_DefaultValue_xjal() {
		return null;
	}

	public void set_entityLocation(AnimationStaticLocationProvider entityLocation) {
		if(entityLocation == this.entityLocation) {
			return;
		}
		AnimationStaticLocationProvider oldvalue = this.entityLocation;
		this.entityLocation = entityLocation;
		applyEntityLocation(oldvalue);
		onChange();
	}

	protected void refreshEntityLocation() {
		applyEntityLocation(this.entityLocation);
	}

	@MireMexInternalCodegenAPI
	protected void applyEntityLocation(AnimationStaticLocationProvider oldvalue) {
		//if parameter already changed, apply is called with old value

		contents.set_entityLocation(entityLocation);
	}

	/**
	 * Describes how the location of a new entity should be treated
	 */
	public InitialLocationType locationType;

	@MireMexInternalCodegenAPI
	public InitialLocationType _locationType_DefaultValue_xjal() {
		return LOCATION_NOT_SPECIFIED;
	}

	public void set_locationType(InitialLocationType locationType) {
		if(locationType == this.locationType) {
			return;
		}
		InitialLocationType oldvalue = this.locationType;
		this.locationType = locationType;
		applyLocationType(oldvalue);
		onChange();
	}

	protected void refreshLocationType() {
		applyLocationType(this.locationType);
	}

	@MireMexInternalCodegenAPI
	protected void applyLocationType(InitialLocationType oldvalue) {
		//if parameter already changed, apply is called with old value

		output.set_locationType(locationType);
	}

	/**
	 * Allows to set the x coordinate of a new entity
	 */
	public double locationX(TBatch entity) {
		// The location hooks return 0 or null by default; DefaultOutput forwards its own location
		// queries to them through the sourceLocation helpers, so overriding them here places each
		// new batch.
		return 0.0;
	}

	/**
	 * Allows to set the y coordinate of a new entity
	 */
	public double locationY(TBatch entity) {
		return 0.0;
	}

	/**
	 * Allows to set the z coordinate of a new entity
	 */
	public double locationZ(TBatch entity) {
		return 0.0;
	}

	/**
	 * Allows to set the latitude coordinate of a new entity
	 */
	public double locationLatitude(TBatch entity) {
		return 0.0;
	}

	/**
	 * Allows to set the longitude coordinate of a new entity
	 */
	public double locationLongitude(TBatch entity) {
		return 0.0;
	}

	/**
	 * Allows to set the geographical place name of a new entity
	 */
	public String locationGeoPlaceName(TBatch entity) {
		return null;
	}

	/**
	 * Copied into the source by configureSource and by applyLocationXYZInNetwork.
	 */
	public boolean locationXYZInNetwork;

	@MireMexInternalCodegenAPI
	public boolean _locationXYZInNetwork_DefaultValue_xjal() {
		return false;
	}

	public void set_locationXYZInNetwork(boolean locationXYZInNetwork) {
		if(locationXYZInNetwork == this.locationXYZInNetwork) {
			return;
		}
		boolean oldvalue = this.locationXYZInNetwork;
		this.locationXYZInNetwork = locationXYZInNetwork;
		applyLocationXYZInNetwork(oldvalue);
		onChange();
	}

	protected void refreshLocationXYZInNetwork() {
		applyLocationXYZInNetwork(this.locationXYZInNetwork);
	}

	@MireMexInternalCodegenAPI
	protected void applyLocationXYZInNetwork(boolean oldvalue) {
		//if parameter already changed, apply is called with old value

		output.set_locationXYZInNetwork(locationXYZInNetwork);
	}

	/**
	 * Allows to set the pedestrian network of a new entity
	 */
	public INetwork locationNetwork(TBatch entity) {
		return null;
	}

	/**
	 * Allows to set the level of a new entity
	 */
	public Level locationLevel(TBatch entity) {
		return null;
	}

	/**
	 * Allows to set the closest node of a new entity
	 */
	public INode locationNode(TBatch entity) {
		return null;
	}

	/**
	 * Allows to set the closest attractor of a new entity
	 */
	public Attractor locationAttractor(TBatch entity) {
		return null;
	}

	/**
	 * Allows to set a new entity's speed, [m/s]
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double speed(TBatch entity) {
		// Default speed of 10 m/s for a new batch; the source reads it as speed(agent, MPS).
		return 10.0;
	}

	public final double speed(TBatch entity, SpeedUnits units) {
		return MPS.convertTo(speed(entity), units);
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_speed() {
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_speed() {
		return MPS;
	}

	/**
	 * Copied into the source by configureSource and by applyAddToCustomPopulation; population
	 * below returns null by default.
	 */
	public boolean addToCustomPopulation;

	@MireMexInternalCodegenAPI
	public boolean _addToCustomPopulation_DefaultValue_xjal() {
		return false;
	}

	public void set_addToCustomPopulation(boolean addToCustomPopulation) {
		if(addToCustomPopulation == this.addToCustomPopulation) {
			return;
		}
		boolean oldvalue = this.addToCustomPopulation;
		this.addToCustomPopulation = addToCustomPopulation;
		applyAddToCustomPopulation(oldvalue);
		onChange();
	}

	protected void refreshAddToCustomPopulation() {
		applyAddToCustomPopulation(this.addToCustomPopulation);
	}

	@MireMexInternalCodegenAPI
	protected void applyAddToCustomPopulation(boolean oldvalue) {
		//if parameter already changed, apply is called with old value

		output.set_addToCustomPopulation(addToCustomPopulation);
	}

	/**
	 * Allows to set new entity's custom population it will enter
	 */
	public AgentList population(TBatch entity) {
		return null;
	}

	/**
	 * Copied into the source by configureSource and by applyPushProtocol.
	 */
	public boolean pushProtocol;

	@MireMexInternalCodegenAPI
	public boolean _pushProtocol_DefaultValue_xjal() {
		return false;
	}

	public void set_pushProtocol(boolean pushProtocol) {
		if(pushProtocol == this.pushProtocol) {
			return;
		}
		boolean oldvalue = this.pushProtocol;
		this.pushProtocol = pushProtocol;
		applyPushProtocol(oldvalue);
		onChange();
	}

	protected void refreshPushProtocol() {
		applyPushProtocol(this.pushProtocol);
	}

	@MireMexInternalCodegenAPI
	protected void applyPushProtocol(boolean oldvalue) {
		//if parameter already changed, apply is called with old value

		output.set_pushProtocol(pushProtocol);
	}

	/**
	 * If selected, all entities from a batch will restore their location (coordinates, level, network node, etc.) on leaving the batch block
	 */
	public boolean restoreEntityLocationOnExit;

	@MireMexInternalCodegenAPI
	public boolean _restoreEntityLocationOnExit_DefaultValue_xjal() {
		// Default true, so by default entities leaving contents get their location back.
		return true;
	}

	public void set_restoreEntityLocationOnExit(boolean restoreEntityLocationOnExit) {
		if(restoreEntityLocationOnExit == this.restoreEntityLocationOnExit) {
			return;
		}
		boolean oldvalue = this.restoreEntityLocationOnExit;
		this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
		applyRestoreEntityLocationOnExit(oldvalue);
		onChange();
	}

	protected void refreshRestoreEntityLocationOnExit() {
		applyRestoreEntityLocationOnExit(this.restoreEntityLocationOnExit);
	}

	@MireMexInternalCodegenAPI
	protected void applyRestoreEntityLocationOnExit(boolean oldvalue) {
		//if parameter already changed, apply is called with old value

		contents.set_restoreEntityLocationOnExit(restoreEntityLocationOnExit);
	}

	@MireMexInternalCodegenAPI
	public boolean _forceStatisticsCollection_DefaultValue_xjal() {
		// Default false for the block; configureQueue gives contents the queue's own default and
		// does not copy this field.
		return false;
	}

	/**
	 * If selected, statistics will always be collected in the block
	 */
	public boolean forceStatisticsCollection;

	public void set_forceStatisticsCollection(boolean forceStatisticsCollection) {
		if(forceStatisticsCollection == this.forceStatisticsCollection) {
			return;
		}
		boolean oldvalue = this.forceStatisticsCollection;
		this.forceStatisticsCollection = forceStatisticsCollection;
		applyForceStatisticsCollection(oldvalue);
		onChange();
	}

	protected void refreshForceStatisticsCollection() {
		applyForceStatisticsCollection(this.forceStatisticsCollection);
	}

	@MireMexInternalCodegenAPI
	protected void applyForceStatisticsCollection(boolean oldvalue) {
		//if parameter already changed, apply is called with old value
	}

	/**
	 * To be called when an entity enters the block
	 */
	public void onEnter(T entity) {

	}

	/**
	 * To be called when an entity has been added to a batch
	 */
	public void onAdd(T arrivedAgent, TBatch batchedAgent) {

	}

	/**
	 * To be called when a formed batch has exited the block
	 */
	public void onExit(TBatch batchedAgent) {

	}

	@Override
	public void onRemove(T entity) {

	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		batchSize = _batchSize_DefaultValue_xjal();
		permanent = _permanent_DefaultValue_xjal();
		entityLocation = _entityLocation_DefaultValue_xjal();
		locationType = _locationType_DefaultValue_xjal();
		locationXYZInNetwork = _locationXYZInNetwork_DefaultValue_xjal();
		addToCustomPopulation = _addToCustomPopulation_DefaultValue_xjal();
		pushProtocol = _pushProtocol_DefaultValue_xjal();
		restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
		forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
	}

	/**
	 * Shared by all Batch instances and filled on the first getParameterNames call; later calls
	 * return the same array.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	@Override
	public boolean setParameter(String propertyId, Object propertyValue, boolean notifyParent) {
		switch(propertyId) {
			case "batchSize":
				if(notifyParent) {
					// Any Number is accepted and truncated by intValue, so 7.9 becomes 7.
					set_batchSize(((Number)propertyValue).intValue());
				} else {
					this.batchSize = ((Number)propertyValue).intValue();
				}
				return true;

			case "permanent":
				if(notifyParent) {
					// The Boolean cast throws ClassCastException for a non-Boolean value, and a
					// null Boolean throws NullPointerException when unboxed into the boolean field
					// or setter argument.
					set_permanent((Boolean)propertyValue);
				} else {
					this.permanent = (Boolean)propertyValue;
				}
				return true;

			case "entityLocation":
				if(notifyParent) {
					set_entityLocation((AnimationStaticLocationProvider)propertyValue);
				} else {
					this.entityLocation = (AnimationStaticLocationProvider)propertyValue;
				}
				return true;

			case "locationType":
				if(notifyParent) {
					set_locationType((InitialLocationType)propertyValue);
				} else {
					this.locationType = (InitialLocationType)propertyValue;
				}
				return true;

			case "locationXYZInNetwork":
				if(notifyParent) {
					set_locationXYZInNetwork((Boolean)propertyValue);
				} else {
					this.locationXYZInNetwork = (Boolean)propertyValue;
				}
				return true;

			case "addToCustomPopulation":
				if(notifyParent) {
					set_addToCustomPopulation((Boolean)propertyValue);
				} else {
					this.addToCustomPopulation = (Boolean)propertyValue;
				}
				return true;

			case "pushProtocol":
				if(notifyParent) {
					set_pushProtocol((Boolean)propertyValue);
				} else {
					this.pushProtocol = (Boolean)propertyValue;
				}
				return true;

			case "restoreEntityLocationOnExit":
				if(notifyParent) {
					set_restoreEntityLocationOnExit((Boolean)propertyValue);
				} else {
					this.restoreEntityLocationOnExit = (Boolean)propertyValue;
				}
				return true;

			case "forceStatisticsCollection":
				if(notifyParent) {
					set_forceStatisticsCollection((Boolean)propertyValue);
				} else {
					this.forceStatisticsCollection = (Boolean)propertyValue;
				}
				return true;
		}
		// Ids not handled here are left to the superclass.
		return super.setParameter(propertyId, propertyValue, notifyParent);
	}

	@Override
	public <T> T getParameter(String propertyId) {
		switch(propertyId) {
			case "batchSize":
				return (T)Integer.valueOf(batchSize);

			case "permanent":
				return (T)Boolean.valueOf(permanent);

			case "entityLocation":
				return (T)entityLocation;

			case "locationType":
				return (T)locationType;

			case "locationXYZInNetwork":
				return (T)Boolean.valueOf(locationXYZInNetwork);

			case "addToCustomPopulation":
				return (T)Boolean.valueOf(addToCustomPopulation);

			case "pushProtocol":
				return (T)Boolean.valueOf(pushProtocol);

			case "restoreEntityLocationOnExit":
				return (T)Boolean.valueOf(restoreEntityLocationOnExit);

			case "forceStatisticsCollection":
				return (T)Boolean.valueOf(forceStatisticsCollection);
		}
		return super.getParameter(propertyId);
	}

	@Override
	public String[] getParameterNames() {
		// Names from the superclass come first, then the nine parameters of this block in
		// declaration order.
		String[] result = Batch.parameterNamesCache;
		if(result == null) {
			List list = new ArrayList(Arrays.asList(super.getParameterNames()));
			list.add("batchSize");
			list.add("permanent");
			list.add("entityLocation");
			list.add("locationType");
			list.add("locationXYZInNetwork");
			list.add("addToCustomPopulation");
			list.add("pushProtocol");
			list.add("restoreEntityLocationOnExit");
			list.add("forceStatisticsCollection");
			result = (String[])list.toArray(new String[list.size()]);
			Batch.parameterNamesCache = result;
		}
		return result;
	}

	@MireMexInternalCodegenAPI
	protected static final int TYPE_NONE = 0;

	@Override
	@MireMexInternalAPI
	public boolean updateCoordinates(Agent entity, boolean bAlwaysUpdate) {
		// Coordinate updates are handled entirely by the contents queue.
		return contents.updateCoordinates(entity, bAlwaysUpdate);
	}

	@Override
	public String getNameOf(Agent data) {
		// Identity comparisons pick out the three embedded objects; anything else is named by the
		// superclass.
		if(data == output) {
			return "output";
		}
		if(data == hold) {
			return "hold";
		}
		if(data == contents) {
			return "contents";
		}
		return super.getNameOf(data);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> data) {
		return super.getNameOf(data);
	}

	@Override
	@MireMexInternalAPI
	public FlowchartActivityType defaultAgentActivityType() {
		return FlowchartActivityType.WAIT;
	}

	@Override
	public T remove(Agent agent) {
		// Passing a null block means the removed entity is placed in no flowchart block by
		// remove(Agent, FlowchartBlock).
		return remove(agent, null);
	}

	@Override
	public T suspend(Agent agent) {
		// Suspend and resume act on the contents queue only, not on the hold or the source.
		return contents.suspend(agent);
	}

	@Override
	public T resume(Agent agent) {
		return contents.resume(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
		return super.getAnimationSettingsOf(list);
	}

	@MireMexInternalAPI
	public Source<TBatch> output;


	/**
	 * Embedded source whose overridden callbacks each forward to a private Batch helper, and each
	 * helper calls the Batch method that users override; this lets a Batch subclass shape the
	 * batch entity without subclassing the source.
	 */
	protected class DefaultOutput extends Source<TBatch> {

		public DefaultOutput(Engine engine, Agent outer, AgentList<? extends Source<TBatch>> population) {
			super(engine, outer, population);

		}

		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			// Database logging is switched off for the embedded source.
			return false;
		}

		@Override
		public double locationX(TBatch entity) {
			return sourceLocationX(this, entity);
		}

		@Override
		public double locationY(TBatch entity) {
			return sourceLocationY(this, entity);
		}

		@Override
		public double locationZ(TBatch entity) {
			return sourceLocationZ(this, entity);
		}

		@Override
		public double locationLatitude(TBatch entity) {
			return sourceLatitude(this, entity);
		}

		@Override
		public double locationLongitude(TBatch entity) {
			return sourceLongitude(this, entity);
		}

		@Override
		public String locationGeoPlaceName(TBatch entity) {
			return sourceGeoPlaceName(this, entity);
		}

		@Override
		public INetwork locationNetwork(TBatch entity) {
			return sourceNetwork(this, entity);
		}

		@Override
		public Level locationLevel(TBatch entity) {
			return sourceLevel(this, entity);
		}

		@Override
		public INode locationNode(TBatch entity) {
			return sourceNode(this, entity);
		}

		@Override
		public Attractor locationAttractor(TBatch entity) {
			return sourceAttractor(this, entity);
		}

		@Override
		public double speed(TBatch entity) {
			return sourceSpeed(this, entity);
		}

		@MireMexInternalCodegenAPI
		public SpeedUnits getUnitsForCodeOf_speed() {
			return MPS;
		}

		@Override
		public Agent newEntity() {
			return newSourceEntity(this);
		}

		@Override
		public boolean changeDimensions(TBatch what) {
			return sourceChangeDimensions(this, what);
		}

		@Override
		public double length(TBatch entity) {
			return sourceLength(this, entity);
		}

		@MireMexInternalCodegenAPI
		public LengthUnits getUnitsForCodeOf_length() {
			return METER;
		}

		@Override
		public double width(TBatch entity) {
			return sourceWidth(this, entity);
		}

		@MireMexInternalCodegenAPI
		public LengthUnits getUnitsForCodeOf_width() {
			return METER;
		}

		@Override
		public double height(TBatch entity) {
			return sourceHeight(this, entity);
		}

		@MireMexInternalCodegenAPI
		public LengthUnits getUnitsForCodeOf_height() {
			return METER;
		}

		@Override
		public AgentList population(TBatch entity) {
			return sourcePopulation(this, entity);
		}

		@Override
		public void onAtExit(TBatch entity) {
			handleSourceAtExit(this, entity);
		}

		@Override
		public void onExit(TBatch entity) {
			handleSourceExit(this, entity);
		}
	};

	protected Source<TBatch> createSource() {
		// Overridable factory; the null population argument leaves the source outside any agent
		// list.
		return new DefaultOutput(getEngine(), this, null);
	}

	private void configureSource(Source<TBatch> source, TableInput input) {
		// With the MANUAL arrival type the only arrival trigger in this class is output.inject(1)
		// in blockIfFull; the location and population settings below come from Batch, the rest
		// from the source's own defaults.
		source.arrivalType = Source.MANUAL;
		source.rate = source._rate_DefaultValue_xjal();
		source.firstArrivalMode = source._firstArrivalMode_DefaultValue_xjal();
		source.firstArrivalTime = source._firstArrivalTime_DefaultValue_xjal();
		source.rateSchedule = source._rateSchedule_DefaultValue_xjal();
		source.modifyRate = source._modifyRate_DefaultValue_xjal();
		source.arrivalSchedule = source._arrivalSchedule_DefaultValue_xjal();
		source.setAgentParametersFromDB = source._setAgentParametersFromDB_DefaultValue_xjal();
		source.databaseTable = source._databaseTable_DefaultValue_xjal();
		source.multipleEntitiesPerArrival = source._multipleEntitiesPerArrival_DefaultValue_xjal();
		source.limitArrivals = source._limitArrivals_DefaultValue_xjal();
		source.maxArrivals = source._maxArrivals_DefaultValue_xjal();
		source.locationType = locationType;
		source.locationXYZInNetwork = locationXYZInNetwork;
		source.enableCustomStartTime = source._enableCustomStartTime_DefaultValue_xjal();
		source.startTime = source._startTime_DefaultValue_xjal();
		source.addToCustomPopulation = addToCustomPopulation;
		source.pushProtocol = pushProtocol;
		source.discardHangingEntities = (false);
	}

	@MireMexInternalCodegenAPI
	private void setSourceSpeed(Source<TBatch> source, TableInput input) {
		// Fixed speed of 10 m/s for the embedded source, set in doCreate right after
		// configureSource.
		source.setSpeed(10.0, MPS);
	}

	/**
	 * Embedded hold with database logging switched off; Batch blocks and unblocks it as batches
	 * form and leave.
	 */
	protected class DefaultHold extends Hold<T> {

		public DefaultHold(Engine engine, Agent outer, AgentList<? extends Hold<T>> population) {
			super(engine, outer, population);

		}

		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}
	};

	protected Hold<T> createHold() {
		return new DefaultHold(getEngine(), this, null);
	}

	private void configureHold(Hold<T> hold, TableInput input) {
		// The hold keeps its own default mode, self-block count and initial state; Batch controls
		// it only through block and unblock.
		hold.mode = hold._mode_DefaultValue_xjal();
		hold.nEntitiesForSelfBlock = hold._nEntitiesForSelfBlock_DefaultValue_xjal();
		hold.initiallyBlocked = hold._initiallyBlocked_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setHoldSpeed(Hold<T> hold, TableInput input) {
		hold.setSpeed(10.0, MPS);
	}

	/**
	 * Embedded queue whose onEnter runs handleQueueEnter, which is where a full batch is detected.
	 */
	protected class DefaultQueue extends Queue<T> {

		public DefaultQueue(Engine engine, Agent outer, AgentList<? extends Queue<T>> population) {
			super(engine, outer, population);

		}

		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

		@Override
		public void onEnter(T entity) {
			handleQueueEnter(this, entity);
		}
	};

	protected Queue<T> createQueue() {
		return new DefaultQueue(getEngine(), this, null);
	}

	private void configureQueue(Queue<T> queue, TableInput input) {
		// Capacity equals batchSize, so the queue holds exactly one batch's worth of entities;
		// applyBatchSize keeps the two in step.
		queue.capacity = batchSize;
		queue.maximumCapacity = queue._maximumCapacity_DefaultValue_xjal();
		queue.entityLocation = entityLocation;
		queue.queuing = queue._queuing_DefaultValue_xjal();
		queue.enableTimeout = queue._enableTimeout_DefaultValue_xjal();
		queue.enablePreemption = queue._enablePreemption_DefaultValue_xjal();
		queue.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
		// The queue uses its own default here, not Batch.forceStatisticsCollection.
		queue.forceStatisticsCollection = queue._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setQueueSpeed(Queue<T> queue, TableInput input) {
		queue.setSpeed(10.0, MPS);
	}


	/**
	 * The instance argument is ignored by every source helper; each one only calls the matching
	 * overridable Batch method with the agent.
	 */
	private double sourceLocationX(Source<TBatch> instance, TBatch agent) {
		return locationX(agent);
	}


	private double sourceLocationY(Source<TBatch> instance, TBatch agent) {
		return locationY(agent);
	}


	private double sourceLocationZ(Source<TBatch> instance, TBatch agent) {
		return locationZ(agent);
	}


	private double sourceLatitude(Source<TBatch> instance, TBatch agent) {
		return locationLatitude(agent);
	}


	private double sourceLongitude(Source<TBatch> instance, TBatch agent) {
		return locationLongitude(agent);
	}


	private String sourceGeoPlaceName(Source<TBatch> instance, TBatch agent) {
		return locationGeoPlaceName(agent);
	}


	private INetwork sourceNetwork(Source<TBatch> instance, TBatch agent) {
		return locationNetwork(agent);
	}


	private Level sourceLevel(Source<TBatch> instance, TBatch agent) {
		return locationLevel(agent);
	}


	private INode sourceNode(Source<TBatch> instance, TBatch agent) {
		return locationNode(agent);
	}


	private Attractor sourceAttractor(Source<TBatch> instance, TBatch agent) {
		return locationAttractor(agent);
	}


	private double sourceSpeed(Source<TBatch> instance, TBatch agent) {
		// Converting MPS to MPS returns speed(agent) unchanged.
		return speed(agent, MPS);
	}


	private Agent newSourceEntity(Source<TBatch> instance) {
		return newBatch();
	}


	private boolean sourceChangeDimensions(Source<TBatch> instance, TBatch agent) {
		return changeDimensions(agent);
	}


	private double sourceLength(Source<TBatch> instance, TBatch agent) {
		return length(agent);
	}


	private double sourceWidth(Source<TBatch> instance, TBatch agent) {
		return width(agent);
	}


	private double sourceHeight(Source<TBatch> instance, TBatch agent) {
		return height(agent);
	}


	private AgentList sourcePopulation(Source<TBatch> instance, TBatch agent) {
		return population(agent);
	}


	private void handleSourceAtExit(Source<TBatch> instance, TBatch agent) {
		// Contents coordinates are updated before any entity is taken out of the queue.
		updateCoordinates(null, false);
		ExtEntityImpl outgoingEntity = agent.ext(Utils.ENTITY_CLASS);
		for(;;) {
			// Drains the whole queue. Example with batchSize 3: three removeFirst calls, each
			// entity either moved into the batch or destroyed, then size 0 ends the loop.
			if(contents.size() > 0) {
				Agent child = contents.removeFirst();
				// An entity identical to the batch itself is dropped from the queue without being
				// added to itself.
				if(child != agent) {
					// onAdd runs after the entity has left contents but before it is detached or
					// destroyed.
					onAdd((T)child, agent);
					if(!permanent) {
						ExtEntityImpl incomingEntity = child.ext(Utils.ENTITY_CLASS);
						// Detach, clear the space, leave the flowchart block and report the
						// removal before adding the entity to the batch's own contents.
						incomingEntity.setDetached(true);
						child.setSpace(null);
						incomingEntity.enterFlowchartBlock((FlowchartBlock)null);
						onAgentRemoved(child);
						outgoingEntity.addAgentToContents(child);
					} else {
						// With permanent true the entity is destroyed, with this block given as
						// the place of destruction.
						Sink.destroyEntity(child, this);
					}
				}
			} else {
				break;
			}
		}
		// Records the new queue size, zero after a full drain.
		updateUtilizationStats();
	}


	private void handleSourceExit(Source<TBatch> instance, TBatch agent) {
		onExit(agent);
		// Entry was blocked by blockIfFull when the batch was ordered; unblocking only after the
		// batch has left lets the next batch start filling.
		hold.unblock();
	}


	private void handleQueueEnter(Queue<T> instance, T agent) {
		// Runs after the entity is already in contents, so the user hook sees the size including
		// it.
		onEnter(agent);
		ExtEntityImpl se = agent.ext(Utils.ENTITY_CLASS);
		// Entities carrying resource units are reported through error instead of being batched.
		if(se.hasResourceUnits()) {
			error("Can't add to batch entities with resource units: %s (possesses %s)", new Object[]{agent, se.resourceUnits()});
		}
		updateUtilizationStats();
		// Statistics take the full size first, for example 3 of 3, before blockIfFull orders the
		// batch that empties the queue.
		blockIfFull();
	}

	T getEntity(int index) {
		// Index lookup in the contents queue, visible only within the package.
		return contents.get(index);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// Embedded objects start in the order source, hold, queue; doFinish uses the same order.
		super.doStart();

		// Engage agents
		output.startAsEmbedded();
		hold.startAsEmbedded();
		contents.startAsEmbedded();

	}

	@MireMexInternalAPI
	public T remove(Agent entity, FlowchartBlock block) {
		// Returns null and does nothing else when the entity is not in contents; otherwise it
		// moves the entity into block, reports the removal, and notifies the library settings.
		T child = contents.remove(entity);
		if(child != null) {
			ExtEntityImpl se = child.ext(Utils.ENTITY_CLASS);
			se.enterFlowchartBlock(block);
			onAgentRemoved(child);
			getLibrarySettings().onEntityRemoved(child, this);
		}
		return child;
	}

	@Override
	public int size() {
		// Counts only entities waiting in contents; a batch held by the source is not included.
		return contents.size();
	}

	@Override
	public String toString() {
		// Builds a multi-line report: name, size, permanent flag, both ports, then at most 100
		// queued entities.
		String result = getFullName() + ": Batch\n";
		result += Messages.get(Messages.BATCH_SIZE)+format(batchSize)+"\n";
		result += Messages.get(Messages.PERMANENT)+ (permanent?Messages.get(Messages.YES):Messages.get(Messages.NO))+"\n";
		result += Messages.get(Messages.IN_PORT)+in+"\n";
		result += Messages.get(Messages.OUT_PORT)+out+"\n";
		// An entity in the source adds this note before the contents count.
		if(output.size() != 0) {
			result += "Contains 1 batched entity";
		}
		result += Messages.get(Messages.CONTAINS)+format(contents.size())+"\n";
		int i = 0;
		for(T e : contents) {
			result += "  "+e+"\n";
			// Stops after the 100th entity; with 150 queued the next check appends "  ..." for the
			// rest.
			if(++i >= 100) {
				break;
			}
		}
		if(contents.size() > 100) {
			result += "  ...";
		}
		return result;
	}

	/**
	 * Returns the iterator over entities currently in the container. Iterator does not support removal.
	 */
	public Iterator<T> iterator() {
		return contents.iterator();
	}

	/**
	 * Resets accumulated statistics for the block
	 */
	public void resetStats() {
		// statsSize is null after onStartup when statistics are not collected, so the reset is
		// skipped.
		if(statsSize != null) {
			statsSize.reset();
		}
	}

	/**
	 * Set to NaN by resetPlainVariables.
	 */
	private double lastUpdateTime;

	@Override
	void updateUtilizationStats() {
		// Adds the current contents size as a sample at the current model time.
		if(statsSize != null) {
			int newSize = size();
			statsSize.add(newSize, time());
		}
	}

	private void blockIfFull() {
		// Using >= also triggers when the queue already holds more than a shrunken batchSize; the
		// hold is blocked before the inject, so entry is closed when the source gets its request.
		if(contents.size() >= batchSize) {
			hold.block();
			output.inject(1);
		}
	}

	/**
	 * @return true if embedded agent presentation is visible.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * @return true if public presentation shape is defined, false otherwise.
	 */
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@MireMexInternalCodegenAPI
	protected static final double[] bodyPointsX() {
		// Closed outline of a 40 by 30 body whose corner from (40,10) to (30,0) is cut off;
		// createBodyShapes places it at (50,35).
		return new double[] {0.0, 0.0, 40.0, 40.0, 30.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] bodyPointsY() {
		return new double[] {0.0, 30.0, 30.0, 10.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] bodyPointsZ() {
		return new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowPointsX() {
		// Triangle points of the counters toggle placed at (80,35).
		return new double[] {0.0, 10.0, 10.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowPointsY() {
		return new double[] {0.0, 10.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowPointsZ() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineOnePointsX() {
		return new double[] {0.0, -6.123233995736766E-16, -5.000000000000001};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineOnePointsY() {
		return new double[] {0.0, -5.0, -4.999999999999999};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineOnePointsZ() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineTwoPointsX() {
		return new double[] {0.0, -3.9999999999999982, -8.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineTwoPointsY() {
		return new double[] {0.0, 4.000000000000001, 2.4492935982947065E-15};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineTwoPointsZ() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineThreePointsX() {
		return new double[] {0.0, 0.0, 12.0, 12.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineThreePointsY() {
		return new double[] {0.0, 8.0, 8.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconLineThreePointsZ() {
		return new double[] {0.0, 0.0, 0.0, 0.0};
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy()  {
		// Ports are destroyed first, then the embedded objects, then statistics are logged before
		// the superclass is destroyed.
		in.onDestroy();
		out.onDestroy();
		output.onDestroy();
		hold.onDestroy();
		contents.onDestroy();
		// statsSize is null when statistics are not collected
		if(statsSize != null) {
			statsSize.destroyUpdater_xjal();
			logToDB(statsSize, "statsSize");
		}
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		// Embedded objects finish after the block itself, in the order source, hold, queue.
		output.doFinish();
		hold.doFinish();
		contents.doFinish();
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText shape) {
		// Position is reset on every update, so these coordinates win over those given at
		// construction in createBodyShapes.
		shape.setX(-1.0);
		shape.setY(0.0);
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText shape) {
		shape.setX(41.0);
		shape.setY(0.0);
		shape.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateContentsCountText(ShapeText shape) {
		shape.setX(20.0);
		shape.setY(-27.0);
		shape.setText(contents.size());
	}

	@MireMexInternalCodegenAPI
	private void updateCountersGroup(ShapeGroup shape) {
		// Visibility follows isCountersVisible, which onShapeClick switches for ids 5 and 8.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateBodyColor(ShapeRectangle shape) {
		// Color depends only on whether any entity has ever passed the in port.
		shape.setFillColor(ShapeColors.activityColor(in.count() > 0L));
	}

	@MireMexInternalCodegenAPI
	private void updateSizeBar(ShapeRectangle shape) {
		// Bar width comes from ShapeColors.barWidth given the current size, batchSize and the 40.0
		// width of the body.
		shape.setWidth(ShapeColors.barWidth(size(), batchSize, false, 40.0));
		shape.setFillColor(ShapeColors.BAR_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateToggleColor(ShapePolyLine shape) {
		shape.setFillColor(ShapeColors.ARROW_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateConnectorColor(ShapeLine shape) {
		shape.setColor(UtilitiesColor.white);
	}

	public Level[] getLevels() {
		// Returns the internal array itself, so writing into it changes this block's levels.
		return levels;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> o) {
		// Identity comparisons map the two outer ports to their names; other ports go to the
		// superclass.
		if(o == in) {
			return "in";
		}
		if(o == out) {
			return "out";
		}
		return super.getNameOf(o);
	}

	/**
	 * Hook for custom actions to be performed when the owner changes
	 */
	@MireMexInternalCodegenAPI
	private void onOwnerChangedHook() {}

	/**
	 * Hook for custom actions to be performed at the end of doCreate()
	 */
	@MireMexInternalCodegenAPI
	private void postCreateHook() {}

	/**
	 * Hook for custom actions to be performed in doCreate()
	 */
	@MireMexInternalCodegenAPI
	private void prepareCreateHook() {}

	/**
	 * Create a new element.
	 * 
	 * @param engine model engine
	 * @param owner owner
	 * @param population population that will contain this element
	 */
	public Batch(Engine engine, Agent owner, AgentList<? extends Batch> population) {
		super(engine, owner, population);
		// The full constructor builds the embedded objects and shapes at once; the other two
		// constructors leave that to instantiateBaseStructure_xjal.
		initBaseStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		this.onOwnerChangedHook();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Calls initBaseStructure for instances built through the no-argument or parameter
		// constructors, which do not call it.
		initBaseStructure();
	}

	/**
	 * Creates base elements of embedded sections of the element and the element's hierarchy of levels and presentation.
	 */
	@MireMexInternalCodegenAPI
	private void initBaseStructure() {
		// Factories run before createLevels, and createLevels builds the shapes that doCreate
		// later groups; the factories are overridable, so a subclass can swap any of the three
		// embedded objects.
		this.output = createSource();
		this.hold = createHold();
		this.contents = createQueue();
		createLevels();
		onOwnerChangedHook();
	}

	public Batch() {
		// Leaves output, hold, contents and all shapes null until instantiateBaseStructure_xjal
		// runs.
		super();
	}

	/**
	 *  Creates new uninitialized object  
	 */
	public Batch(int batchSize, boolean permanent, AnimationStaticLocationProvider entityLocation, InitialLocationType locationType, boolean locationXYZInNetwork, boolean addToCustomPopulation, boolean pushProtocol, boolean restoreEntityLocationOnExit, boolean forceStatisticsCollection) {
		// Fields are written directly, with no apply methods, because the embedded objects do not
		// exist yet in this constructor.
		markParametersAreSet();
		this.batchSize = batchSize;
		this.permanent = permanent;
		this.entityLocation = entityLocation;
		this.locationType = locationType;
		this.locationXYZInNetwork = locationXYZInNetwork;
		this.addToCustomPopulation = addToCustomPopulation;
		this.pushProtocol = pushProtocol;
		this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
		this.forceStatisticsCollection = forceStatisticsCollection;
	}

	private void createLevels() {
		// Builds the single level and then all body shapes, so shape creation is tied to level
		// creation.
		defaultLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = new Level[] {defaultLevel};

		createBodyShapes();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Presentation is built first, then each embedded object is configured, given a speed and
		// created, and only after that are the ports wired.
		super.doCreate();
		prepareCreateHook();
		resetPlainVariables();

		// Create local presentation elements
		this.createGroupShapes();

		// Populate level shapes
		this.addLevelElements();
		// The level is initialized after addLevelElements, which adds no elements.
		this.defaultLevel.initialize();

		// Top-level presentation wraps the single default level.
		this.presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{defaultLevel});

		prepareCreateHook();

		// Populate group shape
		this.modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Batch.icon", "modelElementDescriptors"), new Object[]{bodyShape, countersGroup, bodyRectangle, sizeBarRectangle, countersToggleShape, connectorLine, iconGroup});
		// The icon group collects the body shapes, both groups and the connector line.
		modelElementsGroup.setIconOffsets(50.0, 30.0);

		// Each embedded object gets its settings from the Batch fields before createAsEmbedded.
		configureSource(output, (TableInput)null);
		setSourceSpeed(output, (TableInput)null);
		output.createAsEmbedded();

		configureHold(hold, null);
		setHoldSpeed(hold, null);
		hold.createAsEmbedded();

		configureQueue(contents, (TableInput)null);
		setQueueSpeed(contents, null);
		contents.createAsEmbedded();

		// Wiring: in to hold.in, hold.out to contents.in, and output.out to out, which gives the
		// path in, hold, contents, then a new batch leaving by out.
		out.map(output.out);
		contents.in.connect(hold.out);
		in.map(hold.in);

		// Initial conditions are set up after the wiring, followed by the post-create hook.
		this.setupInitialConditions_xjal(Batch.class);
		postCreateHook();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// Moving agents get a default speed of 1 m/min
		if(ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
			// The speed is set only when the block's own spatial extension is not itself a
			// space-type extension.
			ExtAgentWithSpatialMetrics sms =(ExtAgentWithSpatialMetrics)ext;
			if(!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
				sms.setSpeed(0.016666666666666666, MPS);
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// Catches non-positive sizes that arrived through constructors or setParameter without a
		// setter.
		if(batchSize <= 0) {
			error(Messages.get(Messages.BATCH_SIZE_NOT_POSITIVE));
		}

		// Without statistics collection statsSize is dropped, and every later use checks for null.
		if(!isStatisticsCollected()) {
			statsSize = null;
		}
		// First sample records the size at startup.
		this.updateUtilizationStats();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		resetPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void resetPlainVariables() {
		// NaN marks that no time has been stored yet.
		this.lastUpdateTime = Double.NaN;
	}

	/**
	 * Returns embedded objects.
	 * 
	 * @return embedded objects
	 */
	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> parentScope = super.getEmbeddedObjects();
		// Appends to the parent's list when there is one, otherwise to a new list, always in the
		// order output, hold, contents.
		List<Object> result = parentScope == null ? new LinkedList<>() : parentScope;
		result.add(output);
		result.add(hold);
		result.add(contents);
		return result;
	}

	/**
	 * Creates the level elements collection
	 */
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		defaultLevel.addAll(new LevelElement[]{});
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int index, double clickX, double clickY) {
		// Id 1, a click on the body, returns true; ids 5 and 8 change counter visibility and
		// return false; other ids go to the superclass.
		switch(shapeId) {
			case SHAPE_ID_1:
				return true;

			case SHAPE_ID_5:
				setCountersVisible(false);
				break;

			case SHAPE_ID_8:
				// Id 8 toggles: it shows hidden counters and hides visible ones.
				if(!isCountersVisible()) {
					setCountersVisible(true);
					break;
				}
				setCountersVisible(false);
				break;

			default:
				return super.onShapeClick(shapeId, index, clickX, clickY);
		}
		return false;
	}

	/**
	 * Returns the population of fellow components in which this component is included.
	 * 
	 * @return the population
	 */
	@Override
	public AgentList<? extends Batch> getPopulation() {
		return super.getPopulation();
	}

	/**
	 * Returns a list of fellows that are contained within a certain distance from this component.
	 * 
	 * @param distance distance within which search for fellows is performed
	 * @return list of agents
	 */
	@Override
	public List<? extends Batch> agentsInRange(double distance) {
		return super.agentsInRange(distance);
	}

	/**
	 * Create presentation elements (should be called before the model is started)
	 */
	@MireMexInternalCodegenAPI
	private void createGroupShapes() {
		// Groups the three counter texts made in createBodyShapes; clicking the group sends id 5
		// and hides the counters.
		this.countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{inCountText, outCountText, contentsCountText}) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double shapeClickX, double shapeClickY) {
				return Batch.this.onShapeClick(SHAPE_ID_5, 0, shapeClickX, shapeClickY);
			}

			public void updateDynamicProperties() {
				Batch.this.updateCountersGroup(this);
				super.updateDynamicProperties();
			}
		};
		// Groups the five icon shapes made in createBodyShapes, offset to (70,55).
		this.iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70.0, 55.0, 0.0, 0.0, new Object[]{iconLineOne, iconLineTwo, iconLineThree, iconOvalOne, iconOvalTwo});
	}

	@MireMexInternalCodegenAPI
	private void createBodyShapes() {
		// Clicking the body outline sends id 1 to onShapeClick.
		bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, null, null, 5, bodyPointsX(), bodyPointsY(), bodyPointsZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double shapeClickX, double shapeClickY) {
				return Batch.this.onShapeClick(SHAPE_ID_1, 0, shapeClickX, shapeClickY);
			}
		};
		inCountText = new ShapeText(SHAPE_DRAW_2D, true, 7.0, 3.0, 0.0, 0.0, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {
			public void updateDynamicProperties() {
				Batch.this.updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		outCountText = new ShapeText(SHAPE_DRAW_2D, true, 33.0, 3.0, 0.0, 0.0, UtilitiesColor.blue, "0", leftLabelFont, ALIGNMENT_LEFT) {
			public void updateDynamicProperties() {
				Batch.this.updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		contentsCountText = new ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, UtilitiesColor.blue, "0", centerLabelFont, ALIGNMENT_CENTER) {
			public void updateDynamicProperties() {
				Batch.this.updateContentsCountText(this);
				super.updateDynamicProperties();
			}
		};
		bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, fillColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			public void updateDynamicProperties() {
				Batch.this.updateBodyColor(this);
				super.updateDynamicProperties();
			}
		};
		// Rotated by pi about (90,65), so with the 40 by 30 body at (50,35) the bar grows
		// leftwards from the body's right edge.
		sizeBarRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 90.0, 65.0, 0.0, Math.PI, null, accentFillColor, 5.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			public void updateDynamicProperties() {
				Batch.this.updateSizeBar(this);
				super.updateDynamicProperties();
			}
		};
		// Clicking the toggle sends id 8, which flips counter visibility.
		countersToggleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, arrowPointsX(), arrowPointsY(), arrowPointsZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			public void updateDynamicProperties() {
				Batch.this.updateToggleColor(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double shapeClickX, double shapeClickY) {
				return Batch.this.onShapeClick(SHAPE_ID_8, 0, shapeClickX, shapeClickY);
			}
		};
		connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
			public void updateDynamicProperties() {
				Batch.this.updateConnectorColor(this);
				super.updateDynamicProperties();
			}
		};
		iconLineOne = new ShapePolyLine(SHAPE_DRAW_2D, true, 5.0, -7.0, 0.0, UtilitiesColor.white, null, 3, iconLineOnePointsX(), iconLineOnePointsY(), iconLineOnePointsZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		iconLineTwo = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.0, -7.0, 0.0, UtilitiesColor.white, null, 3, iconLineTwoPointsX(), iconLineTwoPointsY(), iconLineTwoPointsZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		iconLineThree = new ShapePolyLine(SHAPE_DRAW_2D, true, -1.0, -2.0, 0.0, UtilitiesColor.white, null, 4, iconLineThreePointsX(), iconLineThreePointsY(), iconLineThreePointsZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		iconOvalOne = new ShapeOval(SHAPE_DRAW_2D, true, -13.0, -12.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
		iconOvalTwo = new ShapeOval(SHAPE_DRAW_2D, true, -6.0, -12.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		// Returns the static map shared by every Batch.
		return elementDescriptors;
	}

	/**
	 * Returns level presentation shape.
	 * 
	 * @return level presentation shape
	 */
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup;
	}

	/**
	 * Returns icon presentation shape.
	 * 
	 * @return icon presentation shape
	 */
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup;
	}
}
