/*
 * Holds the parameters and overridable callbacks of a conveyor simple station, and forwards
 * runtime queries to the engine-side station attached to it. Each parameter follows one pattern: a
 * default-value method feeds setParametersToDefaultValues, and a set_ method changes the field
 * only when the value differs, then calls its on...Changed hook and onChange. setParameter and
 * getParameter reach the same fields by name. The engine station is attached later through
 * attachStation, so queries that delegate to it return a neutral result (0, false, an empty list
 * or IDLE) while it is null. The level structure is built in initStructure before doCreate fills
 * the default level and wraps it in the presentation groups.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSimpleStationDelayType;
import com.miremex.engine.markup.ConveyorSimpleStationLoadingMode;
import com.miremex.engine.markup.ConveyorSimpleStationProcessingMode;
import com.miremex.engine.markup.ConveyorSimpleStationState;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.IConveyorSimpleStationDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Extends Agent, so the descriptor can use the inherited triangular draw and model time that its
 * own methods call. T is the type of agent the station processes, and it appears in every
 * callback's signature.
 */
public class ConveyorSimpleStationDescriptor<T extends Agent>
  extends Agent
  implements IConveyorSimpleStationDescriptor<T>
{
  /**
  * The delay type of the station.
  */
  public ConveyorSimpleStationDelayType delayType;

  /**
  * The processing capacity of the station (the number of agents that can be processed simultaneously).
  */
  public int capacity;

  /**
  * Processing mode.
  */
  public ConveyorSimpleStationProcessingMode processingMode;

  /**
  * Loading mode.
  */
  public ConveyorSimpleStationLoadingMode loadingMode;

  /**
  * Use resources.
  */
  public boolean useResources;

  /**
  * Seize resources belonging to the same pool.
  */
  public boolean seizeFromOnePool;

  /**
  * Resource destination type.
  */
  public Seize.DestinationType resourceDestinationType;

  /**
  * Customize resource choice.
  */
  public boolean customizeResourceChoice;

  /**
   * Shared by all instances. It is filled on the first getParameterNames call and returned
   * unchanged on every later call.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;

  @MireMexInternalCodegenAPI
  protected static final int FIRST_ELEMENT_ID = 0;

  @MireMexInternalCodegenAPI
  protected static final int LEVEL_ELEMENT_ID = 1;

  @MireMexInternalCodegenAPI
  public ConveyorSimpleStationDelayType _delayType_DefaultValue_xjal()
  {
    return CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT;
  }
  public void set_delayType(ConveyorSimpleStationDelayType delayType)
  {
    // Returning early on an equal value keeps the hook and onChange from firing on a no-op
    // assignment. The hook receives the previous value, which is read before the field is
    // overwritten.
    if (delayType == this.delayType)
      return;
    ConveyorSimpleStationDelayType oldValue = this.delayType;
    this.delayType = delayType;
    onDelayTypeChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the change hook without touching the field, so the hook receives the current value in
   * its oldValue slot.
   */
  protected void notifyDelayTypeChanged()
  {
    onDelayTypeChanged(delayType);
  }

  @MireMexInternalCodegenAPI
  protected void onDelayTypeChanged(ConveyorSimpleStationDelayType oldValue)
  {
  }

  /**
   * The default duration is drawn anew on each call from a triangular distribution with minimum 5,
   * mode 10 and maximum 15. The value is read in seconds, as getUnitsOf_processTime reports, so an
   * override must return seconds too.
   */
  @MireMexCustomProposalType(value = MireMexCustomProposalType.Label.SECOND)
  public double processTime(T agent, List<T> group)
  {
    ConveyorSimpleStationDescriptor descriptor = this;
    return descriptor.triangular(5, 10, 15);
  }

  /**
   * Converts the seconds result into the requested units. For example, a draw of 12 seconds asked
   * for in minutes comes back as 0.2. Being final, it applies the same conversion to whatever the
   * overridable two-argument form returns.
   */
  public final double processTime(T agent, List<T> group, TimeUnits units)
  {
    return SECOND.convertTo(processTime(agent, group), units);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_processTime()
  {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_processTime()
  {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public int _capacity_DefaultValue_xjal()
  {
    return 1;
  }
  public void set_capacity(int capacity)
  {
    // Only a real change reaches onCapacityChanged, which is the one change hook in this class
    // that has a body.
    if (capacity == this.capacity)
      return;
    int oldValue = this.capacity;
    this.capacity = capacity;
    onCapacityChanged(oldValue);
    onChange();
  }

  protected void notifyCapacityChanged()
  {
    onCapacityChanged(capacity);
  }

  /**
   * Calls onInit on the engine station after each capacity change made through set_capacity.
   * Before attachStation has run, there is no station and nothing happens.
   */
  @MireMexInternalCodegenAPI
  protected void onCapacityChanged(int oldValue)
  {
    if( engineStation != null )
      engineStation.onInit();
  }

  @MireMexInternalCodegenAPI
  public ConveyorSimpleStationProcessingMode _processingMode_DefaultValue_xjal()
  {
    return SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL;
  }
  public void set_processingMode(ConveyorSimpleStationProcessingMode processingMode)
  {
    if (processingMode == this.processingMode)
      return;
    ConveyorSimpleStationProcessingMode oldValue = this.processingMode;
    this.processingMode = processingMode;
    onProcessingModeChanged(oldValue);
    onChange();
  }

  protected void notifyProcessingModeChanged()
  {
    onProcessingModeChanged(processingMode);
  }

  @MireMexInternalCodegenAPI
  protected void onProcessingModeChanged(ConveyorSimpleStationProcessingMode oldValue)
  {
  }

  @MireMexInternalCodegenAPI
  public ConveyorSimpleStationLoadingMode _loadingMode_DefaultValue_xjal()
  {
    return SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING;
  }
  public void set_loadingMode(ConveyorSimpleStationLoadingMode loadingMode)
  {
    if (loadingMode == this.loadingMode)
      return;
    ConveyorSimpleStationLoadingMode oldValue = this.loadingMode;
    this.loadingMode = loadingMode;
    onLoadingModeChanged(oldValue);
    onChange();
  }

  protected void notifyLoadingModeChanged()
  {
    onLoadingModeChanged(loadingMode);
  }

  @MireMexInternalCodegenAPI
  protected void onLoadingModeChanged(ConveyorSimpleStationLoadingMode oldValue)
  {
  }

  @MireMexInternalCodegenAPI
  public boolean _useResources_DefaultValue_xjal()
  {
    return false;
  }
  public void set_useResources(boolean useResources)
  {
    if (useResources == this.useResources)
      return;
    boolean oldValue = this.useResources;
    this.useResources = useResources;
    onUseResourcesChanged(oldValue);
    onChange();
  }

  protected void notifyUseResourcesChanged()
  {
    onUseResourcesChanged(useResources);
  }

  @MireMexInternalCodegenAPI
  protected void onUseResourcesChanged(boolean oldValue)
  {
  }

  @MireMexInternalCodegenAPI
  public boolean _seizeFromOnePool_DefaultValue_xjal()
  {
    return false;
  }
  public void set_seizeFromOnePool(boolean seizeFromOnePool)
  {
    if (seizeFromOnePool == this.seizeFromOnePool)
      return;
    boolean oldValue = this.seizeFromOnePool;
    this.seizeFromOnePool = seizeFromOnePool;
    onSeizeFromOnePoolChanged(oldValue);
    onChange();
  }

  protected void notifySeizeFromOnePoolChanged()
  {
    onSeizeFromOnePoolChanged(seizeFromOnePool);
  }

  @MireMexInternalCodegenAPI
  protected void onSeizeFromOnePoolChanged(boolean oldValue)
  {
  }

  /**
   * The default is an array holding one set with no pools in it, so there is one set to read but
   * nothing to seize from it.
   */
  @Override
  public ResourcePool[][] resourceSets(T agent, List<T> group)
  {
    return new ResourcePool[][] { { } };
  }

  @Override
  public ResourcePool resourcePool(T agent, List<T> group)
  {
    return null;
  }

  /**
   * These defaults hold unless a subclass overrides them: a quantity of 1, no resource sending,
   * null destination node and attractor, zero coordinates, and resources going home.
   */
  public int resourceQuantity(T agent, List<T> group)
  {
    return 1;
  }

  public boolean sendResources(T agent, List<T> group, Agent station)
  {
    return false;
  }

  @MireMexInternalCodegenAPI
  public Seize.DestinationType _resourceDestinationType_DefaultValue_xjal()
  {
    return Seize.DestinationType.DEST_NODE;
  }
  public void set_resourceDestinationType(Seize.DestinationType resourceDestinationType)
  {
    if (resourceDestinationType == this.resourceDestinationType)
      return;
    Seize.DestinationType oldValue = this.resourceDestinationType;
    this.resourceDestinationType = resourceDestinationType;
    onResourceDestinationTypeChanged(oldValue);
    onChange();
  }

  protected void notifyResourceDestinationTypeChanged()
  {
    onResourceDestinationTypeChanged(resourceDestinationType);
  }

  @MireMexInternalCodegenAPI
  protected void onResourceDestinationTypeChanged(Seize.DestinationType oldValue)
  {
  }

  public INode<?,?> resourceDestinationNode(T agent, List<T> group, Agent station)
  {
    return null;
  }

  public Attractor resourceDestinationAttractor(T agent, List<T> group, Agent station)
  {
    return null;
  }

  public double resourceDestinationX(T agent, List<T> group, Agent station)
  {
    return 0;
  }

  public double resourceDestinationY(T agent, List<T> group, Agent station)
  {
    return 0;
  }

  public double resourceDestinationZ(T agent, List<T> group, Agent station)
  {
    return 0;
  }

  public boolean movingGoHome(T agent, List<T> group, Agent station)
  {
    return true;
  }

  @MireMexInternalCodegenAPI
  public boolean _customizeResourceChoice_DefaultValue_xjal()
  {
    return false;
  }
  public void set_customizeResourceChoice(boolean customizeResourceChoice)
  {
    if (customizeResourceChoice == this.customizeResourceChoice)
      return;
    boolean oldValue = this.customizeResourceChoice;
    this.customizeResourceChoice = customizeResourceChoice;
    onCustomizeResourceChoiceChanged(oldValue);
    onChange();
  }

  protected void notifyCustomizeResourceChoiceChanged()
  {
    onCustomizeResourceChoiceChanged(customizeResourceChoice);
  }

  @MireMexInternalCodegenAPI
  protected void onCustomizeResourceChoiceChanged(boolean oldValue)
  {
  }

  /**
   * The default accepts every pool. getResourceChoiceCondition forwards here after casting its
   * pool argument.
   */
  public boolean resourceChoiceCondition(T agent, List<T> group, Agent station, ResourcePool pool)
  {
    return true;
  }

  /**
   * Empty event hooks. A subclass overrides only the ones it needs.
   */
  public void onProcessStarted(T agent, List<T> group)
  {
  }

  public void onProcessFinished(T agent, List<T> group)
  {
  }

  public void onLeadingEdgeEnter(T agent)
  {
  }

  public void onTrailingEdgeEnter(T agent)
  {
  }

  public void onLeadingEdgeExit(T agent)
  {
  }

  public void onTrailingEdgeExit(T agent)
  {
  }

  public void onFailed()
  {
  }

  public void onRepaired()
  {
  }

  /**
   * Calls super first so inherited parameters are reset too, then assigns each field directly from
   * its default method, so no change hook or onChange fires. The defaults are: TIMEOUT delay,
   * capacity 1, processing when capacity is full, loading after unloading, no resources, no
   * single-pool seizing, node destination and no custom resource choice.
   */
  @Override
  public void setParametersToDefaultValues()
  {
    super.setParametersToDefaultValues();
    delayType = _delayType_DefaultValue_xjal();
    capacity = _capacity_DefaultValue_xjal();
    processingMode = _processingMode_DefaultValue_xjal();
    loadingMode = _loadingMode_DefaultValue_xjal();
    useResources = _useResources_DefaultValue_xjal();
    seizeFromOnePool = _seizeFromOnePool_DefaultValue_xjal();
    resourceDestinationType = _resourceDestinationType_DefaultValue_xjal();
    customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
  }

  /**
   * With useSetter true, a value goes through the set_ method and may fire its hook and onChange.
   * With useSetter false, it is written straight into the field. A handled name returns true.
   */
  @Override
  public boolean setParameter(String parameterName, Object parameterValue, boolean useSetter)
  {
    switch(parameterName) {
      case "delayType":
        if (useSetter) set_delayType((ConveyorSimpleStationDelayType)parameterValue);
        else delayType = (ConveyorSimpleStationDelayType)parameterValue;
        return true;
      case "capacity":
        // Number.intValue accepts any numeric box, so a Double of 2.7 becomes capacity 2 and a
        // Long of 3 becomes 3.
        if (useSetter) set_capacity(((Number)parameterValue).intValue());
        else capacity = ((Number)parameterValue).intValue();
        return true;
      case "processingMode":
        if (useSetter) set_processingMode((ConveyorSimpleStationProcessingMode)parameterValue);
        else processingMode = (ConveyorSimpleStationProcessingMode)parameterValue;
        return true;
      case "loadingMode":
        if (useSetter) set_loadingMode((ConveyorSimpleStationLoadingMode)parameterValue);
        else loadingMode = (ConveyorSimpleStationLoadingMode)parameterValue;
        return true;
      case "useResources":
        // Casting Object to boolean unboxes it, so a value that is not a Boolean throws
        // ClassCastException.
        if (useSetter) set_useResources((boolean)parameterValue);
        else useResources = (boolean)parameterValue;
        return true;
      case "seizeFromOnePool":
        if (useSetter) set_seizeFromOnePool((boolean)parameterValue);
        else seizeFromOnePool = (boolean)parameterValue;
        return true;
      case "resourceDestinationType":
        if (useSetter) set_resourceDestinationType((Seize.DestinationType)parameterValue);
        else resourceDestinationType = (Seize.DestinationType)parameterValue;
        return true;
      case "customizeResourceChoice":
        if (useSetter) set_customizeResourceChoice((boolean)parameterValue);
        else customizeResourceChoice = (boolean)parameterValue;
        return true;
    }
    // Names not matched above are passed to the superclass, which decides the result for them.
    return super.setParameter(parameterName, parameterValue, useSetter);
  }
  /**
   * The method's own type parameter T shadows the class's T. Primitives are boxed before the
   * unchecked cast, so a type mismatch only surfaces at the caller's assignment.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String parameterName)
  {
    switch(parameterName) {
      case "delayType":
        return (T)delayType;
      case "capacity":
        return (T)(Integer)capacity;
      case "processingMode":
        return (T)processingMode;
      case "loadingMode":
        return (T)loadingMode;
      case "useResources":
        return (T)(Boolean)useResources;
      case "seizeFromOnePool":
        return (T)(Boolean)seizeFromOnePool;
      case "resourceDestinationType":
        return (T)resourceDestinationType;
      case "customizeResourceChoice":
        return (T)(Boolean)customizeResourceChoice;
    }
    return super.getParameter(parameterName);
  }
  @Override
  public String[] getParameterNames()
  {
    // The result is the superclass names followed by these eight in a fixed order. For example, if
    // the superclass returns 3 names, the array has 11.
    String[] res = parameterNamesCache;
    if( res == null )
    {
      List<String> paramNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      paramNames.add("delayType");
      paramNames.add("capacity");
      paramNames.add("processingMode");
      paramNames.add("loadingMode");
      paramNames.add("useResources");
      paramNames.add("seizeFromOnePool");
      paramNames.add("resourceDestinationType");
      paramNames.add("customizeResourceChoice");
      res = paramNames.toArray( new String[ paramNames.size() ] );
      parameterNamesCache = res;
    }
    return res;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() { return elementDescriptors; }

  /**
   * Built once per class, from the class object, and shared by all instances through
   * getElementDesciptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleStationDescriptor.class);

  /**
  * The engine implementation for the station.
  */
  @MireMexCustomSerialization
  private transient ConveyorSimpleStation_xjal engineStation;

  /**
  * The markup implementation for the station.
  */
  @MireMexCustomSerialization
  private transient ConveyorSimpleStation markupStation;

  /**
   * Model time, in seconds, at which statistics started. It is set by initStatisticsStartTime,
   * which both doCreate and setupPlainVariables_xjal call.
   */
  private double  statisticsStartTime;

  /**
   * Stores the engine station and adopts its engine and owner only where this descriptor has none
   * yet, so values already set are kept.
   */
  void attachStation(ConveyorSimpleStation_xjal station)
  {
    this.engineStation = station;
    if (getEngine() == null)
      setEngine(station.getEngine());

    if (getOwner() == null)
      restoreOwner(station.getOwner());
  }

  public int getCapacity()
  {
    return capacity;
  }

  /**
   * Warns only when the capacity actually changes to zero. The warning goes to the markup's space
   * when it has one, otherwise to this agent, and it names the markup station, so markupStation
   * must be set before such a change. set_capacity runs in every case, so zero is still applied.
   */
  public void setCapacity(int newCapacity)
  {
    if (capacity != newCapacity)
    {
      if (newCapacity == 0)
      {
        Object space = markupStation.getSpace();
        (space != null ? markupStation.getSpace() : this).warning(MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.getFormattedText(markupStation.getName()));
      }
    }
    set_capacity(newCapacity);
  }

  public boolean isFailed()
  {
    return (engineStation == null) ? false : engineStation.isProcessOn(); 
  }


  public void fail()
  {
    attachToMarkup();
    if (engineStation != null)
      engineStation.updateProcess();
  }

  public void repair()
  {
    if (engineStation != null)
      engineStation.resetProcess();
  }

  public boolean isUseResources()
  {
    return useResources;
  }

  public void setUseResources(boolean value)
  {
    set_useResources(value);
  }

  public boolean isSeizeFromOnePool()
  {
    return seizeFromOnePool;
  }

  public void setSeizeFromOnePool(boolean value)
  {
    set_seizeFromOnePool(value);
  }

  /**
   * The getter and setter for the destination type are typed as Object. The setter casts to
   * Seize.DestinationType, so any other type throws ClassCastException.
   */
  public Object getResourceDestinationType()
  {
    return resourceDestinationType;
  }

  public void setResourceDestinationType(Object value)
  {
    set_resourceDestinationType((Seize.DestinationType)value);
  }

  public ConveyorSimpleStationDelayType getDelayType()
  {
    return delayType;
  }

  public void setDelayType(ConveyorSimpleStationDelayType type)
  {
    set_delayType(type);
  }

  /**
   * Asks the engine station to finish its process. Before a station is attached, nothing happens.
   */
  public void stopProcess()
  {
    if (engineStation != null)
      engineStation.finishProcess();
  }

  /**
   * Returns zero before a station is attached, which also makes getAgent reject every index.
   */
  public int size()
  {
    return (engineStation == null) ? 0 : engineStation.size();
  }

  /**
   * The index is checked against size(), so index 2 with 2 agents throws. The message uses the
   * markup station's full name.
   */
  public T getAgent(int index)
  {
    int size = size();
    if( index >= 0 && index < size )
    {
      return (T)engineStation.getAgent(index);
    }
    throw new IndexOutOfBoundsException(String.format("%s: Index %s out of bounds for length %s", markupStation.getFullName(), index, size));
  }

  public List<T> getAgents()
  {
    // The double cast views the engine's list as List<T>; the cast itself neither copies the list
    // nor checks its elements.
    return (engineStation == null) ? Collections.emptyList() : (List<T>)(List)engineStation.getAgents();
  }

  public boolean contains(Agent agent)
  {
    return (engineStation == null) ? false : engineStation.contains(agent);
  }

  public boolean removeAgent(Agent agent)
  {
    // True only when an engine station exists and its remove returns a non-null result.
    return (engineStation == null) ? false : engineStation.remove(agent) != null;
  }

  public boolean isProcessing()
  {
    return (engineStation == null) ? false : engineStation.isProcessBusy();
  }

  public ConveyorSimpleStationLoadingMode getLoadingMode()
  {
    return loadingMode;
  }

  public void setLoadingMode(ConveyorSimpleStationLoadingMode mode)
  {
    set_loadingMode(mode);
  }

  // <editor-fold defaultstate="collapsed" desc="ConveyorSimpleStationState">
  public ConveyorSimpleStationState getState()
  {
    // Reported as IDLE while no engine station is attached.
    return (engineStation == null) ? ConveyorSimpleStationState.IDLE : engineStation.getProcessState();
  }

  public void resetStats()
  {
    if (engineStation != null)
      engineStation.resetStats(); 
  }

  public double totalStateTime(ConveyorSimpleStationState state, TimeUnits units)
  {
    // Both state statistics return 0 before a station is attached, instead of failing.
    return (engineStation == null) ? 0 : engineStation.totalStateTime(state, units);
  }

  public double meanStateTime(ConveyorSimpleStationState state, TimeUnits units)
  {
    return (engineStation == null) ? 0 : engineStation.meanStateTime(state, units);
  }
  // </editor-fold>

  public boolean isCustomizeResourceChoice()
  {
    return customizeResourceChoice;
  }

  public boolean getResourceChoiceCondition(T agent, List<T> group, Agent station, Object pool)
  {
    // The pool arrives as Object and is cast to ResourcePool, so any other type throws
    // ClassCastException before the condition runs.
    return resourceChoiceCondition(agent, group, station, (ResourcePool)pool);
  }

  public void setProcessingMode(ConveyorSimpleStationProcessingMode mode)
  {
    set_processingMode(mode);
  }

  public ConveyorSimpleStationProcessingMode getProcessingMode()
  {
    return processingMode;
  }
  
  public boolean isProcessing(Agent agent)
  {
    return (engineStation == null) ? false : engineStation.canEnter(agent);
  }
  
  public void stopProcess(Agent agent)
  {
    if (engineStation != null)
      engineStation.enterAgent(agent);
  }

  /**
   * Casts to ConveyorSimpleStation, so any other markup throws ClassCastException. attachToMarkup,
   * setCapacity and getAgent read the stored markup later.
   */
  public void setMarkup(AbstractMarkup markup)
  {
    this.markupStation = (ConveyorSimpleStation)markup;
  }

  public AbstractMarkup getMarkup()
  {
    return markupStation;
  }

  /**
   * Does nothing once an engine station is attached. Otherwise it reports an error when no markup
   * was given, then asks the startup configuration's markup activator to activate the markup
   * station.
   */
  void attachToMarkup()
  {
    if (this.engineStation == null)
    {
      if (markupStation == null)
      {
        this.error("Internal error: markup is not ready yet!");
      }
      
      AgentUtils.getStartupConf(this).getMarkupActivator().activate(markupStation);
    }
  }

  public double getStatisticsStartTime()
  {
    return statisticsStartTime;
  }

  /**
   * Nothing is logged to the database, whatever the logging type.
   */
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType loggingType) { return false; }

  /**
   * A single view area named [Origin], at 0,0, 1000 wide and 600 high.
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> result)
  {
    // A null map still counts this area, so the result is this class's one area plus the
    // superclass count, for example 1 + 2 = 3.
    if( result != null )
    {
      result.put("_origin_VA",_origin_VA);
    }
    return 1 + super.getViewAreas(result);
  }
  /**
  * Indicates whether a public presentation (that is - the view of the agent from within its parent)
  * has been defined
  */
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined()
  {
    return false;
  }

  /**
  * Checks the visibility of the embedded agent.
  */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent)
  {
    return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
  }

  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;

  /**
   * Level presentation definition - element descriptors initialization
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    // Adds no elements, so the default level stays empty.
    defaultLevel.addAll(new LevelElement[0]);
  }
  
  /**
   * Called after the levels are created
   */
  @MireMexInternalCodegenAPI
  private void onLevelsCreated() {
  }
  
  public Level[] getLevels() {
    return levels;
  }
  
  protected Level defaultLevel;
  
  /**
   * Called before the level elements are added
   */
  @MireMexInternalCodegenAPI
  private void onPresentationCreated() {
  }

  /**
   * Called at the end of doCreate
   */
  @MireMexInternalCodegenAPI
  private void onCreateComplete() {
  }

  /**
   * Builds the only level, which getLevels returns and doCreate initializes and wraps. It must run
   * before doCreate, since doCreate dereferences defaultLevel.
   */
  private void createLevels() {
    // Must be called before onLevelsCreated
    defaultLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new Level[]{ defaultLevel };
    onLevelsCreated();
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationGroup;
  }
  
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsGroup;
  }
  

  /**
   * Builds the level structure right after super, so defaultLevel exists before doCreate.
   */
  public ConveyorSimpleStationDescriptor(Engine engine, Agent owner, AgentList<? extends ConveyorSimpleStationDescriptor> agentList)
  {
    super(engine, owner, (AgentList)agentList);
  
    initStructure();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    // Re-runs onStructureReady after an owner change, without rebuilding the levels.
    super.onOwnerChanged_xjal();
    onStructureReady();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    // Rebuilds the levels after the base structure is instantiated, replacing defaultLevel and
    // levels with new objects.
    super.instantiateBaseStructure_xjal();
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    createLevels();
    onStructureReady();
  }
  
  @MireMexInternalCodegenAPI
  private void onStructureReady() {
  }

  /**
   * Does not call initStructure, so defaultLevel stays null until instantiateBaseStructure_xjal
   * runs. A doCreate before that would hit a null level.
   */
  public ConveyorSimpleStationDescriptor()
  {
    super();
  
  }
  /**
   * Calls markParametersAreSet, then writes the fields directly, so no on...Changed hook or
   * onChange runs for these initial values.
   */
  @SuppressWarnings("all")
  public ConveyorSimpleStationDescriptor(ConveyorSimpleStationDelayType delayType, int capacity, ConveyorSimpleStationProcessingMode processingMode, ConveyorSimpleStationLoadingMode loadingMode, boolean useResources, boolean seizeFromOnePool, Seize.DestinationType resourceDestinationType, boolean customizeResourceChoice)
  {
    this();
  
    markParametersAreSet();
  
    this.delayType = delayType;
    this.capacity = capacity;
    this.processingMode = processingMode;
    this.loadingMode = loadingMode;
    this.useResources = useResources;
    this.seizeFromOnePool = seizeFromOnePool;
    this.resourceDestinationType = resourceDestinationType;
    this.customizeResourceChoice = customizeResourceChoice;
  }


  @Override
  @MireMexInternalCodegenAPI
  public void doCreate()
  {
    // Order matters here. The statistics start time is taken first, level elements are added
    // before defaultLevel.initialize, and the presentation group wraps the level after it is
    // initialized. The model elements group gets no extra shapes and zero icon offsets.
    super.doCreate();
  
    initStatisticsStartTime();
  
    onPresentationCreated();
    addLevelElements();
    defaultLevel.initialize(  );
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0, 0.0, 0,
      new Object[]{
      defaultLevel
    }
    );
    modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleStationDescriptor.icon", "modelElementDescriptors"), new Object[]{
    }
    );
    modelElementsGroup.setIconOffsets(0
    , 0
    );
  
    // Initial conditions are set up only after both presentation groups exist.
    setupInitialConditions_xjal(ConveyorSimpleStationDescriptor.class);
  
    onCreateComplete();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void doStart()
  {
    super.doStart();
  
  }
  
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal()
  {
    // Resets the statistics start time to the current model time without touching the
    // presentation.
    initStatisticsStartTime();
  }
  
  @MireMexInternalCodegenAPI
  private void initStatisticsStartTime()
  {
    // time(SECOND) gives the current model time in seconds, for example 30 after thirty seconds of
    // run.
    statisticsStartTime = time(SECOND );
  }

  @Override
  public AgentList<? extends ConveyorSimpleStationDescriptor> getPopulation() {
    // Only narrows the return type by casting the inherited result. agentsInRange does the same.
    return (AgentList<? extends ConveyorSimpleStationDescriptor>) super.getPopulation();
  }

  @Override
  public List<? extends ConveyorSimpleStationDescriptor> agentsInRange(double range) {
    return (List<? extends ConveyorSimpleStationDescriptor>) super.agentsInRange(range);
  }
}
