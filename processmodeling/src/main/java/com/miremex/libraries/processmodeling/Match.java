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
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Match block: collects agents of two types in two separate queues and matches them in pairs.
 * <p>
 * When an agent enters one of the queues, the other queue is searched for an agent that satisfies
 * the "Match condition" together with it. Matched agents are removed from their queues and leave
 * the block through the ports out1 and out2.
 * </p>
 *
 * @see Queue
 * @see Enter
 */
public class Match<T1 extends Agent, T2 extends Agent> extends DEBlock implements EntityLocationUpdater{

  /**
   * Capacity of the first queue
   */
  public int capacity1;

  /**
   * Maximum capacity setting of the first queue
   */
  public boolean maximumCapacity1;

  /**
   * Capacity of the second queue
   */
  public int capacity2;

  /**
   * Maximum capacity setting of the second queue
   */
  public boolean maximumCapacity2;

  /**
   * Entity location at the first queue while entity waits.
   */
  public AnimationStaticLocationProvider entityLocation1;

  /**
   * Entity location at the second queue while entity waits.
   */
  public AnimationStaticLocationProvider entityLocation2;

  /**
   * Queuing mode for first queue
   */
  public Queue.QueuingMode queuing1;

  /**
   * Queuing mode for second queue
   */
  public Queue.QueuingMode queuing2;

  /**
   * If set to true, enables timeout for the first queue
   */
  public boolean enableTimeout1;

  /**
   * If set to true, enables timeout for the second queue
   */
  public boolean enableTimeout2;

  /**
   * If set to true, preemption is enabled for the first queue
   */
  public boolean enablePreemption1;

  /**
   * If set to true, preemption is enabled for the second queue
   */
  public boolean enablePreemption2;

  /**
   * Restore entity location on exit setting, applied to both queues
   */
  public boolean restoreEntityLocationOnExit;

  /**
   * Force statistics collection setting, applied to both queues
   */
  public boolean forceStatisticsCollection;

  /**
   * Returns true if agent from first queue and agent from second queue matches
   * @param agent1 agent from first queue
   * @param agent2 agent from second queue
   */
  public boolean matchCondition(T1 agent1, T2 agent2) {
    // The default accepts any pair, so the first candidate in the other queue's order is taken.
    return true;
  }

  /**
   * Resolves default value for {@link #capacity1} parameter
   */
  @MireMexInternalCodegenAPI
  public int _capacity1_DefaultValue_xjal() {
    return 100;
  }

  /**
   * Sets the value of capacity1 parameter
   */
  public void set_capacity1(int value) {
    // Setting the same value returns early, so applyCapacity1 and onChange run only on a real
    // change.
    if (value == capacity1) {
      return;
    }
    final int oldValue = capacity1;
    capacity1 = value;
    // The field is written before apply runs, because applyCapacity1 reads capacity1 and not its
    // argument.
    applyCapacity1(oldValue);
    onChange();
  }

  protected void refreshCapacity1() {
    // Re-pushes the current value into queue1 without calling onChange. The argument only fills
    // the oldValue slot, which applyCapacity1 ignores.
    applyCapacity1(this.capacity1);
  }

  /**
   * Applies the value of capacity1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyCapacity1(int oldValue) {
    queue1.set_capacity(capacity1);
  }

  /**
   * Resolves default value for {@link #maximumCapacity1} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _maximumCapacity1_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of maximumCapacity1 parameter
   */
  public void set_maximumCapacity1(boolean value) {
    if (value == maximumCapacity1) {
      return;
    }
    final boolean oldValue = maximumCapacity1;
    maximumCapacity1 = value;
    applyMaximumCapacity1(oldValue);
    onChange();
  }

  protected void refreshMaximumCapacity1() {
    applyMaximumCapacity1(this.maximumCapacity1);
  }

  /**
   * Applies the value of maximumCapacity1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyMaximumCapacity1(boolean oldValue) {
    queue1.set_maximumCapacity(maximumCapacity1);
  }

  /**
   * Resolves default value for {@link #capacity2} parameter
   */
  @MireMexInternalCodegenAPI
  public int _capacity2_DefaultValue_xjal() {
    return 100;
  }

  /**
   * Sets the value of capacity2 parameter
   */
  public void set_capacity2(int value) {
    if (value == capacity2) {
      return;
    }
    final int oldValue = capacity2;
    capacity2 = value;
    applyCapacity2(oldValue);
    onChange();
  }

  protected void refreshCapacity2() {
    applyCapacity2(this.capacity2);
  }

  /**
   * Applies the value of capacity2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyCapacity2(int oldValue) {
    queue2.set_capacity(capacity2);
  }

  /**
   * Resolves default value for {@link #maximumCapacity2} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _maximumCapacity2_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of maximumCapacity2 parameter
   */
  public void set_maximumCapacity2(boolean value) {
    if (value == maximumCapacity2) {
      return;
    }
    final boolean oldValue = maximumCapacity2;
    maximumCapacity2 = value;
    applyMaximumCapacity2(oldValue);
    onChange();
  }

  protected void refreshMaximumCapacity2() {
    applyMaximumCapacity2(this.maximumCapacity2);
  }

  /**
   * Applies the value of maximumCapacity2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyMaximumCapacity2(boolean oldValue) {
    queue2.set_maximumCapacity(maximumCapacity2);
  }

  /**
   * Resolves default value for {@link #entityLocation1} parameter
   */
  @MireMexInternalCodegenAPI
  public AnimationStaticLocationProvider _entityLocation1_DefaultValue_xjal() {
    return null;
  }

  /**
   * Sets the value of entityLocation1 parameter
   */
  public void set_entityLocation1(AnimationStaticLocationProvider value) {
    // Compared by reference, so an equal but distinct provider object still counts as a change.
    if (value == entityLocation1) {
      return;
    }
    final AnimationStaticLocationProvider oldValue = entityLocation1;
    entityLocation1 = value;
    applyEntityLocation1(oldValue);
    onChange();
  }

  protected void refreshEntityLocation1() {
    applyEntityLocation1(this.entityLocation1);
  }

  /**
   * Applies the value of entityLocation1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEntityLocation1(AnimationStaticLocationProvider oldValue) {
    queue1.set_entityLocation(entityLocation1);
  }

  /**
   * Resolves default value for {@link #entityLocation2} parameter
   */
  @MireMexInternalCodegenAPI
  public AnimationStaticLocationProvider _entityLocation2_DefaultValue_xjal() {
    return null;
  }

  /**
   * Sets the value of entityLocation2 parameter
   */
  public void set_entityLocation2(AnimationStaticLocationProvider value) {
    if (value == entityLocation2) {
      return;
    }
    final AnimationStaticLocationProvider oldValue = entityLocation2;
    entityLocation2 = value;
    applyEntityLocation2(oldValue);
    onChange();
  }

  protected void refreshEntityLocation2() {
    applyEntityLocation2(this.entityLocation2);
  }

  /**
   * Applies the value of entityLocation2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEntityLocation2(AnimationStaticLocationProvider oldValue) {
    queue2.set_entityLocation(entityLocation2);
  }

  /**
   * Resolves default value for {@link #queuing1} parameter
   */
  @MireMexInternalCodegenAPI
  public Queue.QueuingMode _queuing1_DefaultValue_xjal() {
    return QUEUING_FIFO;
  }

  /**
   * These are shorthands for the Queue.QueuingMode values. QUEUING_FIFO is the default for both
   * queues.
   */
  public static final Queue.QueuingMode QUEUING_FIFO = Queue.QueuingMode.QUEUING_FIFO;
  public static final Queue.QueuingMode QUEUING_PRIORITY = Queue.QueuingMode.QUEUING_PRIORITY;
  public static final Queue.QueuingMode QUEUING_COMPARISON = Queue.QueuingMode.QUEUING_COMPARISON;
  public static final Queue.QueuingMode QUEUING_LIFO = Queue.QueuingMode.QUEUING_LIFO;

  /**
   * Sets the value of queuing1 parameter
   */
  public void set_queuing1(Queue.QueuingMode value) {
    // Enum values are compared by identity, so only a different mode triggers applyQueuing1 and
    // onChange.
    if (value == queuing1) {
      return;
    }
    final Queue.QueuingMode oldValue = queuing1;
    queuing1 = value;
    applyQueuing1(oldValue);
    onChange();
  }

  protected void refreshQueuing1() {
    applyQueuing1(this.queuing1);
  }

