/*
 * Models a holding block whose agents stay inside until something frees them, they time out, or a
 * higher-ranked arrival displaces them. Arrivals pass through the embedded input block, whose
 * hooks decide acceptance, preemption and entry. Entered agents sit in waitingEntities (or
 * suspendedEntities) until free moves them into the readyEntities buffer that feeds the out port.
 * With enableTimeout, each entrant's expiry goes into a priority queue and nextOutTimeout is kept
 * at the earliest one, releasing due agents through outputT. Preempted agents leave through
 * outputP, and the arrival that displaced one enters after it exits, with pendingEnterCount and
 * updateNextTimeout pulling waiting arrivals in whenever room opens.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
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
import com.miremex.engine.presentation.ViewArea;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * size() is the sum of four disjoint holders: the ready buffer, waitingEntities, preemptedEntities
 * and suspendedEntities. Capacity checks, get(int), the iterator, toString and the animation
 * layout all walk these same holders.
 */
public class Wait<T extends Agent> extends DEBlockResCompatible implements EntityContainer<T>, EntityLocationUpdater, ResourceCompatibleBlock, Iterable<T> {
  /**
   * Upper bound on size(); must be positive (checked in onCreate and onCapacityChange) and is
   * ignored wherever maximumCapacity is true.
   */
  public int capacity;
  /**
   * When true the block accepts without limit: canAcceptEntity, hasCapacity and the pending-entry
   * loop all treat it as having room, and canPreempt turns preemption off.
   */
  public boolean maximumCapacity;
  /**
   * Slot layout for animation; null makes updateCoordinates return false without moving anyone.
   */
  public AnimationStaticLocationProvider entityLocation;
  /**
   * Fixed once set up, because its change hook raises an error. When false, every entrant gets an
   * infinite timeoutTime and the timeout queue stays empty.
   */
  public boolean enableTimeout;
  public boolean enablePreemption;
  /**
   * Chooses how queuingKey is assigned and how a preemption victim is picked; FIFO assigns no key
   * and never displaces an agent already inside.
   */
  public Queue.QueuingMode queuing;
  /**
   * Copied into the ready buffer in doCreate and forwarded to it again by onPushProtocolChange.
   */
  public boolean pushProtocol;
  /**
   * Passed with entityLocation to Utils both when an agent is placed on entry and when it is
   * detached.
   */
  public boolean restoreEntityLocationOnExit;
  public boolean forceStatisticsCollection;

  /**
   * Parameter-name list shared by all instances, filled on the first getParameterNames call.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  /**
   * Agents announced to outputT by the timeout event that have not yet left through it; raised in
   * executeActionOf and lowered in onTimeoutExit.
   */
  private int timedOutCount;
  /**
   * Arrivals that started entering (onEnterStarted) but are not yet inside; updateNextTimeout
   * keeps pulling from input while this is above zero and room remains.
   */
  private int pendingEnterCount;
  /**
   * Cleared by updateNextTimeout while it admits a batch, so onEnterComplete does not restart
   * nextOutTimeout for each admitted agent; the batch ends with a single restart.
   */
  private boolean timeoutUpdatesEnabled;
  /**
   * Orders agents by EntityPortState.timeoutTime so the queue head is always the earliest expiry.
   */
  private static final Comparator<Agent> timeoutComparator = new TimeoutComparator();
  /**
   * Agents whose finite timeout is pending. The field is transient, so initPlainVariables builds
   * it instead of it being carried through serialization.
   */
  @MireMexCustomSerialization
  private transient PriorityQueue<T> timeoutQueue;

  public static final Queue.QueuingMode QUEUING_FIFO = Queue.QueuingMode.QUEUING_FIFO;
  public static final Queue.QueuingMode QUEUING_PRIORITY = Queue.QueuingMode.QUEUING_PRIORITY;
  public static final Queue.QueuingMode QUEUING_COMPARISON = Queue.QueuingMode.QUEUING_COMPARISON;
  public static final Queue.QueuingMode QUEUING_LIFO = Queue.QueuingMode.QUEUING_LIFO;

