/*
 * Seizes a crane for each agent that enters the embedded delay and sends the crane hook to a
 * destination chosen by destinationType. On entry, a SeizedItem is stored in the seized map and a
 * seize request is registered with the crane's controller. When the controller reports the request
 * done through requestDoneListener, handleSeized creates a movement task to the destination. When
 * the cargo request completes, stopDelay ends the agent's stay in the delay. The seized map is the
 * shared per-agent state read by the destination, safe-height and operation-time methods, and
 * remove() and the delay's exit and remove callbacks clear it. The rest of the class holds
 * parameter plumbing, lifecycle hooks and the icon shapes.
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
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Block that seizes a crane for each incoming agent and moves the crane hook to the agent's destination.
 */
@SuppressWarnings("CheckReturnValue")
public class SeizeCrane<T extends Agent> extends MHLBlock_xjal implements CraneMovementStrategy<T>, ResourceCompatibleBlock {

// plain fields
      public DestinationType destinationType;

      /**
       * When true, handleSeized passes getMovementTime to the controller's
       * createToSeizeMovementTask; otherwise it uses the overload without a time.
       */
      public boolean useOperationTime;

      /**
       * When true, onDelayEnter passes getSeizePriority into createSeizeRequest; otherwise it
       * calls the overload without a priority.
       */
      public boolean customPriority;


/**
 * These constants mirror the enum values so they can be referenced as static members of the block.
 */
public static final DestinationType DEST_ATTRACTOR                  = DestinationType.DEST_ATTRACTOR;

public static final DestinationType DEST_NODE                       = DestinationType.DEST_NODE;

public static final DestinationType DEST_XYZ                        = DestinationType.DEST_XYZ;

public static final DestinationType DEST_POSITION_ON_CONVEYOR       = DestinationType.DEST_POSITION_ON_CONVEYOR;

public static final DestinationType DEST_CONVEYOR                   = DestinationType.DEST_CONVEYOR;

public static final DestinationType DEST_AGENT                      = DestinationType.DEST_AGENT;


/**
 * Chooses which destination callback createDestinationLocation consults and how
 * getHookDestinationPoint turns the stored location into a point.
 */
public enum DestinationType
{
   
   /**
    * @see #DEST_ATTRACTOR
    */
   DEST_ATTRACTOR,

   /**
    * @see #DEST_NODE
    */
   DEST_NODE,

   /**
    * @see #DEST_CONVEYOR
    */
   DEST_CONVEYOR,

   /**
    * @see #DEST_POSITION_ON_CONVEYOR
    */
   DEST_POSITION_ON_CONVEYOR,

   /**
    * @see #DEST_XYZ
    */
   DEST_XYZ,

   /**
    * @see #DEST_AGENT
    */
   DEST_AGENT,



}


/**
 * An event triggered when moving agent reaches the port.
 * 
 * @param agent
 *            Incoming agent.
 */
public void onExit( T agent) {
}


/**
 * Arbitrary action performed before seizing hold
 * 
 * @param agent
 *            The agented being seized
 */
public void onEnter( T agent) {
}


/**
 * Arbitrary action performed on removal  from the hold
 * 
 * @param agent
 *            The agent being seized
 */
public void onRemove( T agent) {
}


/**
 * The crane that moves the agent.
 * 
 * @param agent
 *            The agent that composes the load.
 * 
 * @return The crane.
 */
public Crane crane(T agent) {
  // A null result makes the SeizedItem constructor raise a parameter-not-specified error, so a
  // crane has to be supplied by an override.
  return null;
}


/**
 * Arbitrary action performed before seizing hold
 * 
 * @param agent
 *            The agented being seized
 * @param crane
 *            Crane, seizing the hold
 */
public void onSeize( T agent, Crane crane) {
}



/**
 * The destination attractor. Initialized when <i>destinationType</i> is <i>Attractor</i>
 * 
 * @param agent
 *            The agent that composes the load.
 * 
 * @return The attractor.
 */
public Attractor destinationAttractor(T agent) {
  // Read only for DEST_ATTRACTOR; createAttractorLocation raises an error when this returns null.
  return null;
}


/**
 * Destination node.
 * 
 * @param agent
 *            The agent that composed the load.
 * 
 * @return The node.
 */
public Node destinationNode(T agent) {
  // Read only for DEST_NODE; createNodeLocation picks a random point inside the returned node and
  // errors on null.
  return null;
}


/**
 * Destination convyor.
 * 
 * @param agent
 *            The agent that composes the load.
 * 
 * @return The conveyor.
 */
public ConveyorPath destinationConveyor(T agent) {
  // Read only for DEST_CONVEYOR; a null result is reported as an unspecified destinationConveyor.
  return null;
}


/**
 * Whether the offset on the conveyor is counted from the beginning of the conveyor (or from the point of crossing of this
 * conveyor, if meeting other conveyors).
 * 
 * @param agent
 *            The agent being composed a new load
 * 
 * @return True if the offset is counted from the beginning, False if from the end.
 */
public boolean destinationConveyorOffsetFromBeginning(T agent) {
  // When false, createConveyorLocation converts the offset to one measured from the start: on a 10
  // m conveyor an offset of 2 becomes 10 - 2 = 8.
  return true;
}


/**
 * The offset of the agent from the start of the conveyor. Offset counting direction is defined by the "from beginning of
 * conveyor" property. It is initialized when <b>destinationType</b> is <b>Conveyor</b>
 * 
 * @param agent
 *            The agent to move to the conveyor.
 * 
 * @return Offset on the conveyor.
 */
@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
public  double destinationConveyorOffset(T agent )
{
	  // Taken as meters; createConveyorLocation rejects negative values.
	  return 0D;
}

/**
 * destinationConveyorOffset
 * <p>
 * See more {@link #destinationConveyorOffset(com.miremex.engine.Agent)&lt;T&gt; exected code}.
 *
 * @param units {@link LengthUnits} units of return value.
 * @return Offset on the conveyor.
 */
public final  double destinationConveyorOffset(T agent, LengthUnits units)
{
  // Converts the meter value returned by the callback into the requested units.
  return METER.convertTo(destinationConveyorOffset(agent), units);
}

/** Units of agent destinationConveyorOffset(T agent ) should be used by default. */
@MireMexInternalCodegenAPI
public  LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
  // Both unit getters report meters, the unit that the conversion overload assumes for the
  // callback.
  return METER;
}

/** Units of agent destinationConveyorOffset(T agent ) return. */
@MireMexInternalCodegenAPI
public  LengthUnits getUnitsOf_destinationConveyorOffset() {
  return METER;
}



/**
 * The conveyor and the position on it of the agent that will be lifted.
 * 
 * @param agent
 *            The agent to be lifted.
 * 
 * @return Position on the conveyor.
 */
public PositionOnConveyor destinationPositionOnConveyor(T agent) {
  // Read only for DEST_POSITION_ON_CONVEYOR; createPositionLocation uses its conveyor and its
  // offset in meters.
  return null;
}


/**
 * X coordinate of the destination point. Initialized when <i>destinationType</i> is <i>XYZ</i>
 * 
 * @param agent
 *            The agent transported by the crane
 * 
 * @return X coordinate.
 */
public double destinationX(T agent) {
  // This and the Y and Z callbacks are read only for DEST_XYZ; createXyzLocation places the point
  // in the agent's own space.
  return 0;
}


