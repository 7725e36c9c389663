/*
 * Turns each agent that enters through the in port into an amount of fluid that leaves through the
 * out port, using four embedded blocks wired in doCreate: queue, hold, sink and fluidSource. The
 * queue's onEnter calls injectAgentFluid, which asks fluidInAgent for the amount, checks it and
 * injects it into fluidSource. The hold starts blocked, so the agent stays in the queue until
 * fluidSource reports empty; then onFluidSourceEmpty calls onAgentDone and unblocks the hold, and
 * the agent goes on to the sink. Parameter setters store the value, push it into the embedded
 * block and call onChange. The shapes redraw each frame from amount(), amountInAgent and the
 * output port's rate.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StorageTank;
import com.miremex.engine.markup.StorageTankDataSource;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.Sink;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts each agent arriving at the "in" port into an amount of fluid that is released
 * through the "out" port. The agent stays in the block until its fluid has been released,
 * then it is disposed.
 */
public class AgentToFluid<T extends Agent>  extends BlockWithAmountUnits implements StorageTankDataSource{
  // -------------- Parameters --------------
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
  public double rate;

  /**
   * Copied into fluidSource.customPriority by configureFluidSource at creation, and again by
   * set_customPriority each time it changes.
   */
  public boolean customPriority;

  //MireMex: {CustomDoc: priorityOutCustom}
  //--------------------------------
  //Custom priority of the block's output, passed to the embedded fluid source.
  //--------------------------------
  public int priorityOutCustom;

  /**
   * Read only by injectAgentFluid, at each custom-batch injection. When true, the color comes from
   * batchColor(agent, batch); otherwise it comes from ColorPalette.colorForBatch(batch).
   */
  public boolean customBatchColor;

  //MireMex: {CustomDoc: agentLocation}
  //--------------------------------
  //Location where the agent is shown while it stays in the block.
  //--------------------------------
  public AnimationStaticLocationProvider agentLocation;

  //MireMex: {CustomDoc: storageTank}
  //--------------------------------
  //The level element whose level shows the amount of fluid currently in the block.
  //--------------------------------
  public StorageTank storageTank;

  /**
   * Mirrored into fluidSource.showBatchesInFlowchart, at creation and by
   * set_showBatchesInFlowchart.
   */
  public boolean showBatchesInFlowchart;
// ----------------------------------------------------------------------------------


@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
  public double fluidInAgent (T agent)
  {
    // Default amount for every agent, in cubic meters. An override can return a per-agent amount.
    // injectAgentFluid checks the result with checkPositiveValue and checkNotTinySmall before
    // injecting it.
    return 100.0;
  }

  /**
   * Converts the cubic-meter result of fluidInAgent(agent) into the requested units. The
   * one-argument form stays the single source of the amount.
   */
  public final double fluidInAgent (T agent, AmountUnits amountUnits)
  {
    return CUBIC_METER.convertTo(fluidInAgent(agent), amountUnits);
  }
/**
 * Units in which fluidInAgent's code returns its value. The getter below returns the same
 * CUBIC_METER, so converting between the two is an identity. onFluidSourceEmpty,
 * defaultAmountType, getAmountUnits2 and the onDestroy logging all read it.
 */
@MireMexInternalCodegenAPI
  public AmountUnits getUnitsForCodeOf_fluidInAgent()
  {
    return CUBIC_METER;
  }

@MireMexInternalCodegenAPI
  public AmountUnits getUnitsOf_fluidInAgent()
  {
    return CUBIC_METER;
  }

/**
 * Default flow rate of 1.0 in cubic meters per second, assigned by setParametersToDefaultValues.
 */
@MireMexInternalCodegenAPI
  public double _rate_DefaultValue_xjal()
  {
    return 1.0;
  }

  
/**
 * Returns the stored rate converted from cubic meters per second into the requested flow units.
 */
public double rate (FlowRateUnits units)
  {
    return CUBIC_METER_PER_SECOND.convertTo(rate, units);
  }

  /**
   * Converts into cubic meters per second first, then goes through set_rate, so the equality
   * check, the push to fluidSource and onChange still apply.
   */
  public void set_rate (double rate, FlowRateUnits units)
  {
    set_rate(units.convertTo(rate, CUBIC_METER_PER_SECOND));
  }

  /**
   * The value is compared to the current field, so an unchanged value neither reaches fluidSource
   * nor triggers onChange. The field is assigned before applyRateToSource runs, because that hook
   * reads this.rate and not its argument.
   */
  public void set_rate (double value)
  {
    if(value == rate) {
        return;
      }
    double old=rate;
    rate=value;
    applyRateToSource(old);
    onChange();
  }

  /**
   * Re-pushes the current rate to fluidSource without the equality check in set_rate and without
   * calling onChange.
   */
  protected void applyRate()
  {
    applyRateToSource(rate);
  }
/**
 * Forwards this.rate to the embedded source, so fluidSource must already exist.
 * createEmbeddedObjects makes it before any setter can be used on a constructed block.
 */
@MireMexInternalCodegenAPI
  protected void applyRateToSource(double old)
  {
    fluidSource.set_rate(this.rate);
  }

@MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsForCodeOf_rate()
  {
    return CUBIC_METER_PER_SECOND;
  }

@MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsOf_rate()
  {
    return CUBIC_METER_PER_SECOND;
  }

/**
 * Default for customPriority, assigned by setParametersToDefaultValues.
 */
@MireMexInternalCodegenAPI
  public boolean _customPriority_DefaultValue_xjal()
  {
    return false;
  }

  
/**
 * Same steps as set_rate: skip when equal, store, push to fluidSource, then onChange.
 */
public void set_customPriority (boolean value)
  {
    if(value == customPriority) {
        return;
      }
    boolean old=customPriority;
    customPriority=value;
    applyCustomPriorityToSource(old);
    onChange();
  }

  protected void applyCustomPriority()
  {
    applyCustomPriorityToSource(customPriority);
  }
@MireMexInternalCodegenAPI
  protected void applyCustomPriorityToSource(boolean old)
  {
    // Reads the field after the setter has assigned it, so fluidSource gets the new flag.
    fluidSource.set_customPriority(this.customPriority);
  }

/**
 * Default output priority of 1, used when customPriority is on and nothing else was set.
 */
@MireMexInternalCodegenAPI
  public int _priorityOutCustom_DefaultValue_xjal()
  {
    return 1;
  }

  
/**
 * Skips the push when the int is unchanged; otherwise stores it, forwards it to fluidSource and
 * calls onChange.
 */
public void set_priorityOutCustom (int value)
  {
    if(value == priorityOutCustom) {
        return;
      }
    int old=priorityOutCustom;
    priorityOutCustom=value;
    applyPriorityOutCustomToSource(old);
    onChange();
  }

