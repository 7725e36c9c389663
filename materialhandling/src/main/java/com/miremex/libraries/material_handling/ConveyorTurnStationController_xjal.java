package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurnStationMode;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Algorithm controller for a conveyor turn station.
 *
 * It simulates moving items through different stages:
 * 1) moving along the incoming path,
 * 2) optionally rotating before moving further,
 * 3) moving along outgoing path.
 *
 * Rotating items wait before the rotation while any of the outgoing paths is occupied.
 */
public class ConveyorTurnStationController_xjal<T extends Agent> extends com.miremex.libraries.material_handling.MHLBlock_xjal implements AgentPositionUpdater
{
  /**
   * Station geometry and settings; build, configureQueue, the ItemState getters and the rotation
   * callbacks all dereference it, so it must be non-null before any of them run.
   */
  public ConveyorTurnStation<T> markup;

  /**
   * Lazily filled cache of parameter names, shared by all instances of this class and built on the
   * first getParameterNames call.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI private static String[] parameterNames;

  /**
   * Default for markup is null, so setParametersToDefaultValues leaves the station without markup
   * until one is assigned.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI public ConveyorTurnStation<T>  _markup_DefaultValue_xjal(){return null;}



  /**
   * Replaces the markup, then resizes queue and fires onChange; passing the reference already held
   * returns early with neither side effect.
   */
  public void set_markup(ConveyorTurnStation<T>  markup)
  {
    if ( markup == this.markup ) return;
    ConveyorTurnStation<T>  oldValue = this.markup;
    // Assigned before setQueueCapacity because that method sizes the queue from this.markup rather
    // than from its argument; with the steps swapped the queue would be sized from the old markup.
    this.markup = markup;
    this.setQueueCapacity(oldValue);
    onChange();
  }



  /** Internal function. Updates 'capacity' of 'queue' according to 'markup' value    */
  protected void updateQueueCapacity()
  {
    setQueueCapacity(markup);
  }

  /** Internal function. Updates 'capacity' of 'queue' according to 'markup' value    */
  @com.miremex.engine.MireMexInternalCodegenAPI protected void setQueueCapacity(ConveyorTurnStation<T>  oldValue)
  {
    // One queue slot per incoming path, e.g. a markup with 2 incoming paths gives capacity 2; a
    // null markup makes this throw a NullPointerException.
    queue.set_capacity(this.markup.getIncomingPaths().size());
  }



  @Override public void setParametersToDefaultValues()
  {
    super.setParametersToDefaultValues();
    this.markup = _markup_DefaultValue_xjal();
  }

  @Override public boolean setParameter(String parameterName, Object value, boolean fireChangeEvent)
  {
    switch(parameterName)
    {
      case "markup" :
        // With change events the value goes through set_markup, which also resizes queue and calls
        // onChange; otherwise only the field is assigned and queue keeps its old capacity.
        if ( fireChangeEvent )
          set_markup((ConveyorTurnStation<T> )value);
        else
          markup = (ConveyorTurnStation<T> )value;
        return true;
    }
    return super.setParameter(parameterName, value, fireChangeEvent);
  }



  @Override public <T0> T0 getParameter(String parameterName)
  {
    switch(parameterName)
    {
      // Unchecked cast: the type the caller expects must accept a ConveyorTurnStation, or a
      // ClassCastException appears at the call site.
      case "markup" : return (T0)markup;
      default: return super.<T0>getParameter(parameterName);
    }
  }

  @Override public String[] getParameterNames()
  {
    // Reads the static cache once into a local so the null check and the return see the same
    // array.
    String[] res = parameterNames;
    if ( res == null )
    {
      // Copies the superclass names into a mutable list, since the list from Arrays.asList cannot
      // grow.
      List <String> names = new java.util.ArrayList<>(java.util.Arrays.asList(super.getParameterNames()));
      names.add("markup");
      // Appends markup after the superclass names, so it comes last in the cached array.
      parameterNames = res = names.toArray(new String[names.size()]);
    }
    return res;
  }



  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors()
  {
    return elementDescriptors;
  }