/**
 * Y coordinate of the destination point. Initialized when <i>destinationType</i> is <i>XYZ</i>
 * 
 * @param agent
 *            Agent transported by the crane
 * 
 * @return Y coordinate.
 */
public double destinationY(T agent) {
  return 0;
}


/**
 * Z coordinate of the destination point. Initialized when <i>destinationType</i> is <i>XYZ</i>
 * 
 * @param agent
 *            Agent transported by the crane
 * 
 * @return Z coordinate.
 */
public double destinationZ(T agent) {
  return 0;
}


/**
 * Time of operation.
 * 
 * @param agent
 *            Agent to be lifted.
 * 
 * @return Time of operation.
 */
@MireMexCustomProposalType(MireMexCustomProposalType.Label.MINUTE)
public  double operationTime(T agent )
{
	  // Taken as minutes, default 1; used by getMovementTime when useOperationTime is true and
	  // cached in seconds by SeizedItem.getOperationTime.
	  return 1D;
}

/**
 * operationTime
 * <p>
 * See more {@link #operationTime(com.miremex.engine.Agent)&lt;T&gt; exected code}.
 *
 * @param units {@link TimeUnits} units of return value.
 * @return Time of operation.
 */
public final  double operationTime(T agent, TimeUnits units)
{
  // The default of 1 minute requested in SECOND gives 60.
  return MINUTE.convertTo(operationTime(agent), units);
}

/** Units of agent operationTime(T agent ) should be used by default. */
@MireMexInternalCodegenAPI
public  TimeUnits getUnitsForCodeOf_operationTime() {
  return MINUTE;
}

/** Units of agent operationTime(T agent ) return. */
@MireMexInternalCodegenAPI
public  TimeUnits getUnitsOf_operationTime() {
  return MINUTE;
}



/**
 * The task priority.
 * 
 * @param agent
 *            The agent to be transported.
 * 
 * @return The task priority.
 */
public  double priority(T agent )
{
	  // Consulted only when customPriority is true; getSeizePriority rejects NaN.
	  return 0D;
}



/**
 * The height above which the crane can freely move with a load.
 * 
 * @param agent
 *            The agent transported by the crane
 * @param crane
 *            Crane that transports the agent
 * 
 * @return The height from which the crane can freely move with a load.
 */
@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
public  double safeHeight(Agent  agent , Crane  crane )
{
	  // Taken as meters; SeizedItem.resolveSafeHeight calls it once per seize and rejects NaN or
	  // values above the crane height.
	  return 1D;
}

/**
 * safeHeight
 * <p>
 * See more {@link #safeHeight(com.miremex.engine.Agent, com.miremex.engine.markup.Crane)&lt;T&gt; exected code}.
 *
 * @param units {@link LengthUnits} units of return value.
 * @return The height from which the crane can freely move with a load.
 */
public final  double safeHeight(Agent agent, Crane crane, LengthUnits units)
{
  // Converts the meter result into the requested units; resolveSafeHeight asks for METER, so the
  // value passes through unchanged.
  return METER.convertTo(safeHeight(agent, crane), units);
}

/** Units of agent safeHeight(Agent  agent , Crane  crane ) should be used by default. */
@MireMexInternalCodegenAPI
public  LengthUnits getUnitsForCodeOf_safeHeight() {
  return METER;
}

/** Units of agent safeHeight(Agent  agent , Crane  crane ) return. */
@MireMexInternalCodegenAPI
public  LengthUnits getUnitsOf_safeHeight() {
  return METER;
}


/**
 * Static, so it is shared by every instance; getParameterNames fills it on its first call.
 */
@MireMexInternalCodegenAPI
private static String[] parameterNamesCache;

/**
 * Built once per class from SeizeCrane.class and returned by getElementDesciptors.
 */
@MireMexInternalCodegenAPI
@SuppressWarnings("CheckReturnValue")
private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(SeizeCrane.class);

/**
 * Shared by all instances and returned by getScale.
 */
@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
public static final Scale scale = new Scale(  10 ); 




@MireMexInternalCodegenAPI
public DestinationType _destinationType_DefaultValue_xjal()
{
   // Destination defaults to the agent itself, handled by createAgentLocation.
   return DEST_AGENT;
}

/**
 * An equal value returns early, so no hook runs. Otherwise the field is assigned first, then the
 * hook receives the previous value, then onChange runs.
 */
public  void set_destinationType(DestinationType value) {

   if (value == destinationType) return;
   DestinationType oldValue = destinationType;
   
   destinationType = value;


   // onDestinationTypeChanged always raises an error, so any real change made through this setter
   // is rejected at runtime.
   onDestinationTypeChanged( oldValue  );
// must be called after all fields assigned in onDestinationTypeChanged methods
   onChange();
}

/**
 * Passes the current value rather than an old one; with the erroring hook this also stops at
 * error().
 */
protected void applyDestinationType()
{
   onDestinationTypeChanged(destinationType);
}


@MireMexInternalCodegenAPI
protected void onDestinationTypeChanged( DestinationType oldValue ) {

   // Reports that destinationType cannot change while the model runs.
   error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("destinationType"));
}


@MireMexInternalCodegenAPI
public boolean _useOperationTime_DefaultValue_xjal()
{
   return false;
}

/**
 * Same pattern as set_destinationType; its hook also errors, so useOperationTime is fixed at
 * runtime.
 */
public  void set_useOperationTime(boolean value) {

   if (value == useOperationTime) return;
   boolean oldValue = useOperationTime;
   
   useOperationTime = value;


   onUseOperationTimeChanged( oldValue  );
// must be called after all fields assigned in onUseOperationTimeChanged methods
   onChange();
}

protected void applyUseOperationTime()
{
   onUseOperationTimeChanged(useOperationTime);
}


@MireMexInternalCodegenAPI
protected void onUseOperationTimeChanged( boolean oldValue ) {

   // Reports that useOperationTime cannot change while the model runs.
   error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("useOperationTime"));
}


@MireMexInternalCodegenAPI
public boolean _customPriority_DefaultValue_xjal()
{
   return false;
}

/**
 * Unlike the other two setters, the hook here is empty, so customPriority can change at runtime
 * and affects only seize requests created afterwards.
 */
public  void set_customPriority(boolean value) {

   if (value == customPriority) return;
   boolean oldValue = customPriority;
   
   customPriority = value;


   onCustomPriorityChanged( oldValue  );
// must be called after all fields assigned in onCustomPriorityChanged methods
   onChange();
}

protected void applyCustomPriority()
{
   onCustomPriorityChanged(customPriority);
}


@MireMexInternalCodegenAPI
protected void onCustomPriorityChanged( boolean oldValue ) {


}



/**
 * The superclass defaults are applied first, then this block's three parameters.
 */
@Override
public void setParametersToDefaultValues() 
{
   super.setParametersToDefaultValues();
   destinationType = _destinationType_DefaultValue_xjal(); 

   useOperationTime = _useOperationTime_DefaultValue_xjal(); 

   customPriority = _customPriority_DefaultValue_xjal(); 
   
}


/**
 * With notify false the field is assigned directly and the change hooks are skipped, so
 * destinationType can be set that way without the dynamic-change error. Names not matched here
 * fall through to the superclass. Casting a null value to Boolean and unboxing it throws a
 * NullPointerException.
 */