  protected void applyPriorityOutCustom()
  {
    applyPriorityOutCustomToSource(priorityOutCustom);
  }
@MireMexInternalCodegenAPI
  protected void applyPriorityOutCustomToSource(int old)
  {
    fluidSource.set_priorityOutCustom(this.priorityOutCustom);
  }

/**
 * Chooses the injection path per agent. When it returns false (the default), injectAgentFluid
 * calls the plain inject(amount). When it returns true, customBatch and a color are passed along.
 */
public boolean modeBatchCustom (T agent)
  {
    return false;
  }

/**
 * Default batch key for a custom batch: the agent's toString(). Two agents with equal strings
 * therefore share a batch key.
 */
public Object customBatch (T agent)
  {
    return agent.toString();
  }

@MireMexInternalCodegenAPI
  public boolean _customBatchColor_DefaultValue_xjal()
  {
    return false;
  }

  
/**
 * Stores the flag and calls onChange. The apply hook pushes nothing, because injectAgentFluid
 * reads customBatchColor directly at each injection.
 */
public void set_customBatchColor (boolean value)
  {
    if(value == customBatchColor) {
        return;
      }
    boolean old=customBatchColor;
    customBatchColor=value;
    applyCustomBatchColorToSource(old);
    onChange();
  }

  protected void applyCustomBatchColor()
  {
    applyCustomBatchColorToSource(customBatchColor);
  }
@MireMexInternalCodegenAPI
  protected void applyCustomBatchColorToSource(boolean old)
  {
  }

/**
 * Default color for a custom batch. It is consulted only when modeBatchCustom(agent) and
 * customBatchColor are both true.
 */
public Color batchColor (T agent, Object batch)
  {
    return UtilitiesColor.deepSkyBlue;
  }

/**
 * A null default leaves the queue's entityLocation null until a location is set.
 */
@MireMexInternalCodegenAPI
  public AnimationStaticLocationProvider _agentLocation_DefaultValue_xjal()
  {
    return null;
  }

  
/**
 * Compares by reference, so assigning the same provider object again does nothing.
 */
public void set_agentLocation (AnimationStaticLocationProvider value)
  {
    if(value == agentLocation) {
        return;
      }
    AnimationStaticLocationProvider old=agentLocation;
    agentLocation=value;
    applyAgentLocationToQueue(old);
    onChange();
  }

  protected void applyAgentLocation()
  {
    applyAgentLocationToQueue(agentLocation);
  }
@MireMexInternalCodegenAPI
  protected void applyAgentLocationToQueue(AnimationStaticLocationProvider old)
  {
    // Uses the queue's setter so a running queue picks up the new location. At creation,
    // configureQueue assigns queue.entityLocation directly instead.
    this.queue.set_entityLocation(agentLocation);
  }

@MireMexInternalCodegenAPI
  public StorageTank _storageTank_DefaultValue_xjal()
  {
    return null;
  }

  
/**
 * Compares by reference; a different tank is stored and then bound through bindStorageTank.
 */
public void set_storageTank (StorageTank value)
  {
    if(value == storageTank) {
        return;
      }
    StorageTank old=storageTank;
    storageTank=value;
    bindStorageTank(old);
    onChange();
  }

  protected void applyStorageTank()
  {
    bindStorageTank(storageTank);
  }
@MireMexInternalCodegenAPI
  protected void bindStorageTank(StorageTank oldTank)
  {
    // Registers this block as the tank's StorageTankDataSource, so the tank reads getCapacity,
    // numberOfBatches, getBatchSize and getBatchColor from here. A null tank is skipped.
    if (storageTank != null) {
        storageTank.setDataSource(this);
      }
  }

/**
 * Default is true, so the source shows its batches in the flowchart unless this is turned off.
 */
@MireMexInternalCodegenAPI
  public boolean _showBatchesInFlowchart_DefaultValue_xjal()
  {
    return true;
  }

  
/**
 * Skips when unchanged; otherwise stores the flag, mirrors it into fluidSource and calls onChange.
 */
public void set_showBatchesInFlowchart (boolean value)
  {
    if(value == showBatchesInFlowchart) {
        return;
      }
    boolean old=showBatchesInFlowchart;
    showBatchesInFlowchart=value;
    applyShowBatchesToSource(old);
    onChange();
  }

  protected void applyShowBatchesInFlowchart()
  {
    applyShowBatchesToSource(showBatchesInFlowchart);
  }
@MireMexInternalCodegenAPI
  protected void applyShowBatchesToSource(boolean old)
  {
    fluidSource.set_showBatchesInFlowchart(showBatchesInFlowchart);
  }

/**
 * Hook called first in injectAgentFluid, before fluidInAgent(agent) is evaluated. Anything it sets
 * on the agent can therefore affect the amount.
 */
public void onEnter (T agent)
  {
  }

/**
 * Hook called from onFluidSourceEmpty while the agent is still in the queue and the hold is still
 * blocked. The amount is the one computed at injection, reported in fluidInAgent's code units.
 */
public void onAgentDone (T agent, double totalFluidAmountCubicMeters)
  {
  }

/**
 * Hook relayed from the embedded source's onRateChange through onFluidSourceRateChange.
 */
public void onRateChange (double newRate)
  {
  }

