/*
 * Holds a conveyor turntable's two parameters, linear speed kept in meters per second and table
 * rotation speed kept in RPM, and forwards changes made through the setters to an attached
 * controller. The controller arrives through setController, which also takes the controller's
 * engine and owner when this agent has none. Until then the item queries answer 0, null, an empty
 * list or false, and speed changes only update the fields. fail first calls ensureController,
 * which expects markup already given through setMarkup. Presentation is built in two steps:
 * initStructure creates the level, then doCreate fills and initializes it and wraps it in
 * presentation groups.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.material_handling.IConveyorTurntableDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConveyorTurntableDescriptor<T extends Agent> extends Agent implements IConveyorTurntableDescriptor<T>
{
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
	@SuppressWarnings("unused")
	@MireMexCustomSerialization
	private transient ConveyorTurntableController_xjal controller;
	/**
	 * Stored in meters per second whatever units the caller used; the unit-taking accessors
	 * convert on the way in and out.
	 */
	public @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)  double speed;
	/**
	 * Stored in RPM; the controller is given this value in radians per second instead.
	 */
	public @MireMexCustomProposalType(MireMexCustomProposalType.Label.RPM)  double rotationSpeed;
	private static @MireMexInternalCodegenAPI Map<String,IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorTurntableDescriptor.class);
	protected Level mainLevel;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentationGroup;
	protected ShapeModelElementsGroup modelElementsGroup;
	@MireMexCustomSerialization
	private transient ConveyorTurntable markup;
	public @MireMexInternalCodegenAPI double _speed_DefaultValue_xjal() { return 1.0; }
	public @Override double getSpeed(SpeedUnits units)  { return speed(units); }
	/**
	 * Converts the stored meters-per-second value, so asking for MPS returns the field unchanged.
	 */
	public double speed(SpeedUnits units)  { return MPS.convertTo(speed, units); }
	/**
	 * Converts the argument to MPS first, so the change check and the push below always work in
	 * stored units.
	 */
	public void set_speed(double value, SpeedUnits unitsValue) { set_speed(unitsValue.convertTo(value, MPS)); }
	public void set_speed(double new_speed) { 
		// An exact match skips both the controller push and onChange, so setting the same value
		// again has no side effects.
		if(new_speed== speed) {
			return;
		}
		double old_speed = speed;
		speed = new_speed; 
		// The controller gets both old and new values, so the field must already hold the new
		// speed before pushSpeed reads it.
		pushSpeed(old_speed); this.onChange(); 
	}
	/**
	 * Passes the current value as the old one too, so the controller receives an unchanged pair;
	 * this re-sends the stored speed rather than reporting a change.
	 */
	protected void applySpeed() { pushSpeed(speed); }
	/**
	 * Without a controller nothing is sent, and the new speed only takes effect once a later push
	 * reaches a controller.
	 */
	protected @MireMexInternalCodegenAPI void pushSpeed(double oldSpeed) { if(controller!=null) controller.setTransitionSpeed(oldSpeed, speed); }
	public @MireMexInternalCodegenAPI SpeedUnits getUnitsForCodeOf_speed() { return MPS; }
	public @MireMexInternalCodegenAPI SpeedUnits getUnitsOf_speed() { return MPS; }
	public @MireMexInternalCodegenAPI double _rotationSpeed_DefaultValue_xjal() { return 3.75; }
	public double getRotationSpeed(RotationSpeedUnits units)  { return rotationSpeed(units); }
	public double rotationSpeed(RotationSpeedUnits units)  { return RPM.convertTo(rotationSpeed, units); }
	public void set_rotationSpeed(double value, RotationSpeedUnits unitsValue) { set_rotationSpeed(unitsValue.convertTo(value, RPM)); }
	public void set_rotationSpeed(double new_speed) { 
		if(new_speed== rotationSpeed) {
			return;
		}
		double old_speed = rotationSpeed;
		rotationSpeed = new_speed; 
		pushRotationSpeed(old_speed); this.onChange(); 
	}
	protected void applyRotationSpeed() { pushRotationSpeed(rotationSpeed); }
	/**
	 * Both values are converted from RPM to radians per second; the default 3.75 RPM becomes 3.75
	 * × 2π / 60 ≈ 0.393 rad/s.
	 */
	protected @MireMexInternalCodegenAPI void pushRotationSpeed(double oldSpeed) { if(controller!=null) controller.onTableSpeedChanged(RPM.convertTo(oldSpeed, RAD_PER_SECOND), rotationSpeed(RAD_PER_SECOND)); }
	public @MireMexInternalCodegenAPI RotationSpeedUnits getUnitsForCodeOf_rotationSpeed() { return RPM; }
	public @MireMexInternalCodegenAPI RotationSpeedUnits getUnitsOf_rotationSpeed() { return RPM; }
	/**
	 * These callback bodies are empty, so calling them has no effect in this class.
	 */
	public void onLeadingEdgeEnter(T agent) {  }
	public void onTrailingEdgeEnter(T agent) {  }
	public void onLeadingEdgeExit(T agent) {  }
	public void onTrailingEdgeExit(T agent) {  }
	public void onFailed() {  }
	public void onRepaired() {  }
	/**
	 * Resets speed to 1.0 MPS and rotation speed to 3.75 RPM after the inherited defaults.
	 */
	public @Override void setParametersToDefaultValues() { 
		super.setParametersToDefaultValues();
		speed = _speed_DefaultValue_xjal();
		rotationSpeed = _rotationSpeed_DefaultValue_xjal();
	}
	/**
	 * With isCodePropertyValueSpecified the value goes through the setter, which pushes it to the
	 * controller and calls onChange; otherwise only the field is written. A value that is not a
	 * Number throws ClassCastException. Unknown names fall through to the superclass.
	 */
	public @Override boolean setParameter(String name, Object value, boolean isCodePropertyValueSpecified){
		switch(name) {
		case "speed":
			if(isCodePropertyValueSpecified) {
				set_speed(((Number) value).doubleValue());
			} else { 
				speed = ((Number) value).doubleValue(); 
			}
			return true;
		case "rotationSpeed":
			if(isCodePropertyValueSpecified) {
				set_rotationSpeed(((Number) value).doubleValue());
			} else { 
				rotationSpeed = ((Number) value).doubleValue(); 
			}
			return true;
		}

		return super.setParameter(name, value, isCodePropertyValueSpecified);
	}
	/**
	 * Returns the stored value boxed as Double in its stored units; the method's own type variable
	 * T hides the class's T, so the cast is unchecked.
	 */
	public @SuppressWarnings("unchecked") @Override <T> T getParameter(String name){
		switch(name) {
		case "speed":
			return (T) Double.valueOf(speed);
		case "rotationSpeed":
			return (T) Double.valueOf(rotationSpeed);
		}

		return super.getParameter(name);
	}
	private static @MireMexInternalCodegenAPI String[] parameterNamesCache;
	public @Override String[] getParameterNames(){
		// Built on the first call from the superclass names plus the two parameters, then the same
		// static array is returned to every instance.
		if(parameterNamesCache == null) {
			List<String> names = new ArrayList<>( Arrays.asList( super.getParameterNames() ) );
			names.add("speed");
			names.add("rotationSpeed");
			parameterNamesCache = names.toArray(new String[names.size()] );
		}

		return parameterNamesCache;
	}
	public @MireMexInternalCodegenAPI Map<String,IElementDescriptor> getElementDesciptors(){
		return elementDescriptors;
	}
	/**
	 * The controller must be non-null whenever engine or owner is still unset, since both are then
	 * read from it; values already set are kept.
	 */
	void setController(ConveyorTurntableController_xjal controller){
		this.controller = controller;
		if(getEngine()==null) {
			setEngine(controller.getEngine());
		}
		if(getOwner()==null) {
			restoreOwner(controller.getOwner());
		}
	}
	public @Override void setSpeed(double speed_p, SpeedUnits units) { set_speed(speed_p, units); }
	public void setRotationSpeed(double rotationSpeed_p, RotationSpeedUnits units) { set_rotationSpeed(rotationSpeed_p, units); }
	protected @MireMexInternalCodegenAPI static final int LEVEL_INDEX_FIRST = 0;
	protected @MireMexInternalCodegenAPI static final int LEVEL_INDEX_SECOND = 1;
	/**
	 * All item queries report an empty turntable while no controller is attached.
	 */
	public int size(){
		return controller==null ? 0 : controller.itemCount();
	}
	public T getAgent(int i){
		return controller==null ? null : (T) controller.getItem(i);
	}
	public List<T> getAgents(){
		return controller==null ? Collections.<T>emptyList() : (List<T>) controller.getItems();
	}
	public boolean contains(Agent agent){
		return controller==null ? false : controller.containsItem(agent);
	}
	public boolean removeAgent(Agent agent){
		// Counts as removed only when the controller's remove returns a non-null result.
		return controller==null ? false : controller.remove(agent) != null;
	}
	public boolean isFailed(){
		return controller==null ? false : controller.isFailed();
	}
	/**
	 * Unlike repair and recalculatePriorities, fail first tries to bring a controller into
	 * existence, so a failure can be requested before the controller is attached.
	 */
	public void fail(){
		ensureController();
		if(controller!=null) {
			controller.fail();
		}
	}
	public void repair(){
		if(controller!=null) {
			controller.repair();
		}
	}
	public void recalculatePriorities(){
		if(controller!=null) {
			controller.recalculatePriorities();
		}
	}
	/**
	 * Throws ClassCastException for markup that is not a ConveyorTurntable; null is accepted.
	 */
	public void setMarkup(AbstractMarkup markup){
		this.markup = ConveyorTurntable.class.cast(markup);
	}
	public AbstractMarkup getMarkup(){
		return markup;
	}
	/**
	 * Reports an internal error when no markup has been set, then asks the startup configuration's
	 * markup activator to activate the markup.
	 */
	void ensureController() { 
		if(controller==null) {
			if(markup == null) {
				error("Internal error: markup is not ready yet!");
			}
			AgentUtils.getStartupConf(this).getMarkupActivator().activate(markup);
		} 
	}
	/**
	 * Adds its one view area to the count from the superclass; with a null map it only counts.
	 */
	public @MireMexInternalCodegenAPI @Override int getViewAreas(Map<String,ViewArea> map) {
		if(map!=null) { 
			map.put("_origin_VA", _origin_VA);
		}
		return 1+super.getViewAreas(map);
	}
	public @MireMexInternalCodegenAPI boolean isPublicPresentationDefined(){ return false; }
	public @MireMexInternalCodegenAPI @Override boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	private @MireMexInternalCodegenAPI void addLevelElements() {
		mainLevel.addAll(
		);
	}
	public Level[] getLevels() { return levels; }
	private @MireMexInternalCodegenAPI void onLevelsCreated() {
	}
	private @MireMexInternalCodegenAPI void onBeforeLevelsAdded() {
	}
	private @MireMexInternalCodegenAPI void onCreated() {
	}
	private void createLevels(){
		// The levels array holds just this one level, so only index 0 is filled.
		mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels =	new Level[] {
			mainLevel
		}
;
		onLevelsCreated();
	}
	public @Override @MireMexInternalCodegenAPI ShapeTopLevelPresentationGroup getPresentationShape(){
		return presentationGroup;
	}
	public @MireMexInternalCodegenAPI ShapeModelElementsGroup getModelElementsShape(){
		return modelElementsGroup;
	}
	@SuppressWarnings({ "deprecation", "rawtypes" })
	public ConveyorTurntableDescriptor(Engine engine, Agent owner, AgentList<? extends ConveyorTurntableDescriptor> population) {
		super(engine, owner, (AgentList) population);
		initStructure();
	}
	public @MireMexInternalCodegenAPI @Override void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
		onOwnerInitialized();
	}
	/**
	 * Runs initStructure as well, giving this creation path the same level setup as the engine
	 * constructor.
	 */
	public @Override @MireMexInternalCodegenAPI void instantiateBaseStructure_xjal(){
		super.instantiateBaseStructure_xjal();
		initStructure();
	}
	private @MireMexInternalCodegenAPI void initStructure(){
		createLevels();
		onOwnerInitialized();
	}
	private @MireMexInternalCodegenAPI void onOwnerInitialized() {}
	
	public ConveyorTurntableDescriptor() { }
	/**
	 * Writes the fields directly, so no controller push or onChange happens here.
	 */
	public ConveyorTurntableDescriptor(double speed_p, double rotationSpeed_p) { 
markParametersAreSet();
		this.speed = speed_p;
		this.rotationSpeed = rotationSpeed_p;
	}
	/**
	 * mainLevel must already exist from initStructure, since it is filled and initialized here
	 * before being wrapped in the top-level presentation group.
	 */
	public @MireMexInternalCodegenAPI @Override void doCreate(){
		super.doCreate();
		initPlainVariables();
		onBeforeLevelsAdded();
		addLevelElements();
		mainLevel.initialize();
		presentationGroup = new ShapeTopLevelPresentationGroup(
			this, 
			true, 
			0.0, 0.0, 
			0.0,
			0.0,
			mainLevel 
		);
		modelElementsGroup = new ShapeModelElementsGroup(
				this,
				(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorTurntableDescriptor.icon", "modelElementDescriptors")
		);
		modelElementsGroup.setIconOffsets(0.0, 0.0);
		setupInitialConditions_xjal(ConveyorTurntableDescriptor.class);
		onCreated();
	}
	public @MireMexInternalCodegenAPI @Override void doStart(){
		super.doStart();
	}
	public @MireMexInternalCodegenAPI void setupPlainVariables_xjal(){
		initPlainVariables();
	}
	private @MireMexInternalCodegenAPI void initPlainVariables() {}
	public @Override AgentList<? extends ConveyorTurntableDescriptor> getPopulation() { return (AgentList<? extends ConveyorTurntableDescriptor>) super.getPopulation(); }
	public @Override List<? extends ConveyorTurntableDescriptor > agentsInRange(double r) { return (List<? extends ConveyorTurntableDescriptor >) super.agentsInRange(r); }
	/**
	 * Returns false for every logging type.
	 */
	public @MireMexInternalCodegenAPI boolean isLoggingToDB(LoggingType v_loggingType){ return false; }
}