@Override
public boolean setParameter(String name, Object value, boolean notify ) {
                                                                      
   switch(name)
   {
      case "destinationType": if (notify) set_destinationType((DestinationType) value); else destinationType = (DestinationType) value; return true; 

      case "useOperationTime": if (notify) set_useOperationTime((Boolean) value); else useOperationTime = (Boolean) value; return true; 

      case "customPriority": if (notify) set_customPriority((Boolean) value); else customPriority = (Boolean) value; return true; 

   }
   return super.setParameter(name, value, notify);
}



/**
 * The booleans are boxed before the unchecked cast to the caller's type; unknown names are
 * resolved by the superclass.
 */
@Override
public <T>  T getParameter(String name) 
{ 
   switch(name)
   {
      case "destinationType": return (T)destinationType  ;

      case "useOperationTime": return (T)(Boolean) useOperationTime  ;

      case "customPriority": return (T)(Boolean) customPriority  ;

   }
   return super.getParameter(name);
}



/**
 * Appends this block's three names after the superclass names and stores the array in the static
 * cache. Every later call, on any instance, returns that same array.
 */
@Override 
public String[] getParameterNames() {
   String[] cachedNames = parameterNamesCache;
   if(cachedNames == null)
   {
      List<String> superParams = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      superParams.add("destinationType"); 
      superParams.add("useOperationTime"); 
      superParams.add("customPriority"); 
      cachedNames = superParams.toArray(new String[superParams.size()]);
      parameterNamesCache = cachedNames;
      return cachedNames;
   }
   return cachedNames;
}



@MireMexInternalCodegenAPI
@Override
public Map<String, IElementDescriptor> getElementDesciptors()
{
  return elementDescriptors;
}

@Override
public Scale getScale() {
return scale;
}


/**
 * Gives the embedded delay its name; every other agent is named by the superclass.
 */