  /**
   * Writes the fields directly and bypasses the setters, so nothing reaches the embedded blocks
   * and onChange is not called. The configure methods in doCreate later copy these values into the
   * queue and the fluid source.
   */
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    this.rate=_rate_DefaultValue_xjal();
    this.customPriority=_customPriority_DefaultValue_xjal();
    this.priorityOutCustom=_priorityOutCustom_DefaultValue_xjal();
    this.customBatchColor=_customBatchColor_DefaultValue_xjal();
    this.agentLocation=_agentLocation_DefaultValue_xjal();
    this.storageTank=_storageTank_DefaultValue_xjal();
    this.showBatchesInFlowchart=_showBatchesInFlowchart_DefaultValue_xjal();
  }

  /**
   * With callSetter true, the set_ method runs: equality skip, push to embedded blocks, onChange.
   * With false, only the field is written. Numeric parameters are cast to Number, so an Integer 2
   * for rate becomes 2.0. A null Boolean fails when unboxed, and a value of the wrong type throws
   * ClassCastException. Unknown names go to the superclass.
   */
  public boolean setParameter(String name, Object value, boolean callSetter) {
    switch (name) {
      case "rate": {
          if(callSetter) {
              this.set_rate(((Number)value).doubleValue());
            }
          else {
              this.rate=((Number)value).doubleValue();
            }
          return true;
        }
      case "customPriority": {
          if(callSetter) {
              this.set_customPriority((Boolean)value);
            }
          else {
              this.customPriority=(Boolean)value;
            }
          return true;
        }
      case "priorityOutCustom": {
          if(callSetter) {
              this.set_priorityOutCustom(((Number)value).intValue());
            }
          else {
              this.priorityOutCustom=((Number)value).intValue();
            }
          return true;
        }
      case "customBatchColor": {
          if(callSetter) {
              this.set_customBatchColor((Boolean)value);
            }
          else {
              this.customBatchColor=(Boolean)value;
            }
          return true;
        }
      case "agentLocation": {
          if(callSetter) {
              this.set_agentLocation((AnimationStaticLocationProvider)value);
            }
          else {
              this.agentLocation=(AnimationStaticLocationProvider)value;
            }
          return true;
        }
      case "storageTank": {
          if(callSetter) {
              this.set_storageTank((StorageTank)value);
            }
          else {
              this.storageTank=(StorageTank)value;
            }
          return true;
        }
      case "showBatchesInFlowchart": {
          if(callSetter) {
              this.set_showBatchesInFlowchart((Boolean)value);
            }
          else {
              this.showBatchesInFlowchart=(Boolean)value;
            }
          return true;
        }
      default: {
          return super.setParameter(name,value,callSetter);
        }
    }
  }

  /**
   * This method's own type variable T shadows the class's T. Primitives are boxed and cast
   * unchecked, so asking for the wrong type fails only at the caller's assignment, with
   * ClassCastException.
   */
  public <T>T getParameter(String name) {
    switch (name) {
      case "rate": {
          return (T)((Double)rate);
        }
      case "customPriority": {
          return (T)((Boolean)customPriority);
        }
      case "priorityOutCustom": {
          return (T)((Integer)priorityOutCustom);
        }
      case "customBatchColor": {
          return (T)((Boolean)customBatchColor);
        }
      case "agentLocation": {
          return (T)agentLocation;
        }
      case "storageTank": {
          return (T)storageTank;
        }
      case "showBatchesInFlowchart": {
          return (T)((Boolean)showBatchesInFlowchart);
        }
      default: {
          return super.getParameter(name);
        }
    }
  }

/**
 * Static, so one name array is shared by every instance of this class. It is built on first use.
 */
@MireMexInternalCodegenAPI
  private static String[] cachedParameterNames;

  /**
   * The superclass's names come first, followed by this block's seven parameters in fixed order.
   * After the first call, every caller gets the same cached array object.
   */
  public String[] getParameterNames() {
    if (cachedParameterNames == null) {
      List<String> ownList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      ownList.add("rate");
      ownList.add("customPriority");
      ownList.add("priorityOutCustom");
      ownList.add("customBatchColor");
      ownList.add("agentLocation");
      ownList.add("storageTank");
      ownList.add("showBatchesInFlowchart");
      cachedParameterNames=ownList.toArray(new String[ownList.size()]);
    }
    return cachedParameterNames;
  }
/**
 * Built once when the class is initialised and shared by all instances through
 * getElementDesciptors.
 */
@MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors5=createElementDescriptors(AgentToFluid.class);
@MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors()
  {
    return elementDescriptors5;
  }

  
//MireMex: {CustomDoc: queue}
  //Queue that holds the agent while its fluid is being released.
    //--------------------------------
  public Queue<T> queue;

  
//MireMex: {CustomDoc: sink}
  //Disposes the agents once their fluid has been released.
    //--------------------------------
  public Sink<Agent> sink;

  
//MireMex: {CustomDoc: hold}
  //Hold that keeps the agent in the queue until its fluid has been released.
    //--------------------------------
  public Hold<Agent> hold;

  
//MireMex: {CustomDoc: fluidSource}
  //Fluid source that releases the fluid of the current agent into the network.
    //--------------------------------
  public FluidSource fluidSource;

  /**
   * Amount of the current agent in cubic meters, stored at injection. doCreate and
   * setupPlainVariables_xjal reset it to 0. It is not cleared when the agent leaves, which is why
   * totalAmountInAgent checks queue.size() before returning it.
   */
  private double amountInAgent;

@MireMexInternalCodegenAPI
  protected static final int SLOT_0=0;

  /**
   * The anonymous subclass turns off database logging and routes the queue's onEnter into
   * injectAgentFluid. This is the point where each arriving agent starts being converted.
   */
  protected Queue<T> createQueue() {
    return new Queue<T>(getEngine(), this, null) {
@MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType logType){
    return false;
  }

      public void onEnter(T agent) {
        AgentToFluid.this.injectAgentFluid(this, agent);
      }
    };
  }

  private void configureQueue(Queue<T> queue,TableInput tableInput) {
    // Capacity 1 lets the rest of the class treat queue.get(0) as the agent whose fluid is being
    // released and keep one amountInAgent. The location comes from this block's parameter; the
    // other settings take the queue's own defaults.
    queue.capacity=1;
    queue.maximumCapacity=queue._maximumCapacity_DefaultValue_xjal();
    queue.entityLocation=agentLocation;
    queue.queuing=queue._queuing_DefaultValue_xjal();
    queue.enableTimeout=queue._enableTimeout_DefaultValue_xjal();
    queue.enablePreemption=queue._enablePreemption_DefaultValue_xjal();
    queue.restoreEntityLocationOnExit=queue._restoreEntityLocationOnExit_DefaultValue_xjal();
    queue.forceStatisticsCollection=queue._forceStatisticsCollection_DefaultValue_xjal();
  }
@MireMexInternalCodegenAPI
  private void configureQueueSpeed(Queue<T> queue,TableInput tableInput) {
    queue.setSpeed(10.0, MPS);
  }
@MireMexInternalCodegenAPI
  protected static final int SLOT_2=2;

  /**
   * Sink subclass whose only change is turning off database logging; it receives agents from
   * hold.out.
   */
  protected Sink<Agent> createSink() {
    return new Sink<Agent>(getEngine(), this, null) {
@MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType logType){
    return false;
  }
};
  }

  private void configureSink(Sink<Agent> sink,TableInput tableInput) {
  }
