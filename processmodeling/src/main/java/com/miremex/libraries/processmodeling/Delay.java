/*
 * Holds each arriving agent in a flowchart block for a delay, then passes it on, with a capacity
 * limit unless maximumCapacity is set. Agents enter through an embedded input block and wait in a
 * collection picked in onCreate: a release-time priority queue for TIMEOUT, an insertion-ordered
 * set for MANUAL. They leave through an embedded output buffer. The nextRelease timeout fires at
 * the earliest release time and moves due agents to that buffer. Exits and removals trigger an
 * asynchronous action that pulls pending agents from the input while room remains. The whole block
 * or single agents can be suspended, resumed, stopped early or have their delay changed.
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
import com.miremex.engine.markup.AnimationMovingLocationProvider;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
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
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * An agent is counted by size() while it sits in one of three places: the output buffer, the timed
 * collection or suspendedEntities. Iteration, get(int) and toString visit them in that order.
 */
public class Delay<T extends Agent> extends DEBlockResCompatible implements EntityContainer<T>, EntityLocationUpdater, ResourceCompatibleBlock, Iterable<T> {

  /**
   * Fixed once onCreate has picked the waiting collection for it. onTypeChanged reports an error
   * instead of rebuilding that collection.
   */
  public Delay.Type type;

  /**
   * Returns the delay in seconds, the unit reported by getUnitsForCodeOf_delayTime. By default it
   * draws a triangular sample between 0.5 and 1.5 with mode 1. Each call draws a new sample.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double delayTime(T agent) {
    return triangular(0.5, 1, 1.5);
  }

  /**
   * Converts the user value from seconds into the requested units. onInputEnter calls it with the
   * model time units, so the release time can be added directly to time().
   */
  public final double delayTime(T agent, TimeUnits delayTimeUnits) {
    return SECOND.convertTo(delayTime(agent), delayTimeUnits);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_delayTime() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_delayTime() {
    return SECOND;
  }

  /**
   * Only limits the block when maximumCapacity is false. It is compared with size(), which counts
   * entities in the output buffer and suspended entities as well as those still delaying.
   */
  public int capacity;

  /**
   * When true, capacity is ignored: hasCapacity is always true, utilization is the raw size and
   * the animation slot count grows with size().
   */
  public boolean maximumCapacity;

  /**
   * Null means no animation positioning. A moving provider makes agents travel along its length
   * during their delay. Any other provider places them in slots.
   */
  public AnimationStaticLocationProvider entityLocation;

  public boolean pushProtocol;

  /**
   * Passed to Utils.applyEntityLocation on entry and to Utils.restoreEntityLocation when an agent
   * is detached.
   */
  public boolean restoreEntityLocationOnExit;

  public boolean forceStatisticsCollection;

  @MireMexInternalCodegenAPI
  public Delay.Type _type_DefaultValue_xjal() {
    return Delay.this.TIMEOUT;
  }

  @MireMexInternalCodegenAPI
  public int _capacity_DefaultValue_xjal() {
    return 1;
  }

  @MireMexInternalCodegenAPI
  public boolean _maximumCapacity_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public AnimationStaticLocationProvider _entityLocation_DefaultValue_xjal() {
    return null;
  }

  @MireMexInternalCodegenAPI
  public boolean _pushProtocol_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean _restoreEntityLocationOnExit_DefaultValue_xjal() {
    return true;
  }

  @MireMexInternalCodegenAPI
  public boolean _forceStatisticsCollection_DefaultValue_xjal() {
    return false;
  }

  public void onEnter(T agent, double  delayTime) {

  }

  public void onAtExit(T agent) {

  }

  public void onExit(T agent) {

  }

  @Override
  public void onRemove(T agent) {
  }

  /**
   * Agents suspended one at a time through suspend(Agent). In TIMEOUT mode their releaseTime holds
   * the remaining delay, not an absolute time. This is why getRemainingTimeOf returns it unchanged
   * for them.
   */
  private LinkedHashSet<T> suspendedEntities = new LinkedHashSet<>();

  /**
   * Fires at the earliest release time. It is restarted through restartTo, not through the
   * periodic values given in evaluateTimeoutOf, and it is reset while the block is suspended.
   */
  public EventTimeout nextRelease = new EventTimeout(this);

  /**
   * Armed only by suspend(double). When it fires, executeActionOf calls resume().
   */
  public EventTimeout suspendResume = new EventTimeout(this);

  @MireMexInternalCodegenAPI
  protected static final int ZERO = 0;

  /**
   * The same object as timeoutQueue or manualEntities, depending on type. Before onCreate it is an
   * empty immutable list, so size() and iteration still work on a freshly built block.
   */
  @MireMexCustomSerialization
  private transient Collection<T> timedEntities;

  /**
   * Non-null only for TIMEOUT. Its head is always the next agent to release, ordered by
   * releaseOrder. An agent's releaseTime must not change while it sits in the queue unless every
   * queued time moves by the same amount, or the heap order breaks.
   */
  @MireMexCustomSerialization
  private transient java.util.Queue<T> timeoutQueue;

  /**
   * Non-null only for MANUAL. Agents stay here until stopDelay or stopDelayForAll moves them out.
   */
  private LinkedHashSet<T> manualEntities;

  @MireMexInternalAPI
  public OutputBuffer<T> output;

  @MireMexInternalAPI
  public InputBlock<T> input;

  /**
   * Runs acceptPendingEntities asynchronously, so pulling new agents does not happen inside the
   * exit or removal callback that freed the slot.
   */
  @MireMexInternalAPI
  public AsynchronousSingleAction_xjal acceptPendingEntitiesAsync;

  /*
   * Implements comparison by entity's release time, with tie-break comparison by entity's sequence number.
   */
  private static final class ReleaseTimeComparator implements Comparator<Agent>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Release time decides first. Equal times fall back to the entry sequence number, so agents
     * due at the same moment leave in entry order. For example, two agents due at 5.0 with
     * sequence numbers 3 and 4 leave in that order.
     */
    public int compareReleaseTimes(Agent first, Agent second) {
      EntityPortState firstState = first.ext(Utils.ENTITY_CLASS);
      EntityPortState secondState = second.ext(Utils.ENTITY_CLASS);
      int timeResult = Double.compare(firstState.releaseTime, secondState.releaseTime);
      if(timeResult != 0) {
        return timeResult;
      }
      return Double.compare(firstState.sequenceNumber, secondState.sequenceNumber);
    }

    @Override
    public int compare(Agent first, Agent second) {
      return compareReleaseTimes(first, second);
    }
  }

  /**
   * One stateless instance shared by all Delay blocks. It reads each agent's EntityPortState.
   */
  private static final Comparator<Agent> releaseOrder = new ReleaseTimeComparator();

  /**
   * Service flag: allows to omit scheduling of releases at hold.
   */
  private boolean canScheduleRelease;

  /**
   * Stores simulation time when the delay was suspended. Use NaN when delay isn't suspended.
   */
  double suspendTime;

  /**
   * Time of the last full animation update. It lets updateCoordinates skip repeated work within
   * one model time. It starts as NaN, and NaN never compares equal, so the first call always runs.
   */
  private double lastCoordinatesTime;