@Override
public String getNameOf(Agent agent)
{
  if(agent == delay) {
    return "delay";
  }
return super.getNameOf(agent);
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
{
  return super.getAnimationSettingsOf(agent);
}


@Override
public String getNameOf(AgentList<?> agentList)
{

  return super.getNameOf(agentList);
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList)
{

  return super.getAnimationSettingsOf(agentList);
}


/**
 * The anonymous Delay forwards its enter, exit and remove callbacks to the private handlers that
 * run the seize protocol, with this block as the delay's owner.
 */
@SuppressWarnings("CheckReturnValue")
protected Delay<T> createDelay()
{
	return new Delay<T>(getEngine(), this, null ) {
   @Override
   public void onEnter(T agent, double carriedTime)
   {
      SeizeCrane.this.onDelayEnter(this, agent, carriedTime);
   }
   @Override
   public void onExit(T agent)
   {
      SeizeCrane.this.onDelayExit(this, agent);
   }
   @Override
   public void onRemove(T agent)
   {
      SeizeCrane.this.onDelayRemove(this, agent);
   }

};
}

/**
 * The delay is set to MANUAL and its capacity is marked maximum. This block ends each agent's stay
 * itself by calling delay.stopDelay from stopDelay().
 */
private void configureDelay(Delay<T> delay, TableInput sourceStream)
{


      delay.type = Delay.MANUAL;
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = false;
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureDelayExtras(Delay<T> delay, TableInput sourceStream)
{
}


/**
 * Order matters. The user's onEnter runs first. The SeizedItem must be in the seized map before
 * getController and getHookDestinationPoint run, because both look the agent up there;
 * getHookDestinationPoint would fail on a missing entry.
 */
private void onDelayEnter(Delay<T> delay, T agent, double carriedTime)
{


   onEnter(agent);
   
   CraneItemExtension ext = CraneItemExtension.getExt(agent);
   
   // An agent whose crane extension already names a crane is holding one from another seize, and
   // that is reported as an error.
   if (ext.getCrane() != null) error(MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_CRANE.getFormattedText(agent));
   
   // The constructor resolves crane(agent) right away and errors if it is null.
   SeizedItem item = new SeizedItem(agent);

   seized.put(agent, item);
   
   ICraneController settings = getController(agent);
   
   Point destination = getHookDestinationPoint(agent);
   
   // The destination computed here is cached in the SeizedItem, so the request below receives the
   // same point.
   if (!settings.isAccessible(getCrane(agent), destination)) error(MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getFormattedText(agent, destination));
   
   // New controller API: builds a seize request, with the priority only when customPriority is
   // set, and registers it. Completion comes back through requestDoneListener.
   if (settings instanceof ICraneControllerNew)
   {
        ICraneControllerNew settingsNew = (ICraneControllerNew) settings;
        CraneTargetControl holder;
        if(customPriority) {
           holder = settingsNew.createSeizeRequest(agent, getCrane(agent), getHookDestinationPoint(agent), getHookOffset(agent), requestDoneListener, getSeizePriority(agent));
        }
        else {
           holder = settingsNew.createSeizeRequest(agent, getCrane(agent), getHookDestinationPoint(agent), getHookOffset(agent), requestDoneListener);
        }
        settingsNew.registerSeizeRequest(holder);
        // The request's target distance is kept on the agent's extension; handleSeized reads it
        // back as the hook offset for the movement task.
        ext.setOffset(holder.getTargetDistance());
   }
   else if(settings instanceof ICraneControllerOld)
   {
      // OLD code API
      ((ICraneControllerOld)settings).addInQueue(getCrane(agent), agent, this);
   }
}

/**
 * An overhead bridge is put back to WAITING when its load leaves. The entry is then dropped so
 * size() and contains() stop counting the agent.
 */
private void onDelayExit(Delay<T> delay, T agent)
{

   Crane targetCrane = CraneItemExtension.getExt(agent).getCrane();
   if (targetCrane instanceof OverheadCraneBridge) {
      ((OverheadCraneMultiController_xjal)getController(agent)).setBridgeState((OverheadCraneBridge) targetCrane, OverheadCraneMultiController_xjal.BridgeState.WAITING);
   }
   
   seized.remove(agent);
   
   onExit(agent);
}

/**
 * Only the local entry and the user callback are handled here; cancelling controller work is done
 * in remove(Agent).
 */
private void onDelayRemove(Delay<T> delay, T agent)
{

   seized.remove(agent);
   
   onRemove(agent);
}

/**
 * Creates the destination location once per seize and caches it in the SeizedItem, so a random
 * node point or callback results stay fixed across calls. It then converts that location into a
 * new Point according to destinationType.
 */
@MireMexInternalAPI
@Override
public Point getHookDestinationPoint(T agent) {
   SeizedItem item = seized.get(agent);
   // item.destination is re-created and persists within single seize only,
   // because item itself is also purged after seize come out
   if (item.destination == null) item.destination = createDestinationLocation(agent);

   LocationAttractor attractorLocation = null;
   LocationNode nodeLocation = null;
   LocationConveyorOffset conveyorLocation = null;
   LocationConveyorOffset positionLocation = null;
   LocationXYZ xyzLocation = null;

   // Reads the same entry as item, so it is the location just cached.
   ILocation location = seized.get(agent).destination;

   switch (destinationType) {
      case DEST_ATTRACTOR:
        attractorLocation = (LocationAttractor)location;
        Attractor attractor = attractorLocation.getAttractor();
        return new Point(attractor.getX(), attractor.getY(), attractor.getZ());
      case DEST_NODE:
        return  ((LocationNode)location).getPoint().clone();
      // Both conveyor variants look up the world position at the stored offset in meters on the
      // stored conveyor.
      case DEST_CONVEYOR:
        conveyorLocation = (LocationConveyorOffset)location;
        Position position = conveyorLocation.getConveyor().getPositionAtOffset(conveyorLocation.getOffset(), METER, null);
        return new Point(position.getX(), position.getY(), position.getZ());
      case DEST_POSITION_ON_CONVEYOR:
        positionLocation = (LocationConveyorOffset)location;
        Position position2 = positionLocation.getConveyor().getPositionAtOffset(positionLocation.getOffset(), METER, null);
        return new Point(position2.getX(), position2.getY(), position2.getZ());
      case DEST_XYZ:
        return ((LocationXYZ)location).getXYZ().clone();
      // createAgentLocation returns a LocationXYZ, so the node and error branches guard against
      // other ILocation types.
      case DEST_AGENT:
         if (location instanceof LocationXYZ) {
            return  ((LocationXYZ)location).getXYZ().clone();
         } else if (location instanceof LocationNode) {
            return  ((LocationNode)location).getPoint().clone();
         } else {
            throw new IllegalStateException("Internal error: unexpected ILocation implementation as Agent location (as destination of crane)");
         }
      default:
         throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
   }
}

/**
 * Wraps the attractor; its coordinates are read when the point is needed.
 */
private LocationAttractor createAttractorLocation(T agent) {
   Attractor attractor = destinationAttractor(agent);
   if (attractor == null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAttractor"));
   return new LocationAttractor(attractor);
}

private LocationNode createNodeLocation(T agent) {
   Node node = destinationNode(agent);
   if (node == null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationNode"));
   // The random point is drawn once per seize, because the location is cached in
   // SeizedItem.destination.
   Point pointInside = node.randomPointInside();
   return new LocationNode(node, pointInside);
}

/**
 * Builds the point from the three coordinate callbacks in the agent's space.
 */
private LocationXYZ createXyzLocation(T agent) {
   double xd = destinationX(agent);
   double yd = destinationY(agent);
   double zd = destinationZ(agent);
   Point destinationPoint = new Point(xd, yd, zd);
   return new LocationXYZ(agent.getSpace(), destinationPoint);
}

/**
 * Checks the conveyor and the offset, then stores an offset that is always measured from the
 * conveyor's start.
 */
private LocationConveyorOffset createConveyorLocation(T agent) {
   Network network = (Network) getNetwork();
   ConveyorPath destConveyor = destinationConveyor(agent);
   if (destConveyor  == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyor"));
   }
   // Converted to meters so it can be compared with and subtracted from
   // destConveyor.length(METER).
   double offset = destinationConveyorOffset(agent, METER);

   if (offset < 0) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("destinationConveyorOffset", 0));
   }

   boolean fromBegin = destinationConveyorOffsetFromBeginning(agent);
   // For example, a 12 m conveyor with an offset of 3 from the end is stored as 9 from the start.
   if (!fromBegin) offset = destConveyor.length(METER) - offset;

   return new LocationConveyorOffset(destConveyor, offset);
}

private LocationConveyorOffset createPositionLocation(T agent) {
   Network network = (Network) getNetwork();
   PositionOnConveyor position = destinationPositionOnConveyor(agent);
   if (position == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationPositionOnConveyor"));
   }
   // Uses the position's own conveyor and offset in meters; no from-end conversion applies here.
   double offset = position.getOffset(METER);
   return new LocationConveyorOffset(position.getConveyor(), offset);
}

/**
 * The destination is the seizing agent itself. Its space must be non-null and equal to the crane's
 * space. A transporter gives its cargo position; any other agent gives its position raised by its
 * height.
 */
private ILocation createAgentLocation(T agent) {

	Agent destinationAgent = agent;
	if (destinationAgent == null) {
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAgent"));
	}
	if (destinationAgent.getSpace() == null) {
		error(MaterialHandlingMessages.ErrorMessage.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.getFormattedText(destinationAgent, agent));
	}
	// getCrane creates the SeizedItem if it is absent, which also runs crane(agent).
	Crane sourceCrane = getCrane(agent);
	if (destinationAgent.getSpace() != sourceCrane.getSpace()) {
		error(MaterialHandlingMessages.ErrorMessage.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.getFormattedText(agent, sourceCrane));
	}

	if(destinationAgent instanceof ITransporter) {
		return new LocationXYZ(destinationAgent.getSpace(), ((ITransporter)agent).getCargoPosition());
	}

	Point destinationAgentPosition = destinationAgent.getXYZ();
	double destinationAgentHeight = destinationAgent.getHeight(METER);
	// The height in meters is converted to the space's pixel units: if the space maps 1 m to 10
	// pixels, an agent 1 m tall at z = 0 gives z = 10.
	double destinationAgentElevation = destinationAgent.getSpace().toPixels(destinationAgentHeight, METER);
	destinationAgentPosition.z += destinationAgentElevation;

	return new LocationXYZ(destinationAgent.getSpace(), destinationAgentPosition);
}

/**
 * Dispatches to the creator for the configured destination type; a null type is reported before
 * the switch.
 */
private ILocation createDestinationLocation(T agent) {
  if (destinationType == null) error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationType"));

  switch (destinationType) {
     case DEST_ATTRACTOR:
       return createAttractorLocation(agent);
     case DEST_NODE: 
       return createNodeLocation(agent);
     case DEST_CONVEYOR:
        return createConveyorLocation(agent);
     case DEST_POSITION_ON_CONVEYOR: 
       return createPositionLocation(agent);
     case DEST_XYZ:
       return createXyzLocation(agent);
     case DEST_AGENT:
        return createAgentLocation(agent);
     default:
       throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
  }
}

/**
 * Always null here; the value is passed into createSeizeRequest as the hook offset.
 */
Point getHookOffset(T agent) {
    return null;
}


/**
 * computeIfAbsent makes a SeizedItem for an agent not yet in the map, which resolves crane(agent).
 * It returns the item's crane, which handleSeized may later replace with the crane actually
 * assigned.
 */
private Crane getCrane(Agent agent) {
   return seized.computeIfAbsent(agent, SeizedItem::new).crane;
}

/**
 * The controller is looked up from the agent's crane through the block's settings.
 */
ICraneController getController(Agent agent) {
   Crane targetCrane = getCrane(agent);
   return getSettings().getController(targetCrane);
}

/**
 * Uses the seconds value cached by SeizedItem when an entry exists, otherwise the raw callback.
 * Negative values, NaN (because !(NaN >= 0) is true) and infinities are rejected. The default 1
 * minute is cached as 60 s and returned as 1 when MINUTE is requested.
 */
double getSeizeOperationTime(T agent, TimeUnits units)
{
   double seizedOpTime;
   SeizedItem seizedItem = seized.get(agent);
   if(seizedItem != null) {
      seizedOpTime = SECOND.convertTo(seizedItem.getOperationTime(), units);
   } else {
      seizedOpTime = operationTime(agent, units);
   }
   if (!(seizedOpTime >= 0) || Double.isInfinite(seizedOpTime)) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("operationTime", 0));
   }
   return seizedOpTime;
}

/**
 * Only NaN is rejected; any other value, including infinities, is passed on.
 */
double getSeizePriority(T agent) {
   double priority = priority(agent);
   if(Double.isNaN(priority)) {
      error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("priority", priority));
   }
   return priority;
}