@MireMexInternalCodegenAPI
  private void configureSinkSpeed(Sink<Agent> sink,TableInput tableInput) {
    sink.setSpeed(10.0, MPS);
  }
@MireMexInternalCodegenAPI
  protected static final int SLOT_3=3;

  /**
   * Hold subclass with database logging turned off; it sits between queue.out and sink.in.
   */
  protected Hold<Agent> createHold() {
    return new Hold<Agent>(getEngine(), this, null) {
@MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType logType){
    return false;
  }
};
  }

  private void configureHold(Hold<Agent> hold,TableInput tableInput) {
    // The hold starts blocked, so the agent in the queue cannot leave until onFluidSourceEmpty
    // unblocks it. In BLOCK_AFTER_N_ENTITIES mode it blocks itself again after the count taken
    // from its default, so the next agent waits for its own fluid.
    hold.mode=Hold.BLOCK_AFTER_N_ENTITIES;
    hold.nEntitiesForSelfBlock=hold._nEntitiesForSelfBlock_DefaultValue_xjal();
    hold.initiallyBlocked=true;
  }
@MireMexInternalCodegenAPI
  private void configureHoldSpeed(Hold<Agent> hold,TableInput tableInput) {
    hold.setSpeed(10.0, MPS);
  }
@MireMexInternalCodegenAPI
  protected static final int SLOT_4=4;

  /**
   * Reports cubic meters per second and cubic meters as its code units, matching this block's
   * units, so values pass between them without conversion. The empty and rate-change callbacks go
   * back to this block.
   */
  protected FluidSource createFluidSource() {
    return new FluidSource(getEngine(), this, null) {
@MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType logType){
    return false;
  }


@MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsForCodeOf_rate()
  {
    return CUBIC_METER_PER_SECOND;
  }


@MireMexInternalCodegenAPI
  public AmountUnits getUnitsForCodeOf_initialAmount()
  {
    return CUBIC_METER;
  }




      public void onEmpty() {
        AgentToFluid.this.onFluidSourceEmpty(this);
      }

      public void onRateChange(double newRate) {
        AgentToFluid.this.onFluidSourceRateChange(this, newRate);
      }
    };
  }

  private void configureFluidSource(FluidSource fluidSource,TableInput tableInput) {
    // The source starts with 0.0 and finite capacity, so it only ever holds what inject adds for
    // the current agent. Rate, priority and flowchart settings mirror this block. The batch
    // settings keep the source's defaults, because the batch is chosen here at each injection.
    fluidSource.maxRate=fluidSource._maxRate_DefaultValue_xjal();
    fluidSource.rate=rate;
    fluidSource.infiniteCapacity=false;
    fluidSource.initialAmount=0.0;
    fluidSource.customPriority=customPriority;
    fluidSource.priorityOutCustom=priorityOutCustom;
    fluidSource.modeBatchCustom=fluidSource._modeBatchCustom_DefaultValue_xjal();
    fluidSource.customBatch=fluidSource._customBatch_DefaultValue_xjal();
    fluidSource.customBatchColor=fluidSource._customBatchColor_DefaultValue_xjal();
    fluidSource.storageTank=fluidSource._storageTank_DefaultValue_xjal();
    fluidSource.showBatchesInFlowchart=showBatchesInFlowchart;
  }
@MireMexInternalCodegenAPI
  private void configureFluidSourceNoop(FluidSource fluidSource,TableInput tableInput) {
  }

  /**
   * Order matters: onEnter runs before the amount is read, and the amount is checked before
   * inject. Example: if modeBatchCustom returns true and customBatchColor is false, the default
   * customBatch gives agent.toString() as the batch, and ColorPalette.colorForBatch picks the
   * color. If modeBatchCustom returns false, only the amount is injected.
   */
  private void injectAgentFluid (Queue<T> queue_,T agent) {
    onEnter(agent);
    {
      amountInAgent=fluidInAgent(agent);
      fluidSource.checkPositiveValue("fluidInAgent()",amountInAgent);
      fluidSource.checkNotTinySmall("fluidInAgent()",amountInAgent);
      if(modeBatchCustom(agent)) {
          Object batch=customBatch(agent);
          Color color;
          if(customBatchColor) {
              color=batchColor(agent,batch);
            }
          else {
              color=ColorPalette.colorForBatch(batch);
            }
          fluidSource.inject(amountInAgent,batch,color);
        }
      else {
          fluidSource.inject(amountInAgent);
        }
    }
  }

  /**
   * The queue holds this agent until the hold is unblocked, so queue.get(0) is the agent whose
   * fluid just ran out. onAgentDone runs before unblock. Example: with the default 100 m³,
   * CUBIC_METER to CUBIC_METER leaves 100, so onAgentDone receives 100.0.
   */
  private void onFluidSourceEmpty (FluidSource source_) {
    onAgentDone(queue.get(0),CUBIC_METER.convertTo(amountInAgent,getUnitsForCodeOf_fluidInAgent()));
    hold.unblock();
  }

  /**
   * Passes the source's new rate unchanged to this block's onRateChange hook.
   */
  private void onFluidSourceRateChange (FluidSource fluidsource_,double rate_) {
    onRateChange(rate_);
  }

  
/**
 * Builds a multi-line status: input count, output rate, amount passed, priority, desired rate and
 * content. The batch and agent lines are added only while an agent is in the queue, since
 * queue.get(0) needs one.
 */
public String toString() {
    String s = getFullName() + " - " + "AgentToFluid" + "\n";
    s+="in count = "+queue.in.count()+"\n";
    s+="out: Rate = "+formatFlowRateUnits(fluidSource.out.rate(),getFlowRateUnits())+"\n";
    s+="  Amount passed = "+formatAmountUnits(fluidSource.out.amountPassed(),getAmountUnits2())+"\n";
    s+="  Priority = "+fluidSource.getPortPriority(fluidSource.out)+"\n";
    s+="Desired output rate = "+formatFlowRateUnits(rate,getFlowRateUnits())+"\n";
    s+="Contains fluid: "+formatAmountUnits(amount(),getAmountUnits2())+"\n";
    if(queue.size() > 0) {
        s+="Batch: "+fluidSource.out.batch()+"\n";
        s+="Total amount in agent: "+formatAmountUnits(amountInAgent,getAmountUnits2())+"\n";
        s+="Agent:"+"\n";
        s+="  "+queue.get(0)+"\n";
      }
    return s;
  }

  