  /**
   * Applies the value of queuing1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyQueuing1(Queue.QueuingMode oldValue) {
    queue1.set_queuing(queuing1);
  }

  /**
   * Returns priority of the given agent entering the queue 1
   * @param agent1 the agent entering the queue 1
   * @see Queue.QueuingMode
   */
  public double priority1(T1 agent1) {
    return 0.0;
  }

  /**
   * Comparison of two agents used by the queue 1.
   * @param agent1 the first agent to compare
   * @param agent1_2 the second agent to compare
   * @see Queue.QueuingMode
   */
  public boolean comparison1(T1 agent1, T1 agent1_2) {
    return false;
  }

  /**
   * Resolves default value for {@link #queuing2} parameter
   */
  @MireMexInternalCodegenAPI
  public Queue.QueuingMode _queuing2_DefaultValue_xjal() {
    return QUEUING_FIFO;
  }

  /**
   * Sets the value of queuing2 parameter
   */
  public void set_queuing2(Queue.QueuingMode value) {
    if (value == queuing2) {
      return;
    }
    final Queue.QueuingMode oldValue = queuing2;
    queuing2 = value;
    applyQueuing2(oldValue);
    onChange();
  }

  protected void refreshQueuing2() {
    applyQueuing2(this.queuing2);
  }

  /**
   * Applies the value of queuing2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyQueuing2(Queue.QueuingMode oldValue) {
    queue2.set_queuing(queuing2);
  }

  /**
   * Returns priority of the given agent entering the queue 2
   * @param agent2 the agent entering the queue 2
   * @see Queue.QueuingMode
   */
  public double priority2(T2 agent2) {
    return 0.0;
  }

  /**
   * Comparison of two agents used by the queue 2.
   * @param agent2 the first agent to compare
   * @param agent2_2 the second agent to compare
   * @see Queue.QueuingMode
   */
  public boolean comparison2(T2 agent2, T2 agent2_2) {
    return false;
  }

  /**
   * Resolves default value for {@link #enableTimeout1} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _enableTimeout1_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of enableTimeout1 parameter
   */
  public void set_enableTimeout1(boolean value) {
    if (value == enableTimeout1) {
      return;
    }
    final boolean oldValue = enableTimeout1;
    enableTimeout1 = value;
    applyEnableTimeout1(oldValue);
    onChange();
  }

  protected void refreshEnableTimeout1() {
    applyEnableTimeout1(this.enableTimeout1);
  }