/**
 * Finds the agent currently seizing the crane through the controller, then resolves and caches
 * that agent's safe height from its SeizedItem.
 */
@MireMexInternalAPI
@Override
public double getSafeHeight(Crane crane) {
   SeizedItem item = seized.get(getSettings().getController(crane).getSeizer(crane));
   // item can't be null, because it is created when seize request it registered
   // but safeHeight may be called before it is fully initialized (when task is yet to be created),
   // so we make sure item has all its fields initialized here
   if(item == null) {
      error("MHL internal errror: no such agent");
   }
   return item.resolveSafeHeight();
}

@MireMexInternalAPI
@Override
public boolean isMovementTimeMode() {
   return useOperationTime;
}

@MireMexInternalAPI
@Override
public double getMovementTime(T agent) {
   // Calls the callback directly in seconds rather than using the SeizedItem cache.
   return operationTime(agent, SECOND);
}

// Called when the crane has been seized for the agent: sends the crane hook to the agent
void handleSeized(Agent agent, Crane crane) {
   // The user hook runs before the destination is read and the task is built.
   onSeize((T) agent, crane);
   ICraneController settings = getController(agent);
   if (settings instanceof ICraneControllerNew)
   {
      ICraneControllerNew settingsNew = (ICraneControllerNew) settings;
      Point destination = getHookDestinationPoint((T) agent);
      // The crane is stored before getSafeHeight so that resolveSafeHeight checks against the
      // crane actually assigned, not the one from crane(agent).
      seized.get(agent).crane = crane;
      double safeHeight = getSafeHeight(crane);
      // This is the target distance stored by onDelayEnter from the seize request.
      double offset = CraneItemExtension.getExt(agent).getOffset();
      ICraneMovementTask task;
      if (useOperationTime) {
         task = settingsNew.createToSeizeMovementTask(crane, agent, offset, destination, safeHeight, getMovementTime((T) agent), requestDoneListener);
      }
      else {
         task = settingsNew.createToSeizeMovementTask(crane, agent, offset, destination, safeHeight, requestDoneListener);
      }
      settingsNew.addTask(task);
      // An overhead bridge goes IN_CYCLE while it serves this load; onDelayExit sets WAITING and
      // remove sets OUT_OF_CYCLE.
      if (crane instanceof OverheadCraneBridge) {
         ((OverheadCraneMultiController_xjal)settingsNew).setBridgeState((OverheadCraneBridge) crane, OverheadCraneMultiController_xjal.BridgeState.IN_CYCLE);
      }
   }
}

/**
 * Per-agent state for one seize, kept in the seized map from entry until exit or removal. It
 * lazily caches the destination, the operation time in seconds and the safe height.
 */
private class SeizedItem implements Serializable {

   private static final long serialVersionUID = 1L;
   @MireMexCustomSerialization
   private final transient Agent seizer; // needed only for resolving other dependent parameters
   ILocation destination; // reused in getHookDestinationPoint
   /**
    * -1.0 marks a value not read yet; any other value is kept for the rest of the seize.
    */
   private double operationTime = -1.0; // internally in SECONDS
   private Crane crane;
   private double safeHeight = Double.NaN; // Double.NaN marks safeHeight yet to be resolved

   /**
    * Resolves the crane immediately, so creating an item for an agent without a crane raises an
    * error.
    */
   SeizedItem(Agent seizer) {
      this.seizer = seizer;
      this.crane = crane((T) seizer);
      if(crane == null) {
         error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("Crane"));
      }
   }

   /**
    * Converts on first use; the default 1 minute is stored as 60.
    */
   double getOperationTime() {
      if (operationTime == -1.0) {
         operationTime = operationTime((T) seizer, SECOND);
      }
      return operationTime;
   }

   /**
    * Resolves the value once, in meters, then checks it on every call. With a crane 8 m high, a
    * value of 1 passes and a value of 10 raises an error.
    */
   double resolveSafeHeight() {
      if(Double.isNaN(safeHeight)) {
         safeHeight = SeizeCrane.this.safeHeight(seizer, crane, METER);
      }
      if(Double.isNaN(safeHeight)) {
         error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("safeHeight", safeHeight));
      }
      if(safeHeight > crane.getCraneHeight(METER)) {
         error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getFormattedText("safeHeight", "craneHeight"));
      }
      return safeHeight;
   }

}

/**
 * A single instance per block serves every request. It tells completions apart by holder type: a
 * target control means the crane was seized and the hook must move, and a cargo control means the
 * load is in hand.
 */
private class SeizeRequestListener implements ICraneRequestDoneListener, Serializable {
   private static final long serialVersionUID = 1L;
   @Override
   public void notifyRequestDone(CraneHolder  holderRequest) {
      if (holderRequest instanceof CraneTargetControl) {
         handleSeized(((CraneTargetControl)holderRequest).getTargetAgent(), holderRequest.getCrane());
      }
      else if (holderRequest instanceof CraneCargoControl) {
         CraneCargoControl cargoControl = (CraneCargoControl) holderRequest;
         // Ends the agent's stay in the embedded delay.
         stopDelay((Agent) cargoControl.getCargo());

         // waiting when item is added to hold for unload
         Crane crane = holderRequest.getCrane();
         ICraneControllerNew controller = (ICraneControllerNew) getSettings().getController(crane);
         // Keeps the crane waiting with the cargo, per the existing note, while it waits to be
         // unloaded.
         controller.addTask(controller.createWaitTask(crane, cargoControl.getCargo()));
      }
	}

}


/**
 * Insertion order is kept, so get(index) counts agents in the order they entered.
 */
private LinkedHashMap<Agent, SeizedItem> seized = new LinkedHashMap<Agent, SeizeCrane<T>.SeizedItem>();

/**
 * The embedded delay holds the agents; its ports are mapped to in and out in doCreate.
 */
public Delay<T>  delay;

@MireMexInternalCodegenAPI
protected static final int DEFAULT_SLOT = 0;


@MireMexInternalCodegenAPI
protected static final java.awt.Font labelFont = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
@MireMexInternalCodegenAPI
protected static final java.awt.Font rightLabelFont = labelFont;
@MireMexInternalCodegenAPI
protected static final java.awt.Font centerLabelFont = labelFont;

@MireMexInternalCodegenAPI
protected static final int STATE_SEIZING = 2;

@MireMexInternalCodegenAPI
protected static final int STATE_SEIZED = 3;

@MireMexInternalCodegenAPI
protected static final int STATE_RELEASING = 4;

@MireMexInternalCodegenAPI
protected static final int STATE_WAITING = 5;

@MireMexInternalCodegenAPI
protected static final int STATE_IN_CYCLE = 6;

@MireMexInternalCodegenAPI
protected static final int STATE_OUT_OF_CYCLE = 7;

@MireMexInternalCodegenAPI
protected static final int STATE_ACCESSIBLE = 8;

@MireMexInternalCodegenAPI
protected static final int STATE_BLOCKED = 9;

@MireMexInternalCodegenAPI
protected static final int STATE_MOVING = 10;

@MireMexInternalCodegenAPI
protected static final int STATE_LOADED = 11;

@MireMexInternalCodegenAPI
protected static final int STATE_UNLOADED = 12;

@MireMexInternalCodegenAPI
protected static final int STATE_FAULT = 13;

@MireMexInternalCodegenAPI
protected static final int STATE_IDLE = 14;