/**
 * Total fluid that has left the embedded source, in its code units (cubic meters).
 */
public double amountPassed () {
    return fluidSource.amountPassed();
  }

  
/**
 * Fluid still inside the embedded source, that is, what is left of the current agent's amount.
 */
public double amount () {
    return fluidSource.amount();
  }

  
/**
 * Returns 0.0 when the queue is empty, because amountInAgent still holds the previous agent's
 * value at that point.
 */
public double totalAmountInAgent () {
    if(queue.size() > 0) {
        return amountInAgent;
      }
    else {
        return 0.0;
      }
  }

  
/**
 * Returns null when no agent is in the block; otherwise the single queued agent.
 */
public T agent () {
    if(queue.size() == 0) {
        return null;
      }
    else {
        return queue.get(0);
      }
  }

  
public double amount (AmountUnits amountUnits) {
    return fluidSource.amount(amountUnits);
  }

  
public double amountPassed (AmountUnits amountUnits) {
    return fluidSource.amountPassed(amountUnits);
  }

  
/**
 * checkAmountType rejects units whose amount type does not fit this block. The cubic-meter total,
 * or 0.0 with no agent, is then converted into those units.
 */
public double totalAmountInAgent (AmountUnits amountUnits) {
    checkAmountType(amountUnits.getAmountType());
    return CUBIC_METER.convertTo(totalAmountInAgent(),amountUnits);
  }

  @Override
  AmountType defaultAmountType() {
    AmountType type = getUnitsForCodeOf_fluidInAgent().getAmountType();
    checkCompatible(type, getUnitsForCodeOf_rate().getAmountUnits().getAmountType());
    return type;
  }

  
/**
 * Actual current outflow as reported by the embedded source. It can differ from the desired rate
 * parameter.
 */
public double currentRate () {
    return fluidSource.currentRate();
  }

  
public double currentRate (FlowRateUnits flowRateUnits) {
    return fluidSource.currentRate(flowRateUnits);
  }

  @Override
  FlowRateUnits getFlowRateUnits() {
    return getUnitsForCodeOf_rate();
  }

  @Override
  AmountUnits getAmountUnits2() {
    return getUnitsForCodeOf_fluidInAgent();
  }
@MireMexInternalAPI
  public double getCapacity() {
    return amountInAgent;
  }
@MireMexInternalAPI
  public int numberOfBatches() {
    return (amount() > 0.0 ? 1 : 0);
  }
@MireMexInternalAPI
  public double getBatchSize(int index) {
    return amount();
  }
@MireMexInternalAPI
  public Color getBatchColor(int index) {
    return (amount() > 0.0 ? fluidSource.getBatchColor(0) : null);
  }
@MireMexInternalAPI
  public double getProcessingProgress() {
    return 0.0;
  }

  
/**
 * Resets statistics of the fluid source and the queue. The hold and sink are not included.
 */
public void resetStats() {
    fluidSource.resetStats();
    queue.resetStats();
  }
@MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }
@MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent element) {
    return super.isEmbeddedAgentPresentationVisible(element);
  }

  protected ShapeGroup outputArrowGroup;

  
protected ShapeGroup counterGroup;

  
protected ShapeGroup indicatorGroup;

  
private Level[] levels5;

  
/**
 * Mapped onto fluidSource.out in doCreate, so fluid leaving the embedded source leaves this block
 * here.
 */
public Port<Object,Object> out=new Port(this);

  
/**
 * Mapped onto queue.in in doCreate, so agents arriving here enter the embedded queue and its
 * onEnter hook.
 */
public FlowchartMappedPort in=new FlowchartMappedPort(this);

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_5=5;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_6=6;

  
/**
 * Vertices of the five-point inputArrow polyline, relative to its position.
 */
@MireMexInternalCodegenAPI
  protected static final double[] bodyXPoints() {return new double[]{0.0,0.0,40.0,40.0,30.0};}
@MireMexInternalCodegenAPI
  protected static final double[] bodyYPoints() {return new double[]{0.0,30.0,30.0,10.0,0.0};}
@MireMexInternalCodegenAPI
  protected static final double[] bodyZeroPoints() {return new double[]{0.0,0.0,0.0,0.0,0.0};}

  
@MireMexInternalCodegenAPI
  protected static final Font labelFont=new Font( "SansSerif",Font.PLAIN,10);

  
protected ShapePolyLine inputArrow;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_7=7;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_8=8;

  
protected ShapeText amountText;

  
protected ShapeText rateText;

  
protected ShapeText countText;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_9=9;

  
protected ShapeRectangle queueRectangle;

  
protected ShapeRectangle amountRectangle;

  
protected ShapeRectangle fillLevelRectangle;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_10=10;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_11=11;

  
/**
 * Vertices of the three-point toggleArrow polyline.
 */
@MireMexInternalCodegenAPI
  protected static final double[] triangleXPoints() {return new double[]{0.0,10.0,10.0};}
@MireMexInternalCodegenAPI
  protected static final double[] triangleYPoints() {return new double[]{0.0,10.0,0.0};}
@MireMexInternalCodegenAPI
  protected static final double[] triangleZeroPoints() {return new double[]{0.0,0.0,0.0};}

  
protected ShapePolyLine toggleArrow;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_12=12;

  
protected ShapeLine outputLine;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_13=13;

  
protected ShapeLine arrowLineLeft;

  
protected ShapeLine arrowLineRight;

  
/**
 * Nine control points for flowCurve, drawn from its position.
 */
@MireMexInternalCodegenAPI
  protected static final double[] curveXPoints() {return new double[]{0.0,0.0,-7.0,0.0,7.0,0.0,0.0,0.0,2.0};}
@MireMexInternalCodegenAPI
  protected static final double[] curveYPoints() {return new double[]{0.0,0.0,11.0,11.0,11.0,0.0,0.0,-3.333,-2.333};}
@MireMexInternalCodegenAPI
  protected static final double[] curveZeroPoints() {return new double[]{0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};}

  
protected ShapeCurve flowCurve;

  
@MireMexInternalCodegenAPI
  protected static final Font counterFontLeft=labelFont;

  
@MireMexInternalCodegenAPI
  protected static final Font counterFontRight=labelFont;

  
@MireMexInternalCodegenAPI
  protected static final Font largeFont=new Font( "SansSerif",Font.PLAIN,12);

  
@MireMexInternalCodegenAPI
  protected static final Font captionFont=largeFont;

  