  /**
   * Next LIFO key; grows by one per keyed arrival and is wrapped back to zero by assignQueuingKey
   * at 1E15.
   */
  private double priorityCounter;
  /**
   * Time of the last layout pass in updateCoordinates; starts as NaN so the first call always
   * runs, since NaN equals no time value.
   */
  private double lastCoordinatesUpdateTime;
  /**
   * Agents inside and not yet freed, in entry order. A LinkedHashSet gives removal by identity
   * while keeping that order for timeout retrieval and layout.
   */
  LinkedHashSet<T> waitingEntities = new LinkedHashSet<>();
  /**
   * Agents moved out of waitingEntities by suspend; resume puts them back at the end of
   * waitingEntities, and free hands them straight to the ready buffer.
   */
  LinkedHashSet<T> suspendedEntities = new LinkedHashSet<>();
  /**
   * Agents displaced by a higher-ranked arrival and announced on outputP; each stays listed until
   * onPreemptExit, and its EntityPortState.preemptingAgent names the arrival waiting to take its
   * place.
   */
  private ArrayList<T> preemptedEntities = new ArrayList<>();

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Wait.class);
  /**
   * Fires when the earliest pending timeout is due; restartTo calls in this class move it to the
   * current queue head's timeoutTime, and reset clears it when the queue empties.
   */
  public EventTimeout nextOutTimeout = new EventTimeout(this);

  @MireMexInternalCodegenAPI
  protected static final int INDEX_NONE = 0;

  /**
   * Holds freed agents until they leave through the out port; its onExit is routed to onReadyExit.
   */
  @MireMexInternalAPI
  public OutputBuffer<T> readyEntities;

  /**
   * Entry block behind the in port; its hooks route acceptance, preemption and entry notifications
   * back into this class.
   */
  @MireMexInternalAPI
  public InputBlock<T> input;

  /**
   * Exit block behind outTimeout, fed by the timeout event.
   */
  @MireMexInternalAPI
  public OutputBlock<T> outputT;

  /**
   * Exit block behind outPreempted, fed by forwardWithPreemption.
   */
  @MireMexInternalAPI
  public OutputBlock<T> outputP;

  /**
   * Deferred action whose action() runs updateNextTimeout; onCapacityChange and remove schedule it
   * so pending arrivals get admitted once room has opened.
   */
  @MireMexInternalAPI
  public AsynchronousSingleAction_xjal acceptPendingEntitiesAsync;

  /**
   * Time-weighted samples of size(); onStartup sets it to null when statistics are off, so every
   * use checks for null.
   */
  public StatisticsContinuous statsSize = new StatisticsContinuous();
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0D, 0.0D, 1000.0D, 600.0D);
  /**
   * Every counter text shares this one font instance.
   */
  @MireMexInternalCodegenAPI protected static final Font counterFont = new Font("SansSerif", Font.PLAIN, 10);
  @MireMexInternalCodegenAPI protected static final Font outCounterFont = counterFont;
  @MireMexInternalCodegenAPI protected static final Font timeoutCounterFont = counterFont;
  @MireMexInternalCodegenAPI protected static final Font preemptCounterFont = counterFont;
  protected static final java.awt.Color bodyColor = new java.awt.Color(-8740391, true);
  protected static final java.awt.Color sizeBarColor = new java.awt.Color(-8740391, true);
  /**
   * IDs passed from shape click handlers into onShapeClick; only the icon line, counters group and
   * toggle arrow IDs are handled there.
   */
  @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_ID = 1;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_2 = 2;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_3 = 3;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_4 = 4;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_5 = 5;
  @MireMexInternalCodegenAPI protected static final int SHAPE_COUNTERS_GROUP_ID = 6;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_7 = 7;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_8 = 8;
  @MireMexInternalCodegenAPI protected static final int SHAPE_TOGGLE_ARROW_ID = 9;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_10 = 10;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_11 = 11;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_12 = 12;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_13 = 13;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_14 = 14;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_15 = 15;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_16 = 16;
  @MireMexInternalCodegenAPI protected static final int SHAPE_ID_17 = 17;
  /**
   * Built in createShapes and grouped in createShapeGroups; arrowOffsets, curveXs, curveYs and
   * curveOffsets hold the in, out, size and preempted/timeout counter texts.
   */
  protected ShapePolyLine arrowYs;
  protected ShapeText arrowOffsets;
  protected ShapeText curveXs;
  protected ShapeText curveYs;
  protected ShapeText curveOffsets;
  protected ShapeGroup counterGroup;
  protected ShapeRectangle bodyRectangle;
  protected ShapeRectangle sizeBar;
  protected ShapePolyLine toggleArrow;
  protected ShapeLine connectorLine;
  protected ShapeCurve personCurve;
  protected ShapeOval personOval1;
  protected ShapeOval personOval2;
  protected ShapeOval personOval3;
  protected ShapeOval personOval4;
  protected ShapeGroup personGroup;
  protected Level level;
  private Level levels[];
  protected ShapeTopLevelPresentationGroup presentationGroup;
  protected ShapeModelElementsGroup modelElementsGroup;

  /**
   * Outer ports; doCreate maps in to input, out to the ready buffer, outTimeout to outputT and
   * outPreempted to outputP.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  public FlowchartMappedPort out = new FlowchartMappedPort(this);
  public FlowchartMappedPort outTimeout = new FlowchartMappedPort(this);
  public FlowchartMappedPort outPreempted = new FlowchartMappedPort(this);

  /**
   * Default capacity applied by setParametersToDefaultValues.
   */
  @MireMexInternalCodegenAPI
  public int _capacity_DefaultValue_xjal() {
    return 100;
  }

  /**
   * Each set_ method here follows one pattern: an equal value returns at once; otherwise the field
   * is stored first, then the on...Change hook runs with the old value, then onChange is called.
   */
  public void set_capacity(int capacity) {
    if (capacity == this.capacity) {
      return;
    }
    final int old = this.capacity;
    this.capacity = capacity;
    onCapacityChange(old);
    onChange();
  }

  /**
   * Passing the current value as the old one makes the hook check positivity without scheduling
   * admission, since capacity > capacity is false.
   */
  protected void reapplyCapacity() {
    onCapacityChange(capacity);
  }

  @MireMexInternalCodegenAPI
  protected void onCapacityChange(int oldValue) {
    // Zero or negative capacity is rejected on every change, even when maximumCapacity makes the
    // number irrelevant.
    if (capacity <= 0) {
      error(Messages.get(Messages.CAPACITY_MUST_BE_POSITIVE));
    }
    // Only growth opens room: with 3 agents inside, raising capacity from 3 to 5 schedules the
    // accept action so up to two pending arrivals can enter, while lowering it evicts nobody.
    // Unlimited mode already admits everything, so nothing is scheduled.
    if (capacity > oldValue && !maximumCapacity) {
      acceptPendingEntitiesAsync.schedule();
    }
  }

  @MireMexInternalCodegenAPI
  public boolean _maximumCapacity_DefaultValue_xjal() {
    return false;
  }

  public void set_maximumCapacity(boolean maximumCapacity) {
    if (maximumCapacity == this.maximumCapacity) {
      return;
    }
    final boolean old = this.maximumCapacity;
    this.maximumCapacity = maximumCapacity;
    onMaximumCapacityChange(old);
    onChange();
  }

  protected void reapplyMaximumCapacity() {
    onMaximumCapacityChange(maximumCapacity);
  }

  @MireMexInternalCodegenAPI
  protected void onMaximumCapacityChange(boolean oldValue) {
  }

  @MireMexInternalCodegenAPI
  public AnimationStaticLocationProvider _entityLocation_DefaultValue_xjal() {
    return null;
  }

  public void set_entityLocation(AnimationStaticLocationProvider entityLocation) {
    if (entityLocation == this.entityLocation) {
      return;
    }
    final AnimationStaticLocationProvider old = this.entityLocation;
    this.entityLocation = entityLocation;
    onEntityLocationChange(old);
    onChange();
  }

  protected void reapplyEntityLocation() {
    onEntityLocationChange(entityLocation);
  }

  @MireMexInternalCodegenAPI
  protected void onEntityLocationChange(AnimationStaticLocationProvider oldValue) {
    // Refreshes the new location provider; the old one passed in is not touched.
    Utils.refreshLocation(entityLocation);
  }

  @MireMexInternalCodegenAPI
  public boolean _enableTimeout_DefaultValue_xjal() {
    return false;
  }

  public void set_enableTimeout(boolean enableTimeout) {
    if (enableTimeout == this.enableTimeout) {
      return;
    }
    final boolean old = this.enableTimeout;
    this.enableTimeout = enableTimeout;
    onEnableTimeoutChange(old);
    onChange();
  }

  protected void reapplyEnableTimeout() {
    onEnableTimeoutChange(enableTimeout);
  }

  @MireMexInternalCodegenAPI
  protected void onEnableTimeoutChange(boolean oldValue) {
    // Any setter call with a differing value reaches this error, so timeouts cannot be switched on
    // or off after setup; setParameter with runSetterActions false writes the field directly
    // instead.
    error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "enableTimeout"));
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double timeout(T agent) {
    return 100.0D;
  }

  /**
   * Converts the seconds from timeout(agent) into the requested units; for example 100 seconds in
   * minutes gives about 1.667.
   */
  public final double timeout(T agent, TimeUnits units) {
    return SECOND.convertTo(this.timeout(agent), units);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_timeout() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_timeout() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public boolean _enablePreemption_DefaultValue_xjal() {
    return false;
  }

  public void set_enablePreemption(boolean enablePreemption) {
    if (enablePreemption == this.enablePreemption) {
      return;
    }
    final boolean old = this.enablePreemption;
    this.enablePreemption = enablePreemption;
    onEnablePreemptionChange(old);
    onChange();
  }

  protected void reapplyEnablePreemption() {
    onEnablePreemptionChange(enablePreemption);
  }

  @MireMexInternalCodegenAPI
  protected void onEnablePreemptionChange(boolean oldValue) {
    // Same rule as enableTimeout: a differing value passed to the setter raises an error.
    error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "enablePreemption"));
  }

  @MireMexInternalCodegenAPI
  public Queue.QueuingMode _queuing_DefaultValue_xjal() {
    return QUEUING_FIFO;
  }

  public void set_queuing(Queue.QueuingMode queuing) {
    if (queuing == this.queuing) {
      return;
    }
    final Queue.QueuingMode old = this.queuing;
    this.queuing = queuing;
    onQueuingChange(old);
    onChange();
  }

  protected void reapplyQueuing() {
    onQueuingChange(queuing);
  }

  @MireMexInternalCodegenAPI
  protected void onQueuingChange(Queue.QueuingMode oldValue) {
    // Queuing mode follows the same rule; a differing value passed to set_queuing raises an error.
    error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "queuing"));
  }

  /**
   * Key for QUEUING_PRIORITY: a lower value makes an agent the first to be preempted. NaN is
   * rejected in assignQueuingKey.
   */
  public double priority(T agent) {
    return 0.0D;
  }

  /**
   * In QUEUING_COMPARISON mode, true means other replaces agent as the preemption candidate;
   * returning false for everyone leaves the arrival itself as the one sent to outputP.
   */
  public boolean comparisonForPreemption(T agent, T other) {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean _pushProtocol_DefaultValue_xjal() {
    return false;
  }

  public void set_pushProtocol(boolean pushProtocol) {
    if (pushProtocol == this.pushProtocol) {
      return;
    }
    final boolean old = this.pushProtocol;
    this.pushProtocol = pushProtocol;
    onPushProtocolChange(old);
    onChange();
  }

  protected void reapplyPushProtocol() {
    onPushProtocolChange(pushProtocol);
  }

  @MireMexInternalCodegenAPI
  protected void onPushProtocolChange(boolean oldValue) {
    // The ready buffer is the block that emits through the out port, so the flag is forwarded to
    // it.
    final OutputBuffer readyEntities = (OutputBuffer) this.readyEntities;
    final boolean pushProtocol = this.pushProtocol;
    this.readyEntities.set_pushProtocol(pushProtocol);
  }

  @MireMexInternalCodegenAPI
  public boolean _restoreEntityLocationOnExit_DefaultValue_xjal() {
    return true;
  }

  public void set_restoreEntityLocationOnExit(boolean restoreEntityLocationOnExit) {
    if (restoreEntityLocationOnExit == this.restoreEntityLocationOnExit) {
      return;
    }
    final boolean old = this.restoreEntityLocationOnExit;
    this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    onRestoreEntityLocationChange(old);
    onChange();
  }

  protected void reapplyRestoreEntityLocation() {
    onRestoreEntityLocationChange(restoreEntityLocationOnExit);
  }

  @MireMexInternalCodegenAPI
  protected void onRestoreEntityLocationChange(boolean oldValue) {
  }

  @MireMexInternalCodegenAPI
  public boolean _forceStatisticsCollection_DefaultValue_xjal() {
    return false;
  }

  public void set_forceStatisticsCollection(boolean forceStatisticsCollection) {
    if (forceStatisticsCollection == this.forceStatisticsCollection) {
      return;
    }
    final boolean old = this.forceStatisticsCollection;
    this.forceStatisticsCollection = forceStatisticsCollection;
    onForceStatisticsCollectionChange(old);
    onChange();
  }

  protected void reapplyForceStatisticsCollection() {
    onForceStatisticsCollectionChange(forceStatisticsCollection);
  }

  @MireMexInternalCodegenAPI
  protected void onForceStatisticsCollectionChange(boolean oldValue) {
  }

  /**
   * onEnter is called from onEnterComplete whether or not the entry was acquired; onExit comes
   * from onReadyExit, onExitTimeout from onTimeoutExit and onExitPreempted from onPreemptExit.
   */
  public void onEnter(T agent) {
  }

  public void onExit(T agent) {
  }

  public void onExitTimeout(T agent) {
  }

  public void onExitPreempted(T agent) {
  }

  @Override
  public void onRemove(T agent) {
  }

  /**
   * Resets all nine parameters after the superclass defaults; only fields are assigned and no
   * change hooks run.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    capacity = _capacity_DefaultValue_xjal();
    maximumCapacity = _maximumCapacity_DefaultValue_xjal();
    entityLocation = _entityLocation_DefaultValue_xjal();
    enableTimeout = _enableTimeout_DefaultValue_xjal();
    enablePreemption = _enablePreemption_DefaultValue_xjal();
    queuing = _queuing_DefaultValue_xjal();
    pushProtocol = _pushProtocol_DefaultValue_xjal();
    restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
    forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * Name-based parameter write: with runSetterActions the set_ method runs its hooks (so a
   * differing enableTimeout, enablePreemption or queuing raises an error), otherwise the field is
   * assigned raw. Numbers are narrowed with intValue, so 7.9 becomes capacity 7; unknown names
   * fall through to the superclass.
   */
  @Override
  @SuppressWarnings("unchecked")
  public boolean setParameter(String name, Object value, boolean runSetterActions) {
    switch (name) {
      case "capacity": {
        if (runSetterActions) {
          set_capacity(((Number) value).intValue());
        } else {
          capacity = ((Number) value).intValue();
        }
        return true;
      }
      case "maximumCapacity": {
        if (runSetterActions) {
          set_maximumCapacity((Boolean) value);
        } else {
          maximumCapacity = (Boolean) value;
        }
        return true;
      }
      case "entityLocation": {
        if (runSetterActions) {
          set_entityLocation((AnimationStaticLocationProvider) value);
        } else {
          entityLocation = (AnimationStaticLocationProvider) value;
        }
        return true;
      }
      case "enableTimeout": {
        if (runSetterActions) {
          set_enableTimeout((Boolean) value);
        } else {
          enableTimeout = (Boolean) value;
        }
        return true;
      }
      case "enablePreemption": {
        if (runSetterActions) {
          set_enablePreemption((Boolean) value);
        } else {
          enablePreemption = (Boolean) value;
        }
        return true;
      }
      case "queuing": {
        if (runSetterActions) {
          set_queuing((Queue.QueuingMode) value);
        } else {
          queuing = (Queue.QueuingMode) value;
        }
        return true;
      }
      case "pushProtocol": {
        if (runSetterActions) {
          set_pushProtocol((Boolean) value);
        } else {
          pushProtocol = (Boolean) value;
        }
        return true;
      }
      case "restoreEntityLocationOnExit": {
        if (runSetterActions) {
          set_restoreEntityLocationOnExit((Boolean) value);
        } else {
          restoreEntityLocationOnExit = (Boolean) value;
        }
        return true;
      }
      case "forceStatisticsCollection": {
        if (runSetterActions) {
          set_forceStatisticsCollection((Boolean) value);
        } else {
          forceStatisticsCollection = (Boolean) value;
        }
        return true;
      }
    }
    return super.setParameter(name, value, runSetterActions);

  }

  /**
   * The method's own type variable T shadows the class's agent type, so the caller chooses the
   * return type; primitives are boxed before the unchecked cast.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name) {
    switch (name) {
      case "capacity": {
        return (T) Integer.valueOf(capacity);
      }
      case "maximumCapacity": {
        return (T) Boolean.valueOf(maximumCapacity);
      }
      case "entityLocation": {
        return (T) entityLocation;
      }
      case "enableTimeout": {
        return (T) Boolean.valueOf(enableTimeout);
      }
      case "enablePreemption": {
        return (T) Boolean.valueOf(enablePreemption);
      }
      case "queuing": {
        return (T) queuing;
      }
      case "pushProtocol": {
        return (T) Boolean.valueOf(pushProtocol);
      }
      case "restoreEntityLocationOnExit": {
        return (T) Boolean.valueOf(restoreEntityLocationOnExit);
      }
      case "forceStatisticsCollection": {
        return (T) Boolean.valueOf(forceStatisticsCollection);
      }
    }
    return super.getParameter(name);

  }

  /**
   * The first call builds the superclass names followed by this block's nine and stores them in
   * the static field; later calls return that same array.
   */
  @Override
  public String[] getParameterNames() {
    String names[] = parameterNames;
    if (names == null) {
      List<String> nameArray = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      nameArray.add("capacity");
      nameArray.add("maximumCapacity");
      nameArray.add("entityLocation");
      nameArray.add("enableTimeout");
      nameArray.add("enablePreemption");
      nameArray.add("queuing");
      nameArray.add("pushProtocol");
      nameArray.add("restoreEntityLocationOnExit");
      nameArray.add("forceStatisticsCollection");
      names = nameArray.toArray(new String[nameArray.size()]);
      parameterNames = names;
    }
    return names;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @MireMexInternalCodegenAPI
  @Override
  public String getNameOf(EventTimeout eventTimeout) {
    if (eventTimeout == nextOutTimeout) {
      return "nextOutTimeout";
    }
    return super.getNameOf(eventTimeout);
  }

  @MireMexInternalCodegenAPI
  @Override
  public EventTimeout.Mode getModeOf(EventTimeout eventTimeout) {
    if (eventTimeout == nextOutTimeout) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(eventTimeout);
  }

  /**
   * These report the event's configured schedule, first at time zero and recurring after one
   * minute; executeActionOf, onEnterComplete and updateNextTimeout move it with restartTo.
   */
  @MireMexInternalCodegenAPI
  @Override
  public double getFirstOccurrenceTime(EventTimeout eventTimeout) {
    if (eventTimeout == nextOutTimeout) {
      return toModelTime(0.0, MINUTE);
    }
    return super.getFirstOccurrenceTime(eventTimeout);
  }

  @MireMexInternalCodegenAPI
  @Override
  public double evaluateTimeoutOf(EventTimeout eventTimeout) {
    if (eventTimeout == nextOutTimeout) {
      return toModelTime(1.0, MINUTE);
    }
    return super.evaluateTimeoutOf(eventTimeout);
  }

  /**
   * Handles the timeout event: pops the earliest agent, then keeps popping every agent with
   * exactly the same timeoutTime, so agents due at 15.0 all go in one firing. Each is announced to
   * outputT; after the batch the event is restarted to the next distinct time, or left as is when
   * the queue is empty.
   */
  @MireMexInternalCodegenAPI
  @Override
  public void executeActionOf(EventTimeout eventTimeout) {
    if (eventTimeout == nextOutTimeout) {
      T e = timeoutQueue.poll();
      EntityPortState s = e.ext(Utils.ENTITY_CLASS);
      double t = s.timeoutTime;
      // release every agent whose timeout falls on the same moment
      for (;;) {
        // A freed agent still in the ready buffer is pulled back into waitingEntities so outputT
        // can retrieve it; free leaves its timeout queued, so it can still expire there.
        if (readyEntities.output.holds(s)) {
          readyEntities.remove(e, this);
          waitingEntities.add(e);
        }
        // Counts the announcement; onTimeoutExit lowers the count when the agent actually leaves.
        timedOutCount++;
        outputT.notifyReady(e);
        if (timeoutQueue.isEmpty()) {
          break;
        }
        s = timeoutQueue.peek().ext(Utils.ENTITY_CLASS);
        // Exact double equality groups agents due at the same instant; a later head moves the
        // event to that head's time.
        if (s.timeoutTime != t) {
          nextOutTimeout.restartTo(s.timeoutTime);
          break;
        }
        e = timeoutQueue.poll();
      }
    } else {
      super.executeActionOf(eventTimeout);
    }
  }

  /**
   * Resolves display names for the five embedded objects by identity.
   */
  @Override
  public String getNameOf(Agent obj) {
    if (obj == readyEntities) {
      return "readyEntities";
    }
    if (obj == input) {
      return "input";
    }
    if (obj == outputT) {
      return "outputT";
    }
    if (obj == outputP) {
      return "outputP";
    }
    if (obj == acceptPendingEntitiesAsync) {
      return "acceptPendingEntitiesAsync";
    }
    return super.getNameOf(obj);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }

  /**
   * The ready buffer never logs to the database and reports each exit to onReadyExit.
   */
  protected OutputBuffer<T> createReadyBuffer() {
    return new OutputBuffer<T>(getEngine(), Wait.this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }

      @Override
      public void onExit(T agent) {
        onReadyExit(this, agent);
      }
    };
  }

  /**
   * Copies the push flag, lets the buffer's out port stay unconnected, and registers this block as
   * the listener called before the buffer removes an agent.
   */
  private void configureReadyBuffer(OutputBuffer<T> buffer, TableInput modelInput) {
    buffer.pushProtocol = pushProtocol;
    buffer.allowDisconnectedOutPort = true;
    buffer.onBeforeRemoveListener = this;
  }

  @MireMexInternalCodegenAPI
  private void setReadyBufferSpeed(OutputBuffer<T> buffer, TableInput modelInput) {
    // Every embedded object here gets the same speed of 10 in MPS.
    buffer.setSpeed(10.0D, MPS);
  }

  /**
   * Each hook of the anonymous input block delegates to a private method of this class, so the
   * admission and preemption rules all live in those methods.
   */
  protected InputBlock<T> createInputBlock() {
    return new InputBlock<T>(getEngine(), Wait.this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }

      @Override
      public boolean isOpen() {
        return isInputOpen(this);
      }

      @Override
      public boolean forwardImmediatelyToOutput(T agent, boolean recheck) {
        return forwardWithPreemption(this, agent, recheck);
      }

      @Override
      public OutputBlock outputBlock(T agent, boolean recheck) {
        return selectPreemptOutput(this, agent, recheck);
      }

      @Override
      public boolean receiveImmediately(T agent, boolean recheck) {
        return canAcceptEntity(this, agent, recheck);
      }

      @Override
      public void onAtEnter(T agent) {
        onEnterStarted(this, agent);
      }

      @Override
      public void onCancelEnter(T agent, boolean acquired) {
        onEnterCancelled(this, agent, acquired);
      }

      @Override
      public void onEnter(T agent, boolean acquired) {
        onEnterComplete(this, agent, acquired);
      }

      @Override
      public boolean isCannotAccept() {
        return isBlocked(this);
      }
    };
  }

  private void configureInputBlock(InputBlock<T> block, TableInput modelInput) {
  }

  @MireMexInternalCodegenAPI
  private void setInputBlockSpeed(InputBlock<T> block, TableInput modelInput) {
    block.setSpeed(10.0D, MPS);
  }

  /**
   * Timeout exit: retrieval by request picks an expired waiting agent, immediate retrieval
   * detaches the named one, and exits go to onTimeoutExit.
   */
  protected OutputBlock<T> createTimeoutOutputBlock() {
    return new OutputBlock<T>(getEngine(), Wait.this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }

      @Override
      public T entityRetrievalByRequest(List<DEPort> held, boolean recheck) {
        return retrieveWaitingEntity(this, held, recheck);
      }

      @Override
      public void entityRetrievalImmediate(T agent) {
        removeFromWaiting(this, agent);
      }

      @Override
      public void onExit(T agent) {
        onTimeoutExit(this, agent);
      }
    };
  }

  /**
   * Both exit blocks push agents out as soon as they are announced and take the disconnected-port
   * rule from their own default.
   */
  private void configureTimeoutOutput(OutputBlock<T> block, TableInput modelInput) {
    block.pushProtocol = true;
    block.allowDisconnectedOutPort = block._allowDisconnectedOutPort_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setTimeoutOutputSpeed(OutputBlock<T> block, TableInput modelInput) {
    block.setSpeed(10.0D, MPS);
  }

  /**
   * Preemption exit: retrieval walks preemptedEntities and, when none is ready, pulls from input;
   * exits go to onPreemptExit.
   */
  protected OutputBlock<T> createPreemptOutputBlock() {
    return new OutputBlock<T>(getEngine(), Wait.this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }

      @Override
      public T entityRetrievalByRequest(List<DEPort> held, boolean recheck) {
        return retrievePreemptedEntity(this, held, recheck);
      }

      @Override
      public void onExit(T agent) {
        onPreemptExit(this, agent);
      }
    };
  }

  private void configurePreemptOutput(OutputBlock<T> block, TableInput modelInput) {
    block.pushProtocol = true;
    block.allowDisconnectedOutPort = block._allowDisconnectedOutPort_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setPreemptOutputSpeed(OutputBlock<T> block, TableInput modelInput) {
    block.setSpeed(10.0D, MPS);
  }

  /**
   * Each run of the accept action calls onAcceptAction, which retries admission of pending
   * arrivals.
   */
  protected AsynchronousSingleAction_xjal createAcceptAction() {
    return new AsynchronousSingleAction_xjal(getEngine(), Wait.this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }

      @Override
      public void action() {
        onAcceptAction(this);
      }
    };
  }

  private void configureAcceptAction(AsynchronousSingleAction_xjal action, TableInput modelInput) {
  }

  @MireMexInternalCodegenAPI
  private void setAcceptActionSpeed(AsynchronousSingleAction_xjal action, TableInput modelInput) {
    action.setSpeed(10.0D, MPS);
  }

  /**
   * Records the size sample first, drops any timeout entry, runs the user callback, and only then
   * admits pending arrivals into the freed place.
   */
  private void onReadyExit(OutputBuffer<T> buffer, T agent) {
    updateUtilizationStats();
    // A freed agent that has left no longer times out here.
    if (enableTimeout) {
      removeFromTimeoutQueue(agent);
    }
    onExit(agent);
    updateNextTimeout();
  }

  /**
   * The entry is never closed from this side; refusal comes only from receiveImmediately and
   * isCannotAccept.
   */
  private boolean isInputOpen(InputBlock<T> block) {
    return true;
  }

  /**
   * Decides whether an arrival bypasses entry. Returns false (enter normally) when preemption is
   * off, recheck is false or there is room. When full it ranks the arrival against everyone inside
   * and returns true only if the arrival itself ranks lowest, sending it to outputP. Otherwise the
   * lowest-ranked agent inside is displaced to outputP and false is returned, so the arrival waits
   * for that exit.
   */
  private boolean forwardWithPreemption(InputBlock<T> block, T agent, boolean recheck) {
    if (!canPreempt()) {
      return false;
    }
    // The key is set before the room check, so an arrival that enters normally also carries its
    // rank for later comparisons.
    assignQueuingKey(agent);
    if (!recheck || size() < capacity) {
      return false;
    }
    // look for the agent with the lowest rank among those inside
    T preempted = agent;
    boolean preemptingFromWaiting = true;
    switch (queuing) {
      case QUEUING_PRIORITY:
      case QUEUING_LIFO: {
        // Lowest queuingKey loses, and strict < keeps the earlier candidate on ties, starting with
        // the arrival. Priority example: waiting keys 3 and 5, arrival key 4, so 3 replaces 4 and
        // the agent keyed 3 is displaced; an arrival keyed 1 would displace itself. In LIFO mode
        // the oldest agent has the smallest counter key.
        double lowestKey = preempted.ext(Utils.ENTITY_CLASS).queuingKey;
        for (T e : waitingEntities) {
          double key = e.ext(Utils.ENTITY_CLASS).queuingKey;
          if (key < lowestKey) {
            lowestKey = key;
            preempted = e;
          }
        }
        // Agents already freed into the ready buffer are candidates too; picking one flips the
        // flag so removal goes through the buffer.
        for (T e : readyEntities) {
          double key = e.ext(Utils.ENTITY_CLASS).queuingKey;
          if (key < lowestKey) {
            lowestKey = key;
            preempted = e;
            preemptingFromWaiting = false;
          }
        }
        break;
      }

      // comparisonForPreemption(candidate, e) returning true makes e the new candidate; FIFO has
      // no case here, so the arrival stays the candidate.
      case QUEUING_COMPARISON: {
        for (T e : waitingEntities) {
          if (comparisonForPreemption(preempted, e)) {
            preempted = e;
          }
        }

        for (T e : readyEntities) {
          if (comparisonForPreemption(preempted, e)) {
            preempted = e;
            preemptingFromWaiting = false;
          }
        }

        break;
      }
    }

    // The arrival itself is rejected: its pending entry is counted off here because it goes on to
    // outputP instead of entering.
    if (preempted == agent) {
      pendingEnterCount--;
      return true;
    }
    EntityPortState s = preempted.ext(Utils.ENTITY_CLASS);
    // Removal can fail: a waiting agent no longer in the set, or a ready agent suspended inside
    // the buffer, yields no victim and nothing is preempted. A waiting victim already announced on
    // outputT has that announcement withdrawn.
    if (preemptingFromWaiting) {
      if (!waitingEntities.remove(preempted)) {
        preempted = null;
      } else if (outputT.holds(s)) {
        outputT.cancelReady(preempted);
      }
    } else {
      if (!readyEntities.isSuspended(preempted)) {
        readyEntities.remove(preempted, this);
      } else {
        preempted = null;
      }
    }

    // The victim remembers the arrival so onPreemptExit can admit it; returning false keeps the
    // arrival pending at the input meanwhile.
    if (preempted != null) {
      s.preemptingAgent = agent;
      preemptedEntities.add(preempted);
      outputP.notifyReady(preempted);
    }
    return false;
  }

  /**
   * Every forwarded arrival goes to the preemption exit.
   */
  private OutputBlock selectPreemptOutput(InputBlock<T> block, T agent, boolean recheck) {
    return outputP;
  }

  /**
   * Room test for normal entry: below capacity, or unlimited.
   */
  private boolean canAcceptEntity(InputBlock<T> block, T agent, boolean recheck) {
    return size() < capacity || maximumCapacity;
  }

  /**
   * Counts an arrival that has started entering; it is balanced by an acquired cancel or
   * completion, by self-preemption in forwardWithPreemption, or by onPreemptExit.
   */
  private void onEnterStarted(InputBlock<T> block, T agent) {
    pendingEnterCount++;
  }

  private void onEnterCancelled(InputBlock<T> block, T agent, boolean acquired) {
    if (acquired) {
      pendingEnterCount--;
    }
  }

  /**
   * Completes an acquired entry: unlinks the victim that held a place for this agent, computes and
   * queues its timeout, adds it to waitingEntities, places it in the animation and samples size.
   * onEnter runs in every case.
   */
  private void onEnterComplete(InputBlock<T> block, T agent, boolean acquired) {
    if (acquired) {
      pendingEnterCount--;

      // Only the first victim pointing at this agent is unlinked.
      if (!preemptedEntities.isEmpty())
        for (T p : preemptedEntities) {
          EntityPortState s = p.ext(Utils.ENTITY_CLASS);
          if (s.preemptingAgent == agent) {
            s.preemptingAgent = null;
            break;
          }
        }
      EntityPortState s = agent.ext(Utils.ENTITY_CLASS);
      double timeout;
      if (enableTimeout) {
        // The negated >= rejects both negatives and NaN, since every comparison with NaN is false.
        // Example: at time 10 a timeout of 5 gives timeoutTime 15.
        timeout = this.timeout(agent, getModelTimeUnits());

        if (!(timeout >= 0.0D)) {
          error(String.format("Invalid timeout (%f) for agent '%s'", new Object[] {
            Double.valueOf(timeout), agent
          }));
        }
        s.timeoutTime = time() + timeout;

        // An infinite timeout is stored but never queued, so the agent cannot time out and
        // retrieveWaitingEntity never picks it.
        if (s.timeoutTime < Double.POSITIVE_INFINITY) {
          timeoutQueue.add(agent);

          // Only a new head moves the event, and not during a batch in updateNextTimeout, which
          // restarts once at the end.
          if (timeoutUpdatesEnabled && timeoutQueue.peek() == agent) {
            nextOutTimeout.restartTo(s.timeoutTime);
          }
        }
      } else {
        s.timeoutTime = Double.POSITIVE_INFINITY;
      }

      waitingEntities.add(agent);
      Utils.applyEntityLocation(s, entityLocation, restoreEntityLocationOnExit);
      updateUtilizationStats();
    }
    onEnter(agent);
  }

  /**
   * Reports the input as unable to accept only when exactly full, capacity-limited and without
   * preemption; with preemption a full block still takes arrivals in order to rank them.
   */
  private boolean isBlocked(InputBlock<T> block) {
    return size() == capacity && !maximumCapacity && !enablePreemption;
  }

  /**
   * Returns the first waiting agent, in entry order, whose timeoutTime is below the current queue
   * head's. Agents popped by the timeout event are no longer queued, so their times are earlier
   * than the head: with A due at 5 and B at 8, after A fires the head is 8 and only A qualifies.
   * An empty queue makes the bound infinite.
   */
  private T retrieveWaitingEntity(OutputBlock<T> block, List<DEPort> held, boolean recheck) {
    double timeout = Double.POSITIVE_INFINITY;
    if (!timeoutQueue.isEmpty()) {
      EntityPortState s = timeoutQueue.peek().ext(Utils.ENTITY_CLASS);
      timeout = s.timeoutTime;
    }

    for (Iterator<T> iterator = waitingEntities.iterator(); iterator.hasNext(); ) {
      T t = iterator.next();
      if (t.ext(Utils.ENTITY_CLASS).timeoutTime < timeout && block.isReadyForTransmission(t, held)) {
        // Detaching before removal dequeues any timeout and restores the agent's location.
        onAgentDetached(t);
        iterator.remove();
        return t;
      }
    }
    return null;
  }

  /**
   * Immediate retrieval of a known agent: detach it, then drop it from the waiting set.
   */
  private void removeFromWaiting(OutputBlock<T> block, T agent) {
    onAgentDetached(agent);
    waitingEntities.remove(agent);
  }

  /**
   * Runs once the timed-out agent has left outputT, then admits pending arrivals into the freed
   * place.
   */
  private void onTimeoutExit(OutputBlock<T> block, T agent) {
    timedOutCount--;
    onExitTimeout(agent);
    onAgentRemoved(agent);
    updateNextTimeout();
  }

  /**
   * Returned agents stay in preemptedEntities here; onPreemptExit removes them. When no listed
   * agent is ready, it pulls the next arrival from input with receiveEntity(held, true).
   */
  private T retrievePreemptedEntity(OutputBlock<T> block, List<DEPort> held, boolean immediate) {
    for (Iterator<T> iterator = preemptedEntities.iterator(); iterator.hasNext(); ) {
      T t = iterator.next();
      if (block.isReadyForTransmission(t, held)) {
        onAgentDetached(t);
        return t;
      }
    }
    return input.receiveEntity(held, true);
  }

  /**
   * For a listed victim: run the callback, take its preempting arrival and clear the link. If an
   * arrival was waiting, its pending count drops and it is received at once into the freed place;
   * in FIFO mode reaching that point raises an internal error, as FIFO never displaces anyone.
   * Without an arrival, pending entries are retried. An unlisted agent, such as a self-preempted
   * arrival, only gets the callback.
   */
  private void onPreemptExit(OutputBlock<T> block, T agent) {
    if (preemptedEntities.remove(agent)) {
      onExitPreempted(agent);
      EntityPortState s = agent.ext(Utils.ENTITY_CLASS);
      // Read before the link is cleared; onAgentRemoved would clear it as well.
      T enter = (T) s.preemptingAgent;
      s.preemptingAgent = null;
      onAgentRemoved(agent);
      if (enter != null) {
        pendingEnterCount--;
        input.receiveEntity(enter);
        if (queuing == QUEUING_FIFO) {
          throw new IllegalStateException("Internal error: queue without priorities has invalid preemption output.");
        }
      } else {
        updateNextTimeout();
      }
    } else {
      onExitPreempted(agent);
    }
  }

  private void onAcceptAction(AsynchronousSingleAction_xjal action) {
    updateNextTimeout();
  }

  /**
   * Admits pending arrivals while there is room, then points nextOutTimeout at the new queue head.
   * It returns early while input is already receiving an agent, so calls made from inside an entry
   * do not start a second admission loop.
   */
  private void updateNextTimeout() {
    if (input.isReceivingEntity()) {
      return;
    }
    T oldAgent = peekTimeoutAgent();
    // The head is compared before and after the batch, and the event moves only when it changed,
    // for example when an admitted agent due at 12 goes ahead of a head due at 20.
    timeoutUpdatesEnabled = false;
    // accept pending agents while there is room
    while (pendingEnterCount > 0 && (
        size() < capacity || maximumCapacity) && input.receiveEntity(false) != null);

    timeoutUpdatesEnabled = true;
    T newAgent = peekTimeoutAgent();
    if (newAgent != null && newAgent != oldAgent) {
      nextOutTimeout.restartTo(newAgent.ext(Utils.ENTITY_CLASS).timeoutTime);
    }
  }

  /**
   * Suspended and preempted agents count against capacity too.
   */
  @Override
  public int size() {
    return readyEntities.size() + waitingEntities.size() + preemptedEntities.size() + suspendedEntities.size();
  }

  /**
   * Checks parameters once at creation: capacity must be positive and queuing must be one of the
   * four modes.
   */
  public void onCreate() {
    if (capacity <= 0) {
      error(Messages.get(Messages.CAPACITY_MUST_BE_POSITIVE));
    }
    if (queuing != QUEUING_FIFO && queuing != QUEUING_PRIORITY && queuing != QUEUING_COMPARISON && queuing != QUEUING_LIFO) {
      error(String.format("Illegal %s value: %d", new Object[] {
        "queuing", queuing
      }));
    }
  }

  /**
   * Builds a multi-line description: settings, the timeout and preempted ports only when enabled,
   * size with the timeout queue's length, agents in iterator order, then pendingEnterCount.
   */
  @Override
  public String toString() {
    String sup = String.valueOf(getFullName()) + ": Wait\n";
    sup = String.valueOf(sup) + Messages.get(Messages.CAPACITY_LABEL) + Utils.formatValue(capacity, maximumCapacity) + "\n";
    sup = String.valueOf(sup) + Messages.get(Messages.TIMEOUT_LABEL) + (enableTimeout ? Messages.get(Messages.ENABLED) : Messages.get(Messages.DISABLED)) + "\n";
    sup = String.valueOf(sup) + Messages.get(Messages.PREEMPTION_LABEL) + (enablePreemption ? Messages.get(Messages.ENABLED) : Messages.get(Messages.DISABLED)) + "\n";
    sup = String.valueOf(sup) + Messages.get(Messages.IN_PORT_LABEL) + this.in + "\n";
    sup = String.valueOf(sup) + Messages.get(Messages.OUT_PORT_LABEL) + this.out + "\n";
    if (enableTimeout) {
      sup = String.valueOf(sup) + Messages.get(Messages.OUT_TIMEOUT_LABEL) + this.outTimeout + "\n";
    }
    if (enablePreemption) {
      sup = String.valueOf(sup) + Messages.get(Messages.OUT_PREEMPTED_LABEL) + this.outPreempted + "\n";
    }
    sup = String.valueOf(sup) + Messages.get(Messages.SIZE_LABEL) + 
      format(size()) + " (" + timeoutQueue.size() + Messages.get(Messages.TIMED_OUT_SUFFIX) + "\n";
    int i = 0;
    for (T agent : this) {
      sup = String.valueOf(sup) + "  " + agent + "\n";
      // Stops after 100 agents; an ellipsis follows when size() exceeds 100.
      if (++i >= 100) {
        break;
      }
    }
    if (size() > 100) {
      sup = String.valueOf(sup) + "  ...\n";
    }
    sup = String.valueOf(sup) + "Has at Enter: " + this.pendingEnterCount;
    return sup;
  }

  /**
   * Index order is ready buffer, then waitingEntities, preemptedEntities and suspendedEntities,
   * subtracting each holder's size in turn: with 2 ready and 3 waiting, index 4 is waiting element
   * 2. The sets are read by position through Utils.getElementAt.
   */
  @SuppressWarnings("unchecked")
  public T get(int index) {
    if (index >= size() || index < 0) {
      throw new IndexOutOfBoundsException(String.format("index %d is out of bounds of size %d", new Object[] {
        Integer.valueOf(index), Integer.valueOf(size())
      }));
    }
    if (index < readyEntities.size()) {
      return readyEntities.get(index);
    }
    index -= readyEntities.size();
    if (index < waitingEntities.size()) {
      return Utils.getElementAt(waitingEntities, index);
    }
    index -= waitingEntities.size();
    if (index < preemptedEntities.size()) {
      return preemptedEntities.get(index);
    }
    index -= preemptedEntities.size();

    return Utils.getElementAt(suspendedEntities, index);
  }

  /**
   * Iteration starts with waitingEntities and then the ready buffer, the reverse of the first two
   * holders in get(int), so positions from the two do not match.
   */
  @Override
  public Iterator<T> iterator() {
    ConcatIterator<T> iter = new ConcatIterator<>(waitingEntities, readyEntities, preemptedEntities, suspendedEntities);
    return iter;
  }

  /**
   * Same room rule as canAcceptEntity, written as the negation of being full.
   */
  boolean hasCapacity() {
    if (size() >= capacity && !maximumCapacity) {
      return false;
    }
    return true;
  }

  /**
   * Keeps nextOutTimeout aligned when an agent leaves the queue. Only removing the head matters:
   * the event moves to the new head's time unless it equals the removed agent's, in which case the
   * event is already due at that moment; an emptied queue resets it. Removing any other agent
   * leaves the event unchanged.
   */
  private void removeFromTimeoutQueue(Agent agent) {
    if (timeoutQueue.isEmpty()) {
      return;
    }
    boolean wasHead = (agent == timeoutQueue.peek());
    timeoutQueue.remove(agent);
    if (wasHead) {
      if (!timeoutQueue.isEmpty()) {
        double timeout = timeoutQueue.peek().ext(Utils.ENTITY_CLASS).timeoutTime;
        if (timeout != agent.<EntityPortState>ext(Utils.ENTITY_CLASS).timeoutTime) {
          nextOutTimeout.restartTo(timeout);
        }

      } else {
        nextOutTimeout.reset();
      }
    }
  }

  private T peekTimeoutAgent() {
    return timeoutQueue.isEmpty() ? null : timeoutQueue.peek();
  }

  /**
   * All three outgoing ports report input.in as their matching in port.
   */
  @Override
  @MireMexInternalAPI
  public InPort getInPort(Port<?, ?> port) {
    if (port == readyEntities.output.out || port == outputP.out || port == outputT.out) {
      return input.in;
    }
    return null;
  }

  /**
   * Frees one agent or, with null, everyone waiting or suspended. A waiting agent goes to the
   * ready buffer with take, a suspended one with takeEntity(agent, true); false means the agent
   * was in neither set or there was nothing to free. Timeout entries stay queued, so a freed agent
   * may still time out from the buffer.
   */
  public boolean free(Agent agent) {
    if (agent != null) {
      if (waitingEntities.remove(agent)) {
        readyEntities.take((T)agent);
        return true;
      }
      if (suspendedEntities.remove(agent)) {
        readyEntities.takeEntity((T)agent, true);
        return true;
      }
      return false;
    }
    if (waitingEntities.isEmpty() && suspendedEntities.isEmpty()) {
      return false;
    }
    // Copying before clearing lets the set be emptied while the buffer receives the agents;
    // waiting agents are handed over before suspended ones.
    ArrayList<T> todo = new ArrayList<>(waitingEntities);
    waitingEntities.clear();
    readyEntities.takeAll(todo, false);
    readyEntities.takeAll(suspendedEntities, true);
    suspendedEntities.clear();
    return true;
  }

  /**
   * Removes an agent from whichever holder has it, checking waitingEntities, then the ready
   * buffer, then suspendedEntities; a null agent raises an error. On success the agent enters
   * rtArgSrc, cleanup hooks run and the accept action is scheduled to fill the freed place;
   * otherwise null is returned.
   */
  @MireMexInternalAPI
  public T remove(Agent agent, FlowchartBlock rtArgSrc) {
    if (agent == null) {
      error("agent is null");
    }

    // Detaching (timeout dequeue and location restore) applies only to waiting and suspended
    // agents; ready agents go through the buffer's remove.
    if (waitingEntities.contains(agent) || suspendedEntities.contains(agent)) {
      onAgentDetached(agent);
    }

    boolean found = false;
    if (waitingEntities.remove(agent)) {
      found = true;
      EntityPortState s = agent.ext(Utils.ENTITY_CLASS);
      // A waiting agent already announced by the timeout event is withdrawn from outputT.
      if (outputT.hasReady(agent)) {
        outputT.cancelReady((T)agent);
      }
    }

    if (!found) {
      found = (readyEntities.remove((T)agent, rtArgSrc) != null);
    }

    if (!found) {
      found = suspendedEntities.remove(agent);
    }

    if (found) {
      T removed = (T) agent;
      agent.ext(Utils.ENTITY_CLASS).enterFlowchartBlock(rtArgSrc);
      onAgentRemoved(agent);
      getLibrarySettings().onEntityRemoved((T) agent, this);
      acceptPendingEntitiesAsync.schedule();
      return removed;
    }

    return null;
  }

  /**
   * Same as free(null).
   */
  public boolean freeAll() {
    return free(null);
  }

  /**
   * Places agents on the location's slots: ready-buffer agents first, then waiting ones, each at
   * slot i % capacity, so with capacity 3, two ready and two waiting agents use slots 0, 1, 2 and
   * 0. Runs at most once per model time; later calls at that time just return true. Unlimited mode
   * uses the larger of the library's initial animation capacity and size() as the slot count.
   */
  @Override
  @MireMexInternalAPI
  public boolean updateCoordinates(Agent agent, boolean moving) {
    AnimationStaticLocationProvider loc = entityLocation;
    if (loc == null) {
      return false;
    }

    if (time() == lastCoordinatesUpdateTime)
      return true;
    lastCoordinatesUpdateTime = time();

    int capacity = maximumCapacity ? Math.max(getLibrarySettings().animationLocationInitialCapacity, size()) : this.capacity;

    int i = 0;
    Position p = new Position();
    for (T entity : readyEntities) {
      Utils.jumpToPosition(entity, loc.getPosition(i % capacity, capacity, p));
      i++;
    }
    for (T entity : waitingEntities) {
      Utils.jumpToPosition(entity, loc.getPosition(i % capacity, capacity, p));
      i++;
    }
    // preempted agents are all shown at the last place
    Position pre = loc.getPosition(capacity - 1, capacity, p);
    for (T entity : preemptedEntities) {
      Utils.jumpToPosition(entity, pre);
    }

    return true;
  }

  public void resetStats() {
    if (statsSize != null) {
      statsSize.reset();
    }
  }

  /**
   * Adds a sample of size() at the current time; called on entry, on ready-buffer exit and at
   * startup.
   */
  @Override
  void updateUtilizationStats() {
    if (statsSize != null) {
      int size = size();
      statsSize.add(size, this.time());
    }
  }

  /**
   * Besides the base cleanup, breaks any preemption link the agent carried.
   */
  @Override
  void onAgentRemoved(Agent agent) {
    super.onAgentRemoved(agent);
    EntityPortState s = agent.ext(Utils.ENTITY_CLASS);
    s.preemptingAgent = null;
  }

  /**
   * Suspends a waiting agent by moving it to suspendedEntities; any other agent goes to the ready
   * buffer's suspend. The waiting agent keeps its timeout queue entry.
   */
  @Override
  @SuppressWarnings("unchecked")
  public T suspend(Agent agent) {
    if (!waitingEntities.remove(agent)) {
      return readyEntities.suspend((T)agent);
    }
    suspendedEntities.add((T)agent);
    return (T)agent;
  }

  /**
   * Inverse of suspend: a locally suspended agent returns at the end of waitingEntities, losing
   * its earlier position; others are resumed by the buffer.
   */
  @Override
  @SuppressWarnings("unchecked")
  public T resume(Agent agent) {
    if (!suspendedEntities.remove(agent)) {
      return readyEntities.resume((T)agent);
    }
    waitingEntities.add((T)agent);
    return (T)agent;
  }

  /**
   * Called before retrieval or remove takes an agent out of the waiting or suspended sets.
   */
  @Override
  void onAgentDetached(Agent agent) {
    if (enableTimeout) {
      removeFromTimeoutQueue(agent);
    }
    Utils.restoreEntityLocation(this, agent, entityLocation, restoreEntityLocationOnExit);
  }

  /**
   * Sets queuingKey for ranked modes only: priority mode copies priority(agent), LIFO uses the
   * growing counter; FIFO and comparison modes leave the key untouched.
   */
  @SuppressWarnings("incomplete-switch")
  private void assignQueuingKey(T agent) {
    switch (queuing) {
      case QUEUING_PRIORITY: {
        double priority = priority(agent);
        if (Double.isNaN(priority)) {
          error(String.format("Invalid priority value %f for agent %s", new Object[] {
            Double.valueOf(priority), agent
          }));
        }
        agent.ext(Utils.ENTITY_CLASS).queuingKey = priority;
        break;
      }
      case QUEUING_LIFO: {
        // keep the counter bounded by shifting the keys of all agents inside
        if (priorityCounter >= 1E15) {
          // 1E15 stays below 2^53, so counter increments remain exact doubles. After the shift an
          // old key of 1E15 - 1 becomes -1 and the next arrival gets 0, keeping arrivals ranked
          // above everyone already inside.
          priorityCounter = 0.0D;
          Iterator<T> iterator = iterator();
          while (iterator.hasNext()) {
            iterator.next().ext(Utils.ENTITY_CLASS).queuingKey -= 1E15;
          }
        }
        EntityPortState s = agent.ext(Utils.ENTITY_CLASS);
        s.queuingKey = priorityCounter++;
        break;
      }
    }
  }

  /**
   * Unlimited mode never fills up, so it disables preemption.
   */
  private boolean canPreempt() {
    if (enablePreemption && !maximumCapacity) {
      return true;
    }
    return false;
  }

  @Override
  @MireMexInternalAPI
  public FlowchartActivityType defaultAgentActivityType() {
    return FlowchartActivityType.WAIT;
  }

  /**
   * Removal without a destination block.
   */
  @Override
  public T remove(Agent agent) {
    return remove(agent, null);
  }

  /**
   * Registers the one view area and adds the superclass count.
   */
  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> areas) {
    int result = 0;
    if (areas != null) {
      areas.put("_origin_VA", _origin_VA);
    }
    result++;
    result += super.getViewAreas(areas);

    return result;
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * Icon outline points; all three arrays hold 5 values, matching the point count passed in
   * createShapes.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] pointXs() {
    return new double[]{ 0.0D, 0.0D, 38.0D, 38.0D, 29.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] pointYs() {
    return new double[]{ 0.0D, 28.0D, 28.0D, 9.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] pointOffsets() {
    return new double[]{ 0.0D, 0.0D, 0.0D, 0.0D, 0.0D };
  }

  /**
   * Toggle-arrow points, three per array to match the count in createShapes.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] connectorXs() {
    return new double[]{ 0.0D, 10.0D, 10.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] connectorYs() {
    return new double[]{ 0.0D, 10.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] connectorOffsets() {
    return new double[]{ 0.0D, 0.0D, 0.0D };
  }

  /**
   * Person icon curve, 18 values per array, matching the count passed to ShapeCurve.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] personCurveXs() {
    return new double[]{ 0.0D, 0.0D, -3.227712345541576D, -3.051356172770788D, -2.875D, 3.0D, 7.0D, 11.0D, 18.198643827229212D, 20.573643827229212D, 22.948643827229212D, 21.999309041913996D, 19.0D, 16.000690958086004D, 6.0D, 5.0D, 4.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] personCurveYs() {
    return new double[]{ 0.0D, 4.0D, 2.3306320058014194D, 7.85281600290071D, 13.375D, 16.0D, 16.0D, 16.0D, 16.85281600290071D, 13.10281600290071D, 9.35281600290071D, 5.60487912792378D, 3.0D, 0.3951208720762196D, 1.25D, -2.0D, -5.25D, -4.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] personCurveOffsets() {
    return new double[]{ 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[0]);
  }

  /**
   * The toggle arrow flips counter visibility, clicking the counters hides them, and a click on
   * the icon outline returns true; other IDs go to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int id, int count, double x, double y) {
    switch (id) {
      case SHAPE_TOGGLE_ARROW_ID:
        if (!isCountersVisible()) {
          setCountersVisible(true);
          return false;
        }
        setCountersVisible(false);
        return false;

      case SHAPE_COUNTERS_GROUP_ID:
        setCountersVisible(false);
        return false;

      case SHAPE_ICON_LINE_ID:
        return true;
    }

    return super.onShapeClick(id, count, x, y);
  }

  /**
   * Counter updaters: each sets a fixed position inside the counters group and its current text on
   * every dynamic update.
   */
  @MireMexInternalCodegenAPI
  private void updateInCount(ShapeText shape) {
    shape.setX(-1.0D);
    shape.setY(0.0D);
    shape.setText(this.in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateOutCount(ShapeText shape) {
    shape.setX(41.0D);
    shape.setY(0.0D);
    shape.setText(this.out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateSizeCount(ShapeText shape) {
    shape.setX(18.0D);
    shape.setY(-27.0D);
    shape.setText(size());
  }

  /**
   * Shown only after at least one agent has left through outPreempted or outTimeout; the text is
   * the preempted count, a slash, then the timeout count, for example 2 / 5.
   */
  @MireMexInternalCodegenAPI
  private void updatePreemptCount(ShapeText shape) {
    boolean visible = (this.outPreempted.count() + this.outTimeout.count() > 0L);
    shape.setVisible(visible);
    if (visible) {
      shape.setX(41.0D);
      shape.setY(-17.0D);
      shape.setText(String.valueOf(format(this.outPreempted.count())) + " / " + format(this.outTimeout.count()));
    }
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shape) {
    shape.setVisible(isCountersVisible());
  }

  /**
   * Body fill depends on whether the in port count is above zero.
   */
  @MireMexInternalCodegenAPI
  private void updateInColor(ShapeRectangle shape) {
    shape.setFillColor(ShapeColors.activityColor(this.in.count() > 0L));
  }

  /**
   * Bar width comes from size against capacity (or unlimited), scaled to a full width of 30.
   */
  @MireMexInternalCodegenAPI
  private void updateSizeBar(ShapeRectangle shape) {
    shape.setWidth(ShapeColors.barWidth(size(), this.capacity, this.maximumCapacity, 30.0D));
    shape.setFillColor(ShapeColors.BAR_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateArrowColor(ShapePolyLine shape) {
    shape.setFillColor(ShapeColors.ARROW_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateConnectorColor(ShapeLine shape) {
    shape.setColor(UtilitiesColor.white);
  }

  public Level[] getLevels() {
    return levels;
  }

  /**
   * Builds the standalone shapes; createShapeGroups runs later in doCreate because it groups the
   * counter and person shapes made here.
   */
  @MireMexInternalCodegenAPI
  private void createShapes() {
    // The icon outline forwards clicks as SHAPE_ICON_LINE_ID.
    this.arrowYs = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0D, 36.0D, 0.0D, null, null, 5, pointXs(), pointYs(), pointOffsets(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Wait.this.onShapeClick(SHAPE_ICON_LINE_ID, 0, x, y);
      }
    };
    // Each counter text refreshes position and value through its updater before the base update
    // runs.
    this.arrowOffsets = new ShapeText(SHAPE_DRAW_2D, true, 8.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", counterFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInCount(this);
        super.updateDynamicProperties();
      }
    };
    this.curveXs = new ShapeText(SHAPE_DRAW_2D, true, 32.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", outCounterFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOutCount(this);
        super.updateDynamicProperties();
      }
    };
    this.curveYs = new ShapeText(SHAPE_DRAW_2D, true, 9.0D, -14.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", timeoutCounterFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateSizeCount(this);
        super.updateDynamicProperties();
      }
    };
    this.curveOffsets = new ShapeText(SHAPE_DRAW_2D, true, 32.0D, -14.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", preemptCounterFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updatePreemptCount(this);
        super.updateDynamicProperties();
      }
    };
    this.bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0D, 35.0D, 0.0D, 0.0D, null, bodyColor, 40.0D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateInColor(this);
        super.updateDynamicProperties();
      }
    };
    // Size bar; its width and fill are reset on each dynamic update by updateSizeBar.
    this.sizeBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0D, 65.0D, 0.0D, 4.71238898038469D, null, sizeBarColor, 6.000000000000007D, 40.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateSizeBar(this);
        super.updateDynamicProperties();
      }
    };
    this.toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0D, 35.0D, 0.0D, null, null, 3, connectorXs(), connectorYs(), connectorOffsets(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateArrowColor(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Wait.this.onShapeClick(SHAPE_TOGGLE_ARROW_ID, 0, x, y);
      }
    };
    this.connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0D, 35.0D, 0.0D, null, 10.0D, 10.0D, 0.0D, 1.0D, 10.0D, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateConnectorColor(this);
        super.updateDynamicProperties();
      }
    };
    this.personCurve = new ShapeCurve(true, -11.198643827229212D, -7.47781600290071D, UtilitiesColor.white, null, 18, true, personCurveXs(), personCurveYs(), false, 2.0D, LINE_STYLE_SOLID);
    this.personOval1 = new ShapeOval(SHAPE_DRAW_2D, true, -3.0D, 4.0D, 0.0D, 0.49305085315649044D, null, UtilitiesColor.white, 2.5D, 2.5D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.personOval2 = new ShapeOval(SHAPE_DRAW_2D, true, 5.0D, 2.0D, 0.0D, 0.49305085315649044D, null, UtilitiesColor.white, 2.5D, 2.5D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.personOval3 = new ShapeOval(SHAPE_DRAW_2D, true, -1.0D, -2.0D, 0.0D, 0.49305085315649044D, null, UtilitiesColor.white, 2.5D, 2.5D, 10.0D, 1.0D, LINE_STYLE_SOLID);
    this.personOval4 = new ShapeOval(SHAPE_DRAW_2D, true, -9.0D, 0.0D, 0.0D, 0.49305085315649044D, null, UtilitiesColor.white, 2.5D, 2.5D, 10.0D, 1.0D, LINE_STYLE_SOLID);
  }

  /**
   * The counters group follows isCountersVisible on each update and hides itself on click; the
   * person group gathers the icon's curve and four ovals.
   */
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0D, 50.0D, 0.0D, 0.0D, new Object[] { arrowOffsets, curveXs, curveYs, curveOffsets }) {
      @Override
      public void updateDynamicProperties() {
        updateCountersVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Wait.this.onShapeClick(SHAPE_COUNTERS_GROUP_ID, 0, x, y);
      }
    };
    this.personGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70.0D, 52.0D, 0.0D, 0.0D, new Object[] { this.personCurve, this.personOval1, this.personOval2, this.personOval3, this.personOval4 });
  }

  @MireMexInternalCodegenAPI
  private void createPresentationHook() {
  }

  /**
   * Creates the single level and then the shapes; called from createBaseStructure.
   */
  private void createLevels() {
    this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0D, true, true);
    this.levels = new Level[] { this.level };
    createShapes();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return this.presentationGroup;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return this.modelElementsGroup;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == this.in)
      return "in";
    if (port == this.out)
      return "out";
    if (port == this.outTimeout)
      return "outTimeout";
    if (port == this.outPreempted)
      return "outPreempted";
    return super.getNameOf(port);
  }

  /**
   * This constructor builds the embedded objects and shapes at once; the other two leave that to
   * instantiateBaseStructure_xjal.
   */
  public Wait(Engine engine, Agent owner, AgentList<? extends Wait> population) {
    super(engine, owner, population);
    createBaseStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initOwnerState();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createBaseStructure();
  }

  /**
   * Creates all five embedded objects before the level and shapes; doCreate later configures and
   * starts them, so this must run first.
   */
  @MireMexInternalCodegenAPI
  private void createBaseStructure() {
    this.readyEntities = createReadyBuffer();
    this.input = createInputBlock();
    this.outputT = createTimeoutOutputBlock();
    this.outputP = createPreemptOutputBlock();
    this.acceptPendingEntitiesAsync = createAcceptAction();
    createLevels();
    initOwnerState();
  }

  @MireMexInternalCodegenAPI
  private void initOwnerState() {
  }

  public Wait() {
  }

  /**
   * Marks parameters as already set and assigns all nine directly, with no change hooks;
   * validation waits for onCreate.
   */
  public Wait(int capacity, boolean maximumCapacity, AnimationStaticLocationProvider entityLocation, boolean enableTimeout, boolean enablePreemption, Queue.QueuingMode queuing, boolean pushProtocol, boolean restoreEntityLocationOnExit, boolean forceStatisticsCollection) {
    markParametersAreSet();
    this.capacity = capacity;
    this.maximumCapacity = maximumCapacity;
    this.entityLocation = entityLocation;
    this.enableTimeout = enableTimeout;
    this.enablePreemption = enablePreemption;
    this.queuing = queuing;
    this.pushProtocol = pushProtocol;
    this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    this.forceStatisticsCollection = forceStatisticsCollection;
  }

  @MireMexInternalCodegenAPI
  private void prepareCreate() {
  }

  /**
   * Creation order: plain state, shape groups, level and presentation groups, then each embedded
   * object is configured, given its speed and created, and only after all exist are the four outer
   * ports mapped to their inner ports.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();
    initPlainVariables();
    createShapeGroups();
    addLevelElements();
    this.level.initialize();
    this.presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[] { this.level });
    prepareCreate();
    this.modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.Wait.icon", "modelElementDescriptors"), new Object[] { this.arrowYs, this.counterGroup, this.bodyRectangle, this.sizeBar, this.toggleArrow, this.connectorLine, this.personGroup });
    this.modelElementsGroup.setIconOffsets(50.0D, 30.0D);

    configureReadyBuffer(this.readyEntities, (TableInput) null);
    setReadyBufferSpeed(this.readyEntities, (TableInput) null);
    this.readyEntities.createAsEmbedded();
    configureInputBlock(this.input, (TableInput) null);
    setInputBlockSpeed(this.input, (TableInput) null);
    this.input.createAsEmbedded();
    configureTimeoutOutput(this.outputT, (TableInput) null);
    setTimeoutOutputSpeed(this.outputT, (TableInput) null);
    this.outputT.createAsEmbedded();
    configurePreemptOutput(this.outputP, (TableInput) null);
    setPreemptOutputSpeed(this.outputP, (TableInput) null);
    this.outputP.createAsEmbedded();
    configureAcceptAction(this.acceptPendingEntitiesAsync, (TableInput) null);
    setAcceptActionSpeed(this.acceptPendingEntitiesAsync, (TableInput) null);
    this.acceptPendingEntitiesAsync.createAsEmbedded();
    this.out.map(this.readyEntities.out);
    this.in.map(this.input.in);
    this.outTimeout.map(this.outputT.out);
    this.outPreempted.map(this.outputP.out);

    setupInitialConditions_xjal(Wait.class);
    createPresentationHook();
  }

  /**
   * Sets the extension's speed only when it has both spatial metrics and a space type and the
   * agent's current spatial-metrics extension has no space type.
   */
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666D, MPS);
    }
  }

  /**
   * Starts the timeout event before the embedded objects.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    this.nextOutTimeout.start();
    this.readyEntities.startAsEmbedded();
    this.input.startAsEmbedded();
    this.outputT.startAsEmbedded();
    this.outputP.startAsEmbedded();
    this.acceptPendingEntitiesAsync.startAsEmbedded();
  }

  /**
   * Drops size statistics entirely when they are not collected, then takes the first sample if
   * kept and refreshes the location.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
    super.onStartup();
    if (!isStatisticsCollected()) {
      statsSize = null;
    }
    updateUtilizationStats();
    Utils.refreshLocation(entityLocation);
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initPlainVariables();
  }

  /**
   * Resets run state: no pending entries, timeout restarts allowed, a fresh timeout queue with the
   * comparator, LIFO counter at zero and the layout timestamp at NaN.
   */
  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
    this.pendingEnterCount = 0;
    this.timeoutUpdatesEnabled = true;
    this.timeoutQueue = new PriorityQueue<>(11, timeoutComparator);
    this.priorityCounter = 0.0D;
    this.lastCoordinatesUpdateTime = Double.NaN;
  }

  @Override
  public AgentList<? extends Wait> getPopulation() {
    return (AgentList<? extends Wait>) super.getPopulation();
  }

  @Override
  public List<? extends Wait> agentsInRange(double range) {
    return (List<? extends Wait>) super.agentsInRange(range);
  }

  /**
   * Returns the owner when it is a Seize, else null; the getters below reach their block through
   * that Seize and return null when either step yields nothing.
   */
  public Seize get_Seize() {
	  Agent owner = getOwner();
	  if(owner instanceof Seize)
		  return (Seize)owner;
	  return null;
  }

  public Service get_Service() {
	  Seize seize = get_Seize();
	  if(seize!=null) {
		  Service service = seize.get_Service();
		  if(service!=null)
		  {
			  return service;
		  }
	  }
	  return null;
  }

  public Assembler get_Assembler() {
	  Seize seize = get_Seize();
	  if(seize!=null) {
		  Assembler assembler = seize.get_Assembler();
		  if(assembler!=null)
		  {
			  return assembler;
		  }
	  }
	  return null;
  }

  public RackPick get_RackPick() {
	  Seize seize = get_Seize();
	  if(seize!=null) {
		  RackPick rack = seize.get_RackPick();
		  if(rack!=null)
		  {
			  return rack;
		  }
	  }
	  return null;
  }

  public RackStore get_RackStore() {
	  Seize seize = get_Seize();
	  if(seize!=null) {
		  RackStore rack = seize.get_RackStore();
		  if(rack!=null)
		  {
			  return rack;
		  }
	  }
	  return null;
  }

  public Downtime get_Downtime() {
	  Seize seize = get_Seize();
	  if(seize!=null) {
		  Downtime downtime = seize.get_Downtime();
		  if(downtime!=null)
		  {
			  return downtime;
		  }
	  }
	  return null;
  }

  /**
   * Appends the five embedded objects to the superclass list, creating a list when the superclass
   * returns none.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> objects = super.getEmbeddedObjects();
    if (objects == null) {
      objects = new LinkedList();
    }
    objects.add(this.readyEntities);
    objects.add(this.input);
    objects.add(this.outputT);
    objects.add(this.outputP);
    objects.add(this.acceptPendingEntitiesAsync);
    return objects;
  }

  // orders agents by the time their timeout expires
  @SuppressWarnings("rawtypes")
  private static final class TimeoutComparator implements Serializable, Comparator {
    private static final long serialVersionUID = 1L;

    /**
     * Double.compare orders by expiry and treats equal times as ties, which the priority queue may
     * break in any order.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object obj1, Object obj2) {
      Agent a1 = (Agent) obj1;
      Agent a2 = (Agent) obj2;
      EntityPortState s1 = a1.ext(Utils.ENTITY_CLASS);
      EntityPortState s2 = a2.ext(Utils.ENTITY_CLASS);
      return Double.compare(s1.timeoutTime, s2.timeoutTime);
    }
  }

  /**
   * The timeout event is excluded from database logging.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator originator) {
    if (originator == nextOutTimeout) {
      return false;
    }
    return super.isLoggingToDB(originator);
  }

  /**
   * Tears down the event, the four outer ports and the five embedded objects before logging the
   * size statistics.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    this.nextOutTimeout.onDestroy();
    this.in.onDestroy();
    this.out.onDestroy();
    this.outTimeout.onDestroy();
    this.outPreempted.onDestroy();
    this.readyEntities.onDestroy();
    this.input.onDestroy();
    this.outputT.onDestroy();
    this.outputP.onDestroy();
    this.acceptPendingEntitiesAsync.onDestroy();
    // statistics may have been dropped at startup
    if (this.statsSize != null) {
      this.statsSize.destroyUpdater_xjal();
      logToDB(this.statsSize, "statsSize");
    }
    super.onDestroy();
  }

  /**
   * Finishes the superclass, then each embedded object in creation order.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    this.readyEntities.doFinish();
    this.input.doFinish();
    this.outputT.doFinish();
    this.outputP.doFinish();
    this.acceptPendingEntitiesAsync.doFinish();
  }
}