@MireMexInternalCodegenAPI
protected static final int STATE_DONE = 15;

@MireMexInternalCodegenAPI
protected static final int STATE_READY = 16;

@MireMexInternalCodegenAPI
protected static final int STATE_CANCELLED = 17;


   
   /**
    * These shapes are built in createIndicatorShapes and collected into countersGroup and
    * modelShapeGroup by createShapeGroups.
    */
   protected com.miremex.engine.presentation.ShapeText outCountText;

   
   protected com.miremex.engine.presentation.ShapeText inCountText;

   
   protected com.miremex.engine.presentation.ShapeText containsCountText;

   
   protected com.miremex.engine.presentation.ShapeGroup countersGroup;

   
   protected com.miremex.engine.presentation.ShapeRectangle bodyRectangle;

   
   protected com.miremex.engine.presentation.ShapeRectangle loadRectangle;

   
   protected com.miremex.engine.presentation.ShapePolyLine bracketPolyLine;

   
   protected com.miremex.engine.presentation.ShapeLine topLine;

   
   protected com.miremex.engine.presentation.ShapePolyLine clampPolyLine;

   
   protected com.miremex.engine.presentation.ShapeLine clampLine;

   
   protected com.miremex.engine.presentation.ShapePolyLine ropePolyLine;

   
   protected com.miremex.engine.presentation.ShapePolyLine hookPolyLine;

   
   protected com.miremex.engine.presentation.ShapeLine hookLine;

   
   protected com.miremex.engine.presentation.ShapeArc hookArc;

   
   protected com.miremex.engine.presentation.ShapeGroup modelShapeGroup;

// Shape groups and shapes



@MireMexInternalCodegenAPI
protected static final double[] getBracketXs()
{
   // Each call builds a new array, so every shape receives its own copy of the vertex coordinates.
   return new double[]
   {
            0.000000
         , 10.000000
         , 10.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getBracketYs()
{
   return new double[]
   {
            0.000000
         , 10.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getBracketZs()
{
   return new double[]
   {
            0.000000
         , 0.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getClampXs()
{
   return new double[]
   {
            0.000000
         , 10.000000
         , 10.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getClampYs()
{
   return new double[]
   {
            0.000000
         , 0.000000
         , 7.000000
         , 7.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getClampZs()
{
   return new double[]
   {
            0.000000
         , 0.000000
         , 0.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getRopeXs()
{
   return new double[]
   {
            0.000000
         , 5.000000
         , 10.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getRopeYs()
{
   return new double[]
   {
            0.000000
         , -6.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getRopeZs()
{
   return new double[]
   {
            0.000000
         , 0.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getHookXs()
{
   return new double[]
   {
            0.000000
         , 14.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getHookYs()
{
   return new double[]
   {
            0.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
protected static final double[] getHookZs()
{
   return new double[]
   {
            0.000000
         , 0.000000
   
   };
}

@MireMexInternalCodegenAPI
private void addLevelElements() 
{
   // The call passes no shapes, so the level receives none here.
   mainLevel.addAll
   (
      
   );
}




/**
 * Created in createLevels; doCreate initializes it and adds it to the presentation.
 */
protected Level mainLevel;

/**
 * The superclass levels followed by mainLevel.
 */
private Level[] levels;


/**
 * Shape IDs come from the onClick overrides: 6 from the body rectangle, 8 from the bracket, and 5
 * from the counters group. The bracket toggles counter visibility and clicking the counters hides
 * them.
 */
@Override
@MireMexInternalCodegenAPI
public boolean onShapeClick(
    int shapeGroupID,
    int elementIndex,
    double x, double y) 
{
   switch (shapeGroupID)
   {
	      case 6 : if (true)
		{
			return true; 
		}
	
	      case 8 : if (true)
		{
			if ( ! isCountersVisible())
				setCountersVisible(true);
			else
				setCountersVisible(false);
			return false; 
		}
	
	      case 5 : if (true)
		{
			setCountersVisible(false);	
			return false; 
		}
	
       default : return super.onShapeClick(shapeGroupID, elementIndex, x, y);
   }
}


/**
 * Shows the number of agents that passed the out port.
 */
@MireMexInternalCodegenAPI
private void updateOutCountText(com.miremex.engine.presentation.ShapeText reference)
{
   reference.setX( 41 );
   reference.setY( 0 );
   reference.setText(  out.count()   );
}

/**
 * Shows the number of agents that passed the in port.
 */
@MireMexInternalCodegenAPI
private void updateInCountText(com.miremex.engine.presentation.ShapeText reference)
{
   reference.setX( -1 );
   reference.setY( 0 );
   reference.setText(  in.count()  );
}

/**
 * Shows how many agents are in the seized map, including those still waiting for a crane.
 */
@MireMexInternalCodegenAPI
private void updateContainsCountText(com.miremex.engine.presentation.ShapeText reference)
{
   reference.setX( 20 );
   reference.setY( -27 );
   reference.setText(  size()   );
}

@MireMexInternalCodegenAPI
private void updateCountersGroup(com.miremex.engine.presentation.ShapeGroup reference)
{
   reference.setVisible(  isCountersVisible()  );
}

/**
 * The status color depends on whether any agent has entered the embedded delay.
 */
@MireMexInternalCodegenAPI
private void updateBodyRectangle(com.miremex.engine.presentation.ShapeRectangle reference)
{
   reference.setFillColor(  ShapeColors.statusColor(delay.in.count() > 0)   );
}

/**
 * The width follows a blink phase only while at least one agent is in the seized map.
 */
@MireMexInternalCodegenAPI
private void updateLoadRectangle(com.miremex.engine.presentation.ShapeRectangle reference)
{
   reference.setWidth( ShapeColors.blinkPhase(this, size() > 0, 40.0) );
   reference.setFillColor(  ShapeColors.activeColorAlt  );
}

@MireMexInternalCodegenAPI
private void updateBracketPolyLine(com.miremex.engine.presentation.ShapePolyLine reference)
{
   reference.setFillColor(  ShapeColors.highlightColor  );
}

@MireMexInternalCodegenAPI
private void updateTopLine(com.miremex.engine.presentation.ShapeLine reference)
{
   reference.setColor(  UtilitiesColor.white  );
}

@Override
public com.miremex.engine.markup.Level[] getLevels()
{
   return levels;
}

/**
 * Each dynamic shape overrides updateDynamicProperties to run its update method before the
 * superclass refresh. The clickable ones forward clicks to onShapeClick with their group ID.
 */
@MireMexInternalCodegenAPI
private void createIndicatorShapes()
{
     
   outCountText = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true,  30,  0,  0, 0,  UtilitiesColor.blue , "0", labelFont, ALIGNMENT_LEFT)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateOutCountText(this);
         super.updateDynamicProperties();
      }
   };
     
   inCountText = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true,  10,  0,  0, 0,  UtilitiesColor.blue , "0", rightLabelFont, ALIGNMENT_RIGHT)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateInCountText(this);
         super.updateDynamicProperties();
      }
   };
     
   containsCountText = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true,  20,  -15,  0, 0,  UtilitiesColor.blue , "0", centerLabelFont, ALIGNMENT_CENTER)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateContainsCountText(this);
         super.updateDynamicProperties();
      }
   };
     
   bodyRectangle = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D,  true,  -20,  -15,  0, 0, 
       null,  UtilitiesColor.purple ,  40,  30,  10,  1,  LINE_STYLE_SOLID)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateBodyRectangle(this);
         super.updateDynamicProperties();
      }
      @Override
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
         // Routes body clicks to case 6 of onShapeClick.
         return SeizeCrane.this.onShapeClick(6, 0, x, y);
      }
   };
     
   loadRectangle = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D,  true,  -20,  -15,  0, 0, 
       null,  UtilitiesColor.purple ,  10,  30,  10,  1,  LINE_STYLE_SOLID)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateLoadRectangle(this);
         super.updateDynamicProperties();
      }
   };
     
   bracketPolyLine = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,  true,  10,  -15,  0, 
       null,  UtilitiesColor.purple ,  3, getBracketXs(), getBracketYs(), getBracketZs(), true,  10,  1,  LINE_STYLE_SOLID)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateBracketPolyLine(this);
         super.updateDynamicProperties();
      }
      @Override
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
         // Routes bracket clicks to case 8, which toggles the counters.
         return SeizeCrane.this.onShapeClick(8, 0, x, y);
      }
   };
     
   topLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,  true,  10,  -15,  0,  UtilitiesColor.white , 10,  10,  0,  1,  10, LINE_STYLE_SOLID)
   {
      @Override
      public void updateDynamicProperties()
      {
         updateTopLine(this);
         super.updateDynamicProperties();
      }
   };
     
   clampPolyLine = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,  true,  -15,  -3,  0,  UtilitiesColor.white , 
       null,  4, getClampXs(), getClampYs(), getClampZs(), false,  10,  2, LINE_STYLE_SOLID);
     
   clampLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,  true,  -11,  4,  0,  UtilitiesColor.white , 0,  -7,  0,  2,  10, LINE_STYLE_SOLID);
     
   ropePolyLine = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,  true,  -1,  11,  0, 
       null,  UtilitiesColor.white ,  3, getRopeXs(), getRopeYs(), getRopeZs(), true,  10,  1, LINE_STYLE_SOLID);
     
   hookPolyLine = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,  true,  -2,  -10,  0,  UtilitiesColor.white , 
       null,  2, getHookXs(), getHookYs(), getHookZs(), false,  10,  2, LINE_STYLE_SOLID);
     
   hookLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,  true,  7,  -7,  0,  UtilitiesColor.white , -5,  0,  0,  2,  10, LINE_STYLE_SOLID);
     
   hookArc = new com.miremex.engine.presentation.ShapeArc(SHAPE_DRAW_2D,  true,  4,  -1,  0,  4.71238898038469,  UtilitiesColor.white , 
       null,  3,   3,  10,  0,  0,  4.363323129985824,  2, LINE_STYLE_SOLID);
}