protected static final Color queueFillColor=new Color( -8740391,true);

  
protected static final Color amountFillColor=new Color( -11051052,true);

  
protected static final Color fillLevelColor=new Color( -11051052,true);

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_14=14;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_15=15;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_16=16;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_17=17;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_18=18;

  
protected ShapeOval errorIndicator;

  
protected ShapeOval overflowIndicator;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_19=19;

  
protected ShapeLine batchesSeparator;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_20=20;

  
protected ShapeText batchesTitle;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_21=21;

  
protected ShapeLine animationSeparator;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_22=22;

  
protected ShapeText animationTitle;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_23=23;

  
@MireMexInternalCodegenAPI
  protected static final int SLOT_24=24;

  /**
   * Hidden level holding the section separators and titles; doCreate initialises it and
   * presentationGroup contains it.
   */
  protected Level level4;
@MireMexInternalCodegenAPI
  private void addLevelElements3 () {
    level4.addAll(new LevelElement[]{batchesSeparator,batchesTitle,animationSeparator,animationTitle});
  }

  // Clicking the counters hides them; clicking the small arrow toggles them.
  @Override
@MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int replicaIndex, double clickX, double clickY) {
    // Returning true for SLOT_2 (inputArrow) reports the click as handled without any action. The
    // counter and toggle cases fall through to return false after changing visibility. Other ids
    // go to the superclass.
    switch (shapeId) {
      case SLOT_2: {
          return true;
        }
      case SLOT_6: {
          setCountersVisible(false);
          break;
        }
      case SLOT_10: {
          if(!isCountersVisible()) {
              setCountersVisible(true);
              break;
            }
          setCountersVisible(false);
          break;
        }
      default: {
          return super.onShapeClick(shapeId, replicaIndex, clickX, clickY);
        }
    }
    return false;
  }

@MireMexInternalCodegenAPI
  private void updateAmountText(ShapeText amountText_) {
    amountText_.setY(-27.0);
    amountText_.setText(amount());
  }

@MireMexInternalCodegenAPI
  private void updateRateText(ShapeText rateText_) {
    rateText_.setX(41.0);
    rateText_.setY(0.0);
    rateText_.setText(fluidSource.out.rate());
  }

@MireMexInternalCodegenAPI
  private void updateCountText(ShapeText countText_) {
    countText_.setX(-1.0);
    countText_.setY(0.0);
    countText_.setText(in.count());
  }

@MireMexInternalCodegenAPI
  private void updateCounterGroupVisibility(ShapeGroup counterGroup_) {
    counterGroup_.setVisible(isCountersVisible());
  }

@MireMexInternalCodegenAPI
  private void updateQueueRectangleColor(ShapeRectangle queueRectangle_) {
    queueRectangle_.setFillColor(queue.in.count() == 0 ? ColorPalette.silver : queue.size()>0 ? ColorPalette.darkBlue : ColorPalette.lightBlue);
  }

@MireMexInternalCodegenAPI
  private void updateAmountRectangleColor(ShapeRectangle amountRectangle_) {
    amountRectangle_.setFillColor(ColorPalette.colorFor(amount()>0 || amountPassed()>0));
  }

@MireMexInternalCodegenAPI
  private void updateFillLevelRectangle(ShapeRectangle fillLevelRectangle_) {
    fillLevelRectangle_.setWidth(zidz(30*amount(),amountInAgent));
    fillLevelRectangle_.setFillColor(fluidSource.flowColor());
  }

@MireMexInternalCodegenAPI
  private void updateToggleArrowColor(ShapePolyLine toggleArrow_) {
    toggleArrow_.setFillColor(ColorPalette.royalBlue);
  }

@MireMexInternalCodegenAPI
  private void updateOutputLineColor(ShapeLine outputLine_) {
    outputLine_.setColor(UtilitiesColor.white);
  }

@MireMexInternalCodegenAPI
  private void updateBubbleShape(ShapeOval bubbleShape_,int index_) {
    boolean flowing = fluidSource.out.rate()>0;
    bubbleShape_.setVisible(flowing);
    if (flowing) {
        bubbleShape_.setX(22+(index_*5+ColorPalette.phase(this,15))%15);
        bubbleShape_.setFillColor(ColorPalette.translucentWhite);
      }
  }

@MireMexInternalCodegenAPI
  protected ShapeOval createBubbleShape(int index) {
    return new ShapeOval(SHAPE_DRAW_2D,true,22.0,13.0,0.0,0.0,null,null,1.0,1.0,10.0,1.0,LINE_STYLE_SOLID);
  }

/**
 * Number of bubble replicas created by bubbleReplicas.createShapes in doCreate.
 */
@MireMexInternalCodegenAPI
  private int getBubbleReplication() {return 3;}

  protected ReplicatedShape<ShapeOval>bubbleReplicas;

@MireMexInternalCodegenAPI
  private void updateErrorIndicator(ShapeOval errorIndicator_) {
    boolean error = fluidSource.out.isError();
    errorIndicator_.setVisible(error);
    if (error) {
        errorIndicator_.setFillColor(ColorPalette.red);
      }
  }

@MireMexInternalCodegenAPI
  private void updateOverflowIndicator(ShapeOval overflowIndicator_) {
    boolean overflow = amount()>0 && rate>fluidSource.out.rate();
    overflowIndicator_.setVisible(overflow);
    if (overflow) {
        overflowIndicator_.setFillColor(ColorPalette.amber);
      }
  }

  
/**
 * Superclass levels followed by level4, combined in createLevels3.
 */
public Level[] getLevels() {
    return levels5;
  }

  
