package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorType;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.IConveyorPathDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This agent type can be used to create customized conveyors.
 */
public class ConveyorPathDescriptor<T extends Agent>
        extends Agent
        implements IConveyorPathDescriptor<T>
 {
  /**
   * Conveyor kind. It defaults to CONVEYOR_TYPE_ROLLER, and once a controller is attached it
   * cannot be changed through set_type.
   */
  public ConveyorType type;
  
  /**
    * The maximum speed a container can reach when moving along the conveyor
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
  public double maxSpeed;
  
  /**
    * The speed with which a container captured from queue starts to move along the conveyor
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
  public double initialSpeed;
  
  /**
    * The acceleration rate of moving containers or carriers - how fast the speed is increased until it reaches the maximum speed
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
  public double acceleration;
  
  /**
    * The deceleration rate of moving containers or carriers - how fast the speed is reduced to zero upon halt
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
  public double deceleration;
  
  /**
    * The size of item on the conveyor
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double cellSize;
  
  /**
    * The short distance between two subsequent carried items or carrying moving units
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double gap;
  
  /**
    * Unit cannot exit the conveyor upon collision with other unit
   */
  public boolean maximumPriority;
  
  /**
    * Used to determine priority of units leaving {@link ConveyorPath}
   */
  public double priority(T unit) {
    // Every unit gets the same priority by default. Override this to rank units leaving the
    // conveyor.
    return 0;
  }

  /**
    * Triggered every time an item or carrying moving unit enters the conveyor (only applicable for roller conveyors)
   */
  public void onLeadingEdgeEnter(T unit) {}

  /**
    * Triggered when the the entire item or carrying moving unit is moved onto the conveyor (only applicable for roller conveyors)
   */
  public void onTrailingEdgeEnter(T unit) {}

  /**
    * Triggered every time an item or carrying moving unit exits the conveyor (only applicable for roller conveyors)
   */
  public void onLeadingEdgeExit(T unit) {}

  /**
    * Triggered when the last part of a moved out unit is no longer on the conveyor (only applicable for roller conveyors)
   */
  public void onTrailingEdgeExit(T unit) {}

  /**
    * Triggered when the conveyor restarts
   */
  public void onStarted() {}

  /**
    * Triggered when the conveyor stops
   */
  public void onStopped() {}

  /**
    * Triggered when conveyor fails
   */
  public void onFailed() {}

  /**
    * Triggered after the conveyor is repaired
   */
  public void onRepaired() {}

  
  /////////////////////////////////////////////////////////////
  // INFRASTRUCTURE

  @MireMexInternalCodegenAPI
  protected static final int INDEX_ZERO = 0;
  /**
   * Default view area, with its corner at (0, 0) and a size of 1000 by 600. getViewAreas reports
   * it under the key "_origin_VA".
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);
  @MireMexInternalCodegenAPI
  protected static final int INDEX_ONE = 1;

  /**
   * Default level of this agent.
   * @see Level
   */
  protected Level level;
  private Level[] levels;

  /**
   * The controller is not serialized with the agent. It is attached later through
   * attachController. Until then, every runtime query returns a neutral value.
   */
  @MireMexCustomSerialization
  private transient ConveyorPathController_xjal<T> controller;
  
  /**
   * Group of root level presentation-shapes.
   * <p/>
   * <b>Warning!</b> this variable shouldn't be used directly or changed.
   * Use <i>Presentation tab</i> of properties of top-level model's element.
   * @see com.miremex.engine.presentation.ShapeTopLevelPresentationGroup
   */
  protected ShapeTopLevelPresentationGroup presentationGroup;
  
  protected ShapeModelElementsGroup modelElementsGroup;

  @MireMexInternalCodegenAPI
  public ConveyorType _type_DefaultValue_xjal() {
    // A new descriptor is a roller conveyor unless the type is set otherwise.
    return CONVEYOR_TYPE_ROLLER;
  }	

  public void set_type(ConveyorType v) {
    // Reference equality decides "unchanged". Setting the same constant again runs no callback and
    // no onChange.
    if ( v == type ) return;
    final ConveyorType vPrevious = type;
    // The new value is stored before the callback runs, so it is already in place when the
    // callback is entered.
    type = v;
    onTypeChanged(vPrevious);
    onChange();
  }
  
  /**
   * This re-runs the change callback with the current value passed as the "previous" one. The
   * callback fires even though nothing changed.
   */
  protected void applyType() {
      onTypeChanged(type);
  }
  
  @MireMexInternalCodegenAPI
  protected void onTypeChanged(ConveyorType vPrevious) {
    // The type is fixed once a controller exists. Changing it afterwards raises a model error
    // instead of reconfiguring the conveyor.
    if (controller != null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("type"));
  }

  @MireMexInternalCodegenAPI
  public double _maxSpeed_DefaultValue_xjal() {
    return 1.0;
  }	
  /**
   * The value is stored in meters per second and converted on read.
   */
  public double maxSpeed(SpeedUnits u) { return MPS.convertTo(maxSpeed, u); }	

  public void set_maxSpeed(double v, SpeedUnits u) {
      // The value is converted to meters per second before storing. For example, 3.6 in kilometers
      // per hour is stored as 1.0.
      set_maxSpeed(u.convertTo(v, MPS));
  }

  public void set_maxSpeed(double v)  {
    // With ==, a NaN value never counts as unchanged, so it always triggers the callback. Also,
    // -0.0 and 0.0 count as equal.
    if ( v == maxSpeed ) return;
    final double vPrevious = maxSpeed;
    maxSpeed = v;
    onMaxSpeedChanged(vPrevious);
    onChange();
  }

  protected void applyMaxSpeed() {
      onMaxSpeedChanged(maxSpeed);
  }

  @MireMexInternalCodegenAPI
  protected void onMaxSpeedChanged(double vPrevious) {
      // Unlike type, cellSize and gap, the speed can change while the conveyor runs, and the
      // controller is told.
      if(controller != null) controller.onMaxSpeedChanged();
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_maxSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_maxSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public double _initialSpeed_DefaultValue_xjal() {
    return 1.0;
  }	
  public double initialSpeed(SpeedUnits u) { return MPS.convertTo(initialSpeed, u); }	

  public void set_initialSpeed(double v, SpeedUnits u) {
      set_initialSpeed(u.convertTo(v, MPS));
  }

  public void set_initialSpeed(double v)  {
    // initialSpeed has no runtime effect here. Its callback is empty and the controller is not
    // notified.
    if ( v == initialSpeed ) return;
    final double vPrevious = initialSpeed;
    initialSpeed = v;
    onInitialSpeedChanged(vPrevious);
    onChange();
  }

  protected void applyInitialSpeed() {
      onInitialSpeedChanged(initialSpeed);
  }

  @MireMexInternalCodegenAPI
  protected void onInitialSpeedChanged(double vPrevious) {
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_initialSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_initialSpeed() {
    return MPS;
  }

  @MireMexInternalCodegenAPI
  public double _acceleration_DefaultValue_xjal() {
    // A zero default for acceleration and deceleration.
    return 0.0;
  }	
  public double acceleration(AccelerationUnits u) { return MPS_SQ.convertTo(acceleration, u); }	

  public void set_acceleration(double v, AccelerationUnits u) {
      // For example, 2.0 in meters per second squared is stored unchanged.
      set_acceleration(u.convertTo(v, MPS_SQ));
  }

  public void set_acceleration(double v)  {
    if ( v == acceleration ) return;
    final double vPrevious = acceleration;
    acceleration = v;
    onAccelerationChanged(vPrevious);
    onChange();
  }

  protected void applyAcceleration() {
      onAccelerationChanged(acceleration);
  }

  @MireMexInternalCodegenAPI
  protected void onAccelerationChanged(double vPrevious) {
      // Acceleration can change at runtime, and the controller picks up the new value.
      if(controller != null)
          controller.onAccelerationChanged();
  }

  @MireMexInternalCodegenAPI
  public AccelerationUnits getUnitsForCodeOf_acceleration() {
    return MPS_SQ;
  }

  @MireMexInternalCodegenAPI
  public AccelerationUnits getUnitsOf_acceleration() {
    return MPS_SQ;
  }

  @MireMexInternalCodegenAPI
  public double _deceleration_DefaultValue_xjal() {
    return 0.0;
  }	
  public double deceleration(AccelerationUnits u) { return MPS_SQ.convertTo(deceleration, u); }	

  public void set_deceleration(double v, AccelerationUnits u) {
      set_deceleration(u.convertTo(v, MPS_SQ));
  }

  public void set_deceleration(double v)  {
    if ( v == deceleration ) return;
    final double vPrevious = deceleration;
    deceleration = v;
    onDecelerationChanged(vPrevious);
    onChange();
  }

  protected void applyDeceleration() {
      onDecelerationChanged(deceleration);
  }

  @MireMexInternalCodegenAPI
  protected void onDecelerationChanged(double vPrevious) {
      // Deceleration can change at runtime, and the controller picks up the new value.
      if(controller != null) controller.onDecelerationChanged();
  }

  @MireMexInternalCodegenAPI
  public AccelerationUnits getUnitsForCodeOf_deceleration() {
    return MPS_SQ;
  }

  @MireMexInternalCodegenAPI
  public AccelerationUnits getUnitsOf_deceleration() {
    return MPS_SQ;
  }

  @MireMexInternalCodegenAPI
  public double _cellSize_DefaultValue_xjal() {
    // The default cell is 1.5 meters, and the default gap between units is 0.2 meters.
    return 1.5;
  }	
  public double cellSize(LengthUnits u) { return METER.convertTo(cellSize, u); }	

  public void set_cellSize(double v, LengthUnits u) {
      set_cellSize(u.convertTo(v, METER));
  }

  public void set_cellSize(double v)  {
    if ( v == cellSize ) return;
    final double vPrevious = cellSize;
    cellSize = v;
    onCellSizeChanged(vPrevious);
    onChange();
  }
  
  protected void applyCellSize() {
      onCellSizeChanged(cellSize);
  }

  @MireMexInternalCodegenAPI
  protected void onCellSizeChanged(double vPrevious) {
      // The cell size is fixed once the controller exists, because changing it afterwards raises a
      // model error.
      if(controller != null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("cellSize"));
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_cellSize() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_cellSize() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public double _gap_DefaultValue_xjal() {
    return 0.2;
  }	
  public double gap(LengthUnits u) { return METER.convertTo(gap, u); }	

  public void set_gap(double v, LengthUnits u) {
      set_gap(u.convertTo(v, METER));
  }

  public void set_gap(double v)  {
    if ( v == gap ) return;
    final double vPrevious = gap;
    gap = v;
    onGapChanged(vPrevious);
    onChange();
  }

  protected void applyGap() {
      onGapChanged(gap);
  }

  @MireMexInternalCodegenAPI
  protected void onGapChanged(double vPrevious) {
      // The gap is fixed once the controller exists, because changing it afterwards raises a model
      // error.
      if(controller != null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("gap"));
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_gap() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_gap() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public boolean _maximumPriority_DefaultValue_xjal() {
    // By default, units cannot exit on a collision.
    return true;
  }	

  public void set_maximumPriority(boolean v)  {
    if ( v == maximumPriority ) return;
    final boolean vPrevious = maximumPriority;
    maximumPriority = v;
    onMaximumPriorityChanged(vPrevious);
    onChange();
  }

  protected void applyMaximumPriority() {
      onMaximumPriorityChanged(maximumPriority);
  }

  @MireMexInternalCodegenAPI
  protected void onMaximumPriorityChanged(boolean vPrevious) {
  }

  @Override
  public void setParametersToDefaultValues() {
    // Base parameters are reset first, then this type's own. Fields are assigned directly, so no
    // change callbacks run.
    super.setParametersToDefaultValues();
      type = _type_DefaultValue_xjal()				;
      maxSpeed = _maxSpeed_DefaultValue_xjal()				;
      initialSpeed = _initialSpeed_DefaultValue_xjal()				;
      acceleration = _acceleration_DefaultValue_xjal()				;
      deceleration = _deceleration_DefaultValue_xjal()				;
      cellSize = _cellSize_DefaultValue_xjal()				;
      gap = _gap_DefaultValue_xjal()				;
      maximumPriority = _maximumPriority_DefaultValue_xjal()				;
  }
  @Override
  public boolean setParameter(String paramName, Object value, boolean triggerSetters) {
    // Each case label is String.hashCode() of the parameter name, and equals() then guards against
    // a collision. Renaming a parameter means updating both the label and the string.
    switch(paramName.hashCode()) {
      case 3575610: {
        if (paramName.equals("type")) {
          // When triggerSetters is false the field is written directly. This skips the "cannot be
          // changed dynamically" checks and any controller notification.
          if (triggerSetters) set_type((ConveyorType)value);else  type = (ConveyorType)value;
          return true;
        }
        break;
      }
      case 396896579: {
        if (paramName.equals("maxSpeed")) {
          // Numeric values may arrive as any Number subtype. A non-Number value throws
          // ClassCastException.
          if (triggerSetters) set_maxSpeed(((Number)value).doubleValue());else  maxSpeed = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case -420699293: {
        if (paramName.equals("initialSpeed")) {
          if (triggerSetters) set_initialSpeed(((Number)value).doubleValue());else  initialSpeed = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case -267299712: {
        if (paramName.equals("acceleration")) {
          if (triggerSetters) set_acceleration(((Number)value).doubleValue());else  acceleration = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case 821013023: {
        if (paramName.equals("deceleration")) {
          if (triggerSetters) set_deceleration(((Number)value).doubleValue());else  deceleration = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case -917611389: {
        if (paramName.equals("cellSize")) {
          if (triggerSetters) set_cellSize(((Number)value).doubleValue());else  cellSize = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case 102102: {
        if (paramName.equals("gap")) {
          if (triggerSetters) set_gap(((Number)value).doubleValue());else  gap = ((Number)value).doubleValue();
          return true;
        }
        break;
      }
      case -1221299228: {
        if (paramName.equals("maximumPriority")) {
          // A null here would fail when unboxed.
          if (triggerSetters) set_maximumPriority(((Boolean)value));else  maximumPriority = ((Boolean)value);
          return true;
        }
        break;
      }
    }
    // Names not matched above, including hash matches with different text, go to the superclass.
    return super.setParameter(paramName, value, triggerSetters);
  }
  @Override
  public <T> T getParameter(String paramName) {
    // This uses the same hash-then-equals dispatch as setParameter. Primitives are boxed before
    // the cast to the caller's type.
    switch(paramName.hashCode()) {
      case 3575610: {
        if (paramName.equals("type")) return ((T)type);
        break;
      }
      case 396896579: {
        if (paramName.equals("maxSpeed")) return ((T)(Double)maxSpeed);
        break;
      }
      case -420699293: {
        if (paramName.equals("initialSpeed")) return ((T)(Double)initialSpeed);
        break;
      }
      case -267299712: {
        if (paramName.equals("acceleration")) return ((T)(Double)acceleration);
        break;
      }
      case 821013023: {
        if (paramName.equals("deceleration")) return ((T)(Double)deceleration);
        break;
      }
      case -917611389: {
        if (paramName.equals("cellSize")) return ((T)(Double)cellSize);
        break;
      }
      case 102102: {
        if (paramName.equals("gap")) return ((T)(Double)gap);
        break;
      }
      case -1221299228: {
        if (paramName.equals("maximumPriority")) return ((T)(Boolean)maximumPriority);
        break;
      }
    }
    return super.getParameter(paramName);
  }

  @MireMexInternalCodegenAPI
  private static String[] parameterNames;

  @Override
  public String[] getParameterNames() {
    // The array is built once and cached in a static field shared by all instances. Superclass
    // names come first, followed by this type's names in declaration order.
    if (parameterNames == null) {
      List<String> allParameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      allParameterNames.add("type");
      allParameterNames.add("maxSpeed");
      allParameterNames.add("initialSpeed");
      allParameterNames.add("acceleration");
      allParameterNames.add("deceleration");
      allParameterNames.add("cellSize");
      allParameterNames.add("gap");
      allParameterNames.add("maximumPriority");
      parameterNames = allParameterNames.toArray(new String[allParameterNames.size()]);
    }
    return parameterNames;
  }

  /**
   * The descriptors are computed once per class, not per instance.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = 
		  createElementDescriptors(ConveyorPathDescriptor.class);
  
  @MireMexInternalCodegenAPI  
  public Map<String, IElementDescriptor> getElementDesciptors() {
	  return elementDescriptors;
  }

  void attachController(ConveyorPathController_xjal controller) {
      this.controller = controller;
      // Engine and owner are taken from the controller only when they are missing. Values set
      // earlier are kept.
      if(this.getEngine() == null) this.setEngine(controller.getEngine());
      if(this.getOwner() == null) this.restoreOwner(controller.getOwner());
  }

  /**
   * Returns the {@link ConveyorType} values that determine how a unit moves along the conveyor
   * @return current value of the type
   */
  public ConveyorType getType() {
      return type;
  }

  /**
   * Sets the {@link ConveyorType} values that determine how a unit moves along the conveyor
   * @param type new value of the type
   */
  public void setType(ConveyorType type) {
      this.set_type(type);
  }

  /**
   * Returns the maximum speed a unit can reach when moving along the conveyor
   * @param units of the maximum speed
   * @return current value of the maximum speed
   */
  public double getMaxSpeed(SpeedUnits units) {
      return this.maxSpeed(units);
  }

  /**
   * Sets the maximum speed a unit can reach when moving along the conveyor
   * @param value new value of the maximum speed
   * @param units of the maximum speed
   */
  public void setMaxSpeed(double value, SpeedUnits units) {
      this.set_maxSpeed(value, units);
  }

  /**
   * <p>Returns the speed with which a unit
   * moves along the conveyor immediately after being moved onto the conveyor
   * (only applicable for roller conveyors)</p>
   * <p>For roller conveyors (carriers <b>do not</b> share the common space on the conveyor)</p>
   * <p>For belt/chain conveyors (carriers <b>do</b> share the common space on the conveyor)</p>
   * @param units of the initial speed
   * @return current value of the initial speed
   */
  public double getInitialSpeed(SpeedUnits units) {
      return this.initialSpeed(units);
  }

  /**
   * <p>Sets the speed with which a unit
   * moves along the conveyor immediately after being moved onto the conveyor
   * (only applicable for roller conveyors)</p>
   * <p>For roller conveyors (carriers <b>do not</b> share the common space on the conveyor)</p>
   * <p>For belt/chain conveyors (carriers <b>do</b> share the common space on the conveyor)</p>
   * @param value new value of the initial speed
   * @param units of the initial speed
   */
  public void setInitialSpeed(double value, SpeedUnits units) {
      this.set_initialSpeed(value, units);
  }

  /**
   * Returns the acceleration of units moving along the conveyor
   * (units for the acceleration are in meters per second squared)
   * @param units of the acceleration
   * @return current value of the acceleration
   */
  public double getAcceleration(AccelerationUnits units) {
      return this.acceleration(units);
  }

  /**
   * Sets the acceleration of units moving along the conveyor
   * (units for the acceleration are in meters per second squared)
   * @param value new value of the acceleration
   * @param units of the acceleration
   */
  public void setAcceleration(double value, AccelerationUnits units) {
      this.set_acceleration(value, units);
  }
  
  /**
   * Returns the deceleration of units moving along the conveyor
   * @param units of the deceleration
   * @return current value of the deceleration
   */
  public double getDeceleration(AccelerationUnits units) {
      return this.deceleration(units);
  }

  /**
   * Sets the deceleration of units moving along the conveyor
   * @param value new value of the deceleration
   * @param units of the deceleration
   */
  public void setDeceleration(double value, AccelerationUnits units) {
      this.set_deceleration(value, units);
  }

  /**
   * Stops the conveyor
   */
  public void stop() {
      // Stopping or failing before a controller exists first forces initialization from the
      // markup. run and repair do not do this and are no-ops until then.
      this.checkMarkupReady();
      if(controller != null) controller.stop();
  }

  /**
   * Resumes the conveyor
   */
  public void run() {
      if(controller != null) controller.resume();
  }

  /**
   * Returns <code>true</code> if the conveyor is stopped
   * @return <code>true</code> if units are stopped, <code>false</code> otherwise
   */
  public boolean isStopped() {
      // Without a controller, this returns false, 0, null or an empty list rather than throwing.
      return controller == null ? false : controller.isStopped();
  }

  /**
   * Returns the number of units controlled by {@code ConveyorPath} instance
   * @return the number of moving units
   */
  public int size() {
      return controller == null ? 0 : controller.itemCount();
  }

  /**
   * Returns the {@code agentIndex} 'th unit
   * controlled by {@code ConveyorPath} instance
   * @param agentIndex an index of the unit
   * @return moving unit with {@code agentIndex}
   */
  public T getAgent(int agentIndex) {
      return controller == null ? null : (T) controller.agentAt(agentIndex);      
  }

  /**
   * Returns all containers or carriers on the conveyor (carrying other containers)
   * @return list of all containers or carriers on a conveyor or if empty, an empty list
   */
  public List<T> getAgents() {
      // Raw cast to narrow the controller's list to List<T>. No element is checked.
      return controller == null ? Collections.emptyList() : (List<T>) (List) controller.getItemAgents();
  }

  /**
   * Returns the gap between two subsequent containers moving along the conveyor
   * @param units of the gap
   * @return current value of the gap
   */
  public double getGap(LengthUnits units) {
      return this.gap(units);
  }

  /**
   * Sets the gap between two subsequent containers moving along the conveyor
   * @param value new value of the gap
   * @param units of the gap
   */
  public void setGap(double value, LengthUnits units) {
      this.set_gap(value, units);
  }

  /**
   * Returns <code>true</code> if the unit is within conveyor
   * @param agent the unit to look for
   * @return <code>true</code> if this agent is located on the conveyor
   */
  public boolean contains(Agent agent) {
      return controller == null ? false : controller.containsAgent(agent);
  }

  /**
   * Removes unit from a conveyor
   * @param agent the unit to remove
   * @return <code>true</code> if conveyor contained this agent, <code>false</code> otherwise
   */
  public boolean removeAgent(Agent agent) {
      // This is true only when a controller exists and its remove returned a non-null result.
      return controller == null ? false : controller.remove(agent) != null;
  }

  /**
   * Returns the current speed - 0 if all moving units have stopped
   * @return current value of speed
   */
  public double getCurrentSpeed(SpeedUnits units) {
      return controller == null ? 0 : controller.getSpeed(units);
  }

  /**
   * Returns <code>true</code> if failure occured.
   * @return whether the conveyor is failed
   */
  public boolean isFailed() {
      return controller == null ? false : controller.isFailed();
  }

  /**
   * Disables conveyor
   */
  public void fail() {
      this.checkMarkupReady();
      if(controller != null) controller.fail();
  }

  /**
   * Repairs the conveyor
   */
  public void repair() {
      if(controller != null) controller.repair();
  }

  /**
   * Returns the size of item on the conveyor
   * @param units of the size
   * @return current value of the size
   */
  public double getCellSize(LengthUnits units) {
      return this.cellSize(units);
  }

  /**
   * Sets the size of item on the conveyor
   * @param value new value of the size
   * @param units of the size
   */
  public void setCellSize(double value, LengthUnits units) {
      this.set_cellSize(value, units);
  }

  /**
   * Returns value of property that specifies the maximum priority of units leaving {@link ConveyorPath}
   * (if {@code true}, units cannot leave conveyor upon a collision)
   * @return value of the maximum priority property
   */
  public boolean isMaximumPriority() {
      return maximumPriority;
  }

  /**
   * Sets the property that specifies the maximum priority of units leaving {@link ConveyorPath}
   * (if {@code true}, units cannot leave conveyor upon a collision)
   * @param value value of the maximum priority
   */
  public void setMaximumPriority(boolean value) {
      this.set_maximumPriority(value);
  }

  /**
   * Returns the current acceleration of units moving along the conveyor - 0 if all moving units have stopped
   * (units for the acceleration are in meters per second squared)
   * @param units of the acceleration
   * @return current value of the acceleration
   */
  public double getCurrentAcceleration(AccelerationUnits units) {
      return controller == null ? 0 : controller.getAcceleration(units);
  }
  
  /**
   * Returns the {@code T} at the given position on the conveyor, if item exists.
   *
   * @param position position on the conveyor
   * @param units  the units argument specifies the units of position
   * @return the unit at the position
   */
  public T getAgent(double position, LengthUnits units) {
      return controller == null ? null : controller.getItemAt(position, units);
  }

  /**
   * Returns all {@code T}s starting from position from, up to position to on conveyor, if items exist.
   *
   * @param from start position
   * @param to end position
   * @return units in the range
   */
  public List<T> getAgents(double from, double to, LengthUnits units) {
     return controller == null ? Collections.emptyList() : controller.getItemsInRange(from, to, units);
  }

  @MireMexCustomSerialization
  private transient com.miremex.engine.markup.ConveyorPath markup;

   public void setMarkup(AbstractMarkup newMarkup) {
       markup = (com.miremex.engine.markup.ConveyorPath)newMarkup;
   }

   public AbstractMarkup getMarkup() {
       return markup;
   }

   // ensures the controller is created for the markup before it is used
   void checkMarkupReady() {
       // Initialization happens only once, while no controller is attached. A missing markup at
       // that point is a model error.
       if(controller == null) {
           if(markup == null) this.error("Internal error: markup is not ready yet!");
           // The startup configuration's markup activator is expected to end with
           // attachController being called on this descriptor.
           AgentUtils.getStartupConf(this).getMarkupActivator().activate(markup);
       }
   }

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> areas) {
		if (areas != null) {
			areas.put("_origin_VA", this._origin_VA);
		}
		// The result counts this type's single view area plus those of the superclass. The map is
		// filled only when it is non-null.
		return 1 + super.getViewAreas(areas);
	}


    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined()  {
                return false;
    }


   @Override
   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
       return super.isEmbeddedAgentPresentationVisible(agent);
   }
  
  /**
   * Called during the creation of the agent to add all of its levels' {@link LevelElement}s
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements()  {
    // This type defines no level elements. The empty array keeps the call shape used by agents
    // that do.
    level.addAll(new LevelElement[0]);
    
  }
  
  /**
   * @return User initiated levels of this agent. Use this method to get access to Group
   * or Raster level of this agent.
   */
  public Level[] getLevels()  {
            return levels;
        }
  
  /**
   * Called after all agent's levels are created, but not initialized.<br>
   * Use this function to customize this agent's levels (Shape Rasters) after they are created, but before they
   * are initialized.
   */
  @MireMexInternalCodegenAPI
  private void onLevelsCreated()  {
  }
  
  /**
   * Called during the agent creation, before level elements are added and levels are initialized.
   */
  @MireMexInternalCodegenAPI
  private void onPresentationCreated()  {
    
  }
  
  /**
   * Called when this agent creation has finished.
   */
  @MireMexInternalCodegenAPI
  private void onCreationFinished()  {
  }
  
  
  private void createLevels()  {
    // There is a single level, which is also the only entry in levels. It must exist before
    // doCreate adds elements to it and initializes it.
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);		
    
    levels = new Level[] {level};  
        onLevelsCreated();
  }
  
  
  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() { return this.presentationGroup; }
  
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() { return modelElementsGroup; }
  
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
      initPlainVariablesHook();
  }
    
    @MireMexInternalCodegenAPI
    private void initStructure()  {
        // Levels are created before initBaseHook. Only the engine constructor and
        // instantiateBaseStructure_xjal do this. The empty constructor leaves level null.
        createLevels();
        initBaseHook();
    }
    
    @MireMexInternalCodegenAPI
    private void initBaseHook()  {
      
    }
    
    // Constructor used by the engine
    public ConveyorPathDescriptor(Engine engine, Agent owner, AgentList<? extends ConveyorPathDescriptor> population) {
      super(engine, owner, population);
      
      initStructure();
    }
    // special behaviour on change of owner
    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        
        // When the owner changes, only the base hook is re-run. Levels are not recreated.
        initBaseHook();
    }
    
   @Override
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initStructure();
    }
    
    // Empty constructor
    public ConveyorPathDescriptor() {super();

    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        
                        // Order matters here. Plain variables come first, then the presentation
                        // hook, then level elements, and only then is the level initialized.
                        initPlainVariablesHook();
                        onPresentationCreated();
                        addLevelElements();
        
        level.initialize();
        
        // The top-level presentation group wraps the level, so it is built after level.initialize.
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{level});
        
        modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorPathDescriptor.icon", "modelElementDescriptors"), new Object[0]);
        modelElementsGroup.setIconOffsets(0, 0);
        
        // Initial conditions are applied after the presentation is in place, followed by the
        // creation-finished hook.
        setupInitialConditions_xjal(ConveyorPathDescriptor.class);
        
        onCreationFinished();
    }
    
    // constructor with setParameters
    public ConveyorPathDescriptor(ConveyorType type,double maxSpeed,double initialSpeed,double acceleration,double deceleration,double cellSize,double gap,boolean maximumPriority) {
      super();
      // Parameters are marked as set, and the fields are then assigned directly. No setter,
      // callback or onChange runs, and levels are not created here.
      markParametersAreSet();
      this.type = type;
      this.maxSpeed = maxSpeed;
      this.initialSpeed = initialSpeed;
      this.acceleration = acceleration;
      this.deceleration = deceleration;
      this.cellSize = cellSize;
      this.gap = gap;
      this.maximumPriority = maximumPriority;
      }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
                        
    }

    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
      // This descriptor never logs to the database, for any logging type.
      return false;
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariablesHook() {
    }
    @SuppressWarnings("unchecked")
    @Override
    public AgentList<? extends ConveyorPathDescriptor> getPopulation() {
        return super.getPopulation();
    }
    @SuppressWarnings("unchecked")
    @Override
    public List<? extends ConveyorPathDescriptor> agentsInRange(double range) {
        return super.agentsInRange(range);
    }


}