  @Override
  public String getNameOf(com.miremex.engine.Agent element)
  {
    // Matches embedded blocks by identity so each reports its field name; any other agent falls
    // through to the superclass.
    if ( element == fromSource ) return "fromSource";
    if ( element == toProcess ) return "toProcess";
    if ( element == toExit ) return "toExit";
    if ( element == toTarget ) return "toTarget";
    if ( element == fromProcess ) return "fromProcess";
    if ( element == enter ) return "enter";
    if ( element == exit ) return "exit";
    if ( element == rotation ) return "rotation";
    if ( element == enterHold ) return "enterHold";
    if ( element == queue ) return "queue";
    if ( element == selectOutput ) return "selectOutput";
    if ( element == selectOutput1 ) return "selectOutput1";
    if ( element == exitBlocker ) return "exitBlocker";
    return super.getNameOf(element);
  }
  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.Agent element){return super.getAnimationSettingsOf(element);}

  @Override
  public String getNameOf(com.miremex.engine.AgentList<?> element){return super.getNameOf(element);}
  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.AgentList<?> element){return super.getAnimationSettingsOf(element);}



  // block variables and subobjects
  // variables
  class ItemState implements java.io.Serializable
  {
    /**
     * ItemState is the per-item record built by enterItem and kept in itemStates until forgetItem;
     * its getters combine the markup's transition paths with the item's extra rotation into the
     * target locations the embedded conveyors ask for.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The item this state describes; its conveyor size and oriented length feed the hold and exit
     * offsets.
     */
    @com.miremex.engine.MireMexCustomSerialization
    private final transient Agent agent;

    /**
     * Flowchart the item came from, used to hand the item back on exit and to answer
     * getFlowchartBlockRepresentative.
     */
    @com.miremex.engine.MireMexCustomSerialization
    private final transient InternalFlowchart_xjal flowchart;

    /** In RADIANS    */
    private final double rotationAngle;

    /**
     * Orientation the item must have on the outgoing side; fromProcess applies it through
     * orientationOfFromProcess.
     */
    private final AgentOrientation orientation;

    ItemState(Agent agent, InternalFlowchart_xjal flowchart, double rotationAngle, AgentOrientation orientation)
    {
      this.agent = agent;
      this.flowchart = flowchart;
      this.rotationAngle = rotationAngle;
      this.orientation = orientation;
    }

    AgentOrientation getOrientation()
    {
      return orientation;
    }

    ConveyorPath getIncomingPath()
    {
      // Every item uses the transition of the incoming path at index 0.
      return markup.getTransition(markup.getIncomingPaths().get(0));
    }

    LocationConveyorOffset getEntryLocation()
    {
      // Offset 0 is the start of the incoming transition, where fromSource places the item.
      return new LocationConveyorOffset(getIncomingPath(), 0);
    }

    /** Location when agent stops before rotation    */
    LocationConveyorOffset getHoldLocation()
    {
      ConveyorItem conveyorItem = MaterialItemExtension.ext(agent).getConveyorItem();
      // A rotating item stops half its conveyor size past the end of the incoming transition, e.g.
      // transition length 2 m and size 1 give offset 2.5; a non-rotating item stops exactly at the
      // end.
      double offset = isRotating() ? conveyorItem.getSize() * 0.5 : 0;

      ConveyorPath incomingPath = getIncomingPath();
      // Offset is measured in meters along the incoming transition, matching the length query.
      return new LocationConveyorOffset(incomingPath, incomingPath.length(METER) + offset);
    }

    ConveyorPath getOutgoingPath()
    {
      return markup.getTransition(markup.getOutgoingPaths().get(0));
    }

    LocationConveyorOffset getExitLocation()
    {
      // Rotating items are placed half their length, measured along the new orientation, into the
      // outgoing transition; non-rotating items start at offset 0.
      double offset = isRotating() ? AgentUtils.getOrientedLength(agent, orientation) * 0.5 : 0;

      return new LocationConveyorOffset(getOutgoingPath(), offset);
    }

    LocationConveyorOffset getExitEndLocation()
    {
      ConveyorPath path = getOutgoingPath();
      // End of the outgoing transition; toExit moves items here.
      return new LocationConveyorOffset(path, path.length(METER));
    }

    LocationConveyorOffset getOutgoingStart()
    {
      // Unlike the other getters this uses the outgoing path itself rather than its transition, at
      // offset 0; toTarget hands the item over here.
      return new LocationConveyorOffset(markup.getOutgoingPaths()
          .get(0), 0);
    }

    /** The rotation to be done according to predefined conditions specified by the connected paths    */
    double getRotationDelta()
    {
      // Difference between the outgoing transition's end rotation and the incoming transition's
      // start rotation, e.g. 0 and π/2 give π/2; it is not wrapped here.
      return getOutgoingPath().getEndPosition().rotation - getIncomingPath().getStartPosition().rotation;
    }

    /** Total rotation in RADIANS    */
    double getRotationTotal()
    {
      MaterialItemExtension.ext(agent);
      // The wrapped geometric delta plus the mode's extra rotation, e.g. delta π/2 with
      // rotationAngle −π/2 totals 0, so the item does not rotate.
      return AgentUtils.wrapAngleSigned(getRotationDelta()) + rotationAngle;
    }

    /** Is the agent rotating or turning in this turn station?    */
    boolean isRotating()
    {
      // Totals within 1e-4 rad of zero count as no rotation, so tiny floating-point residues from
      // the subtraction and wrapping do not send an item through rotation.
      return Math.abs(getRotationTotal()) > 1e-4;
    }
  }

  /**
   * The rotating item that entered enterHold and has not yet left rotation or been forgotten;
   * while it is set, enterHold's condition is true and onHoldEnter throws if another rotating item
   * enters.
   */
  @com.miremex.engine.MireMexCustomSerialization
  private transient Agent blockingItem;

  /**
   * Set by fail and cleared by repair; these guards make each of them act only on a real state
   * change.
   */
  private boolean failed;

  /**
   * Listener added in build to each outgoing transition's path controller; it is created in
   * doCreate and again in setupPlainVariables_xjal, because transient fields are not serialized.
   */
  @com.miremex.engine.MireMexCustomSerialization
  private transient ConveyorItemListener pathListener;

  /**
   * State of each item from enterItem until forgetItem; every block callback looks the item up
   * here and throws a NullPointerException for an item that is not present.
   */
  @com.miremex.engine.MireMexCustomSerialization
  private transient LinkedHashMap<T, ItemState>itemStates = new LinkedHashMap<>();

  /**
   * Path controllers of the outgoing transitions; build fills it and allPathsFree scans it.
   */
  @com.miremex.engine.MireMexCustomSerialization
  private transient ArrayList<ConveyorPathController_xjal> pathControllers = new ArrayList<>();

  /**
   * Items that have entered enterHold and not yet been forgotten, in order of entry; items still
   * in enter or queue are in itemStates but not here.
   */
  @com.miremex.engine.MireMexCustomSerialization
  private transient ArrayList<T> items = new ArrayList<>();

  // embedded blocks
  @com.miremex.engine.MireMexInternalCodegenAPI private static java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors =createElementDescriptors(ConveyorTurnStationController_xjal.class);
  @com.miremex.engine.MireMexInternalCodegenAPI protected final static int rootIndex = 0;

  /** Conveyor which transfers items from incoming path to the station    */
  public ConveyorTransfer_xjal<T>  fromSource;
  /** Conveyor which moves items to process area    */
  public ConveyorMoveTo_xjal<T>  toProcess;
  /** Conveyor which moves items to exit point (after process is finished)    */
  public ConveyorMoveTo_xjal<T>  toExit;
  /** Conveyor which transfers items from station to outgoing path    */
  public ConveyorTransfer_xjal<T>  toTarget;
  /** Conveyor which transfers items from process area to exit    */
  public ConveyorTransfer_xjal<T>  fromProcess;
  /** Enter area for station. Items from incoming path arrive first to this enter area    */
  public Enter<T>  enter;
  /** Exit area for station    */
  public Exit<T>  exit;
  /** Conveyor under the hood dealing with the rotation of items    */
  public ConveyorRotation_xjal<T>  rotation;
  /** Holds incoming items while a rotating item is inside the station    */
  public Hold<T>  enterHold;
  /** Queue between enter and enterHold    */
  public Queue<T>  queue;
  /** SelectOutput deciding if an item enter rotation or exit directly (migrates to process area before)    */
  public SelectOutput<T>  selectOutput;
  /** SelectOutput deciding if a rotating item waits in exitBlocker (an outgoing path is occupied) or goes directly to rotation    */
  public SelectOutput<T>  selectOutput1;
  /** Hold that keeps rotating items while an outgoing path is occupied    */
  public Hold<Agent>  exitBlocker;


  @com.miremex.engine.MireMexInternalCodegenAPI
  protected final static int outputIndex = rootIndex + 2;

  /**
   * Conveyor which transfers items from incoming path to the station
   */
  protected ConveyorTransfer_xjal<T>  createFromSource()
  {
    // Each factory subclasses a library block inline so its callbacks delegate to controller
    // methods that read the item's ItemState; every embedded block turns database logging off.
    ConveyorTransfer_xjal<T>  block = new ConveyorTransfer_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public ILocation location(T item)
      {
        // Target location is the start of the incoming transition.
        return ConveyorTurnStationController_xjal.this.locateFromSource(this, item);
      }
    };
    return block;
  }

  private void configureFromSource(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setFromSourceSpeed(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Conveyor which moves items to process area
   */
  protected ConveyorMoveTo_xjal<T>  createToProcess()
  {
    ConveyorMoveTo_xjal<T>  block = new ConveyorMoveTo_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public ILocation location(T item)
      {
        // Target is the hold location, at or past the end of the incoming transition.
        return ConveyorTurnStationController_xjal.this.locateToProcess(this, item);
      }
    };
    return block;
  }

  private void configureToProcess(ConveyorMoveTo_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setToProcessSpeed(ConveyorMoveTo_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Conveyor which moves items to exit point (after process is finished)
   */
  protected ConveyorMoveTo_xjal<T>  createToExit()
  {
    ConveyorMoveTo_xjal<T>  block = new ConveyorMoveTo_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public ILocation location(T item)
      {
        // Target is the end of the outgoing transition.
        return ConveyorTurnStationController_xjal.this.locateToExit(this, item);
      }
    };
    return block;
  }

  private void configureToExit(ConveyorMoveTo_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setToExitSpeed(ConveyorMoveTo_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Conveyor which transfers items from station to outgoing path
   */
  protected ConveyorTransfer_xjal<T>  createToTarget()
  {
    ConveyorTransfer_xjal<T>  block = new ConveyorTransfer_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public ILocation location(T item)
      {
        // Target is the start of the outgoing path proper.
        return ConveyorTurnStationController_xjal.this.locateToTarget(this, item);
      }
    };
    return block;
  }

  private void configureToTarget(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setToTargetSpeed(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Conveyor which transfers items from process area to exit
   */
  protected ConveyorTransfer_xjal<T>  createFromProcess()
  {
    ConveyorTransfer_xjal<T>  block = new ConveyorTransfer_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public ILocation location(T item)
      {
        // Target is the offset on the outgoing transition given by getExitLocation.
        return ConveyorTurnStationController_xjal.this.locateFromProcess(this, item);
      }
      @Override
      public boolean changeOrientation(T entity)
      {
        // Orientation change is always allowed, so the item takes the orientation returned by the
        // next callback on this transfer.
        return ConveyorTurnStationController_xjal.this.canChangeOrientation(this, entity);
      }
      @Override
      public com.miremex.engine.AgentOrientation orientation(T entity)
      {
        // The target orientation computed in enterItem.
        return ConveyorTurnStationController_xjal.this.orientationOfFromProcess(this, entity);
      }
    };
    return block;
  }

  private void configureFromProcess(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setFromProcessSpeed(ConveyorTransfer_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Enter area for station. Items from incoming path arrive first to this enter area
   */
  protected Enter<T>  createEnter()
  {
    Enter<T>  block = new Enter<T>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public void onRemove(T entity)
      {
        // An item removed from enter loses its itemStates entry and items entry, and clears
        // blockingItem if it was the blocker.
        ConveyorTurnStationController_xjal.this.onEnterRemove(this, entity);
      }
    };
    return block;
  }

  private void configureEnter(Enter<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.locationType = block._locationType_DefaultValue_xjal();
    block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
    block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
    block.pushProtocol = false;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setEnterSpeed(Enter<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    // Movement speed of 10 m/s; each non-conveyor block is given the same value.
    block.setSpeed(10, MPS);
  }

  /**
   * Exit area for station
   */
  protected Exit<T>  createExit()
  {
    Exit<T>  block = new Exit<T>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public void onExit(T entity)
      {
        // Hands the finished item back to the flowchart it came from.
        ConveyorTurnStationController_xjal.this.onExitItem(this, entity);
      }
    };
    return block;
  }

  private void configureExit(Exit<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setExitSpeed(Exit<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }

  /**
   * Conveyor under the hood dealing with the rotation of items
   */
  protected ConveyorRotation_xjal<T>  createRotation()
  {
    ConveyorRotation_xjal<T>  block = new ConveyorRotation_xjal<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public double angle(T entity)
      {
        // Total rotation in radians, matching the RADIAN units declared below.
        return ConveyorTurnStationController_xjal.this.angleOf(this, entity);
      }
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public com.miremex.engine.AngleUnits getUnitsForCodeOf_angle(){ return RADIAN; }
      @Override
      public double rotationSpeed(T entity)
      {
        // The station's rotation speed in rad/s, identical for every item.
        return ConveyorTurnStationController_xjal.this.rotationSpeedOf(this, entity);
      }
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public com.miremex.engine.RotationSpeedUnits getUnitsForCodeOf_rotationSpeed(){ return RAD_PER_SECOND; }
      @Override
      public void onExit(T entity)
      {
        // Releases enterHold once the blocking item finishes rotating.
        ConveyorTurnStationController_xjal.this.onRotationExit(this, entity);
      }
    };
    return block;
  }

  private void configureRotation(ConveyorRotation_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setRotationSpeed(ConveyorRotation_xjal<T>  block, com.miremex.engine.database.TableInput scenarioInputs){}

  /**
   * Holds incoming items while a rotating item is inside the station
   */
  protected Hold<T>  createEnterHold()
  {
    Hold<T>  block = new Hold<T>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public boolean condition(T entity)
      {
        // True exactly while a rotating item is recorded in blockingItem.
        return ConveyorTurnStationController_xjal.this.canEnterHold(this, entity);
      }
      @Override
      public void onEnter(T entity)
      {
        // Registers the item and, if it rotates, records it as blockingItem.
        ConveyorTurnStationController_xjal.this.onHoldEnter(this, entity);
      }
    };
    return block;
  }

  private void configureEnterHold(Hold<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    // Conditional mode makes the hold evaluate canEnterHold; recalculateConditions forces a new
    // evaluation when blockingItem is cleared.
    block.mode = Hold.CONDITIONAL;
    block.nEntitiesForSelfBlock = block._nEntitiesForSelfBlock_DefaultValue_xjal();
    block.initiallyBlocked = block._initiallyBlocked_DefaultValue_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setEnterHoldSpeed(Hold<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }

  /**
   * Queue between enter and enterHold
   */
  protected Queue<T>  createQueue()
  {
    Queue<T>  block = new Queue<T>(getEngine(), this, null)
    {
      @Override @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
    };
    return block;
  }

  private void configureQueue(Queue<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    // Sized from markup at creation, so markup must be set before doCreate; set_markup resizes the
    // queue later.
    block.capacity = markup.getIncomingPaths().size();
    block.maximumCapacity = block._maximumCapacity_DefaultValue_xjal();
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.queuing = block._queuing_DefaultValue_xjal();
    block.enableTimeout = block._enableTimeout_DefaultValue_xjal();
    block.enablePreemption = block._enablePreemption_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setQueueSpeed(Queue<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }

  /**
   * SelectOutput deciding if an item enter rotation or exit directly (migrates to process area before)
   */
  protected SelectOutput<T>  createSelectOutput()
  {
    SelectOutput<T>  block = new SelectOutput<T>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public boolean condition(T entity)
      {
        // True routes the item to selectOutput1 and the rotation branch; false routes it to
        // fromProcess and skips rotation.
        return ConveyorTurnStationController_xjal.this.isItemRotating(this, entity);
      }
    };
    return block;
  }

  private void configureSelectOutput(SelectOutput<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    // The condition result alone chooses the port, with no probability involved.
    block.conditionIsProbabilistic = false;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setSelectOutputSpeed(SelectOutput<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }

  /**
   * SelectOutput deciding if a rotating item waits in exitBlocker (an outgoing path is occupied) or goes directly to rotation
   */
  protected SelectOutput<T>  createSelectOutput1()
  {
    SelectOutput<T>  block = new SelectOutput<T>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
      @Override
      public boolean condition(T entity)
      {
        // True sends a rotating item to exitBlocker while any outgoing transition holds items;
        // false sends it straight to rotation.
        return ConveyorTurnStationController_xjal.this.hasBlockedPath(this, entity);
      }
    };
    return block;
  }

  private void configureSelectOutput1(SelectOutput<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.conditionIsProbabilistic = false;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setSelectOutput1Speed(SelectOutput<T>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }

  /**
   * Hold that keeps rotating items while an outgoing path is occupied
   */
  protected Hold<Agent>  createExitBlocker()
  {
    Hold<Agent>  block = new Hold<Agent>(getEngine(), this, null)
    {
      @com.miremex.engine.MireMexInternalCodegenAPI public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type){ return false; }
    };
    return block;
  }

  private void configureExitBlocker(Hold<Agent>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    // Manual mode: only ExitBlockListener's block and unblock calls change this hold.
    block.mode = Hold.MANUAL;
    block.nEntitiesForSelfBlock = block._nEntitiesForSelfBlock_DefaultValue_xjal();
    block.initiallyBlocked = block._initiallyBlocked_DefaultValue_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void setExitBlockerSpeed(Hold<Agent>  block, com.miremex.engine.database.TableInput scenarioInputs)
  {
    block.setSpeed(10, MPS);
  }


  private ILocation locateFromSource(ConveyorTransfer_xjal<T> transfer, T entity)
  {
    // Each locate method reads the item's ItemState, so the item must have come in through
    // enterItem.
    return itemStates.get(entity).getEntryLocation();
  }

  private ILocation locateToProcess(ConveyorMoveTo_xjal<T> moveTo, T entity)
  {
    return itemStates.get(entity).getHoldLocation();
  }

  private ILocation locateToExit(ConveyorMoveTo_xjal<T> moveTo, T entity)
  {
    return itemStates.get(entity).getExitEndLocation();
  }

  private ILocation locateToTarget(ConveyorTransfer_xjal<T> transfer, T entity)
  {
    return itemStates.get(entity).getOutgoingStart();
  }

  private ILocation locateFromProcess(ConveyorTransfer_xjal<T> transfer, T entity)
  {
    return itemStates.get(entity).getExitLocation();
  }

  private boolean canChangeOrientation(ConveyorTransfer_xjal<T> transfer, T entity)
  {
    return true;
  }

  private com.miremex.engine.AgentOrientation orientationOfFromProcess(ConveyorTransfer_xjal<T> transfer, T entity)
  {
    return itemStates.get(entity).getOrientation();
  }

  private void onEnterRemove(Enter<T> enter, T entity)
  {
    forgetItem(entity);
  }

  private void onExitItem(Exit<T> exit, T entity)
  {
    // Read before forgetItem, which discards the state that holds the flowchart.
    InternalFlowchart_xjal flowchart = itemStates.get(entity).flowchart;
    forgetItem(entity);
    // Handed back only after the item is forgotten, so the station no longer counts it once the
    // flowchart takes over.
    flowchart.acceptAgent(entity);
  }

  private double angleOf(ConveyorRotation_xjal<T> rotation, T entity)
  {
    return itemStates.get(entity).getRotationTotal();
  }

  private double rotationSpeedOf(ConveyorRotation_xjal<T> rotation, T entity)
  {
    return markup.getRotationSpeed(RAD_PER_SECOND);
  }

  private void onRotationExit(ConveyorRotation_xjal<T> rotation, T entity)
  {
    // Only the recorded blocker clears the field; a non-blocking item leaving rotation changes
    // nothing.
    if ( blockingItem == entity )
    {
      blockingItem = null;
      // Makes enterHold re-check its condition now that blockingItem is null.
      enterHold.recalculateConditions();
    }
  }

  private boolean canEnterHold(Hold<T> hold, T item)
  {
    return blockingItem != null;
  }

  private void onHoldEnter(Hold<T> hold, T entering)
  {
    // Added on hold entry, so getItemCount counts an item from here until forgetItem.
    items.add(entering);
    if ( itemStates.get(entering).isRotating() )
    {
      // A second rotating item entering enterHold while another is recorded breaks the
      // one-rotating-item rule, and the station fails at once.
      if ( blockingItem != null )
        throw new IllegalStateException();

      blockingItem = entering;
    }
  }

  private boolean isItemRotating(SelectOutput<T> selectOutput, T entity)
  {
    return itemStates.get(entity).isRotating();
  }

  private boolean hasBlockedPath(SelectOutput<T> selectOutput, T entity)
  {
    // Checks every outgoing transition, not only the one the item will use.
    return !allPathsFree();
  }

  // internal methods
  void enterItem(InternalFlowchart_xjal flowchart, T agent)
  {
    // apply incoming orientation to outgoing
    double rotationAngle = 0;
    // Works out the extra rotation and target orientation from the markup's mode, checks that a
    // rotating item fits, stores its ItemState, then pushes the item into enter.
    ConveyorTurnStationMode mode = markup.getMode();
    AgentOrientation incomingOrientation = MaterialItemExtension.ext(agent).getOrientationOnConveyor();
    AgentOrientation orientation = incomingOrientation;
    // Modes other than the two cases leave rotationAngle at 0 and the orientation unchanged, so
    // path geometry alone decides whether the item rotates.
    switch ( mode )
    {
      case TURN_STATION_MODE_ANGLE : {
        // The markup's angle for this item in radians, e.g. π/2 turns the incoming orientation by
        // 90°.
        rotationAngle = markup.angle(agent, RADIAN);
        try
        {
          orientation = AgentUtils.rotateOrientation(incomingOrientation, rotationAngle);
        }
        catch ( IllegalArgumentException e )
        {
          // rotateOrientation rejects angles that are not multiples of 90°; if markup.error
          // returns, the orientation keeps its incoming value.
          markup.error(String.format("Incorrect rotation ange %s rad. Items can be rotated by any angle divisible by 90°",
              rotationAngle));
        }}
        break;
      case TURN_STATION_MODE_ORIENTATION : {
        // A null orientation from the markup keeps the incoming one.
        AgentOrientation newOrientation = markup.orientation(agent);
        if ( newOrientation != null )
          orientation = newOrientation;
        // Extra rotation is the signed angle between the target and incoming orientations.
        rotationAngle = AgentUtils.wrapAngleSigned(
          AgentUtils.angleBetween(orientation, incomingOrientation));}
        break;
    }

    ItemState itemState = new ItemState(agent, flowchart, rotationAngle, orientation);
    // Only rotating items need room: each transition must be at least half the item's length, e.g.
    // a 1.2 m item needs 0.6 m on both sides.
    if ( itemState.isRotating() )
    {
      double incomingPathLength = itemState.getIncomingPath().length(METER);
      double outgoingPathLength = itemState.getOutgoingPath().length(METER);
      double halfLength = agent.getLength(METER) * 0.5;

      if ( incomingPathLength < halfLength || outgoingPathLength < halfLength )
        markup.error("Can't transfer the item, because it is too large");
    }
    // Stored before take because enter and every later block look the state up through callbacks
    // as soon as they hold the item.
    itemStates.put(agent, itemState);

    enter.take(agent);
    return;
  }

  @Override
  public void updatePosition(Agent entity)
  {
    // Only items this station tracks get their position refreshed through their path controller.
    if ( this.itemStates.containsKey(entity) )
      MaterialItemExtension.ext(entity).getPathController().refreshItemPosition(entity);
    return;
  }

  private void forgetItem(Agent agent)
  {
    // Removes all per-item bookkeeping; removing an item that is not tracked leaves both
    // collections unchanged.
    itemStates.remove(agent);
    items.remove(agent);
    // If the removed item was the blocker, enterHold is released as in onRotationExit.
    if ( blockingItem == agent )
    {
      blockingItem = null;
      enterHold.recalculateConditions();
    }
  }

  @com.miremex.engine.MireMexInternalAPI
  @Override public com.miremex.engine.FlowchartBlock getFlowchartBlockRepresentative(com.miremex.engine.Agent item)
  {
    ItemState itemState = itemStates.get(item);
    // Tracked items report the block of their own flowchart; any other agent gets this station.
    return itemState == null ? this : itemState.flowchart.getFlowchartBlockRepresentative(item);
  }

  @com.miremex.engine.MireMexInternalAPI
  public com.miremex.engine.FlowchartBlock getFlowchartBlockRepresentative()
  {
    return this;
  }

  @Override
  void build()
  {
    super.build();


    // build cannot proceed without markup and throws a NullPointerException when it is null.
    Objects.requireNonNull(markup);
    ConveyorTurnStationDescriptor descriptor = (ConveyorTurnStationDescriptor)markup.getLibraryDescriptor();
    // Links the markup's descriptor back to this controller.
    descriptor.setController(this);

    List<ConveyorPath> paths = markup.getOutgoingPaths();
    for ( ConveyorPath outgoingPath : paths )
    {
      // Listens on the transition of each outgoing path; pathListener must already exist, which
      // doCreate and setupPlainVariables_xjal ensure.
      ConveyorPath transition = markup.getTransition(outgoingPath);

      ConveyorPathController_xjal controller = getSettings()
          .getPathController(transition);
      controller.addItemListener(pathListener);
      pathControllers.add(controller);
    }

    fromSource.build();
    toProcess.build();
    rotation.build();
    fromProcess.build();
    toExit.build();
    toTarget.build();
    return;
  }

  private boolean allPathsFree()
  {
    // With no outgoing transitions there are no queues to check, so the result is true.
    for ( ConveyorPathController_xjal pathController : pathControllers )
      if ( !pathController.isItemQueueEmpty() )
        return false;


    return true;
  }

  void setTransitionMaxSpeed(double min, double max)
  {
    // Sets the max argument, in m/s, as the maximum speed of every transition of the markup.
    markup.getTransitions().forEach(path -> path.setMaxSpeed(max, MPS));
    return;
  }

  void resetTransitionSpeed(double min, double max)
  {
  }

  boolean isFailed()
  {
    return failed;
  }

  void fail()
  {
    // Repeated fail calls do nothing until repair is called.
    if ( !failed )
    {
      failed = true;
      applyFailure();
    }
    return;
  }

  void repair()
  {
    // repair acts only on a failed station.
    if ( failed )
    {
      failed = false;
      applyRepair();
    }
    return;
  }

  private void applyFailure()
  {
    MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onFailed");
    // Fails every transition first, then notifies the markup.
    markup.getTransitions().forEach(path -> path.fail());
    markup.onFailed();
    return;
  }

  private void applyRepair()
  {
    MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onRepaired");
    // Repairs every transition first, then notifies the markup.
    markup.getTransitions().forEach(path -> path.repair());
    markup.onRepaired();
    return;
  }

  int getItemCount()
  {
    return items.size();
  }

  T getItem(int index)
  {
    return items.get(index);
  }

  List<T> getItems()
  {
    // Read-only view that reflects later changes to items.
    return Collections.unmodifiableList(items);
  }

  boolean containsItem(Agent agent)
  {
    return items.contains(agent);
  }

  @Override
  public Agent remove(Agent agent)
  {
    // An item this station does not track is left alone and null is returned.
    if ( !itemStates.containsKey(agent) )
      return null;


    // if it's inside the conveyor, then remove from it. Otherwise remove manually
    FlowchartBlock currentBlock = agent.currentBlock();
    // An item inside a conveyor block is removed through that block; any other item goes through
    // removeInternal, and a failure on either path throws.
    if ( currentBlock instanceof Convey )
    {
      if ( currentBlock.remove(agent) == null )
        throw new RuntimeException();

    }
    else
    {
      if ( removeInternal(agent) == null )
        throw new RuntimeException();

    }

    // The item's path controller is told only after the item has left its block.
    MaterialItemExtension.ext(agent).getPathController().removeItemOfAgent(agent);
    return agent;
  }

  /**
   * Removes the item from whichever of enter, queue, toProcess, rotation or toExit holds it,
   * trying them in that order and stopping at the first success; it returns null for an untracked
   * item and throws if none of the five has it.
   */
  public Agent removeInternal(Agent agent)
  {
    ItemState itemState = itemStates.get(agent);
    if ( itemState == null )
      // the item is not found here
      return null;


    if ( enter.remove(agent) == null && queue.remove(agent) == null && toProcess.remove(
      agent) == null && rotation.remove(agent) == null && toExit.remove(agent) == null )
      throw new RuntimeException();


    // Bookkeeping is cleared only after a block removal has succeeded.
    forgetItem(agent);
    return agent;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public boolean isPublicPresentationDefined(){return super.isPublicPresentationDefined();}
  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent){return super.isEmbeddedAgentPresentationVisible(embeddedAgent);}

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void initLevelElements()
  {
    // initialize elements
    mainLevel.addAll();
  }
  /** The main level    */
  protected com.miremex.engine.markup.Level mainLevel;
  private com.miremex.engine.markup.Level[] levels;

  @Override
  public com.miremex.engine.markup.Level[] getLevels()
  {
    return levels;
  }
  @com.miremex.engine.MireMexInternalCodegenAPI private void onLevelsReady(){}

  @com.miremex.engine.MireMexInternalCodegenAPI private void beforeInitLevelElements(){}

  @com.miremex.engine.MireMexInternalCodegenAPI private void onModelReady(){}

  private void createMainLevel()
  {
    // A single 2D/3D level at height 0, added after the superclass levels.
    mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{ mainLevel });
    onLevelsReady();
  }


  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape(){return presentation;}

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape(){return icon;}




  /**
   * Creates the embedded blocks at once; doCreate configures and wires them later.
   */
  public ConveyorTurnStationController_xjal(Engine engine, Agent owner, com.miremex.engine.AgentList<? extends ConveyorTurnStationController_xjal> ownerPopulation)
  {
    super(engine, owner, ownerPopulation);
    createSubBlocks();
}

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void onOwnerChanged_xjal()
  {
    super.onOwnerChanged_xjal();
    initPresentation();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void instantiateBaseStructure_xjal()
  {
    super.instantiateBaseStructure_xjal();
    // Recreates every embedded block and the level.
    createSubBlocks();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createSubBlocks()
  {
    // The fields must be filled before doCreate, which configures, embeds and connects them.
    fromSource = createFromSource();
    toProcess = createToProcess();
    toExit = createToExit();
    toTarget = createToTarget();
    fromProcess = createFromProcess();
    enter = createEnter();
    exit = createExit();
    rotation = createRotation();
    enterHold = createEnterHold();
    queue = createQueue();
    selectOutput = createSelectOutput();
    selectOutput1 = createSelectOutput1();
    exitBlocker = createExitBlocker();

    createMainLevel();
    initPresentation();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void initPresentation()
  {
  }

  public ConveyorTurnStationController_xjal()
  {
  }

  public ConveyorTurnStationController_xjal(ConveyorTurnStation<T>  markup)
  {
    markParametersAreSet();
    this.markup = markup;

  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void  onCreateBegin()
  {
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void doCreate()
  {
    super.doCreate();
    onCreateBegin();
    // Created here so build finds a listener to attach.
    createPathListener();

    beforeInitLevelElements();

    initLevelElements();

    mainLevel.initialize();
    // R element
    presentation.initialize_xjal(false, false,  new Object[]{ mainLevel });
    onCreateBegin();
    // S element
    icon.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorTurnStationController_xjal.icon", "modelElementDescriptors"), false, true);
    icon.setIconOffsets(0, 0);

    // Every block is configured, given its speed and embedded before any port is connected.
    configureFromSource(fromSource, (com.miremex.engine.database.TableInput)null);
    setFromSourceSpeed(fromSource, (com.miremex.engine.database.TableInput)null);
    fromSource.createAsEmbedded();

    configureToProcess(toProcess, (com.miremex.engine.database.TableInput)null);
    setToProcessSpeed(toProcess, (com.miremex.engine.database.TableInput)null);
    toProcess.createAsEmbedded();

    configureToExit(toExit, (com.miremex.engine.database.TableInput)null);
    setToExitSpeed(toExit, (com.miremex.engine.database.TableInput)null);
    toExit.createAsEmbedded();

    configureToTarget(toTarget, (com.miremex.engine.database.TableInput)null);
    setToTargetSpeed(toTarget, (com.miremex.engine.database.TableInput)null);
    toTarget.createAsEmbedded();

    configureFromProcess(fromProcess, (com.miremex.engine.database.TableInput)null);
    setFromProcessSpeed(fromProcess, (com.miremex.engine.database.TableInput)null);
    fromProcess.createAsEmbedded();

    configureEnter(enter, (com.miremex.engine.database.TableInput)null);
    setEnterSpeed(enter, (com.miremex.engine.database.TableInput)null);
    enter.createAsEmbedded();

    configureExit(exit, (com.miremex.engine.database.TableInput)null);
    setExitSpeed(exit, (com.miremex.engine.database.TableInput)null);
    exit.createAsEmbedded();

    configureRotation(rotation, (com.miremex.engine.database.TableInput)null);
    setRotationSpeed(rotation, (com.miremex.engine.database.TableInput)null);
    rotation.createAsEmbedded();

    configureEnterHold(enterHold, (com.miremex.engine.database.TableInput)null);
    setEnterHoldSpeed(enterHold, (com.miremex.engine.database.TableInput)null);
    enterHold.createAsEmbedded();

    configureQueue(queue, (com.miremex.engine.database.TableInput)null);
    setQueueSpeed(queue, (com.miremex.engine.database.TableInput)null);
    queue.createAsEmbedded();

    configureSelectOutput(selectOutput, (com.miremex.engine.database.TableInput)null);
    setSelectOutputSpeed(selectOutput, (com.miremex.engine.database.TableInput)null);
    selectOutput.createAsEmbedded();

    configureSelectOutput1(selectOutput1, (com.miremex.engine.database.TableInput)null);
    setSelectOutput1Speed(selectOutput1, (com.miremex.engine.database.TableInput)null);
    selectOutput1.createAsEmbedded();

    configureExitBlocker(exitBlocker, (com.miremex.engine.database.TableInput)null);
    setExitBlockerSpeed(exitBlocker, (com.miremex.engine.database.TableInput)null);
    exitBlocker.createAsEmbedded();

    // Wiring: enter, queue, enterHold, fromSource, toProcess, selectOutput; its true port leads to
    // selectOutput1 and its false port to fromProcess; selectOutput1 true leads to exitBlocker and
    // false to rotation; exitBlocker feeds rotation, rotation feeds fromProcess, then toExit,
    // toTarget and exit.
    toProcess.in.connect(fromSource.out);

    toTarget.in.connect(toExit.out);

    fromProcess.out.connect(toExit.in);

    exit.in.connect(toTarget.out);

    rotation.out.connect(fromProcess.in);

    enterHold.out.connect(fromSource.in);

    selectOutput.in.connect(toProcess.out);

    selectOutput1.in.connect((Port)selectOutput.outT);

    selectOutput1.outF.connect(rotation.in);

    selectOutput.outF.connect(fromProcess.in);

    // selectOutput1's false port and exitBlocker both feed rotation, so a held rotating item
    // reaches rotation once exitBlocker is unblocked.
    rotation.in.connect((Port)exitBlocker.out);

    exitBlocker.in.connect((Port)selectOutput1.outT);

    enter.out.connect((Port)queue.in);

    queue.out.connect((Port)enterHold.in);

    setupInitialConditions_xjal(ConveyorTurnStationController_xjal.class);
    onModelReady();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void doStart()
  {
    super.doStart();
    fromSource.startAsEmbedded();
    toProcess.startAsEmbedded();
    toExit.startAsEmbedded();
    toTarget.startAsEmbedded();
    fromProcess.startAsEmbedded();
    enter.startAsEmbedded();
    exit.startAsEmbedded();
    rotation.startAsEmbedded();
    enterHold.startAsEmbedded();
    queue.startAsEmbedded();
    selectOutput.startAsEmbedded();
    selectOutput1.startAsEmbedded();
    exitBlocker.startAsEmbedded();
  }
  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void setupPlainVariables_xjal(){
    super.setupPlainVariables_xjal();
    // Rebuilds the transient listener.
    createPathListener();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createPathListener()
  {
    pathListener = new ExitBlockListener();
  }

  public ConveyorSystem_xjal get_ConveyorSystem_xjal()
  {
    Agent owner = getOwner();
    // Null when the owner is not a conveyor system.
    if ( owner instanceof ConveyorSystem_xjal )
      return (ConveyorSystem_xjal)owner;

    return null;
  }


  public MHLSettings get_MHLSettings()
  {
    ConveyorSystem_xjal cs = get_ConveyorSystem_xjal();
    if (cs != null) {
      // Null if there is no conveyor system or it has no settings.
      MHLSettings mhlSettings = cs.get_MHLSettings();
      if (mhlSettings != null){
        return mhlSettings;
      }
    }
    return null;

  }
  @Override
  public List<Object> getEmbeddedObjects()
  {
    List<Object> result = super.getEmbeddedObjects();
    // Starts a new list when the superclass gives none, then appends the 13 blocks in the order
    // createSubBlocks makes them.
    if (result == null)
      result = new LinkedList<Object>();

    result.add(fromSource);
    result.add(toProcess);
    result.add(toExit);
    result.add(toTarget);
    result.add(fromProcess);
    result.add(enter);
    result.add(exit);
    result.add(rotation);
    result.add(enterHold);
    result.add(queue);
    result.add(selectOutput);
    result.add(selectOutput1);
    result.add(exitBlocker);
    return result;
  }




  // API methods
  @Override
  public com.miremex.engine.AgentList<? extends ConveyorTurnStationController_xjal> getPopulation()
  {
    return (com.miremex.engine.AgentList<? extends ConveyorTurnStationController_xjal>)super.getPopulation();
  }





  @Override
  public List<? extends ConveyorTurnStationController_xjal>agentsInRange(double radius)
  {
    return (List<? extends ConveyorTurnStationController_xjal>)super.agentsInRange(radius);
  }



  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type)
  {
    return false;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void onDestroy()
  {
  // Destroys each embedded block before the controller itself.
  fromSource.onDestroy();
    toProcess.onDestroy();
    toExit.onDestroy();
    toTarget.onDestroy();
    fromProcess.onDestroy();
    enter.onDestroy();
    exit.onDestroy();
    rotation.onDestroy();
    enterHold.onDestroy();
    queue.onDestroy();
    selectOutput.onDestroy();
    selectOutput1.onDestroy();
    exitBlocker.onDestroy();
  super.onDestroy();
  }
  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override public void doFinish()
  {
    super.doFinish();
    // Finishes the superclass first, then each embedded block.
    fromSource.doFinish();
    toProcess.doFinish();
    toExit.doFinish();
    toTarget.doFinish();
    fromProcess.doFinish();
    enter.doFinish();
    exit.doFinish();
    rotation.doFinish();
    enterHold.doFinish();
    queue.doFinish();
    selectOutput.doFinish();
    selectOutput1.doFinish();
    exitBlocker.doFinish();
  }


  /**
   * Keeps exitBlocker in step with the item queues of the outgoing transitions' path controllers
   * registered in build.
   */
  class ExitBlockListener implements ConveyorItemListener, java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    @Override public void onItemEnter(ConveyorPathController_xjal pathController, ConveyorItem conveyorItem)
    {
      // Unblocks only when the reporting path and every watched path have empty item queues.
      if ( pathController.isItemQueueEmpty() && allPathsFree() )
        exitBlocker.unblock();
    }

    @Override public void onItemExit(ConveyorPathController_xjal pathController, ConveyorItem conveyorItem)
    {
      // Blocks as soon as the reporting path or any watched path has a non-empty item queue.
      if ( !pathController.isItemQueueEmpty() || !allPathsFree() )
        exitBlocker.block();
    }
  }

}