@MireMexInternalCodegenAPI
  private void createPresentationShapes  () {
    inputArrow=new ShapePolyLine(SHAPE_DRAW_2D,true,60.0,35.0,0.0,null,null,5,bodyXPoints(),bodyYPoints(),bodyZeroPoints(),true,10.0,1.0,LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick (double x_, double y_)
      {
        return AgentToFluid.this.onShapeClick(SLOT_2,0,x_,y_);
      }
    };
    amountText=new ShapeText(SHAPE_DRAW_2D,true,30.0,-1.0,0.0,0.0,UtilitiesColor.blue,"0",labelFont,ALIGNMENT_CENTER) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateAmountText(this);
        super.updateDynamicProperties();
      }
    };
    rateText=new ShapeText(SHAPE_DRAW_2D,true,22.0,1.0,0.0,0.0,UtilitiesColor.blue,"0",counterFontLeft,ALIGNMENT_LEFT) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateRateText(this);
        super.updateDynamicProperties();
      }
    };
    countText=new ShapeText(SHAPE_DRAW_2D,true,8.0,1.0,0.0,0.0,UtilitiesColor.blue,"0",counterFontRight,ALIGNMENT_RIGHT) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateCountText(this);
        super.updateDynamicProperties();
      }
    };
    queueRectangle=new ShapeRectangle(SHAPE_DRAW_2D,true,60.0,35.0,0.0,0.0,null,queueFillColor,20.0,30.0,10.0,1.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateQueueRectangleColor(this);
        super.updateDynamicProperties();
      }
    };
    amountRectangle=new ShapeRectangle(SHAPE_DRAW_2D,true,80.0,35.0,0.0,0.0,null,amountFillColor,20.0,30.0,10.0,1.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateAmountRectangleColor(this);
        super.updateDynamicProperties();
      }
    };
    fillLevelRectangle=new ShapeRectangle(SHAPE_DRAW_2D,true,80.0,65.0,0.0,4.71238898038469,null,fillLevelColor,7.0,20.0,10.0,1.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateFillLevelRectangle(this);
        super.updateDynamicProperties();
      }
    };
    toggleArrow=new ShapePolyLine(SHAPE_DRAW_2D,true,90.0,35.0,0.0,null,null,3,triangleXPoints(),triangleYPoints(),triangleZeroPoints(),true,10.0,1.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateToggleArrowColor(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI
      public boolean onClick (double x_, double y_)
      {
        return AgentToFluid.this.onShapeClick(SLOT_10,0,x_,y_);
      }
    };
    outputLine=new ShapeLine(SHAPE_DRAW_2D,true,90.0,35.0,0.0,null,10.0,10.0,0.0,1.0,10.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateOutputLineColor(this);
        super.updateDynamicProperties();
      }
    };
    arrowLineLeft=new ShapeLine(SHAPE_DRAW_2D,true,7.0,5.0,0.0,UtilitiesColor.white,9.0,-9.0,0.0,2.0,10.0,LINE_STYLE_SOLID);
    arrowLineRight=new ShapeLine(SHAPE_DRAW_2D,true,16.0,5.0,0.0,UtilitiesColor.white,-9.0,-9.0,0.0,2.0,10.0,LINE_STYLE_SOLID);
    flowCurve=new ShapeCurve(true,29.0,-6.0,null,UtilitiesColor.white,9,true,curveXPoints(),curveYPoints(),false,1.0,LINE_STYLE_SOLID);
    bubbleReplicas = new ReplicatedShape<ShapeOval>() {
      public Class<ShapeOval> getShapeClass() {
        return ShapeOval.class;
      }
      public int getReplication() {
        return AgentToFluid.this.getBubbleReplication();
      }
      public ShapeOval createBubbleShape(int index) {
        return AgentToFluid.this.createBubbleShape(index);
      }
      public void updateBubbleShape(ShapeOval shape,int index) {
        AgentToFluid.this.updateBubbleShape(shape,index);
      }
      public Shape createShapeWithStaticProperties_xjal(int index) {
        return createBubbleShape(index);
      }
      public void setShapeDynamicProperties_xjal(Shape shape,int index) {
        updateBubbleShape((ShapeOval)shape,index);
      }
    };
    errorIndicator=new ShapeOval(SHAPE_DRAW_2D,true,40.0,0.0,0.0,0.0,null,null,6.0,6.0,0.0,0.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateErrorIndicator(this);
        super.updateDynamicProperties();
      }
    };
    overflowIndicator=new ShapeOval(SHAPE_DRAW_2D,true,40.0,0.0,0.0,0.0,null,null,4.0,4.0,10.0,0.0,LINE_STYLE_SOLID) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateOverflowIndicator(this);
        super.updateDynamicProperties();
      }
    };
    batchesSeparator=new ShapeLine(SHAPE_DRAW_2D,false,190.0,550.0,0.0,UtilitiesColor.black,620.0,0.0,0.0,1.0,10.0,LINE_STYLE_SOLID);
    batchesSeparator.setVisible(false);
    batchesTitle=new ShapeText(SHAPE_DRAW_2D,false,190.0,535.0,0.0,0.0,UtilitiesColor.black,"Batches",largeFont,ALIGNMENT_LEFT);
    batchesTitle.setVisible(false);
    animationSeparator=new ShapeLine(SHAPE_DRAW_2D,false,190.0,850.0,0.0,UtilitiesColor.black,620.0,0.0,0.0,1.0,10.0,LINE_STYLE_SOLID);
    animationSeparator.setVisible(false);
    animationTitle=new ShapeText(SHAPE_DRAW_2D,false,190.0,835.0,0.0,0.0,UtilitiesColor.black,"Animation",captionFont,ALIGNMENT_LEFT);
    animationTitle.setVisible(false);
  }

  
@MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup=new ShapeGroup(this,SHAPE_DRAW_2D,true,60.0,50.0,0.0,0.0,
      new Object[]{
        amountText,
        rateText,
        countText
      }) {
      public void updateDynamicProperties() {
        AgentToFluid.this.updateCounterGroupVisibility(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI
      public boolean onClick (double x_, double y_)
      {
        return AgentToFluid.this.onShapeClick(SLOT_6,0,x_,y_);
      }
    };
    outputArrowGroup=new ShapeGroup(this,SHAPE_DRAW_2D,true,60.0,50.0,0.0,0.0,
      new Object[]{
        arrowLineLeft,
        arrowLineRight,
        flowCurve,
        bubbleReplicas
      });
    indicatorGroup=new ShapeGroup(this,SHAPE_DRAW_2D,true,60.0,50.0,0.0,0.0,
      new Object[]{
        errorIndicator,
        overflowIndicator
      });
  }

@MireMexInternalCodegenAPI
  private void onPresentationCreated() {
  }

  /**
   * The level exists before the shapes are made, and levels5 exposes it through getLevels.
   */
  private void createLevels3(){
    level4=new Level(this,"level1",SHAPE_DRAW_2D3D,0.0,true,true);
    levels5=UtilitiesArray.concatenateArrays(super.getLevels(),new Level[] {level4});
    createPresentationShapes();
  }

  
@MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationGroup;
  }

@MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsGroup;
  }

  
@MireMexInternalCodegenAPI
  public String getNameOf(Port<?,?> port_) {
    if(port_ == out) {
        return "out";
      }
    else if(port_ == in) {
        return "in";
      }
    else {
        return super.getNameOf(port_);
      }
  }