  /**
   * Applies the value of enableTimeout1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEnableTimeout1(boolean oldValue) {
    queue1.set_enableTimeout(enableTimeout1);
  }

  /**
   * Returns the timeout, in seconds, for the given agent waiting in the queue 1.
   * @param agent1 the agent for which the timeout will be returned
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double timeout1(T1 agent1) {
    return 100.0;
  }

  /**
   * Converts the seconds returned by timeout1(agent1) into the requested units. For example, the
   * default 100.0 seconds becomes about 1.667 when MINUTE is asked for.
   */
  public final double timeout1(T1 agent1, final  TimeUnits _units) {
    return SECOND.convertTo(timeout1(agent1), _units);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_timeout1() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_timeout1() {
    return SECOND;
  }

  /**
   * Resolves default value for {@link #enableTimeout2} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _enableTimeout2_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of enableTimeout2 parameter
   */
  public void set_enableTimeout2(boolean value) {
    if (value == enableTimeout2) {
      return;
    }
    final boolean oldValue = enableTimeout2;
    enableTimeout2 = value;
    applyEnableTimeout2(oldValue);
    onChange();
  }

  protected void refreshEnableTimeout2() {
    applyEnableTimeout2(this.enableTimeout2);
  }

  /**
   * Applies the value of enableTimeout2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEnableTimeout2(boolean oldValue) {
    queue2.set_enableTimeout(enableTimeout2);
  }

  /**
   * Returns the timeout, in seconds, for the given agent waiting in the queue 2.
   * @param agent2 the agent for which the timeout will be returned
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double timeout2(T2 agent2) {
    return 100.0;
  }

  public final double timeout2(T2 agent2, final  TimeUnits _units) {
    return SECOND.convertTo(timeout2(agent2), _units);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_timeout2() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_timeout2() {
    return SECOND;
  }

  /**
   * Resolves default value for {@link #enablePreemption1} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _enablePreemption1_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of enablePreemption1 parameter
   */
  public void set_enablePreemption1(boolean value) {
    if (value == enablePreemption1) {
      return;
    }
    final boolean oldValue = enablePreemption1;
    enablePreemption1 = value;
    applyEnablePreemption1(oldValue);
    onChange();
  }

  protected void refreshEnablePreemption1() {
    applyEnablePreemption1(this.enablePreemption1);
  }

  /**
   * Applies the value of enablePreemption1 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEnablePreemption1(boolean oldValue) {
    queue1.set_enablePreemption(enablePreemption1);
  }

  /**
   * Resolves default value for {@link #enablePreemption2} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _enablePreemption2_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of enablePreemption2 parameter
   */
  public void set_enablePreemption2(boolean value) {
    if (value == enablePreemption2) {
      return;
    }
    final boolean oldValue = enablePreemption2;
    enablePreemption2 = value;
    applyEnablePreemption2(oldValue);
    onChange();
  }

  protected void refreshEnablePreemption2() {
    applyEnablePreemption2(this.enablePreemption2);
  }

  /**
   * Applies the value of enablePreemption2 parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyEnablePreemption2(boolean oldValue) {
    queue2.set_enablePreemption(enablePreemption2);
  }

  /**
   * Resolves default value for {@link #restoreEntityLocationOnExit} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _restoreEntityLocationOnExit_DefaultValue_xjal() {
    return true;
  }

  /**
   * Sets the value of restoreEntityLocationOnExit parameter
   */
  public void set_restoreEntityLocationOnExit(boolean value) {
    if (value == restoreEntityLocationOnExit) {
      return;
    }
    final boolean oldValue = restoreEntityLocationOnExit;
    restoreEntityLocationOnExit = value;
    applyRestoreEntityLocationOnExit(oldValue);
    onChange();
  }

  protected void refreshRestoreEntityLocationOnExit() {
    applyRestoreEntityLocationOnExit(this.restoreEntityLocationOnExit);
  }

  /**
   * Applies the value of restoreEntityLocationOnExit parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyRestoreEntityLocationOnExit(boolean oldValue) {
    // This single setting feeds both queues, so both receive the same value.
    queue1.set_restoreEntityLocationOnExit(restoreEntityLocationOnExit);
    queue2.set_restoreEntityLocationOnExit(restoreEntityLocationOnExit);
  }

  /**
   * Resolves default value for {@link #forceStatisticsCollection} parameter
   */
  @MireMexInternalCodegenAPI
  public boolean _forceStatisticsCollection_DefaultValue_xjal() {
    return false;
  }

  /**
   * Sets the value of forceStatisticsCollection parameter
   */
  public void set_forceStatisticsCollection(boolean value) {
    if (value == forceStatisticsCollection) {
      return;
    }
    final boolean oldValue = forceStatisticsCollection;
    forceStatisticsCollection = value;
    applyForceStatisticsCollection(oldValue);
    onChange();
  }

  protected void refreshForceStatisticsCollection() {
    applyForceStatisticsCollection(this.forceStatisticsCollection);
  }

  /**
   * Applies the value of forceStatisticsCollection parameter to corresponding agent(s)
   */
  @MireMexInternalCodegenAPI
  protected void applyForceStatisticsCollection(boolean oldValue) {
    queue1.set_forceStatisticsCollection(forceStatisticsCollection);
    queue2.set_forceStatisticsCollection(forceStatisticsCollection);
  }

  /**
   * Called when an agent enters the first queue.
   * @param agent1 the agent from first queue.
   */
  public void onEnter1(T1 agent1) {
  }

  /**
   * Called when an agent enters the second queue.
   * @param agent2 the agent from second queue.
   */
  public void onEnter2(T2 agent2) {
  }

  /**
   * Called when two agents are matched, before they leave the block.
   * @param agent1 the first agent from first queue
   * @param agent2 the second agent from second queue
   */
  public void onMatch(T1 agent1, T2 agent2) {
  }

  /**
   * Called when a matched agent of the first type leaves the block through out1.
   * @param agent1 the agent from first queue
   */
  public void onExit1(T1 agent1) {
  }

  /**
   * Called when a matched agent of the second type leaves the block through out2.
   * @param agent2 the agent from second queue
   */
  public void onExit2(T2 agent2) {
  }

  /**
   * Called when an agent leaves the first queue by timeout.
   * @param agent1 the given agent for which the timeout event is triggered
   */
  public void onExitTimeout1(T1 agent1) {
  }

  /**
   * Called when an agent leaves the second queue by timeout.
   * @param agent2 the given agent for which the timeout event is triggered
   */
  public void onExitTimeout2(T2 agent2) {
  }

  /**
   * Called when an agent is preempted from the first queue.
   * @param agent1 the preempted agent
   */
  public void onExitPreempted1(T1 agent1) {
  }

  /**
   * Called when an agent is preempted from the second queue.
   * @param agent2 the preempted agent
   */
  public void onExitPreempted2(T2 agent2) {
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    // Fields are assigned directly, bypassing the set_ methods, so no onChange is raised and
    // queue1 and queue2 are not touched here. The values reach them through configureQueue1 and
    // configureQueue2 in doCreate.
    capacity1 = _capacity1_DefaultValue_xjal();
    maximumCapacity1 = _maximumCapacity1_DefaultValue_xjal();
    capacity2 = _capacity2_DefaultValue_xjal();
    maximumCapacity2 = _maximumCapacity2_DefaultValue_xjal();
    entityLocation1 = _entityLocation1_DefaultValue_xjal();
    entityLocation2 = _entityLocation2_DefaultValue_xjal();
    queuing1 = _queuing1_DefaultValue_xjal();
    queuing2 = _queuing2_DefaultValue_xjal();
    enableTimeout1 = _enableTimeout1_DefaultValue_xjal();
    enableTimeout2 = _enableTimeout2_DefaultValue_xjal();
    enablePreemption1 = _enablePreemption1_DefaultValue_xjal();
    enablePreemption2 = _enablePreemption2_DefaultValue_xjal();
    restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
    forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String name, Object value, boolean useSetters) {
    switch (name) {
      case "capacity1": {
        if (useSetters) {
          // Any Number is accepted and truncated by intValue, e.g. 2.9 becomes 2. A null value
          // throws a NullPointerException.
          set_capacity1(((Number) value).intValue());
        } else {
          capacity1 = ((Number) value).intValue();
        }
        return true;
      }
      case "maximumCapacity1": {
        if (useSetters) {
          // Only a Boolean is accepted here. Any other type throws a ClassCastException, and null
          // throws a NullPointerException.
          set_maximumCapacity1(((Boolean) value).booleanValue());
        } else {
          maximumCapacity1 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "capacity2": {
        if (useSetters) {
          set_capacity2(((Number) value).intValue());
        } else {
          capacity2 = ((Number) value).intValue();
        }
        return true;
      }
      case "maximumCapacity2": {
        if (useSetters) {
          set_maximumCapacity2(((Boolean) value).booleanValue());
        } else {
          maximumCapacity2 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "entityLocation1": {
        if (useSetters) {
          // null is passed through as is; it is also the default for this parameter.
          set_entityLocation1((AnimationStaticLocationProvider) value);
        } else {
          entityLocation1 = (AnimationStaticLocationProvider) value;
        }
        return true;
      }
      case "entityLocation2": {
        if (useSetters) {
          set_entityLocation2((AnimationStaticLocationProvider) value);
        } else {
          entityLocation2 = (AnimationStaticLocationProvider) value;
        }
        return true;
      }
      case "queuing1": {
        if (useSetters) {
          set_queuing1((Queue.QueuingMode) value);
        } else {
          queuing1 = (Queue.QueuingMode) value;
        }
        return true;
      }
      case "queuing2": {
        if (useSetters) {
          set_queuing2((Queue.QueuingMode) value);
        } else {
          queuing2 = (Queue.QueuingMode) value;
        }
        return true;
      }
      case "enableTimeout1": {
        if (useSetters) {
          set_enableTimeout1(((Boolean) value).booleanValue());
        } else {
          enableTimeout1 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "enableTimeout2": {
        if (useSetters) {
          set_enableTimeout2(((Boolean) value).booleanValue());
        } else {
          enableTimeout2 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "enablePreemption1": {
        if (useSetters) {
          set_enablePreemption1(((Boolean) value).booleanValue());
        } else {
          enablePreemption1 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "enablePreemption2": {
        if (useSetters) {
          set_enablePreemption2(((Boolean) value).booleanValue());
        } else {
          enablePreemption2 = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "restoreEntityLocationOnExit": {
        if (useSetters) {
          set_restoreEntityLocationOnExit(((Boolean) value).booleanValue());
        } else {
          restoreEntityLocationOnExit = ((Boolean) value).booleanValue();
        }
        return true;
      }
      case "forceStatisticsCollection": {
        if (useSetters) {
          set_forceStatisticsCollection(((Boolean) value).booleanValue());
        } else {
          forceStatisticsCollection = ((Boolean) value).booleanValue();
        }
        return true;
      }
      default: {
        // Names not listed above are handed to the superclass, whose result tells whether the name
        // was known.
        return super.setParameter(name, value, useSetters);
      }
    }
  }

  @Override
  public <T> T getParameter(String name) {
    // Primitive fields are boxed before the unchecked cast, so for those names the caller's T must
    // be Integer or Boolean. Otherwise the cast fails where the result is assigned.
    switch (name) {
      case "capacity1": {
        return (T) (Integer) (capacity1);
      }
      case "maximumCapacity1": {
        return (T) (Boolean) (maximumCapacity1);
      }
      case "capacity2": {
        return (T) (Integer) (capacity2);
      }
      case "maximumCapacity2": {
        return (T) (Boolean) (maximumCapacity2);
      }
      case "entityLocation1": {
        return (T) (entityLocation1);
      }
      case "entityLocation2": {
        return (T) (entityLocation2);
      }
      case "queuing1": {
        return (T) (queuing1);
      }
      case "queuing2": {
        return (T) (queuing2);
      }
      case "enableTimeout1": {
        return (T) (Boolean) (enableTimeout1);
      }
      case "enableTimeout2": {
        return (T) (Boolean) (enableTimeout2);
      }
      case "enablePreemption1": {
        return (T) (Boolean) (enablePreemption1);
      }
      case "enablePreemption2": {
        return (T) (Boolean) (enablePreemption2);
      }
      case "restoreEntityLocationOnExit": {
        return (T) (Boolean) (restoreEntityLocationOnExit);
      }
      case "forceStatisticsCollection": {
        return (T) (Boolean) (forceStatisticsCollection);
      }
      default: {
        return super.getParameter(name);
      }
    }
  }

  @MireMexInternalCodegenAPI
  static private String [] parameterNames = null;

  @Override
  public String [] getParameterNames() {
    // The name list is built on the first call and cached in a static field, so every Match
    // instance shares it. The superclass names come first, followed by the fourteen names below in
    // this order.
    if (parameterNames == null) {
      List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      names.add("capacity1");
      names.add("maximumCapacity1");
      names.add("capacity2");
      names.add("maximumCapacity2");
      names.add("entityLocation1");
      names.add("entityLocation2");
      names.add("queuing1");
      names.add("queuing2");
      names.add("enableTimeout1");
      names.add("enableTimeout2");
      names.add("enablePreemption1");
      names.add("enablePreemption2");
      names.add("restoreEntityLocationOnExit");
      names.add("forceStatisticsCollection");
      parameterNames = names.toArray(new String[names.size()]);
    }
    return parameterNames;
  }

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(com.miremex.libraries.processmodeling.Match.class);

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  public String getNameOf(Agent agent) {
    // Compared by identity, so only the embedded blocks held by this instance get these names.
    if (agent == queue1) return "queue1";
    if (agent == queue2) return "queue2";
    if (agent == exit1) return "exit1";
    if (agent == exit2) return "exit2";
    return super.getNameOf(agent);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> agentList) {
    return super.getNameOf(agentList);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
    return super.getAnimationSettingsOf(agentList);
  }

  protected Queue<T1> createQueue1() {
    // Each hook of the inner queue forwards to the matching method of this block. Overriding
    // priority1, comparison1, timeout1 or the on* methods of Match therefore changes how queue1
    // behaves.
    final Queue<T1> queue1 = new Queue<T1>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType databaseLoggingType) {
        // The inner queue never logs to the database by itself.
        return false;
      }

      public double priority(T1 agent1) {
        return queuePriority1(this, agent1);
      }

      public boolean comparison(T1 agent1, T1 agent1_2) {
        return queueComparison1(this, agent1, agent1_2);
      }

      public double timeout(T1 agent1) {
        return queueTimeout1(this, agent1);
      }

      @MireMexInternalCodegenAPI
      @Override
      public TimeUnits getUnitsForCodeOf_timeout() {
        return SECOND;
      }

      public void onEnter(T1 agent1) {
        queueOnEnter1(this, agent1);
      }

      public void onExitTimeout(T1 agent1) {
        queueOnExitTimeout1(this, agent1);
      }

      public void onExitPreempted(T1 agent1) {
        queueOnExitPreempted1(this, agent1);
      }

    };
    return queue1;
  }

  private void configureQueue1(Queue<T1> queue1, TableInput excludedElements) {
    // Fields are written directly, not through the set_ methods. This runs inside doCreate before
    // queue1.createAsEmbedded.
    queue1.capacity = capacity1;
    queue1.maximumCapacity = maximumCapacity1;
    queue1.entityLocation = entityLocation1;
    queue1.queuing = queuing1;
    queue1.enableTimeout = enableTimeout1;
    queue1.enablePreemption = enablePreemption1;
    queue1.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    queue1.forceStatisticsCollection = forceStatisticsCollection;
  }

  @MireMexInternalCodegenAPI
  private void setQueue1Speed(Queue<T1> queue1, TableInput excludedElements) {
    // Each embedded block is given a fixed speed of 10 meters per second.
    queue1.setSpeed(10.0, MPS);
  }

  protected Queue<T2> createQueue2() {
    final Queue<T2> queue2 = new Queue<T2>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType databaseLoggingType) {
        return false;
      }

      public double priority(T2 agent2) {
        return queuePriority2(this, agent2);
      }

      public boolean comparison(T2 agent2, T2 agent2_2) {
        return queueComparison2(this, agent2, agent2_2);
      }

      public double timeout(T2 agent2) {
        return queueTimeout2(this, agent2);
      }

      @MireMexInternalCodegenAPI
      @Override
      public TimeUnits getUnitsForCodeOf_timeout() {
        return SECOND;
      }

      public void onEnter(T2 agent2) {
        queueOnEnter2(this, agent2);
      }

      public void onExitTimeout(T2 agent2) {
        queueOnExitTimeout2(this, agent2);
      }

      public void onExitPreempted(T2 agent2) {
        queueOnExitPreempted2(this, agent2);
      }

    };
    return queue2;
  }

  private void configureQueue2(Queue<T2> queue2, TableInput excludedElements) {
    queue2.capacity = capacity2;
    queue2.maximumCapacity = maximumCapacity2;
    queue2.entityLocation = entityLocation2;
    queue2.queuing = queuing2;
    queue2.enableTimeout = enableTimeout2;
    queue2.enablePreemption = enablePreemption2;
    queue2.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    queue2.forceStatisticsCollection = forceStatisticsCollection;
  }

  @MireMexInternalCodegenAPI
  private void setQueue2Speed(Queue<T2> queue2, TableInput excludedElements) {
    queue2.setSpeed(10.0, MPS);
  }

  protected Enter<T1> createExit1() {
    // Matched agents of the first type are handed to this block, and its onEnter is where onExit1
    // is raised.
    final Enter<T1> exit1 = new Enter<T1>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType databaseLoggingType) {
        return false;
      }

      public void onEnter(T1 agent1) {
        exitOnExit1(this, agent1);
      }

    };
    return exit1;
  }

  private void configureExit1(Enter<T1> exit1, TableInput excludedElements) {
    // The exit's parameters are reset to the Enter block's own defaults, so no Match parameter
    // reaches them.
    exit1.locationType = exit1._locationType_DefaultValue_xjal();
    exit1.locationXYZInNetwork = exit1._locationXYZInNetwork_DefaultValue_xjal();
    exit1.addToCustomPopulation = exit1._addToCustomPopulation_DefaultValue_xjal();
    exit1.pushProtocol = exit1._pushProtocol_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setExit1Speed(Enter<T1> exit1, TableInput excludedElements) {
    exit1.setSpeed(10.0, MPS);
  }

  protected Enter<T2> createExit2() {
    final Enter<T2> exit2 = new Enter<T2>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType databaseLoggingType) {
        return false;
      }

      public void onEnter(T2 agent2) {
        exitOnExit2(this, agent2);
      }

    };
    return exit2;
  }

  private void configureExit2(Enter<T2> exit2, TableInput excludedElements) {
    exit2.locationType = exit2._locationType_DefaultValue_xjal();
    exit2.locationXYZInNetwork = exit2._locationXYZInNetwork_DefaultValue_xjal();
    exit2.addToCustomPopulation = exit2._addToCustomPopulation_DefaultValue_xjal();
    exit2.pushProtocol = exit2._pushProtocol_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setExit2Speed(Enter<T2> exit2, TableInput excludedElements) {
    exit2.setSpeed(10.0, MPS);
  }

  private double queuePriority1(Queue<T1> queue1, T1 agent1) {
    return priority1(agent1);
  }

  private boolean queueComparison1(Queue<T1> queue1, T1 agent1, T1 agent1_2) {
    return comparison1(agent1, agent1_2);
  }

  /**
   * The inner queues declare their timeout in seconds, and timeout1 is also in seconds, so the
   * conversion leaves the value unchanged, e.g. 100.0 stays 100.0.
   */
  private double queueTimeout1(Queue<T1> queue1, T1 agent1) {
    return timeout1(agent1, com.miremex.engine.TimeUnits.SECOND);
  }

  /**
   * onEnter1 runs before the match attempt. Inside it, the agent is still waiting in queue1 and no
   * partner has been chosen yet.
   */
  private void queueOnEnter1(Queue<T1> queue1, T1 agent1) {
    onEnter1(agent1);
    // This is the only place a match attempt starts for agents arriving through in1.
    entered1 = agent1;
    tryMatch(1);
  }

  private void queueOnExitTimeout1(Queue<T1> queue1, T1 agent1) {
    onExitTimeout1(agent1);
  }

  private void queueOnExitPreempted1(Queue<T1> queue1, T1 agent1) {
    onExitPreempted1(agent1);
  }

  private double queuePriority2(Queue<T2> queue2, T2 agent2) {
    return priority2(agent2);
  }

  private boolean queueComparison2(Queue<T2> queue2, T2 agent2, T2 agent2_2) {
    return comparison2(agent2, agent2_2);
  }

  private double queueTimeout2(Queue<T2> queue2, T2 agent2) {
    return timeout2(agent2, com.miremex.engine.TimeUnits.SECOND);
  }

  /**
   * Same order as for queue1: the user callback runs first, then the attempt to pair the agent
   * that has just entered queue2.
   */
  private void queueOnEnter2(Queue<T2> queue2, T2 agent2) {
    onEnter2(agent2);
    entered2 = agent2;
    tryMatch(2);
  }

  private void queueOnExitTimeout2(Queue<T2> queue2, T2 agent2) {
    onExitTimeout2(agent2);
  }

  private void queueOnExitPreempted2(Queue<T2> queue2, T2 agent2) {
    onExitPreempted2(agent2);
  }

  private void exitOnExit1(Enter<T1> exit1, T1 agent1) {
    onExit1(agent1);
  }

  private void exitOnExit2(Enter<T2> exit2, T2 agent2) {
    onExit2(agent2);
  }

  /**
   * The agents that most recently entered queue1 and queue2, read by tryMatch.
   */
  private T1 entered1;
  private T2 entered2;

  /**
   * Searches the other queue for a partner of the agent that has just entered the given queue
   * (1 or 2) and, if one is found, releases the pair.
   */
  private void tryMatch(int queueNumber) {
    // No pair can form while either queue is empty, so the scan is skipped.
    if (queue1.size() == 0 || queue2.size() == 0) {
      return;
    }
    T1 agent1 = null;
    T2 agent2 = null;
    boolean matched = false;
    // Only the agent that has just entered the queue named by queueNumber is paired, and at most one pair
    // leaves per call. Agents already waiting in both queues are never re-checked against each
    // other here.
    if (queueNumber == 1) {
      agent1 = entered1;
      // Partners are scanned in queue2's iteration order and the first one that satisfies
      // matchCondition wins, so queue2's queuing mode decides which candidate is preferred. With
      // the default matchCondition, which always returns true, this is simply the first agent in
      // queue2.
      for (T2 agent2_2 : queue2) {
        if (matchCondition(agent1, agent2_2)) {
          agent2 = agent2_2;
          matched = true;
          break;
        }
      }
    } else {
      // This mirrors the branch above with the roles swapped: the agent that has just entered queue2 is paired
      // with the first agent of queue1 that passes matchCondition, in queue1's iteration order.
      // Any queueNumber other than 1 takes this branch.
      agent2 = entered2;
      for (T1 agent1_2 : queue1) {
        if (matchCondition(agent1_2, agent2)) {
          agent1 = agent1_2;
          matched = true;
          break;
        }
      }
    }
    // Both agents leave their queues before onMatch runs, so inside that callback neither of them
    // is counted in size1 or size2.
    if (matched) {
      queue1.remove(agent1);
      queue2.remove(agent2);
      matchedPair(agent1, agent2);
    }
  }

  /**
   * onMatch runs before either agent is handed on. exit1 is given its agent before exit2 is given
   * its partner.
   */
  private void matchedPair(T1 agent1, T2 agent2) {
    onMatch(agent1, agent2);
    exit1.take(agent1);
    exit2.take(agent2);
  }

  @Override
  public String toString() {
    // Capacities are read from the inner queues, while the timeout and preemption flags are read
    // from this block's own fields.
    String s = getFullName() + ": Match\n";
    s += (Messages.get(Messages.CAPACITY1_LABEL)) + (Utils.formatValue(queue1.capacity, queue1.maximumCapacity)) + "\n";
    s += (Messages.get(Messages.CAPACITY2_LABEL)) + (Utils.formatValue(queue2.capacity, queue2.maximumCapacity)) + "\n";
    s += (Messages.get(Messages.ENABLE_TIMEOUT1_LABEL)) + (this.enableTimeout1 ? Messages.get(Messages.TRUE_TEXT) : Messages.get(Messages.FALSE_TEXT)) + "\n";
    s += (Messages.get(Messages.ENABLE_TIMEOUT2_LABEL)) + (this.enableTimeout2 ? Messages.get(Messages.TRUE_TEXT) : Messages.get(Messages.FALSE_TEXT)) + "\n";
    s += (Messages.get(Messages.ENABLE_PREEMPTION1_LABEL)) + (this.enablePreemption1 ? Messages.get(Messages.TRUE_TEXT) : Messages.get(Messages.FALSE_TEXT)) + "\n";
    s += (Messages.get(Messages.ENABLE_PREEMPTION2_LABEL)) + (this.enablePreemption2 ? Messages.get(Messages.TRUE_TEXT) : Messages.get(Messages.FALSE_TEXT)) + "\n";
    final String IN1_LABEL = Messages.get(Messages.IN1_LABEL);
    s += IN1_LABEL + queue1.in + "\n";
    final String IN2_LABEL = Messages.get(Messages.IN2_LABEL);
    s += IN2_LABEL + queue2.in + "\n";
    final String OUT1_LABEL = Messages.get(Messages.OUT1_LABEL);
    s += OUT1_LABEL + out1 + "\n";
    final String OUT2_LABEL = Messages.get(Messages.OUT2_LABEL);
    s += OUT2_LABEL + out2 + "\n";
    // Timeout and preemption ports are listed only when the matching option is enabled.
    if (enableTimeout1) {
      final String OUT_TIMEOUT1_LABEL = Messages.get(Messages.OUT_TIMEOUT1_LABEL);
      s += OUT_TIMEOUT1_LABEL + queue1.outTimeout + "\n";
    }
    if (enableTimeout2) {
      final String OUT_TIMEOUT2_LABEL = Messages.get(Messages.OUT_TIMEOUT2_LABEL);
      s += OUT_TIMEOUT2_LABEL + queue2.outTimeout + "\n";
    }
    if (enablePreemption1) {
      final String OUT_PREEMPTED1_LABEL = Messages.get(Messages.OUT_PREEMPTED1_LABEL);
      s += OUT_PREEMPTED1_LABEL + queue1.outPreempted + "\n";
    }
    if (enablePreemption2) {
      final String OUT_PREEMPTED2_LABEL = Messages.get(Messages.OUT_PREEMPTED2_LABEL);
      s += OUT_PREEMPTED2_LABEL + queue2.outPreempted + "\n";
    }
    final String QUEUE1_LABEL = Messages.get(Messages.QUEUE1_LABEL);
    s += (QUEUE1_LABEL) + (format(queue1.size())) + "\n";
    {
      int n = 0;
      // At most 100 agents per queue are printed. With exactly 100, all are shown with no
      // ellipsis; from 101 on, the rest is replaced by "  ...".
      for (Agent agent : queue1) {
        s += "  " + agent + "\n";
        if (++ n >= 100) break;
      }
    }
    if (queue1.size() > 100) {
      s += "  ...";
    }
    final String QUEUE2_LABEL = Messages.get(Messages.QUEUE2_LABEL);
    s += (QUEUE2_LABEL) + (format(queue2.size())) + "\n";
    {
      int n = 0;
      for (Agent agent : queue2) {
        s += "  " + agent + "\n";
        if (++ n >= 100) break;
      }
    }
    if (queue2.size() > 100) {
      s += "  ...";
    }
    return s;
  }

  /**
   * Removes the given agent of first type from match block and returns it.
   * @param agent1 the given agent of first type
   */
  public T1 remove1(T1 agent1) {
    // The agent is removed from queue1 only. It does not pass through exit1, so this call does not
    // raise onExit1.
    return queue1.remove(agent1);
  }

  /**
   * Return agent of first type by its index
   * @param index the given index of element
   */
  public T1 get1(int index) {
    return queue1.get(index);
  }

  /**
   * Returns the number of agents of the first type currently waiting in the first queue.
   */
  public int size1() {
    return queue1.size();
  }

  /**
   * Returns the number of agents of the second type currently waiting in the second queue.
   */
  public int size2() {
    return queue2.size();
  }

  /**
   * Returns the agent of second type by its index.
   * @param  index the given index of element
   */
  public T2 get2(int index) {
    return queue2.get(index);
  }

  /**
   * Removes the given agent of second type from the match block and returns it.
   * @param agent2 the given agent of second type
   */
  public T2 remove2(T2 agent2) {
    return queue2.remove(agent2);
  }

  @Override
  @MireMexInternalAPI
  public boolean updateCoordinates(Agent agent, boolean forceEvaluate) {
    // Forwarded to both queues, since the agent may be waiting in either. The result is always
    // true, whatever the queues report.
    queue1.updateCoordinates(agent, forceEvaluate);
    queue2.updateCoordinates(agent, forceEvaluate);
    return true;
  }

  @Override
  @MireMexInternalAPI
  public FlowchartActivityType defaultAgentActivityType() {
    // Agents inside this block are reported as waiting.
    return FlowchartActivityType.WAIT;
  }

  @MireMexInternalAPI
  public Agent remove(Agent agent, FlowchartBlock blockRequester) {
    // queue1 is tried first. A null result means the agent was not found there, and queue2's
    // answer is returned as is.
    Agent r = queue1.remove(agent, blockRequester);
    if (r != null) return r;
    return queue2.remove(agent, blockRequester);
  }
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @MireMexInternalCodegenAPI
  @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
    return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
  }

  /**
   * All eight label fonts refer to this one instance, so changing this value changes every counter
   * label.
   */
  @MireMexInternalCodegenAPI
  protected static final Font FONT_IN2 = new Font("SansSerif", Font.PLAIN, 10);
  @MireMexInternalCodegenAPI
  protected static final Font FONT_OUT2 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_SIZE2 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_PREEMPTED_TIMEOUT2 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_IN1 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_SIZE1 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_OUT1 = FONT_IN2;
  @MireMexInternalCodegenAPI
  protected static final Font FONT_PREEMPTED_TIMEOUT1 = FONT_IN2;

  /**
   * With hasalpha set and an alpha byte of 0xFF, these colors are fully opaque. All three hold the
   * same value.
   */
  protected static final Color COLOR_BODY = new Color(0xFF7AA1D9, true);
  protected static final Color COLOR_QUEUE1 = new Color(0xFF7AA1D9, true);
  protected static final Color COLOR_QUEUE2 = new Color(0xFF7AA1D9, true);

  @MireMexInternalCodegenAPI
  protected static final int CODE_0 = 0;
  @MireMexInternalCodegenAPI
  protected static final int CODE_1 = 1;
  @MireMexInternalCodegenAPI
  protected static final int CODE_2 = 2;
  @MireMexInternalCodegenAPI
  protected static final int CODE_3 = 3;
  @MireMexInternalCodegenAPI
  protected static final int CODE_4 = 4;
  @MireMexInternalCodegenAPI
  protected static final int CODE_5 = 5;
  @MireMexInternalCodegenAPI
  protected static final int CODE_6 = 6;
  @MireMexInternalCodegenAPI
  protected static final int CODE_7 = 7;
  @MireMexInternalCodegenAPI
  protected static final int CODE_8 = 8;
  @MireMexInternalCodegenAPI
  protected static final int CODE_9 = 9;
  @MireMexInternalCodegenAPI
  protected static final int CODE_10 = 10;
  @MireMexInternalCodegenAPI
  protected static final int CODE_11 = 11;
  @MireMexInternalCodegenAPI
  protected static final int CODE_12 = 12;
  @MireMexInternalCodegenAPI
  protected static final int CODE_13 = 13;
  @MireMexInternalCodegenAPI
  protected static final int CODE_14 = 14;
  @MireMexInternalCodegenAPI
  protected static final int CODE_15 = 15;
  @MireMexInternalCodegenAPI
  protected static final int CODE_16 = 16;
  @MireMexInternalCodegenAPI
  protected static final int CODE_17 = 17;
  @MireMexInternalCodegenAPI
  protected static final int CODE_18 = 18;
  @MireMexInternalCodegenAPI
  protected static final int CODE_19 = 19;
  @MireMexInternalCodegenAPI
  protected static final int CODE_20 = 20;
  @MireMexInternalCodegenAPI
  protected static final int CODE_21 = 21;
  @MireMexInternalCodegenAPI
  protected static final int CODE_22 = 22;
  @MireMexInternalCodegenAPI
  protected static final int CODE_23 = 23;
  @MireMexInternalCodegenAPI
  protected static final int CODE_24 = 24;
  @MireMexInternalCodegenAPI
  protected static final int CODE_25 = 25;
  @MireMexInternalCodegenAPI
  protected static final int CODE_26 = 26;
  @MireMexInternalCodegenAPI
  protected static final int CODE_27 = 27;
  @MireMexInternalCodegenAPI
  protected static final int CODE_28 = 28;
  @MireMexInternalCodegenAPI
  protected static final int CODE_29 = 29;
  @MireMexInternalCodegenAPI
  protected static final int CODE_30 = 30;
  @MireMexInternalCodegenAPI
  protected static final int CODE_31 = 31;

  protected ShapePolyLine body;
  protected ShapeText inCount2Label;
  protected ShapeText outCount2Label;
  protected ShapeText queueSize2Label;
  protected ShapeText preemptedTimeoutCount2Label;
  protected ShapeText inCount1Label;
  protected ShapeText queueSize1Label;
  protected ShapeText outCount1Label;
  protected ShapeText preemptedTimeoutCount1Label;
  protected ShapeGroup countersGroup;
  protected ShapeRectangle bodyRect;
  protected ShapeRectangle queue1Rect;
  protected ShapeRectangle queue2Rect;
  protected ShapePolyLine connectorPolyLine;
  protected ShapeLine connectorLine;
  protected ShapeLine arrowLine1;
  protected ShapeLine arrowLine2;
  protected ShapeLine arrowLine3;
  protected ShapeLine arrowLine4;
  protected ShapeLine arrowLine5;
  protected ShapeLine arrowLine6;
  protected ShapeLine arrowLine7;
  protected ShapeLine arrowLine8;
  protected ShapeLine arrowLine9;
  protected ShapeLine arrowLine10;
  protected ShapeLine arrowLine11;
  protected ShapeLine arrowLine12;
  protected ShapePolyLine arrowHead1;
  protected ShapePolyLine arrowHead2;
  protected ShapeGroup arrowGroup;

  protected Level level;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentationGroup;

  protected ShapeModelElementsGroup modelElementsGroup;
  
  private ShapePolyLine onShapeClick_body(final int shapeButton, final double localX, final double localY) {
    
    return body;
  }
  
  private ShapeGroup onShapeClick_countersGroup(final int shapeButton, final double localX, final double localY) {
    
    // Clicking the counters hides them; only a click on the connector shows them again.
    setCountersVisible(false);
    return countersGroup;
  }
  
  private ShapePolyLine onShapeClick_connectorPolyLine(final int shapeButton, final double localX, final double localY) {
    
    // Each click on the connector flips counter visibility.
    if (!isCountersVisible()) {
      setCountersVisible(true);
    } else {
      setCountersVisible(false);
    }
    return connectorPolyLine;
  }

  /**
   * Shows count of agents passed through the "in2" port
   */
  @MireMexInternalCodegenAPI
  private void updateInCount2Label(ShapeText shape) {
    // The position is reset on every update, so the coordinates given to the constructor are
    // replaced at the first refresh, here (9, 12) by (-1, 10).
    shape.setX(-1.0);
    shape.setY(10.0);
    shape.setText((in2.count()));
  }
  
  /**
   * Shows count of agents passed through the "out2" port
   */
  @MireMexInternalCodegenAPI
  private void updateOutCount2Label(ShapeText shape) {
    shape.setX(51.0);
    shape.setY(10.0);
    shape.setText((out2.count()));
  }
  
  /**
   * Shows the number of agents of the second type currently waiting in the second queue.
   */
  @MireMexInternalCodegenAPI
  private void updateQueueSize2Label(ShapeText shape) {
    shape.setX(25.0);
    shape.setY(25.0);
    shape.setText((size2()));
  }

  /**
   * Shows counts of agents preempted and timed out from the second queue, if any
   */
  @MireMexInternalCodegenAPI
  private void updatePreemptedTimeoutCount2Label(ShapeText shape) {
    // The label is shown only once at least one agent has been preempted or timed out. Its text is
    // "preempted / timed out", e.g. "3 / 0". Its position is set only while it is visible.
    boolean visible1 = outPreempted2.count() + outTimeout2.count() > 0;
    shape.setVisible(visible1);
    if (visible1) {
      shape.setX(42.0);
      shape.setY(25.0);
      shape.setText((format(outPreempted2.count())) + " / " + (format(outTimeout2.count())));
    }
  }
  
  /**
   * Shows count of agents passed through the "in1" port
   */
  @MireMexInternalCodegenAPI
  private void updateInCount1Label(ShapeText shape) {
    shape.setX(-1.0);
    shape.setY(-23.0);
    shape.setText((in1.count()));
  }
  
  /**
   * Shows the number of agents of the first type currently waiting in the first queue.
   */
  @MireMexInternalCodegenAPI
  private void updateQueueSize1Label(ShapeText shape) {
    shape.setX(25.0);
    shape.setY(-37.0);
    shape.setText((size1()));
  }
  
  /**
   * Shows count of agents passed through the "out1" port
   */
  @MireMexInternalCodegenAPI
  private void updateOutCount1Label(ShapeText shape) {
    shape.setX(51.0);
    shape.setY(-23.0);
    shape.setText((out1.count()));
  }

  /**
   * Shows counts of agents preempted and timed out from the first queue, if any
   */
  @MireMexInternalCodegenAPI
  private void updatePreemptedTimeoutCount1Label(ShapeText shape) {
    boolean visible1 = outPreempted1.count() + outTimeout1.count() > 0;
    shape.setVisible(visible1);
    if (visible1) {
      shape.setX(42.0);
      shape.setY(-37.0);
      shape.setText((format(outPreempted1.count())) + " / " + (format(outTimeout1.count())));
    }
  }
  
  /**
   * Shows the counters group only while counters are visible.
   */
  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shape) {
    shape.setVisible(isCountersVisible());
  }
  
  /**
   * Controls blocks' body presentation.
   */
  @MireMexInternalCodegenAPI
  private void updateBodyFill(ShapeRectangle shape) {
    // The body switches to the active fill as soon as any agent has entered through in1 or in2.
    shape.setFillColor(ShapeColors.activityColor(in1.count() > 0 || in2.count() > 0));
  }
  
  @MireMexInternalCodegenAPI
  private void updateQueue1Bar(ShapeRectangle shape) {
    shape.setWidth(ShapeColors.barWidth(size1(), capacity1, maximumCapacity1, 50.0));
    shape.setFillColor(ShapeColors.FILL_COLOR);
  }
  
  @MireMexInternalCodegenAPI
  private void updateQueue2Bar(ShapeRectangle shape) {
    shape.setWidth(ShapeColors.barWidth(size2(), capacity2, maximumCapacity2, 50.0));
    shape.setFillColor(ShapeColors.FILL_COLOR);
  }
  
  @MireMexInternalCodegenAPI
  private void updateConnectorFill(ShapePolyLine shape) {
    shape.setFillColor(ShapeColors.LINE_COLOR);
  }
  
  @MireMexInternalCodegenAPI
  private void updateConnectorLine(ShapeLine shape) {
    shape.setColor(UtilitiesColor.white);
  }
  
  public Level[] getLevels() {
    return levels;
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] bodyXs() {
    // Outline of a 48 by 48 square whose top-right corner is cut from (39, 0) to (48, 9).
    return new double[] {
      0.0,
      0.0,
      48.0,
      48.0,
      39.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyYs() {
    return new double[] {
      0.0,
      48.0,
      48.0,
      9.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] bodyZs() {
    return new double[] {
      0.0,
      0.0,
      0.0,
      0.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowXs() {
    return new double[] {
      0.0,
      10.0,
      10.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowYs() {
    return new double[] {
      0.0,
      10.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowZs() {
    return new double[] {
      0.0,
      0.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead1Xs() {
    return new double[] {
      0.0,
      0.0,
      -5.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead1Ys() {
    return new double[] {
      0.0,
      7.0,
      11.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead1Zs() {
    return new double[] {
      0.0,
      0.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead2Xs() {
    // These equal 0 and 5 up to rounding, so arrowHead2 is arrowHead1 turned by 180 degrees:
    // (0,0), (0,7), (-5,11) become (0,0), (0,-7), (5,-11).
    return new double[] {
      0.0,
      -8.572527594031472E-16,
      4.999999999999998
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead2Ys() {
    return new double[] {
      0.0,
      -7.0,
      -11.0
    };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowHead2Zs() {
    return new double[] {
      0.0,
      0.0,
      0.0
    };
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[0]);
  }
  
  @MireMexInternalCodegenAPI
  @Override
  public boolean onShapeClick(int code, int index, final double localX, final double localY) {
    // Only codes 1, 10 and 14 are handled here. Code 1 returns true, while 10 and 14 run their
    // action and still return false. All other codes go to the superclass.
    switch (code) {
      case CODE_1: {
        onShapeClick_body(index, localX, localY);
        return true;
      }
      case CODE_10: {
        onShapeClick_countersGroup(index, localX, localY);
        break;
      }
      case CODE_14: {
        onShapeClick_connectorPolyLine(index, localX, localY);
        break;
      }
      default: {
        return super.onShapeClick(code, index, localX, localY);
      }
    }
    return false;
  }

  @MireMexInternalCodegenAPI
  private void createShapes() {
    // These shapes are created from createLevels during component initialization.
    // createGroupShapes must run after this, since its groups take these labels and lines as
    // members.
    body = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, bodyXs(), bodyYs(), bodyZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Match.this.onShapeClick(CODE_1, 0, x, y);
      }
      
    };
    inCount2Label = new ShapeText(SHAPE_DRAW_2D, true, 9.0, 12.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_IN2, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateInCount2Label(this);
        super.updateDynamicProperties();
      }
      
    };
    outCount2Label = new ShapeText(SHAPE_DRAW_2D, true, 43.0, 11.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_OUT2, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateOutCount2Label(this);
        super.updateDynamicProperties();
      }
      
    };
    queueSize2Label = new ShapeText(SHAPE_DRAW_2D, true, 23.0, 12.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_SIZE2, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateQueueSize2Label(this);
        super.updateDynamicProperties();
      }
      
    };
    preemptedTimeoutCount2Label = new ShapeText(SHAPE_DRAW_2D, true, 33.0, 11.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_PREEMPTED_TIMEOUT2, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updatePreemptedTimeoutCount2Label(this);
        super.updateDynamicProperties();
      }
      
    };
    inCount1Label = new ShapeText(SHAPE_DRAW_2D, true, 9.0, -24.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_IN1, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateInCount1Label(this);
        super.updateDynamicProperties();
      }
      
    };
    queueSize1Label = new ShapeText(SHAPE_DRAW_2D, true, 24.0, -24.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_SIZE1, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateQueueSize1Label(this);
        super.updateDynamicProperties();
      }
      
    };
    outCount1Label = new ShapeText(SHAPE_DRAW_2D, true, 42.0, -24.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_OUT1, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateOutCount1Label(this);
        super.updateDynamicProperties();
      }
      
    };
    preemptedTimeoutCount1Label = new ShapeText(SHAPE_DRAW_2D, true, 32.0, -24.0, 0.0, 0.0, UtilitiesColor.blue, "0", FONT_PREEMPTED_TIMEOUT1, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updatePreemptedTimeoutCount1Label(this);
        super.updateDynamicProperties();
      }
      
    };
    bodyRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, COLOR_BODY, 50.0, 50.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateBodyFill(this);
        super.updateDynamicProperties();
      }
    };
    // Rotated by π, so the bar is drawn from x = 100 toward smaller x as its width grows.
    queue1Rect = new ShapeRectangle(SHAPE_DRAW_2D, true, 100.0, 60.0, 0.0, Math.PI, null, COLOR_QUEUE1, 5.0, 25.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateQueue1Bar(this);
        super.updateDynamicProperties();
      }
    };
    queue2Rect = new ShapeRectangle(SHAPE_DRAW_2D, true, 100.0, 85.0, 0.0, Math.PI, null, COLOR_QUEUE2, 5.0, 25.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateQueue2Bar(this);
        super.updateDynamicProperties();
      }
    };
    connectorPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, null, 3, arrowXs(), arrowYs(), arrowZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateConnectorFill(this);
        super.updateDynamicProperties();
      }
      
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Match.this.onShapeClick(CODE_14, 0, x, y);
      }
      
    };
    connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 90.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateConnectorLine(this);
        super.updateDynamicProperties();
      }
      
    };
    arrowLine1 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, -7.0, 0.0, UtilitiesColor.white, -14.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine2 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, -6.0, 0.0, UtilitiesColor.white, 0.0, -8.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine3 = new ShapeLine(SHAPE_DRAW_2D, true, -9.0, -7.0, 0.0, UtilitiesColor.white, 0.0, -6.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine4 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, -13.0, 0.0, UtilitiesColor.white, -14.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine5 = new ShapeLine(SHAPE_DRAW_2D, true, 18.0, -10.0, 0.0, UtilitiesColor.white, -22.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine6 = new ShapeLine(SHAPE_DRAW_2D, true, -14.0, -7.0, 0.0, UtilitiesColor.white, 0.0, -6.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine7 = new ShapeLine(SHAPE_DRAW_2D, true, -9.0, 13.0, 0.0, UtilitiesColor.white, 0.0, -6.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine8 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, 13.0, 0.0, UtilitiesColor.white, -14.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine9 = new ShapeLine(SHAPE_DRAW_2D, true, -14.0, 13.0, 0.0, UtilitiesColor.white, 0.0, -6.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine10 = new ShapeLine(SHAPE_DRAW_2D, true, 18.0, 10.0, 0.0, UtilitiesColor.white, -22.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine11 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, 7.0, 0.0, UtilitiesColor.white, -14.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowLine12 = new ShapeLine(SHAPE_DRAW_2D, true, -4.0, 14.0, 0.0, UtilitiesColor.white, 0.0, -8.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    arrowHead1 = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.0, -10.0, 0.0, UtilitiesColor.white, null, 3, arrowHead1Xs(), arrowHead1Ys(), arrowHead1Zs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
    arrowHead2 = new ShapePolyLine(SHAPE_DRAW_2D, true, 7.0, 10.0, 0.0, UtilitiesColor.white, null, 3, arrowHead2Xs(), arrowHead2Ys(), arrowHead2Zs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
  }

  @MireMexInternalCodegenAPI
  private void createGroupShapes() {
    countersGroup = new ShapeGroup(Match.this, SHAPE_DRAW_2D, true, 50.0, 60.0, 0.0, 0.0, new Object[] {
      inCount2Label,
      outCount2Label,
      queueSize2Label,
      preemptedTimeoutCount2Label,
      inCount1Label,
      queueSize1Label,
      outCount1Label,
      preemptedTimeoutCount1Label
    }) {
      @Override
      public void updateDynamicProperties() {
        Match.this.updateCountersVisibility(this);
        super.updateDynamicProperties();
      }
      
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return Match.this.onShapeClick(CODE_10, 0, x, y);
      }
      
    };
    arrowGroup = new ShapeGroup(Match.this, SHAPE_DRAW_2D, true, 75.0, 60.0, 0.0, 0.0, new Object[] {
      arrowLine1,
      arrowLine2,
      arrowLine3,
      arrowLine4,
      arrowLine5,
      arrowLine6,
      arrowLine7,
      arrowLine8,
      arrowLine9,
      arrowLine10,
      arrowLine11,
      arrowLine12,
      arrowHead1,
      arrowHead2
    });
  }

  /**
   * Called at the end of {@link #doCreate()}.
   */
  @MireMexInternalCodegenAPI
  private void afterCreateShapes() {
  }

  private void createLevels() {
    // A single level holds this block's presentation, and getLevels returns this same array.
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = new Level[] {level};
    createShapes();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationGroup;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsGroup;
  }
    
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in1) return "in1";
    if (port == in2) return "in2";
    if (port == out1) return "out1";
    if (port == out2) return "out2";
    if (port == outTimeout2) return "outTimeout2";
    if (port == outTimeout1) return "outTimeout1";
    if (port == outPreempted1) return "outPreempted1";
    if (port == outPreempted2) return "outPreempted2";
    return super.getNameOf(port);
  }

  /**
   * Port that is mapped at the first queue input. Entities passed to this port are
   * enqueued in the first queue (see {@link #queue1}). According to the match algorithm,
   * agents of first type are searching their pair in the second queue.
   */
  public FlowchartMappedPort in1 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the second queue input. Entities passed to this port are
   * enqueued in the second queue (see {@link #queue2}). According to the match algorithm,
   * agents of second type are searching their pair in the first queue.
   */
  public FlowchartMappedPort in2 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the output of {@link #exit1}.
   */
  public FlowchartMappedPort out1 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the output of {@link #exit2}.
   */
  public FlowchartMappedPort out2 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the timeout output of the second queue. This port is
   * connected to the timeout output of queue 2.
   */
  public FlowchartMappedPort outTimeout2 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the timeout output of the first queue. This port is
   * connected to the timeout output of queue 1.
   */
  public FlowchartMappedPort outTimeout1 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the preemption output of the first queue. This port is
   * connected to the preemption output of queue 1.
   */
  public FlowchartMappedPort outPreempted1 = new FlowchartMappedPort(this);
  /**
   * Port that is mapped at the preemption output of the second queue. This port is
   * connected to the preemption output of queue 2.
   */
  public FlowchartMappedPort outPreempted2 = new FlowchartMappedPort(this);


  public Match(Engine engine, Agent owner, AgentList<? extends Match> population) {
    super(engine, owner, population);
    // Builds the inner queues, exits and shapes immediately. The no-argument and parameter
    // constructors create none of these; instantiateBaseStructure_xjal calls the same method.
    initializeComponents();
  }
 
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onOwnerChangedHook();
  }

  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initializeComponents();
  }

  @MireMexInternalCodegenAPI
  private void initializeComponents() {
    // The inner blocks are created here but not configured; their parameters are copied in
    // doCreate.
    queue1 = createQueue1();
    queue2 = createQueue2();
    exit1 = createExit1();
    exit2 = createExit2();
    createLevels();
    onOwnerChangedHook();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerChangedHook() {
  }

  public Match() {
  }

  public Match(int capacity1, boolean maximumCapacity1, int capacity2, boolean maximumCapacity2, AnimationStaticLocationProvider entityLocation1, AnimationStaticLocationProvider entityLocation2, Queue.QueuingMode queuing1, Queue.QueuingMode queuing2, boolean enableTimeout1, boolean enableTimeout2, boolean enablePreemption1, boolean enablePreemption2, boolean restoreEntityLocationOnExit, boolean forceStatisticsCollection) {
    // Parameters are marked as supplied before the fields are set. Nothing is pushed to the queues
    // here, because this constructor does not create them.
    this.markParametersAreSet();
    this.capacity1 = capacity1;
    this.maximumCapacity1 = maximumCapacity1;
    this.capacity2 = capacity2;
    this.maximumCapacity2 = maximumCapacity2;
    this.entityLocation1 = entityLocation1;
    this.entityLocation2 = entityLocation2;
    this.queuing1 = queuing1;
    this.queuing2 = queuing2;
    this.enableTimeout1 = enableTimeout1;
    this.enableTimeout2 = enableTimeout2;
    this.enablePreemption1 = enablePreemption1;
    this.enablePreemption2 = enablePreemption2;
    this.restoreEntityLocationOnExit = restoreEntityLocationOnExit;
    this.forceStatisticsCollection = forceStatisticsCollection;
  }

  @MireMexInternalCodegenAPI
  private void preCreate() {
  }
  
  @MireMexInternalCodegenAPI
  @Override
  public void doCreate() {
    super.doCreate();
    preCreate();
    initPlainVariables();
    // Group shapes are built only now, because the groups take the shapes from createShapes as
    // members.
    createGroupShapes();
    addLevelElements();
    level.initialize();
    // The top-level group wraps the level only after level.initialize has run.
    presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {
      level
    });
    preCreate();
    modelElementsGroup = new ShapeModelElementsGroup(this,
      (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.Match.icon", "modelElementDescriptors"),
      new Object[] {
        body,
        countersGroup,
        bodyRect,
        queue1Rect,
        queue2Rect,
        connectorPolyLine,
        connectorLine,
        arrowGroup
      }
    );
    modelElementsGroup.setIconOffsets(50.0, 30.0);
    // Each inner block is configured and given its speed before createAsEmbedded, so it is created
    // with Match's parameter values rather than its own defaults.
    configureQueue1(queue1, null);
    setQueue1Speed(queue1, null);
    queue1.createAsEmbedded();
    configureQueue2(queue2, null);
    setQueue2Speed(queue2, null);
    queue2.createAsEmbedded();
    configureExit1(exit1, null);
    setExit1Speed(exit1, null);
    exit1.createAsEmbedded();
    configureExit2(exit2, null);
    setExit2Speed(exit2, null);
    exit2.createAsEmbedded();
    // Ports are mapped only after all four inner blocks are created, so every mapped port points
    // at a port of an existing block.
    in1.map(queue1.in);
    in2.map(queue2.in);
    outTimeout1.map(queue1.outTimeout);
    outTimeout2.map(queue2.outTimeout);
    outPreempted1.map(queue1.outPreempted);
    outPreempted2.map(queue2.outPreempted);
    out2.map(exit2.out);
    out1.map(exit1.out);
    setupInitialConditions_xjal(com.miremex.libraries.processmodeling.Match.class);
    afterCreateShapes();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Applies only when the extension has both capabilities and the spatial-metrics extension
    // already present does not. The speed 0.016666... meters per second is 1/60, i.e. one meter
    // per minute.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType
        && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666, MPS);
    }
  }

  @MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    // The block starts itself first, then its inner blocks in the order they were created.
    super.doStart();
    queue1.startAsEmbedded();
    queue2.startAsEmbedded();
    exit1.startAsEmbedded();
    exit2.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

  /**
   * First queue for match block. For more info, see {@link Queue}.
   */
  public Queue<T1> queue1;
  /**
   * Second queue for match block. For more info, see {@link Queue}.
   */
  public Queue<T2> queue2;
  /**
   * Exit, for match block, for agents of type 1. For more info, see {@link Enter}.
   */
  @MireMexInternalAPI
  public Enter<T1> exit1;
  /**
   * Exit, for match block, for agents of type 2. For more info, see {@link Enter}.
   */
  @MireMexInternalAPI
  public Enter<T2> exit2;

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> superObjects = super.getEmbeddedObjects();
    // A null from the superclass yields a new list. Otherwise the superclass list is extended in
    // place and gains the four inner blocks.
    List<Object> result = superObjects == null ? new LinkedList<Object>() : superObjects;
    result.add(queue1);
    result.add(queue2);
    result.add(exit1);
    result.add(exit2);
    return result;
  }

  public AgentList<? extends Match> getPopulation() {
    return super.getPopulation();
  }

  public List<? extends Match> agentsInRange(double distance) {
    return super.agentsInRange(distance);
  }

  @MireMexInternalCodegenAPI
  @Override
  public void onDestroy() {
    // Mapped ports are released first, then the inner blocks, and the block itself last.
    in1.onDestroy();
    in2.onDestroy();
    out1.onDestroy();
    out2.onDestroy();
    outTimeout2.onDestroy();
    outTimeout1.onDestroy();
    outPreempted1.onDestroy();
    outPreempted2.onDestroy();
    queue1.onDestroy();
    queue2.onDestroy();
    exit1.onDestroy();
    exit2.onDestroy();
    super.onDestroy();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void doFinish() {
    // This block finishes before its inner blocks.
    super.doFinish();
    queue1.doFinish();
    queue2.doFinish();
    exit1.doFinish();
    exit2.doFinish();
  }
}