/**
 * Must run after createIndicatorShapes, because the groups capture the shape fields at
 * construction; null fields here would leave empty slots.
 */
@MireMexInternalCodegenAPI
private void createShapeGroups()
{
     
   countersGroup = new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true,  330, -250,  0,  0, 
      new Object[]{
        outCountText,
        inCountText,
        containsCountText
      })
   {
      @Override
      public void updateDynamicProperties()
      {
         updateCountersGroup(this);
         super.updateDynamicProperties();
      }
      @Override
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y)
      {
         // Routes counter clicks to case 5, which hides the counters.
         return SeizeCrane.this.onShapeClick(5, 0, x, y);
      }
   };
     
   modelShapeGroup = new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true,  350, -250,  0,  0, 
      new Object[]{
        bodyRectangle,
        loadRectangle,
        bracketPolyLine,
        topLine,
        clampPolyLine,
        clampLine,
        ropePolyLine,
        hookPolyLine,
        hookLine,
        hookArc
      });
}

@MireMexInternalCodegenAPI
private void initializeLayout()
{
}

/**
 * The indicator shapes are built here, during initializeComponents, while the groups are built
 * later in doCreate.
 */
private void createLevels()
{
   mainLevel = new Level(this, "level",  SHAPE_DRAW_2D3D ,  0, true, true);
   this.levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{mainLevel});

   createIndicatorShapes();
}

@MireMexInternalCodegenAPI
@Override
public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape()
{
   return presentation;
}

@MireMexInternalCodegenAPI
@Override
public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape()
{
   return icon;
}

/**
 * These references to enclosing blocks are resolved from the owner by bindOwnerReferences and
 * serialized by reference.
 */
@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient MoveByCrane  moveByCrane;

@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient Store  store;

@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient Retrieve  retrieve;




/**
 * Both ports are mapped onto the delay's ports in doCreate, so agents physically move through the
 * delay.
 */
public FlowchartMappedPort in = new FlowchartMappedPort(this);

public FlowchartMappedPort out = new FlowchartMappedPort(this);


/**
 * Names the two mapped ports; any other port is named by the superclass.
 */
@Override
@MireMexInternalCodegenAPI
public String getNameOf(Port<?, ?> port)
{
  if(port == in) {
    return "in";
  }
  else   if(port == out) {
    return "out";
  }

  return super.getNameOf(port);
}


/**
 * Builds the delay, the levels and the owner references as soon as the engine constructor runs.
 */
public SeizeCrane(com.miremex.engine.Engine engine, Agent owner, AgentList<? extends SeizeCrane> populationOfOwner)
{
   super(engine, owner, populationOfOwner);
   initializeComponents();
}

/**
 * The owner references depend on the owner's type, so they are rebound whenever the owner changes.
 */
@MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal()
{
   super.onOwnerChanged_xjal();
   bindOwnerReferences();
}

@MireMexInternalCodegenAPI
@Override
public void instantiateBaseStructure_xjal()
{
   super.instantiateBaseStructure_xjal();
   initializeComponents();
}

/**
 * The delay is created first, then the levels and indicator shapes, and then the owner references.
 */
@MireMexInternalCodegenAPI
private void initializeComponents()
{
   delay = createDelay();
   createLevels();

   bindOwnerReferences();
}

@MireMexInternalCodegenAPI
private void bindOwnerReferences()
{
   moveByCrane = get_MoveByCrane();
   store = get_Store();
   retrieve = get_Retrieve();
}

/**
 * Builds nothing; the delay and shapes exist only after initializeComponents runs through the
 * engine constructor or instantiateBaseStructure_xjal.
 */
public SeizeCrane()
{
}

/**
 * Marks the parameters as set before assigning them, then stores the three values directly without
 * calling the setters or their hooks.
 */
public SeizeCrane(DestinationType  destinationType, boolean  useOperationTime, boolean  customPriority)
{
   markParametersAreSet();

   this.destinationType = destinationType;

   this.useOperationTime = useOperationTime;

   this.customPriority = customPriority;

}

@MireMexInternalCodegenAPI
private void initializeEmpty()
{
}

/**
 * The request listener is created before any agent can enter. The shape groups are built before
 * the presentation and icon use them. The delay is configured and embedded before the ports are
 * mapped onto it.
 */