public String getNameOf(Agent agent_) {
    // Names the four embedded blocks by identity; any other agent goes to the superclass.
    if(agent_ == queue) {
        return "queue";
      }
    else if(agent_ == sink) {
        return "sink";
      }
    else if(agent_ == hold) {
        return "hold";
      }
    else if(agent_ == fluidSource) {
        return "fluidSource";
      }
    else {
        return super.getNameOf(agent_);
      }
  }

public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

public String getNameOf(AgentList<?> population_) {
    return super.getNameOf(population_);
  }

public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population_) {
    return super.getAnimationSettingsOf(population_);
  }

  /**
   * Creates the embedded blocks and shapes at once. They are configured, created and wired later,
   * in doCreate.
   */
  public AgentToFluid(Engine engine,Agent owner,AgentList<? extends AgentToFluid> population) {
    super(engine,owner,population);
    createEmbeddedObjects();
  }

@MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onStructureReady();
  }

@MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createEmbeddedObjects();
  }
@MireMexInternalCodegenAPI
  private void createEmbeddedObjects() {
    queue=createQueue();
    sink=createSink();
    hold=createHold();
    fluidSource=createFluidSource();
    createLevels3();
    onStructureReady();
  }
@MireMexInternalCodegenAPI
  private void onStructureReady() {
  }

  /**
   * Unlike the engine constructor, this makes no embedded objects; instantiateBaseStructure_xjal
   * does that.
   */
  public AgentToFluid() {
    super();
  }
public AgentToFluid(double rate, boolean customPriority, int priorityOutCustom, boolean customBatchColor, AnimationStaticLocationProvider agentLocation, StorageTank storageTank, boolean showBatchesInFlowchart) {
    // Writes the fields directly, because fluidSource and queue are still null here and the
    // setters would dereference them. doCreate's configure methods copy these values in later.
    markParametersAreSet();
    this.rate=rate;
    this.customPriority=customPriority;
    this.priorityOutCustom=priorityOutCustom;
    this.customBatchColor=customBatchColor;
    this.agentLocation=agentLocation;
    this.storageTank=storageTank;
    this.showBatchesInFlowchart=showBatchesInFlowchart;
  }
@MireMexInternalCodegenAPI
  private void beforeCreate() {
  }

@MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    beforeCreate();
    resetAmountInAgent();
    createShapeGroups();
    addLevelElements3();
    level4.initialize();
    presentationGroup.initialize_xjal(false,false,new Object[]{level4});
    bubbleReplicas.createShapes();
    beforeCreate();
    modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.AgentToFluid.icon","modelElementDescriptors"),
    true,true,new Object[]{
        inputArrow,
        counterGroup,
        queueRectangle,
        amountRectangle,
        fillLevelRectangle,
        toggleArrow,
        outputLine,
        outputArrowGroup,
        indicatorGroup
      });
    modelElementsGroup.setIconOffsets(60.0,30.0);
    
    configureQueue(queue,null);
    configureQueueSpeed(queue,null);
    queue.createAsEmbedded();
    configureSink(sink,null);
    configureSinkSpeed(sink,null);
    sink.createAsEmbedded();
    configureHold(hold,null);
    configureHoldSpeed(hold,null);
    hold.createAsEmbedded();
    configureFluidSource(fluidSource,null);
    configureFluidSourceNoop(fluidSource,null);
    fluidSource.createAsEmbedded();
    in.map((Port)queue.in);
    sink.in.connect((Port)hold.out);
    queue.out.connect((Port)hold.in);
    out.map(fluidSource.out);
    setupInitialConditions_xjal(AgentToFluid.class);
    onPresentationCreated();
  }
@MireMexInternalCodegenAPI
  public void doStart() {
    // Starts the embedded blocks after the superclass, in the same order they were created.
    super.doStart();
    queue.startAsEmbedded();
    sink.startAsEmbedded();
    hold.startAsEmbedded();
    fluidSource.startAsEmbedded();
  }

@MireMexInternalCodegenAPI
  public void onStartup() {
    // Binds the tank again at startup. This covers a tank set through the constructor,
    // setParametersToDefaultValues or a raw setParameter write, none of which call
    // bindStorageTank.
    super.onStartup();
    if(storageTank != null) {
        storageTank.setDataSource(this);
      }
  }

  
@MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    resetAmountInAgent();
  }

  
@MireMexInternalCodegenAPI
  private void resetAmountInAgent() {
    amountInAgent=0.0;
  }

public List<Object> getEmbeddedObjects  () {
    // A null list from the superclass is replaced with a new LinkedList before the four embedded
    // blocks are added.
    List<Object> collection=super.getEmbeddedObjects();
    collection=(collection == null ? new LinkedList<Object>() : collection);
    collection.add(queue);
    collection.add(sink);
    collection.add(hold);
    collection.add(fluidSource);
    return collection;
  }
public AgentList<? extends AgentToFluid> getPopulation() {
    return (AgentList<? extends AgentToFluid>)super.getPopulation();
  }

  
public List<? extends AgentToFluid> agentsInRange(double range) {
    return (List<? extends AgentToFluid>)super.agentsInRange(range);
  }
@MireMexInternalCodegenAPI
  public void onDestroy() {
    out.onDestroy();
    in.onDestroy();
    queue.onDestroy();
    sink.onDestroy();
    hold.onDestroy();
    fluidSource.onDestroy();
    UtilitiesDatabase.logIfNeeded(this,LoggingType.LOGGING_FLUID_STATISTICS,() -> LogEntryFactory.fluidUnitsLogEntry(this,getUnitsForCodeOf_fluidInAgent().getName(),getUnitsForCodeOf_rate().getName()));
    UtilitiesDatabase.logIfNeeded(this,LoggingType.LOGGING_FLUID_STATISTICS,() -> LogEntryFactory.fluidStoragesLogEntry(this,fluidSource.contentIntegrator.min(),fluidSource.contentIntegrator.max(),fluidSource.contentIntegrator.average()));
    UtilitiesDatabase.logIfNeeded(this,LoggingType.LOGGING_FLUID_STATISTICS,() -> LogEntryFactory.fluidRatesLogEntry(this,
        "out",fluidSource.out.amountPassed(),fluidSource.out.minRate(),fluidSource.out.maxRate(),fluidSource.out.averageRate()));
    super.onDestroy();
  }
@MireMexInternalCodegenAPI

  public void doFinish() {
    super.doFinish();
    queue.doFinish();
    sink.doFinish();
    hold.doFinish();
    fluidSource.doFinish();
  }
}