  /**
   * Masking with this positive constant clears the sign bit of the entry count, so sequence
   * numbers are never negative.
   */
  private static final long SEQUENCE_MASK = 4503599627370495L;

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Delay.class);

  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;

  public static final Delay.Type TIMEOUT = Delay.Type.TIMEOUT;

  public static final Delay.Type MANUAL = Delay.Type.MANUAL;

  /**
   * TIMEOUT releases agents when their computed delay ends. MANUAL holds them until stopDelay or
   * stopDelayForAll is called.
   */
  public enum Type {

    TIMEOUT,
    MANUAL
  }

  /**
   * Set to null in onStartup when statistics are not collected. Every user of it checks for null.
   */
  public StatisticsContinuous statsUtilization = new StatisticsContinuous();

  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

  @MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

  @MireMexInternalCodegenAPI
  protected static final Font leftCounterFont = labelFont;

  @MireMexInternalCodegenAPI
  protected static final Font rightCounterFont = labelFont;

  @MireMexInternalCodegenAPI
  protected static final Font textFont = new Font("SansSerif", Font.PLAIN, 6);

  protected static final Color mainFillColor = new Color(0xFF356BBA, true);

  protected static final Color sideFillColor = new Color(0xFF356BBA, true);

  protected static final Color bottomFillColor = new Color(0xFF356BBA, true);

  @MireMexInternalCodegenAPI
  protected static final Color labelColor = new Color(0xFF356BBA, true);

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_1 = 1;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_2 = 2;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_3 = 3;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_4 = 4;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_5 = 5;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_6 = 6;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_7 = 7;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_8 = 8;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_9 = 9;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_10 = 10;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_11 = 11;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_12 = 12;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_13 = 13;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_14 = 14;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_15 = 15;

  @MireMexInternalCodegenAPI
  protected static final int PRESENTATION_INDEX_16 = 16;

  protected ShapePolyLine entryLine;

  protected ShapeText sizeText;

  protected ShapeText outCountText;

  protected ShapeText inCountText;

  protected ShapeGroup countersGroup;

  protected ShapeRectangle bodyRectangle;

  protected ShapeRectangle capacityRectangle;

  protected ShapeRectangle overfillRectangle;

  protected ShapeText overfillText;

  protected ShapePolyLine arrowPolyLine;

  protected ShapeLine exitLine;

  protected ShapeOval portOval;

  protected ShapeLine portLineVertical;

  protected ShapeLine portLineHorizontal;

  protected ShapeGroup portsGroup;

  protected Level mainLevel;

  private Level[] levels;

  protected ShapeTopLevelPresentationGroup presentationShape;

  protected ShapeModelElementsGroup modelElementsShape;

  /**
   * Port the owner connects to. doCreate maps it onto the input block's port.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this) {
    @Override
    public boolean isCannotAccept() {
      // Read as (full and bounded) or suspended: a suspended block refuses entities even when it
      // has room.
      return size() == capacity && !maximumCapacity || isSuspended();
    }
  };

  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  /**
   * All set_ methods follow one pattern. A value equal to the current one is ignored. Otherwise
   * the field is stored first, then the change hook gets the old value, then onChange runs.
   */
  public void set_type(Delay.Type type) {
    if (type == this.type) {
      return;
    }
    Delay.Type oldType = this.type;
    this.type = type;
    onTypeChanged(oldType);
    onChange();
  }

  /**
   * Passes the current value as the hook's argument. The same holds for the other apply*Change
   * methods.
   */
  protected void applyTypeChange() {
    onTypeChanged(type);
  }

  /**
   * Always reports the parameter as not changeable. The waiting collection built in onCreate
   * depends on the type, so it cannot be switched at run time.
   */
  @MireMexInternalCodegenAPI
  protected void onTypeChanged(Delay.Type oldType) {
    error(Messages.get(Messages.parameterNotChangeable, "type"));
  }

  public void set_capacity(int capacity) {
    if (capacity == this.capacity) {
      return;
    }
    int oldCapacity = this.capacity;
    this.capacity = capacity;
    onCapacityChanged(oldCapacity);
    onChange();
  }

  protected void applyCapacityChange() {
    onCapacityChanged(capacity);
  }

  /**
   * A larger bounded capacity may leave room for agents waiting at the input, so an accept pass is
   * triggered. With maximumCapacity the input is never limited by capacity, so nothing is
   * triggered.
   */
  @MireMexInternalCodegenAPI
  protected void onCapacityChanged(int oldCapacity) {
    if (!maximumCapacity) {
      acceptPendingEntitiesAsync.trigger();
    }
  }

  public void set_maximumCapacity(boolean maximumCapacity) {
    if (maximumCapacity == this.maximumCapacity) {
      return;
    }
    boolean oldMaximumCapacity = this.maximumCapacity;
    this.maximumCapacity = maximumCapacity;
    onMaximumCapacityChanged(oldMaximumCapacity);
    onChange();
  }

  protected void applyMaximumCapacityChange() {
    onMaximumCapacityChanged(maximumCapacity);
  }

  @MireMexInternalCodegenAPI
  protected void onMaximumCapacityChanged(boolean oldMaximumCapacity) {

  }

  public void set_entityLocation(AnimationStaticLocationProvider entityLocation) {
    if (entityLocation == this.entityLocation) {
      return;
    }
    AnimationStaticLocationProvider oldEntityLocation = this.entityLocation;
    this.entityLocation = entityLocation;
    onEntityLocationChanged(oldEntityLocation);
    onChange();
  }

  protected void applyEntityLocationChange() {
    onEntityLocationChanged(entityLocation);
  }

  @MireMexInternalCodegenAPI
  protected void onEntityLocationChanged(AnimationStaticLocationProvider oldEntityLocation) {
    Utils.refreshLocation(entityLocation);
  }

  public void set_pushProtocol(boolean pushProtocol) {
    if (pushProtocol == this.pushProtocol) {
      return;
    }
    boolean oldPushProtocol = this.pushProtocol;
    this.pushProtocol = pushProtocol;
    onPushProtocolChanged(oldPushProtocol);
    onChange();
  }

  protected void applyPushProtocolChange() {
    onPushProtocolChanged(pushProtocol);
  }

  /**
   * Forwards the new setting to the output buffer, which reads its own copy of pushProtocol.
   */
  @MireMexInternalCodegenAPI
  protected void onPushProtocolChanged(boolean oldPushProtocol) {
    OutputBuffer<?> o = output;
    boolean newPushProtocol = pushProtocol;
    output.set_pushProtocol(newPushProtocol);
  }

  public void set_restoreEntityLocationOnExit(boolean restoreEntityLocationOnExit) {
    if (restoreEntityLocationOnExit == this.restoreEntityLocationOnExit) {
      return;
    }
    boolean oldRestoreEntityLocationOnExit = this.restoreEntityLocationOnExit;
    this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    onRestoreEntityLocationChanged(oldRestoreEntityLocationOnExit);
    onChange();
  }

  protected void applyRestoreEntityLocationChange() {
    onRestoreEntityLocationChanged(restoreEntityLocationOnExit);
  }

  @MireMexInternalCodegenAPI
  protected void onRestoreEntityLocationChanged(boolean oldRestoreEntityLocationOnExit) {

  }

  public void set_forceStatisticsCollection(boolean forceStatisticsCollection) {
    if (forceStatisticsCollection == this.forceStatisticsCollection) {
      return;
    }
    boolean oldForceStatisticsCollection = this.forceStatisticsCollection;
    this.forceStatisticsCollection = forceStatisticsCollection;
    onForceStatisticsCollectionChanged(oldForceStatisticsCollection);
    onChange();
  }

  protected void applyForceStatisticsCollectionChange() {
    onForceStatisticsCollectionChanged(forceStatisticsCollection);
  }

  @MireMexInternalCodegenAPI
  protected void onForceStatisticsCollectionChanged(boolean oldForceStatisticsCollection) {

  }

  /**
   * Fills every parameter from its _DefaultValue_xjal method after the parent class has set its
   * own. The defaults are TIMEOUT, capacity 1, bounded, no location, pull protocol, restore
   * location on exit, and no forced statistics.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    type = _type_DefaultValue_xjal();
    capacity = _capacity_DefaultValue_xjal();
    maximumCapacity = _maximumCapacity_DefaultValue_xjal();
    entityLocation = _entityLocation_DefaultValue_xjal();
    pushProtocol = _pushProtocol_DefaultValue_xjal();
    restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
    forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * With useSetter the set_ method runs, including its change hook and onChange. Without it only
   * the field is written. Numbers are narrowed through Number.intValue, so a Long or Double
   * capacity is accepted. Unknown names fall through to the parent class.
   */
  @Override
  @SuppressWarnings("incomplete-switch")
  public boolean setParameter(String pName, Object pValue, boolean useSetter) {
    switch (pName) {
      case "type":
        if (useSetter) {
          set_type((Delay.Type)pValue);
        } else {
          type = (Delay.Type)pValue;
        }
        return true;
      case "capacity":
        if (useSetter) {
          set_capacity(((Number)pValue).intValue());
        } else {
          capacity = ((Number)pValue).intValue();
        }
        return true;
      case "maximumCapacity":
        if (useSetter) {
          set_maximumCapacity((boolean)pValue);
        } else {
          maximumCapacity = (boolean)pValue;
        }
        return true;
      case "entityLocation":
        if (useSetter) {
          set_entityLocation((AnimationStaticLocationProvider)pValue);
        } else {
          entityLocation = (AnimationStaticLocationProvider)pValue;
        }
        return true;
      case "pushProtocol":
        if (useSetter) {
          set_pushProtocol((boolean)pValue);
        } else {
          pushProtocol = (boolean)pValue;
        }
        return true;
      case "restoreEntityLocationOnExit":
        if (useSetter) {
          set_restoreEntityLocationOnExit((boolean)pValue);
        } else {
          restoreEntityLocationOnExit = (boolean)pValue;
        }
        return true;
      case "forceStatisticsCollection":
        if (useSetter) {
          set_forceStatisticsCollection((boolean)pValue);
        } else {
          forceStatisticsCollection = (boolean)pValue;
        }
        return true;
    }
    return super.setParameter(pName, pValue, useSetter);
  }

  /**
   * The method's type variable T shadows the class's agent type. Primitive fields are boxed before
   * the unchecked cast to whatever the caller expects.
   */
  @Override
  @SuppressWarnings({"unchecked", "incomplete-switch"})
  public <T> T getParameter(String pName) {
    T value;
    switch (pName) {
      case "type":
        value = (T)type;
        return value;
      case "capacity":
        value = (T)Integer.valueOf(capacity);
        return value;
      case "maximumCapacity":
        value = (T)Boolean.valueOf(maximumCapacity);
        return value;
      case "entityLocation":
        value = (T)entityLocation;
        return value;
      case "pushProtocol":
        value = (T)Boolean.valueOf(pushProtocol);
        return value;
      case "restoreEntityLocationOnExit":
        value = (T)Boolean.valueOf(restoreEntityLocationOnExit);
        return value;
      case "forceStatisticsCollection":
        value = (T)Boolean.valueOf(forceStatisticsCollection);
        return value;
    }
    return super.getParameter(pName);
  }

  /**
   * Built once and cached in a static field shared by all instances. The parent's names come
   * first, then this block's seven parameters.
   */
  @Override
  public String[] getParameterNames() {
    String[] result = parameterNamesCache;
    if (result == null) {
      List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      names.add("type");
      names.add("capacity");
      names.add("maximumCapacity");
      names.add("entityLocation");
      names.add("pushProtocol");
      names.add("restoreEntityLocationOnExit");
      names.add("forceStatisticsCollection");
      result = names.toArray(new String[names.size()]);
      parameterNamesCache = result;
    }
    return result;
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout timeout) {
    if (timeout == nextRelease) {
      return "nextRelease";
    }
    if (timeout == suspendResume) {
      return "suspendResume";
    }
    return super.getNameOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout timeout) {
    if (timeout == nextRelease) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == suspendResume) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(timeout);
  }

  /**
   * Values used by generated timeout handling. This class itself schedules both timeouts only
   * through restartTo and restart.
   */
  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout timeout) {
    if (timeout == nextRelease) {
      return toModelTime(0, MINUTE);
    }
    if (timeout == suspendResume) {
      return toModelTime(0, MINUTE);
    }
    return super.getFirstOccurrenceTime(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(EventTimeout timeout) {
    if (timeout == nextRelease) {
      return toModelTime(1, MINUTE);
    }
    if (timeout == suspendResume) {
      return toModelTime(1, MINUTE);
    }
    return super.evaluateTimeoutOf(timeout);
  }

  /**
   * On nextRelease the head agent is released. The reference time is the later of now and the
   * head's release time. Every further agent due by that time is released in the same event, so
   * simultaneous releases need one timer firing.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout timeout) {

    if (timeout == nextRelease) {
      final EventTimeout _x_timeout = timeout;

      T entity = timeoutQueue.poll();  // take from queue

      double time = Math.max(time(), entity.ext(Utils.ENTITY_CLASS).releaseTime);

      // Blocks rescheduling while agents are handed to the output. Output callbacks can admit new
      // agents whose addTimedEntity would otherwise restart the timer mid-batch. The finally block
      // reopens scheduling and sets the timer once for the new head, even if a take fails.
      canScheduleRelease = false;
      try {
        // In TIMEOUT mode timedEntities and timeoutQueue are the same queue, so the loop below
        // stops on either check.
        output.take(entity);

        // if has more entities which has to release now
        while (!timedEntities.isEmpty() && timeoutQueue.peek().ext(Utils.ENTITY_CLASS).releaseTime <= time) {
          output.take(timeoutQueue.poll());
        }
      } finally {
        canScheduleRelease = true;
        scheduleNextRelease();
      }

      return;
    }
    if (timeout == suspendResume) {
      final EventTimeout _x_timeout = timeout;
      resume();
      return;
    }
    super.executeActionOf(timeout);
  }

  /**
   * Names of the three embedded helper agents created in createBlocks.
   */
  @Override
  public String getNameOf(Agent agent) {
    if (agent == output) {
      return "output";
    }
    if (agent == input) {
      return "input";
    }
    if (agent == acceptPendingEntitiesAsync) {
      return "acceptPendingEntitiesAsync";
    }
    return super.getNameOf(agent);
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
   * The anonymous buffer sends its exit callbacks back into this block. Database logging is
   * disabled for this internal helper.
   */
  protected OutputBuffer<T> createOutputBuffer() {
    final Delay<T> d = this;
    return new OutputBuffer<T>(getEngine(), d, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override
      public void onAtExit(T a) {
        handleOutputAtExit(this, a);
      }

      @Override
      public void onExit(T a) {
        handleOutputExit(this, a);
      }
    };
  }

  /**
   * Copies the block's push protocol into the buffer. It also registers this block as the buffer's
   * before-remove listener, so removals made through the buffer reach this block.
   */
  private void configureOutputBuffer(OutputBuffer<T> slave, TableInput dataTable) {
    slave.pushProtocol = pushProtocol;
    slave.allowDisconnectedOutPort = slave._allowDisconnectedOutPort_DefaultValue_xjal();
    slave.onBeforeRemoveListener = this;
  }

  @MireMexInternalCodegenAPI
  private void setOutputBufferSpeed(OutputBuffer<T> slave, TableInput dataTable) {
    slave.setSpeed(10, MPS);
  }

  /**
   * The input block asks this Delay whether it is open, whether it can take an agent now, and what
   * to do on entry. Each answer comes from this block's state.
   */
  protected InputBlock<T> createInputBlock() {
    final Delay<T> d = this;
    return new InputBlock<T>(getEngine(), d, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override
      public boolean isOpen() {
        return isInputOpen(this);
      }

      @Override
      public boolean receiveImmediately(T a, boolean theFirstBlock) {
        return canReceive(this, a, theFirstBlock);
      }

      @Override
      public void onEnter(T a, boolean theFirstBlock) {
        onInputEnter(this, a, theFirstBlock);
      }
    };
  }

  private void configureInputBlock(InputBlock<T> slave, TableInput dataTable) {
  }

  @MireMexInternalCodegenAPI
  private void setInputBlockSpeed(InputBlock<T> slave, TableInput dataTable) {
    slave.setSpeed(10, MPS);
  }

  /**
   * The action's body is a non-rescheduling accept pass. acceptPendingEntitiesAsync.trigger() runs
   * it.
   */
  protected AsynchronousSingleAction_xjal createAcceptAction() {
    final Delay<T> d = this;
    return new AsynchronousSingleAction_xjal(getEngine(), d, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType type) {
        return false;
      }

      @Override
      public void action() {
        acceptPendingEntities(this);
      }
    };
  }

  private void configureAcceptAction(AsynchronousSingleAction_xjal slave, TableInput dataTable) {
  }

  @MireMexInternalCodegenAPI
  private void setAcceptActionSpeed(AsynchronousSingleAction_xjal slave, TableInput dataTable) {
    slave.setSpeed(10, MPS);
  }

  /**
   * Marks the agent as waiting before the user's onAtExit runs. At that point it is still held in
   * the output buffer.
   */
  private void handleOutputAtExit(OutputBuffer<T> slave, T a) {
    a.ext(Utils.ENTITY_CLASS).setFlowchartActivityType(FlowchartActivityType.WAIT, this);
    onAtExit(a);
  }

  /**
   * Once an agent leaves the buffer, its slot is free. Removal bookkeeping and the user callback
   * run first, then another agent may be pulled in.
   */
  private void handleOutputExit(OutputBuffer<T> slave, T a) {
    onAgentRemoved(a);
    onExit(a);
    acceptPendingEntitiesAsync.trigger();
  }

  /**
   * The input stays closed for as long as the whole block is suspended.
   */
  @SuppressWarnings("unused")
  private boolean isInputOpen(InputBlock<T> slave) {
    return !isSuspended();
  }

  /**
   * An agent whose current block is already this one is received even when the block is full, so
   * re-entry is not blocked by capacity.
   */
  @SuppressWarnings("unused")
  private boolean canReceive(InputBlock<T> slave, T a, boolean theFirstBlock) {
    return hasCapacity() || a.ext(Utils.ENTITY_CLASS).currentBlock() == this;
  }

  /**
   * Computes and records the delay for a newly arrived agent, places it, updates utilization, and
   * finally calls the user's onEnter with the delay converted to seconds.
   */
  private void onInputEnter(InputBlock<T> slave, T a, boolean theFirstBlock) {
    double delayTime = 0.0;
    EntityPortState portState = a.ext(Utils.ENTITY_CLASS);
    // The first entry, with count 1, gets sequence 0. The value orders equal release times and
    // chooses the animation slot.
    portState.sequenceNumber = input.count() - 1 & Delay.SEQUENCE_MASK;
    switch (type) {
    case TIMEOUT: {
      delayTime = delayTime(a, getModelTimeUnits());
      // releaseTime must be set before addTimedEntity: the priority queue orders by it and
      // rescheduleRelease compares it. For example, entering at time 10 with a delay of 3 gives a
      // release time of 13.
      portState.releaseTime = time() + delayTime;
      if (delayTime > 0) {
        addTimedEntity(a);
        // The speed is chosen so the agent reaches the end of the path exactly at release. A path
        // of length 100 with a delay of 20 gives speed 5.
        if (entityLocation instanceof AnimationMovingLocationProvider) {
          portState.movingSpeed = ((AnimationMovingLocationProvider)entityLocation).length() / delayTime;
        }
      } else if (delayTime < 0) {
        delayTime = 0;
      }
      if (delayTime == 0) {
        output.take(a);
      }
      break;
    }
    // -1 marks an unbounded manual delay. No release is scheduled, and the agent waits until
    // stopDelay.
    case MANUAL: {
      delayTime = -1;
      addTimedEntity(a);
      break;
    }
    default: throw error(Messages.get(Messages.unsupportedParameterValue, "type", type));
    }
    // Stored after clamping, so getDelayTime reports 0 for a negative sample and -1 for MANUAL.
    portState.delayTime = delayTime;
    Utils.applyEntityLocation(portState, entityLocation, restoreEntityLocationOnExit);
    updateUtilizationStats();
    onEnter(a, toTimeUnits(delayTime, getUnitsForCodeOf_delayTime()));
  }

  private void acceptPendingEntities(AsynchronousSingleAction_xjal slave) {
    acceptPending(false);
  }

  /**
   * Entities in the output buffer and suspended entities count too, so an agent blocked at the
   * exit still occupies capacity.
   */
  @Override
  public int size() {
    return output.size() + timedEntities.size() + suspendedEntities.size();
  }

  /**
   * Freezes the whole block: suspendTime records the moment and nextRelease is cancelled.
   * Remaining times stop shrinking and the input closes. Calling it again while suspended keeps
   * the original suspendTime and only cancels a pending timed resume.
   */
  public void suspend() {
    if (type != TIMEOUT) {
      error("TIMEOUT type is required");
    }
    if (isSuspended()) {
      suspendResume.reset();
      return;
    }
    suspendTime = time();
    nextRelease.reset();
  }

  /**
   * Moves every waiting release forward by the length of the pause, so each agent keeps the
   * remaining time it had when the block was suspended. For example, release time 13, suspended at
   * 11 and resumed at 15, becomes 17.
   */
  public void resume() {
    if (!isSuspended()) {
      error("Trying to resume Delay which isn't suspended");
    }
    suspendResume.reset();
    double pauseDelta = time() - suspendTime;
    suspendTime = Double.NaN;
    // Adding the same amount to every queued release time keeps the priority queue's order valid
    // without rebuilding it.
    if (!timedEntities.isEmpty()) {
      for (T a : timedEntities) {
        a.ext(Utils.ENTITY_CLASS).releaseTime += pauseDelta;
      }
    }
    // The true flag reschedules nextRelease even when no new agent is received, since the timer
    // was reset by suspend.
    acceptPending(true);
  }

  public boolean isSuspended() {
    return !Double.isNaN(suspendTime);
  }

  /**
   * Pulls waiting agents from the input while there is room and the input actually hands one over.
   * reschedule forces a new release timer even if nothing arrived.
   */
  private void acceptPending(boolean reschedule) {
    // Avoids re-entering while the input block is already in the middle of receiving an agent.
    if(input.isReceivingEntity()) {
      return;
    }
    // Batches scheduling: each received agent would otherwise restart nextRelease on its own. One
    // scheduleNextRelease in finally covers all of them.
    canScheduleRelease = false;
    int received = 0;
    try {
      while(input.countPendingEntities() > 0 && hasCapacity() && input.receiveEntity(false) != null) {
        received++;
      }
    } finally {
      canScheduleRelease = true;
      if(received > 0 || reschedule) {
        scheduleNextRelease();
      }
    }
  }

  /**
   * Lists at most 100 entities: output-buffer ones with remaining time 0, then delaying ones with
   * their remaining time. Suspended entities are counted in the size but not listed one by one.
   * The final line reports how many agents wait at the input.
   */
  @Override
  public String toString() {
    String s = getFullName() + ": Delay\n"
        + Messages.get(Messages.capacityLabel) + Utils.formatValue(capacity, maximumCapacity) + "\n"
        + Messages.get(Messages.inLabel) + in + "\n"
        + Messages.get(Messages.outLabel) + out + "\n"
        + Messages.get(Messages.sizeLabel) + format(size()) + "\n";
    if (size() == 0) {
      return s;
    }
    int printedCount = 0;
    final int PRINT_LIMIT = 100;
    for (T a : output) {
      s += "  0\t" + a + "\n";
      if (++printedCount >= PRINT_LIMIT) {
        break;
      }
    }
    double time = time();
    for (T a : timedEntities) {
      s += "  " + format(getRemainingTime(a)) + "\t" + a + "\n";
      if (++printedCount >= PRINT_LIMIT) {
        break;
      }
    }
    if (size() > PRINT_LIMIT) {
      s += "  ...\n";
    }
    return s + "Has at Enter: " + input.countPendingEntities();
  }

  /**
   * Visits entities in the same order as get(int): output buffer, then timed, then suspended.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Iterator<T> iterator() {
    return new ConcatIterator<T>(this.output, this.timedEntities, this.suspendedEntities);
  }

  /**
   * Moves animated agents to their current positions. It returns false when no location is set.
   * Once a full update has run at the current model time, any further call at that time returns
   * true at once.
   */
  @Override
  @MireMexInternalAPI
  public boolean updateCoordinates(Agent a, boolean onlyThisAgent) {
    EntityPortState aPortState = a == null ? null : a.ext(Utils.ENTITY_CLASS);
    AnimationStaticLocationProvider loc = entityLocation;
    if (loc == null) {
      return false;
    }
    double time = time();
    if (time == lastCoordinatesTime) {
      return true;
    }
    if (!onlyThisAgent) {
      lastCoordinatesTime = time();
    }
    // With maximumCapacity the slot count is at least the library's initial animation capacity and
    // grows with size(), so the modulo below never divides by zero from an unset capacity.
    int capacity = maximumCapacity ? Math.max(getLibrarySettings().animationLocationInitialCapacity, size()) : this.capacity;
    Position reusablePosition = new Position();
    if (loc instanceof AnimationMovingLocationProvider) {
      AnimationMovingLocationProvider animationMovingLocationProvider = (AnimationMovingLocationProvider)loc;
      double length = animationMovingLocationProvider.length();
      if (!onlyThisAgent) {
        for (T agent : this.timedEntities) {
          EntityPortState agentPortState = agent.ext(Utils.ENTITY_CLASS);
          // Distance covered is the path length minus what is still to travel. For length 100,
          // speed 10 and 4 time units left, the agent is drawn at 60.
          double lengthCovered = (length - agentPortState.movingSpeed * getRemainingTimeOf(agentPortState));
          Utils.jumpToPosition(agent, animationMovingLocationProvider.getPosition(lengthCovered, length, reusablePosition));
        }
        // Agents already in the output buffer have finished their delay, so they all sit at the
        // end of the path.
        double atEndLength = length;
        Position exitPosition = animationMovingLocationProvider.getPosition(atEndLength, atEndLength, reusablePosition);
        for (T agent : this.output) {
          Utils.jumpToPosition(agent, exitPosition);
        }
      } else if (aPortState != null) {
        double lengthCovered = (length - aPortState.movingSpeed * getRemainingTimeOf(aPortState));
        Utils.jumpToPosition(aPortState.getAgent(), animationMovingLocationProvider.getPosition(lengthCovered, length, reusablePosition));
      }
    } else {
      if (!onlyThisAgent) {
        int slot = 0;
        for (T agent : this.timedEntities) {
          // The slot is the entry sequence number modulo the slot count. For example, sequence 7
          // with 5 slots lands in slot 2, so an agent keeps its slot however others come and go.
          Utils.jumpToPosition(agent, loc.getPosition((int)agent.ext(Utils.ENTITY_CLASS).sequenceNumber % capacity, capacity, reusablePosition));
          slot++;
        }
        for (T agent : this.output) {
          Utils.jumpToPosition(agent, loc.getPosition((int)agent.ext(Utils.ENTITY_CLASS).sequenceNumber % capacity, capacity, reusablePosition));
          slot++;
        }
      } else if (aPortState != null) {
        int slot = (int)aPortState.sequenceNumber;
        Utils.jumpToPosition(aPortState.getAgent(), loc.getPosition(slot % capacity, capacity, reusablePosition));
      }
    }
    return true;
  }

  /**
   * For an individually suspended agent, releaseTime already holds the remaining delay. Otherwise
   * the time is measured against suspendTime while the block is suspended, so it does not shrink
   * during the pause. The result is never negative.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  private double getRemainingTimeOf(EntityPortState portState) {
    if(suspendedEntities.contains(portState.getAgent())) {
      return portState.releaseTime;
    } else {
      final double currentTime = isSuspended() ? suspendTime : time();
      return Math.max(0, portState.releaseTime - currentTime);
    }
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double getRemainingTime(T t) {
    return getRemainingTimeOf(t.ext(Utils.ENTITY_CLASS));
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double getElapsedTime(T entity) {
    return entity.ext(Utils.ENTITY_CLASS).timeInBlock();
  }

  /**
   * Returns the delay recorded at entry and changed by extendDelay or reduceDelay. It is -1 for
   * MANUAL.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double getDelayTime(T t) {
    return (t.ext(Utils.ENTITY_CLASS)).delayTime;
  }

  /**
   * True when a bounded block has size() below capacity, and always true with maximumCapacity.
   */
  private boolean hasCapacity() {
    return size() < capacity || maximumCapacity;
  }

  /**
   * Picks the waiting collection from the type and points timedEntities at it. The other
   * collection stays null, which is why TIMEOUT-only methods touch timeoutQueue and MANUAL-only
   * code touches manualEntities.
   */
  public void onCreate() {
    switch (type) {
    case TIMEOUT: {
      manualEntities = null;
      timeoutQueue = new PriorityQueue<>(11, releaseOrder);
      timedEntities = timeoutQueue;
      break;
    }
    case MANUAL: {
      timeoutQueue = null;
      manualEntities = new LinkedHashSet<>();
      timedEntities = manualEntities;
      break;
    }
    default:
      timedEntities = null;
      error("Unsupported type: %s", type);
    }
  }

  /**
   * Ends a single agent's delay at once. A delaying agent goes through the normal output take. A
   * suspended one is handed over with takeEntity and a true flag. An agent already in the output
   * buffer is left as it is.
   */
  public void stopDelay(Agent a) {
    if (a == null) {
      error(Messages.get(Messages.nullArgument, "agent "));
    }
    EntityPortState portState = a.ext(Utils.ENTITY_CLASS);
    if (removeTimedEntity(a)) {
      ((OutputBuffer)output).take(a);
    } else if (suspendedEntities.remove(a)) {
      ((OutputBuffer)output).takeEntity(a, true);
    }
  }

  /**
   * Releases every waiting agent now. In TIMEOUT mode the timer is cancelled first, so no release
   * event fires while the queue is drained in release order.
   */
  public void stopDelayForAll() {
    switch (type) {
      case TIMEOUT: {
        nextRelease.reset();
        T entity;
        while (!timeoutQueue.isEmpty()) {
          entity = timeoutQueue.poll();
          output.takeEntity(entity, false);
        }
        break;
      }
      case MANUAL:
        // Agents are unlinked from the set before being handed on.
        for (Iterator<T> it = manualEntities.iterator(); it.hasNext(); ) {
          try {
            T entity = it.next();
            it.remove();
            output.takeEntity(entity, false);
          } catch (ConcurrentModificationException e) {
            // An output callback may change manualEntities during takeEntity. A fresh iterator
            // then continues over whatever is left, so no agent is skipped.
            it = manualEntities.iterator();
          }
        }
    }
    // Suspended agents are handed on as a group after the timed ones.
    output.takeAll(suspendedEntities, true);
    suspendedEntities.clear();
  }

  /**
   * The index runs over the output buffer, then the timed collection, then suspended entities.
   * With 2 in output and 3 timed, index 4 is timed element 2 and index 6 is suspended element 1.
   * In TIMEOUT mode the priority queue's iteration order is not its release order.
   */
  public T get(int index) {
    if (index < output.size()) {
      return output.get(index);
    }
    int j = index - output.size();
    if (j < timedEntities.size()) {
      return Utils.getElementAt(timedEntities, j);
    }
    j -= timedEntities.size();
    return Utils.getElementAt(suspendedEntities, j);
  }

  /**
   * Takes a delaying agent out of the release queue before its releaseTime is changed, so the heap
   * is never corrupted. In TIMEOUT mode the absolute time becomes the time remaining: release 13
   * suspended at 11 is stored as 2. Agents not found are passed to the output buffer.
   */
  @Override
  public T suspend(Agent a) {
    if (!removeTimedEntity(a)) {
      return output.suspend(a);
    }
    @SuppressWarnings("unchecked")
    T agent = (T)a;
    if(type == Type.TIMEOUT) {
      agent.ext(Utils.ENTITY_CLASS).releaseTime -= time();
    }
    suspendedEntities.add(agent);
    return agent;
  }

  /**
   * The reverse of suspend(Agent): the stored remaining time becomes absolute again, 2 resumed at
   * 20 giving 22, before the agent re-enters the queue. Agents not held here are passed to the
   * output buffer.
   */
  @Override
  public T resume(Agent a) {
    if (!suspendedEntities.remove(a)) {
      return output.resume(a);
    }
    @SuppressWarnings("unchecked")
    T agent = (T)a;
    if(type == TIMEOUT) {
      agent.ext(Utils.ENTITY_CLASS).releaseTime += time();
    }
    addTimedEntity(agent);
    return agent;
  }

  /**
   * Only pulls the timer earlier, when this agent is due before the currently scheduled release. A
   * later agent never disturbs it. It does nothing during batching or while the block is
   * suspended.
   */
  void rescheduleRelease(EntityPortState portState) {
    if(canScheduleRelease && !isSuspended() && portState.releaseTime < time() + nextRelease.getRest()) {
      nextRelease.restartTo(portState.releaseTime);
    }
  }

  public void resetStats() {
    if (statsUtilization != null) {
      statsUtilization.reset();
    }
  }

  /**
   * Samples the current occupancy at time(). A bounded block records a fraction, 3 of 4 giving
   * 0.75. Capacity 0 records 0, and maximumCapacity records the raw count.
   */
  @Override
  void updateUtilizationStats() {
    if (statsUtilization != null) {
      final double utilization = maximumCapacity ? size() : (capacity == 0 ? 0 : (double)size()/capacity);
      statsUtilization.add(utilization, time());
    }
  }

  /**
   * Covers both places a suspended agent can be: this block's own set and the output buffer.
   */
  public boolean isSuspended(Agent agent) {
    if (suspendedEntities.contains(agent) || output.isSuspended(agent)) {
      return true;
    }
    return false;
  }

  /**
   * Shifts release times by dt, negative to shorten. A null agent applies the shift to every
   * delaying and suspended agent. Moving speed is scaled so the animation still ends at release:
   * speed 2 with 5 left and dt 5 becomes 1.
   */
  public void extendDelay(Agent agent, double dt) {
    if (type != TIMEOUT) {
      error("This operation requires TIMEOUT type of Delay");
    }
    if (dt == 0) {
      return;
    }
    // release queue consists of timed entities and suspended entities
    if(agent == null) {
      // A snapshot is iterated because stopDelay inside the loop removes agents from the live
      // collections.
      List<Agent> releaseQueue = new ArrayList<>(timeoutQueue);
      releaseQueue.addAll(suspendedEntities);
      for (Agent a : releaseQueue) {
        EntityPortState portState = a.ext(Utils.ENTITY_CLASS);
        final double remainingBefore = getRemainingTimeOf(portState);
        // Every queued agent shifts by the same dt, so the heap order stays valid even though
        // times change in place.
        portState.movingSpeed = (portState.movingSpeed * remainingBefore) / (remainingBefore + dt);
        portState.releaseTime += dt;
        portState.delayTime += dt;
        // Only a negative dt can bring the remaining time to zero or below. Such agents are
        // released immediately.
        if (getRemainingTimeOf(portState) <= 0) {
          stopDelay(a);
        }
      }
    } else {
      EntityPortState portState = agent.ext(Utils.ENTITY_CLASS);
      // False when the agent is suspended. Its stored remaining time is then adjusted in place and
      // it stays in suspendedEntities.
      boolean wasTimedOut = timeoutQueue.contains(agent);
      // A reduction that uses up the rest of the delay releases the agent now instead of setting a
      // time in the past.
      if (getRemainingTimeOf(portState) + dt <= 0) {
        stopDelay(portState.getAgent());
      } else {
        // The agent is taken out before its releaseTime changes and put back afterwards, so the
        // priority queue reorders it correctly.
        timeoutQueue.remove(agent);
        final double remainingBefore = getRemainingTimeOf(portState);
        portState.movingSpeed = (portState.movingSpeed * remainingBefore) / (remainingBefore + dt);
        portState.releaseTime += dt;
        portState.delayTime += dt;
        if (wasTimedOut) {
          ((java.util.Queue)timeoutQueue).add(agent);
        }
      }
    }
    // Resets or restarts nextRelease for whatever agent is now first.
    scheduleNextRelease();
  }

  @Override
  void onAgentDetached(Agent agent) {
    Utils.restoreEntityLocation(this, agent, entityLocation, restoreEntityLocationOnExit);
  }

  /**
   * In TIMEOUT mode a new agent may now be the earliest one, so the timer may need to move
   * forward. MANUAL agents never get a timer.
   */
  void addTimedEntity(T a) {
    timedEntities.add(a);
    if(type == TIMEOUT) {
      rescheduleRelease(a.ext(Utils.ENTITY_CLASS));
    }
  }

  /**
   * Removing the head is handled without a linear search. A head removal may leave the timer
   * pointing at the old release time, so it is reset or restarted. Any other agent is removed from
   * the collection, which leaves the timer as it was.
   */
  boolean removeTimedEntity(Agent a) {
    if(type == TIMEOUT && timeoutQueue.peek() == a) {
      timeoutQueue.poll();
      if(nextRelease.isActive()) {
        // When the new head is due at the same time as the removed one, the running timer already
        // fires at the right moment and is kept.
        if (timeoutQueue.isEmpty()) {
          nextRelease.reset();
        } else if (timeoutQueue.peek().ext(Utils.ENTITY_CLASS).releaseTime != a.ext(Utils.ENTITY_CLASS).releaseTime) {
          scheduleNextRelease();
        }
      }
      return true;
    } else {
      return timedEntities.remove(a);
    }
  }

  /**
   * Sets nextRelease to the head's release time, or cancels it when nothing is waiting. It is
   * skipped while batching, while the block is suspended, and in MANUAL mode.
   */
  void scheduleNextRelease() {
    if(canScheduleRelease && !isSuspended() && type == TIMEOUT) {
      if(timedEntities.isEmpty()) {
        nextRelease.reset();
      } else {
        nextRelease.restartTo(timeoutQueue.peek().ext(Utils.ENTITY_CLASS).releaseTime);
      }
    }
  }

  /**
   * The same condition as the in port's isCannotAccept: a bounded block at or above capacity, or a
   * suspended block, refuses new entities.
   */
  boolean canAcceptEntity() {
    if (size() >= capacity && !maximumCapacity || isSuspended()) {
      return false;
    }
    return true;
  }

  /**
   * Answers only for the output buffer's inner out port, which it links to this block's own input
   * port. Any other port gets null.
   */
  @Override
  @MireMexInternalAPI
  public InPort getInPort(Port<?, ?> outPort) {
    if (outPort == output.output.out) {
      return input.in;
    }
    return null;
  }

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> slave) {
    if (slave == in) {
      return "in";
    }
    if (slave == out) {
      return "out";
    }
    return super.getNameOf(slave);
  }

  /**
   * The get_ methods find an enclosing block by checking whether the owner is of the requested
   * type. Several then also ask a MoveTo owner to look further up. They return null when nothing
   * matches.
   */
  public Pickup get_Pickup() {
    Agent owner = getOwner();
    if (owner instanceof Pickup) {
      return (Pickup)owner;
    }
    return null;
  }

  public Service get_Service() {
    Agent owner = getOwner();
    if (owner instanceof Service) {
      return (Service)owner;
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      Service pml = transport.get_Service();
      if (pml != null) {
        return pml;
      }
    }
    return null;
  }

  public MoveTo get_MoveTo() {
    Agent owner = getOwner();
    if (owner instanceof MoveTo) {
      return (MoveTo)owner;
    }
    return null;
  }

  public RackPick get_RackPick() {
    Agent owner = getOwner();
    if (owner instanceof RackPick) {
      return (RackPick)owner;
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      RackPick rackPick = transport.get_RackPick();
      if (rackPick != null) {
        return rackPick;
      }
    }
    return null;
  }

  public RackStore get_RackStore() {
    Agent owner = getOwner();
    if (owner instanceof RackStore) {
      return (RackStore)owner;
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      RackStore rackStore = transport.get_RackStore();
      if (rackStore != null) {
        return rackStore;
      }
    }
    return null;
  }

  /**
   * Tries the owner itself, then a Service found through get_Service, then the MoveTo owner.
   */
  public Assembler get_Assembler() {
    Agent owner = getOwner();
    if (owner instanceof Assembler) {
      return (Assembler)owner;
    }
    Service pml = get_Service();
    if (pml != null) {
      Assembler assembler = pml.get_Assembler();
      if (assembler != null) {
        return assembler;
      }
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      Assembler assembler = transport.get_Assembler();
      if (assembler != null) {
        return assembler;
      }
    }
    return null;
  }

  public Downtime get_Downtime() {
    Agent owner = getOwner();
    if (owner instanceof Downtime) {
      return (Downtime)owner;
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      Downtime downtime = transport.get_Downtime();
      if (downtime != null) {
        return downtime;
      }
    }
    return null;
  }

  public ResourceSendTo get_ResourceSendTo() {
    Agent owner = getOwner();
    if (owner instanceof ResourceSendTo) {
      return (ResourceSendTo)owner;
    }
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      ResourceSendTo resourceSendTo = transport.get_ResourceSendTo();
      if (resourceSendTo != null) {
        return resourceSendTo;
      }
    }
    return null;
  }

  public Conveyor get_Conveyor() {
    Agent owner = getOwner();
    if (owner instanceof Conveyor) {
      return (Conveyor)owner;
    }
    return null;
  }

  /**
   * This and the getters below do not check the owner directly. They only ask a MoveTo owner.
   */
  public Seize get_Seize() {
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      Seize seize = transport.get_Seize();
      if (seize != null) {
        return seize;
      }
    }
    return null;
  }

  public Release get_Release() {
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      Release release = transport.get_Release();
      if (release != null) {
        return release;
      }
    }
    return null;
  }

  public PMLSettings get_PMLSettings() {
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      PMLSettings pmlSettings = transport.get_PMLSettings();
      if (pmlSettings != null) {
        return pmlSettings;
      }
    }
    return null;
  }

  public ResourceTaskEnd get_ResourceTaskEnd() {
    MoveTo transport = get_MoveTo();
    if (transport != null) {
      ResourceTaskEnd resourceTaskEnd = transport.get_ResourceTaskEnd();
      if (resourceTaskEnd != null) {
        return resourceTaskEnd;
      }
    }
    return null;
  }

  /**
   * Suspends the block and arms suspendResume to call resume() after dt model time units. For an
   * already suspended block, suspend() cancels the old timed resume first, so only the new dt
   * applies.
   */
  public void suspend(double dt) {
    if (type != TIMEOUT) {
      error("TIMEOUT type is required");
    }
    // Written as a negated comparison so that NaN is rejected as well as zero and negative values.
    if (!(dt > 0)) {
      error(String.format("Positive timeout dt required: %f", dt));
    }
    suspend();
    suspendResume.restart(dt);
  }

  public void suspend(double dt, TimeUnits tu) {
    suspend(toModelTime(dt, tu));
  }

  /**
   * Counts agents suspended here and in the output buffer. The output buffer's count is also part
   * of size().
   */
  @MireMexInternalAPI
  public int sizeSuspended() {
    return suspendedEntities.size() + output.sizeSuspended();
  }

  public double getElapsedTime(T entity, TimeUnits timeUnits) {
    return toTimeUnits(getElapsedTime(entity), timeUnits);
  }

  public double getDelayTime(T entity, TimeUnits timeUnits) {
    return toTimeUnits(getDelayTime(entity), timeUnits);
  }

  public double getRemainingTime(T entity, TimeUnits timeUnits) {
    return toTimeUnits(getRemainingTime(entity), timeUnits);
  }

  @Override
  public T remove(Agent a) {
    return remove(a, null);
  }

  /**
   * Takes an agent out of whichever place holds it and reports its move to flowchart block b. It
   * returns null when the agent is not held here.
   */
  @MireMexInternalAPI
  public T remove(Agent a, FlowchartBlock b) {
    // Restores the agent's location before the internal collections change.
    onAgentDetached(a);
    EntityPortState state = a.ext(Utils.ENTITY_CLASS);
    boolean removed = false;
    // An agent whose release time is still ahead is most likely still delaying, so the timed
    // collection is searched first. Otherwise the output buffer is searched first. Both are tried
    // if the first misses.
    boolean seekTimedEntitiesFirst = time() < state.releaseTime;
    for(int attempt = 0; attempt < 2 && !removed; attempt++) {
      if(((attempt == 0) ? seekTimedEntitiesFirst : !seekTimedEntitiesFirst)) {
        removed = removeTimedEntity(a);
      } else {
        T outBufferEntity = output.remove(a, b);
        if(outBufferEntity != null) {
          removed = true;
        }
      }
    }
    // Suspended agents are not in either place above, so their set is checked last.
    if (!removed) {
      removed = suspendedEntities.remove(a);
    }
    // The remove callback is skipped when cancelRemoveCallback marked this agent, and the mark is
    // used up by this removal.
    if (removed) {
      a.ext(Utils.ENTITY_CLASS).enterFlowchartBlock(b);
      onAgentRemoved(a);
      @SuppressWarnings("unchecked")
      T t = (T)a;
      // No remove callback for an agent that only steps back inside its block (cancelRemoveCallback).
      if (!removeCallbackCancelled.remove(a)) {
        getLibrarySettings().onEntityRemoved(t, this);
      }
      acceptPendingEntitiesAsync.trigger();  //current block to release from becomes free
      return t;
    }
    return null;
  }

  /**
   * The next removal of the agent from this block runs no remove callback (onRemove): the agent
   * only steps back inside the block that removes it.
   */
  public void cancelRemoveCallback(Agent agent) {
    removeCallbackCancelled.add(agent);
  }

  /**
   * Holds agents marked by cancelRemoveCallback until their next removal consumes the mark.
   */
  private final Set<Agent> removeCallbackCancelled = new HashSet<>();

  /**
   * Same as extending by -dt, so a reduction beyond the remaining time releases the agent
   * immediately.
   */
  public void reduceDelay(Agent agent, double dt) {
    extendDelay(agent, -dt);
  }

  public void extendDelay(Agent agent, double dt, TimeUnits tu) {
    extendDelay(agent, toModelTime(dt, tu));
  }

  public void reduceDelay(Agent agent, double dt, TimeUnits tu) {
    reduceDelay(agent, toModelTime(dt, tu));
  }

  /**
   * Adds this block's single origin view area to the map when one is given, and counts it in the
   * parent's total.
   */
  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(final Map<String, ViewArea> areas) {
    if (areas != null) {
      areas.put("_origin_VA", _origin_VA);
    }
    return 1 + super.getViewAreas(areas);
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

  @MireMexInternalCodegenAPI
  protected static final double[] bodyXCoords() {
    return new double[] {0, 0, 38, 38, 30};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyYCoords() {
    return new double[] {0, 28, 28, 8, 0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyZeroCoords() {
    return new double[] {0, 0, 0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowXCoords() {
    return new double[] {0, 10, 10};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowYCoords() {
    return new double[] {0, 10, 0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowZeroCoords() {
    return new double[] {0, 0, 0};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    mainLevel.addAll(new LevelElement[] {});
  }

  /**
   * Index 1 consumes the click and does nothing else. Index 5 hides the counters. Index 10 toggles
   * them. After index 5 or 10 it returns false, and other indices go to the parent class.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeIndex, int nClicks, double xClick, double yClick) {
    switch (shapeIndex) {
      case PRESENTATION_INDEX_1: {
        return true;
      }
      case PRESENTATION_INDEX_5: {
        setCountersVisible(false);
        break;
      }
      case PRESENTATION_INDEX_10: {
        if (!isCountersVisible()) {
          setCountersVisible(true);
          break;
        }
        setCountersVisible(false);
        break;
      }
      default:
        return super.onShapeClick(shapeIndex, nClicks, xClick, yClick);
    }
    return false;
  }

  @MireMexInternalCodegenAPI
  private void updateSizeText(ShapeText self) {
    self.setX(20);
    self.setY(-27);
    self.setText(size());
  }

  @MireMexInternalCodegenAPI
  private void updateOutCountText(ShapeText self) {
    self.setX(41);
    self.setY(0);
    self.setText(out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText self) {
    self.setX(-1);
    self.setY(0);
    self.setText(in.count());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup self) {
    self.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateInputFill(ShapeRectangle self) {
    self.setFillColor(ShapeColors.activityColor(in.count() > 0));
  }

  /**
   * Reflects fill level in the side bar's width, computed from size and capacity with 30 as the
   * last argument to barWidth.
   */
  @MireMexInternalCodegenAPI
  private void updateBodyWidth(ShapeRectangle self) {
    self.setWidth(ShapeColors.barWidth(size(), capacity, maximumCapacity, 30));
    self.setFillColor(ShapeColors.FILL_COLOR);
  }

  /**
   * Shown when a bounded block holds more than its capacity. This can happen after the capacity is
   * lowered or through re-entry past a full block.
   */
  @MireMexInternalCodegenAPI
  private void updateOverfillVisibility(ShapeRectangle self) {
    boolean visible = size() > capacity && !maximumCapacity;
    self.setVisible(visible);
    if (visible) {
      self.setFillColor(new Color(173, 57, 4));
    }
  }

  @MireMexInternalCodegenAPI
  private void updateOverfillText(ShapeText self) {
    boolean visible = size() > capacity && !maximumCapacity;
    self.setVisible(visible);
    if (visible) {
      self.setColor(UtilitiesColor.white);
      self.setText("overfill");
    }
  }

  @MireMexInternalCodegenAPI
  private void updateArrowFill(ShapePolyLine self) {
    self.setFillColor(ShapeColors.ARROW_COLOR);
  }

  @MireMexInternalCodegenAPI
  private void updateLineColor(ShapeLine self) {
    self.setColor(UtilitiesColor.white);
  }

  public Level[] getLevels() {
    return levels;
  }

  /**
   * Builds the icon shapes. Clickable ones route clicks into onShapeClick with their index. Those
   * with dynamic properties refresh from the block's state before the normal update.
   */
  @MireMexInternalCodegenAPI
  private void createMainShapes() {
    entryLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 61, 36, 0, null, null, 5, bodyXCoords(), bodyYCoords(), bodyZeroCoords(),
        true, 10, 1, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double xCoord, double yCoord) {
        return onShapeClick(PRESENTATION_INDEX_1, 0, xCoord, yCoord);
      }
    };
    sizeText = new ShapeText(SHAPE_DRAW_2D, true, 15, -15, 0, 0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_CENTER) {
      @Override
      public void updateDynamicProperties() {
        updateSizeText(this);
        super.updateDynamicProperties();
      }
    };
    outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22, 1, 0, 0, UtilitiesColor.blue, "0", leftCounterFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOutCountText(this);
        super.updateDynamicProperties();
      }
    };
    inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", rightCounterFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInCountText(this);
        super.updateDynamicProperties();
      }
    };
    bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 35, 0, 0, null, mainFillColor, 40, 30, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateInputFill(this);
        super.updateDynamicProperties();
      }
    };
    capacityRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 65, 0, 4.71238898038469, null, sideFillColor, 8.000000000000007, 39.99999999999999, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateBodyWidth(this);
        super.updateDynamicProperties();
      }
    };
    overfillRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 59, 0, 0, null, bottomFillColor, 40, 6, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateOverfillVisibility(this);
        super.updateDynamicProperties();
      }
    };
    overfillText = new ShapeText(SHAPE_DRAW_2D, true, 80, 58, 0, 0, labelColor, "text", textFont, ALIGNMENT_CENTER) {
      @Override
      public void updateDynamicProperties() {
        updateOverfillText(this);
        super.updateDynamicProperties();
      }
    };
    arrowPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, null, 3, arrowXCoords(), arrowYCoords(), arrowZeroCoords(),
        true, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateArrowFill(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double xCoord, double yCoord) {
        return onShapeClick(PRESENTATION_INDEX_10, 0, xCoord, yCoord);
      }
    };
    exitLine = new ShapeLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, 10, 10, 0, 1, 10, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateLineColor(this);
        super.updateDynamicProperties();
      }
    };
    portOval = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, UtilitiesColor.white, null, 8, 8, 10, 2, LINE_STYLE_SOLID);
    portLineVertical = new ShapeLine(SHAPE_DRAW_2D, true, 0, 2, 0, UtilitiesColor.white, 0, -7, 0, 2, 10, LINE_STYLE_SOLID);
    portLineHorizontal = new ShapeLine(SHAPE_DRAW_2D, true, 5, 2, 0, UtilitiesColor.white, -7, -3, 0, 2, 10, LINE_STYLE_SOLID);
  }

  /**
   * Groups the counter texts, whose click hides them, and the port marker shapes. These groups are
   * built in doCreate, after createMainShapes has made their members.
   */
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {sizeText, outCountText, inCountText}) {
      @Override
      public void updateDynamicProperties() {
        updateCountersVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double xCoord, double yCoord) {
        return onShapeClick(PRESENTATION_INDEX_5, 0, xCoord, yCoord);
      }
    };
    portsGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 80, 50, 0, 0, new Object[] {portOval, portLineVertical, portLineHorizontal});
  }

  @MireMexInternalCodegenAPI
  private void postCreateShapes() {
  }

  /**
   * Creates the single level and then the shapes that doCreate later places into it.
   */
  private void createLevels() {
    mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new Level[] {mainLevel};
    createMainShapes();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationShape;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsShape;
  }

  /**
   * Creates the embedded input, output and accept helpers at once. The empty list keeps size()
   * working before onCreate picks the real collection.
   */
  public Delay(Engine e, Agent owner, AgentList<? extends Delay> ownerPopulation) {
    super(e, owner, ownerPopulation);
    timedEntities = Collections.emptyList();
    createBlocks();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initOwnerDependents();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createBlocks();
  }

  @MireMexInternalCodegenAPI
  private void createBlocks() {
    output = createOutputBuffer();
    input = createInputBlock();
    acceptPendingEntitiesAsync = createAcceptAction();
    createLevels();
    initOwnerDependents();
  }

  @MireMexInternalCodegenAPI
  private void initOwnerDependents() {
  }

  /**
   * Builds no embedded helpers. instantiateBaseStructure_xjal creates them later.
   */
  public Delay() {
    super();
    timedEntities = Collections.<T>emptyList();
  }

  /**
   * Marks the parameters as already set, so default values do not overwrite those passed here.
   */
  public Delay(Delay.Type type,
               int capacity,
               boolean maximumCapacity,
               AnimationStaticLocationProvider entityLocation,
               boolean pushProtocol,
               boolean restoreEntityLocationOnExit,
               boolean forceStatisticsCollection) {
    super();
    timedEntities = Collections.<T>emptyList();
    markParametersAreSet();
    this.type = type;
    this.capacity = capacity;
    this.maximumCapacity = maximumCapacity;
    this.entityLocation = entityLocation;
    this.pushProtocol = pushProtocol;
    this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    this.forceStatisticsCollection = forceStatisticsCollection;
  }

  @MireMexInternalCodegenAPI
  private void initExtensions() {
  }

  /**
   * Order matters: shapes and levels first, then each embedded helper is configured and given its
   * speed before createAsEmbedded. Last, the outer ports are mapped onto the helpers' ports, so
   * agents arriving at in reach the input block and leave from the output buffer.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    initExtensions();
    // Starts with no suspension, scheduling allowed and no cached animation time.
    resetPlainVariables();
    createShapeGroups();
    addLevelElements();
    mainLevel.initialize();
    presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {mainLevel});
    initExtensions();
    modelElementsShape = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Delay.icon", "modelElementDescriptors"), new Object[] {entryLine, countersGroup, bodyRectangle, capacityRectangle, overfillRectangle, overfillText, arrowPolyLine, exitLine, portsGroup});
    modelElementsShape.setIconOffsets(60, 30);
    configureOutputBuffer(output, null);
    setOutputBufferSpeed(output, (TableInput)null);
    output.createAsEmbedded();
    configureInputBlock(input, null);
    setInputBlockSpeed(input, null);
    input.createAsEmbedded();
    configureAcceptAction(acceptPendingEntitiesAsync, null);
    setAcceptActionSpeed(acceptPendingEntitiesAsync, null);
    acceptPendingEntitiesAsync.createAsEmbedded();
    out.map(output.out);
    in.map(input.in);
    setupInitialConditions_xjal(Delay.class);
    postCreateShapes();
  }

  /**
   * Sets a speed of 1/60 metres per second on an extension that has both spatial-metrics and
   * space-type support, unless this block's current spatial-metrics extension already has a space
   * type.
   */
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension pExt) {
    if (pExt instanceof ExtAgentWithSpatialMetrics &&
      pExt instanceof ExtWithSpaceType) {
      if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
        ((ExtAgentWithSpatialMetrics)pExt).setSpeed(1.0/60.0, MPS);
      }
    }
  }

  /**
   * Starts both timeouts before the embedded helpers, so release and resume events can be armed
   * once agents flow.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    nextRelease.start();
    suspendResume.start();
    output.startAsEmbedded();
    input.startAsEmbedded();
    acceptPendingEntitiesAsync.startAsEmbedded();
  }

  /**
   * Drops the utilization statistic when statistics are not collected. Otherwise it records the
   * starting occupancy. The location is refreshed so animation starts from the current provider.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
    super.onStartup();
    if (!isStatisticsCollected()) {
      statsUtilization = null;
    }
    updateUtilizationStats();
    Utils.refreshLocation(entityLocation);
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    resetPlainVariables();
  }

  /**
   * A NaN suspendTime is what isSuspended reads as "not suspended".
   */
  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    canScheduleRelease = true;
    suspendTime = Double.NaN;
    lastCoordinatesTime = Double.NaN;
  }

  /**
   * Creates a list when the parent class returns null, so the three embedded helpers are always
   * reported.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> objects = super.getEmbeddedObjects();
    if (objects == null) {
      objects = new LinkedList<>();
    }
    objects.add(output);
    objects.add(input);
    objects.add(acceptPendingEntitiesAsync);
    return objects;
  }

  @Override
  public AgentList<? extends Delay> getPopulation() {
    return (AgentList<? extends Delay>)super.getPopulation();
  }

  @Override
  public List<? extends Delay> agentsInRange(double pRange) {
    return (List<? extends Delay>)super.agentsInRange(pRange);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator src) {
    if (src == nextRelease) {
      return false;
    }
    if (src == suspendResume) {
      return false;
    }
    return super.isLoggingToDB(src);
  }

  /**
   * Destroys timers, ports and embedded helpers. The utilization statistic is logged only if it
   * was kept in onStartup.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    nextRelease.onDestroy();
    suspendResume.onDestroy();
    in.onDestroy();
    out.onDestroy();
    output.onDestroy();
    input.onDestroy();
    acceptPendingEntitiesAsync.onDestroy();
    // statistics are dropped in onStartup when not collected
    if (statsUtilization != null) {
      statsUtilization.destroyUpdater_xjal();
      logToDB(statsUtilization, "statsUtilization");
    }
    super.onDestroy();
  }

  /**
   * Finishes the parent first, then each embedded helper.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    output.doFinish();
    input.doFinish();
    acceptPendingEntitiesAsync.doFinish();
  }

}