@MireMexInternalCodegenAPI
@Override
public void doCreate()
{
   super.doCreate();
   initializeEmpty();
   initializeRequestListener();
   createShapeGroups();
   addLevelElements();
   mainLevel.initialize();
   this.presentation.initialize_xjal(false, false, new Object[]{
     mainLevel
   });
   initializeEmpty();
   this.icon.initialize_xjal(
     (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.SeizeCrane.icon", "modelElementDescriptors")
      ,true
      ,true
   
      ,new Object[]{
     countersGroup,
      modelShapeGroup   
   });

   //set up icon alignment
   this.icon.setIconOffsets(  330,  -260);

   configureDelay(delay,  null);
   configureDelayExtras(delay,  null);
   // Configuration has to be applied before the delay is embedded.
   delay.createAsEmbedded();
   in.map(delay.in);
   out.map(delay.out);




   setupInitialConditions_xjal(SeizeCrane.class);
   initializeLayout();

}

/**
 * Starts the embedded delay after the superclass start.
 */
@MireMexInternalCodegenAPI
@Override
public void doStart()
{
   super.doStart();
   delay.startAsEmbedded();
}

/**
 * Recreated by initializeRequestListener in doCreate and setupPlainVariables_xjal, so it is never
 * carried over from serialization.
 */
private SeizeCrane <T> .SeizeRequestListener requestDoneListener;

@MireMexInternalCodegenAPI
@Override
public void setupPlainVariables_xjal()
{
   super.setupPlainVariables_xjal();
   initializeRequestListener();
}

@MireMexInternalCodegenAPI
private void initializeRequestListener()
{
   requestDoneListener = new SeizeRequestListener();
}

/**
 * Only the direct owner is checked.
 */
public MoveByCrane get_MoveByCrane() {
   {
      Agent owner = getOwner();
      if(owner instanceof MoveByCrane) return (MoveByCrane) owner;
   }





   return null;
}

/**
 * Checks the direct owner first, then a Store reachable through an owning MoveByCrane; otherwise
 * the result is null.
 */
public Store get_Store() {
   {
      Agent owner = getOwner();
      if(owner instanceof Store) return (Store) owner;
   }

{
   MoveByCrane move = get_MoveByCrane();
   if(move != null) {
      Store candidate = move.get_Store();
      if(candidate != null) return candidate;
   }
}



   return null;
}

/**
 * Same lookup as get_Store but for Retrieve.
 */
public Retrieve get_Retrieve() {
   {
      Agent owner = getOwner();
      if(owner instanceof Retrieve) return (Retrieve) owner;
   }



{
   MoveByCrane move = get_MoveByCrane();
   if(move != null) {
      Retrieve candidate = move.get_Retrieve();
      if(candidate != null) return candidate;
   }
}

   return null;
}


/**
 * Adds the delay to the superclass list, starting a new list when the superclass returns null.
 */
@Override
public java.util.List<Object> getEmbeddedObjects()
{
   java.util.List<Object> embeddedObjects = super.getEmbeddedObjects();
   if(embeddedObjects == null)
   {
      embeddedObjects = new LinkedList<>();
   }
      embeddedObjects.add(delay);
      return embeddedObjects;
}


@SuppressWarnings("unchecked")
@Override
public AgentList<? extends SeizeCrane> getPopulation()
{
   return (AgentList<? extends SeizeCrane>) super.getPopulation();
}

@SuppressWarnings("unchecked")
@Override
public List<? extends SeizeCrane> agentsInRange(double range)
{
   return (List<? extends SeizeCrane>) super.agentsInRange(range);
}

/**
 * The ports are destroyed first, then the embedded delay, then the block itself.
 */
@MireMexInternalCodegenAPI
@Override
public void onDestroy()
{
      in.onDestroy();
      out.onDestroy();
   delay.onDestroy();
   super.onDestroy();
}

@MireMexInternalCodegenAPI
@Override
public void doFinish()
{
   // Finishes the block before its embedded delay.
   super.doFinish();
   delay.doFinish();
}


/**
 * True from entry until exit or removal, including while the agent is still waiting for a crane.
 */
public boolean contains(Agent agent) {
  return seized.containsKey(agent);
}

/**
 * Number of objects seized in crane.
 * 
 * @return how may objects seized in crane.
 */
public int size() {
  return seized.size();
}

/**
 * The index follows entry order, because seized is a LinkedHashMap.
 */
public T get(int index) { 
    return (T) AgentUtils.getElementAt(seized.keySet(), index);
}

/**
 * Returns null for an agent that is not in the map. An agent whose extension names no crane is
 * still waiting, so its request is discarded or dequeued. A seized agent gets a release request,
 * its crane cleared, its tasks discarded and any bridge set OUT_OF_CYCLE.
 */
@Override
public T remove(Agent agent)
{
   SeizedItem item = seized.remove(agent);
   
   if (item == null) { 
      return null; // ignore request to unseize what is not seized
   }
   CraneItemExtension ext = CraneItemExtension.getExt(agent);  
   Crane itemCrane = ext.getCrane();
  
   // No crane on the extension means the request is still pending, so the pending request's
   // controller is found from the SeizedItem's crane.
   if (itemCrane == null) 
   { // a seizing agent
      ICraneController controller = getSettings().getController(item.crane);
      if(controller instanceof ICraneControllerNew) 
      {
         ((ICraneControllerNew)controller).discardSeizeRequests(agent);
      }
      else
      {
         ((ICraneControllerOld)controller).removeFromQueue(agent);
      }
   }
   else 
   {
      ICraneController settings = getSettings().getController(itemCrane);
      if (settings instanceof ICraneControllerNew)
      {
         ICraneControllerNew settingsNew = (ICraneControllerNew) settings;  
         // The release completes through requestDoneListener.
         ICraneReleaseRequest holder = settingsNew.createReleaseRequest(agent, itemCrane, requestDoneListener);
         settingsNew.registerReleaseRequest(holder);
         ext.setCrane(null);
         settingsNew.discardAssociatedTasks(agent);
         if (itemCrane instanceof OverheadCraneBridge) {
            ((OverheadCraneMultiController_xjal)settingsNew).setBridgeState((OverheadCraneBridge) itemCrane, OverheadCraneMultiController_xjal.BridgeState.OUT_OF_CYCLE);
         }
      }
      else
      {
         // OLD Code API
         ((ICraneControllerOld)settings).cancelSeize(agent);
         CraneItemExtension.getExt(agent).setCrane(null);
      }
   }
   
   onRemove((T) agent);
   
   return (T) agent;
}

// Called when the release request for the agent is done
void stopDelay(Agent agent)
{
   delay.stopDelay(agent);
}

/**
 * Summarizes the port counts and size, then lists the agents held in the delay, cut off after 100
 * entries.
 */
@Override
public String toString() {
   StringBuilder sb = new StringBuilder();
   sb.append(getFullName()).append(": ").append("SeizeCrane").append("\n");
   sb.append("  In: ").append(in.count()).append("\n");
   sb.append("  Out: ").append(out.count()).append("\n");
   sb.append("  Contains: ").append(size()).append("\n");

   int i = 0;
   // Iterates the delay's contents rather than the seized map.
   for (T agent : this.delay) {
      sb.append("\t").append(agent).append("\n");
      if (++i >= 100) {
         sb.append("\t...\n");
         break;
      }
   }
   return sb.toString();
}

/**
 * Resolves input ports through the embedded delay.
 */
@MireMexInternalAPI
public InPort getInPort(Port<?, ?> port) {
      return delay.getInPort(port);
}




@MireMexInternalCodegenAPI
@Override
public boolean isPublicPresentationDefined()
{
   return super.isPublicPresentationDefined();
}

@MireMexInternalCodegenAPI
@Override
public boolean isEmbeddedAgentPresentationVisible(Agent agent)
{
   return super.isEmbeddedAgentPresentationVisible(agent);
}

}
