/*
 * Collects pedestrians entering this block into PedGroup objects and decides when each group is
 * finished. In the size, timeout and time-gap modes at most one group is open at a time, held in
 * currentState. The first pedestrian becomes its leader, and later ones join until the target size
 * is met or one of the two timeout events fires. In the custom mode several groups can be open at
 * once in the groups list, and the isInSameGroup and isGroupCreated callbacks decide membership
 * and completion. Group creation and membership changes go through the settings' group manager,
 * and removeAgent undoes a pedestrian's membership while its group is still assembling.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the pedestrian agent type; leaders returned by PedGroup.getLeader are cast to T unchecked
 * before being passed to the overridable callbacks.
 */
public class PedGroupAssemble_xjal<T extends Agent> extends PedBlock_xjal {

  /**
   * Parameters
   */
  public PedConstants.GroupingMode groupingMode;
  public PedConstants.GroupFormation groupFormation;
  /**
   * assembleGroup copies serviceGroupBehavior and solidCancelling onto each group when it creates
   * it, so later changes reach only groups started afterwards.
   */
  public PedConstants.ServiceGroupBehaviorType serviceGroupBehavior;
  public boolean solidCancelling;

  /**
   * Group formation types
   */
  public static final PedConstants.GroupFormation GROUP_FORMATION_SWARM = PedConstants.GroupFormation.SWARM;
  public static final PedConstants.GroupFormation GROUP_FORMATION_CHAIN = PedConstants.GroupFormation.CHAIN;
  public static final PedConstants.GroupFormation GROUP_FORMATION_FRONT = PedConstants.GroupFormation.FRONT;

  /**
   * Grouping modes
   */
  public static final PedConstants.GroupingMode GROUPING_MODE_SIZE_REACHED = PedConstants.GroupingMode.SIZE_REACHED;
  public static final PedConstants.GroupingMode GROUPING_MODE_TIMEOUT = PedConstants.GroupingMode.TIMEOUT;
  public static final PedConstants.GroupingMode GROUPING_MODE_TIME_GAP = PedConstants.GroupingMode.TIME_GAP;
  /**
   * The custom mode is the only one that keeps several open groups in groups and consults
   * isInSameGroup and isGroupCreated; createState throws for it.
   */
  public static final PedConstants.GroupingMode GROUPING_MODE_MANUAL = PedConstants.GroupingMode.CUSTOM;

  /**
   * Service group behaviours
   */
  public static final PedConstants.ServiceGroupBehaviorType SGB_INDIVIDUAL_SERVING =
      PedConstants.ServiceGroupBehaviorType.INDIVIDUAL_SERVING;
  public static final PedConstants.ServiceGroupBehaviorType SGB_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE =
      PedConstants.ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE;
  public static final PedConstants.ServiceGroupBehaviorType SGB_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA =
      PedConstants.ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA;

  /**
   * Counts groups started, including ones later disassembled because their only member left; reset
   * to zero through getRootBlock and read by countGroups.
   */
  private long groupCount;

  /**
   * Open groups of the custom mode in creation order; addPed scans them in this order, so an
   * earlier group wins when several would accept a pedestrian. Finished or emptied groups are
   * removed from it.
   */
  @MireMexCustomSerialization
  private transient LinkedList<PedGroup> groups = new LinkedList<>();

  /**
   * Shared by all instances and returned by getElementDesciptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors2 =
      createElementDescriptors(PedGroupAssemble_xjal.class);

  /**
   * State of the group currently being assembled in the non-custom grouping modes.
   */
  private static class GroupState implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The group reference is transient and marked for custom serialization, so default Java
     * serialization of this state leaves it out.
     */
    @MireMexCustomSerialization
    private transient PedGroup group;

    /**
     * createState sets only the limit that matches the grouping mode; the other limits stay zero.
     */
    private int targetSize;
    /**
     * Member count tracked alongside the group: it starts at group.size() and is changed by addPed
     * and removeAgent, and the size mode compares it with targetSize.
     */
    private int size;

    private double timeout;
    /**
     * Both times are in seconds, as returned by groupingTimeout(SECOND) and
     * groupingTimeGap(SECOND); evaluateTimeoutOf converts them to model time.
     */
    private double timeGap;

    private GroupState(PedGroup group) {
      this.group = group;
      this.targetSize = 0;
      this.timeout = 0.0;
      this.timeGap = 0.0;
      this.size = group.size();
    }
  }

  /**
   * Null whenever no group is open in the non-custom modes; addPed creates it for the first
   * pedestrian, and finishing a group, a timeout action or removal of the last member clears it.
   */
  private GroupState currentState;

  /**
   * Fires once, currentState.timeout after the first arrival, because addPed restarts it only when
   * it is not active.
   */
  public EventTimeout groupingTimeoutEvent = new EventTimeout(this);

  /**
   * Restarted on every arrival, so it fires only after a quiet period of currentState.timeGap
   * seconds.
   */
  public EventTimeout groupingTimeGapEvent = new EventTimeout(this);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  @MireMexInternalCodegenAPI
  protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);

  @MireMexInternalCodegenAPI
  protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font;

  @MireMexInternalCodegenAPI
  protected static final Font _VariablesLabel_Font = _ParametersLabel_Font;

  @MireMexInternalCodegenAPI
  protected static final Font _EventsLabel_Font = _ParametersLabel_Font;

  @MireMexInternalCodegenAPI
  protected static final int _ParametersLabel = 2;

  @MireMexInternalCodegenAPI
  protected static final int _FunctionsLabel = 3;

  @MireMexInternalCodegenAPI
  protected static final int _VariablesLabel = 4;

  @MireMexInternalCodegenAPI
  protected static final int _EventsLabel = 5;

  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 6;

  protected ShapeText ParametersLabel;

  protected ShapeText FunctionsLabel;

  protected ShapeText VariablesLabel;

  protected ShapeText EventsLabel;

  /**
   * Parameters
   */
  @MireMexInternalCodegenAPI
  public PedConstants.GroupingMode _groupingMode_DefaultValue_xjal() {
    return GROUPING_MODE_SIZE_REACHED;
  }

  /**
   * Setters do nothing when the value is unchanged; otherwise they store it, pass the previous
   * value to the hook and then call onChange. The same pattern repeats for the other three
   * parameters.
   */
  public void set_groupingMode(PedConstants.GroupingMode newValue) {
    if (newValue == groupingMode) {
      return;
    }
    PedConstants.GroupingMode oldValue = groupingMode;
    groupingMode = newValue;

    onChange_groupingMode_xjal(oldValue);

    onChange();
  }

  /**
   * Passes the current value as the previous one, so the hook sees no difference between old and
   * new.
   */
  protected void onChange_groupingMode() {
    onChange_groupingMode_xjal(groupingMode);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_groupingMode_xjal(PedConstants.GroupingMode oldValue) {
  }

  /**
   * Grouping timeout: the time after which the group being assembled is finished
   *
   * @return number of seconds
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double groupingTimeout() {
    // Sampled once per group in createState, so each group in timeout mode gets its own limit;
    // with this default the mean is 12 seconds.
    return exponential(12.0);
  }

  /**
   * Grouping timeout
   *
   * @param targetUnits units to return the value in
   * @return converted number of units
   */
  public final double groupingTimeout(TimeUnits targetUnits) {
    // With targetUnits SECOND the value comes back unchanged; createState uses that form.
    return SECOND.convertTo(groupingTimeout(), targetUnits);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_groupingTimeout() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_groupingTimeout() {
    return SECOND;
  }

  /**
   * Grouping time gap: the group is finished when no pedestrian joins it for this time
   *
   * @return number of seconds
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
  public double groupingTimeGap() {
    // With this default, two seconds without an arrival end the group in time-gap mode.
    return 2;
  }

  /**
   * Grouping Time Gap
   *
   * @param targetUnits units to return the value in
   * @return converted number of units
   */
  public final double groupingTimeGap(TimeUnits targetUnits) {
    return SECOND.convertTo(groupingTimeGap(), targetUnits);
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsForCodeOf_groupingTimeGap() {
    return SECOND;
  }

  @MireMexInternalCodegenAPI
  public TimeUnits getUnitsOf_groupingTimeGap() {
    return SECOND;
  }

  /**
   * Group size: the number of persons to be put into the group
   *
   * @param leader the pedestrian that was chosen as a leader in the group
   * @return number of persons
   */
  public int groupSize(T leader) {
    // Evaluated once per group, right after its leader is chosen; the result must be positive or
    // createState reports an error.
    return uniform_discr(2, 3);
  }

  /**
   * Decides whether a pedestrian joins an existing group in the custom grouping mode
   *
   * @param group  current group
   * @param leader current leader of the group
   * @param ped    current pedestrian, not added to the group yet
   * @return true - pedestrian joins the current group; otherwise - another group is checked or a new one is created
   */
  public boolean isInSameGroup(PedGroup group, T leader, T ped) {
    // With this default no pedestrian joins an existing group, so each arrival starts a new one.
    return false;
  }

  /**
   * Is current group finished (custom grouping mode)
   *
   * @param group     current group
   * @param leader    current leader of the group
   * @param groupSize current number of pedestrians in the group
   * @return true if the current group needs to be finished
   */
  public boolean isGroupCreated(PedGroup group, T leader, int groupSize) {
    // With this default every group is finished right after the pedestrian that started or joined
    // it is handled; together with the isInSameGroup default this gives single-member groups in
    // custom mode.
    return true;
  }

  /**
   * Default group formation
   */
  @MireMexInternalCodegenAPI
  public PedConstants.GroupFormation _groupFormation_DefaultValue_xjal() {
    return GROUP_FORMATION_SWARM;
  }

  public void set_groupFormation(PedConstants.GroupFormation newValue) {
    if (newValue == groupFormation) {
      return;
    }
    PedConstants.GroupFormation oldValue = groupFormation;
    groupFormation = newValue;

    onChange_groupFormation_xjal(oldValue);

    onChange();
  }

  protected void onChange_groupFormation() {
    onChange_groupFormation_xjal(groupFormation);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_groupFormation_xjal(PedConstants.GroupFormation oldValue) {
  }

  /**
   * Default service group behavior
   */
  @MireMexInternalCodegenAPI
  public PedConstants.ServiceGroupBehaviorType _serviceGroupBehavior_DefaultValue_xjal() {
    return SGB_INDIVIDUAL_SERVING;
  }

  public void set_serviceGroupBehavior(PedConstants.ServiceGroupBehaviorType newValue) {
    if (newValue == serviceGroupBehavior) {
      return;
    }
    PedConstants.ServiceGroupBehaviorType oldValue = serviceGroupBehavior;
    serviceGroupBehavior = newValue;

    onChange_serviceGroupBehavior_xjal(oldValue);

    onChange();
  }

  protected void onChange_serviceGroupBehavior() {
    onChange_serviceGroupBehavior_xjal(serviceGroupBehavior);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_serviceGroupBehavior_xjal(PedConstants.ServiceGroupBehaviorType oldValue) {
  }

  /**
   * Default value of the group solid cancelling option
   */
  @MireMexInternalCodegenAPI
  public boolean _solidCancelling_DefaultValue_xjal() {
    return true;
  }

  public void set_solidCancelling(boolean newValue) {
    if (newValue == solidCancelling) {
      return;
    }
    boolean oldValue = solidCancelling;
    solidCancelling = newValue;

    onChange_solidCancelling_xjal(oldValue);

    onChange();
  }

  protected void onChange_solidCancelling() {
    onChange_solidCancelling_xjal(solidCancelling);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_solidCancelling_xjal(boolean oldValue) {
  }

  /**
   * Called when a new group is started
   *
   * @param group the created group
   * @param ped   the leader of the created group
   */
  public void onBeginGrouping(PedGroup group, T ped) {
  }

  /**
   * Called when a group is finished
   *
   * @param group  the finished group
   * @param leader leader of the group
   */
  public void onEndGrouping(PedGroup group, T leader) {
  }

  /**
   * Called when a pedestrian is removed from the block before its group is finished
   *
   * @param ped the removed pedestrian
   */
  public void onCancel(T ped) {
  }

  /**
   * Fields are assigned directly, so the change hooks and onChange do not run for default values.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    groupingMode = _groupingMode_DefaultValue_xjal();
    groupFormation = _groupFormation_DefaultValue_xjal();
    serviceGroupBehavior = _serviceGroupBehavior_DefaultValue_xjal();
    solidCancelling = _solidCancelling_DefaultValue_xjal();
  }

  /**
   * Static, so the name list is built once per class and shared by all instances.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;

  /**
   * With force the setter runs, and the hooks fire when the value differs; without it the field is
   * assigned silently. Names not handled here go to the superclass. A value of the wrong type
   * throws ClassCastException, and a null solidCancelling throws NullPointerException on unboxing.
   */
  @Override
  public boolean setParameter(String propertyName, Object value, boolean force) {
    String paramName = propertyName;
    switch (paramName) {
      case "groupingMode":
        if (force) {
          set_groupingMode((PedConstants.GroupingMode) value);
        } else {
          groupingMode = (PedConstants.GroupingMode) value;
        }
        return true;

      case "groupFormation":
        if (force) {
          set_groupFormation((PedConstants.GroupFormation) value);
        } else {
          groupFormation = (PedConstants.GroupFormation) value;
        }
        return true;

      case "serviceGroupBehavior":
        if (force) {
          set_serviceGroupBehavior((PedConstants.ServiceGroupBehaviorType) value);
        } else {
          serviceGroupBehavior = (PedConstants.ServiceGroupBehaviorType) value;
        }
        return true;

      case "solidCancelling":
        if (force) {
          set_solidCancelling((Boolean) value);
        } else {
          solidCancelling = (boolean) value;
        }
        return true;

    }
    return super.setParameter(propertyName, value, force);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getParameter(String paramName) {
    String _paramName = paramName;
    switch (_paramName) {
      case "groupingMode":
        return (T) groupingMode;

      case "groupFormation":
        return (T) groupFormation;

      case "serviceGroupBehavior":
        return (T) serviceGroupBehavior;

      case "solidCancelling":
        // The primitive is boxed so it fits the generic return type.
        return (T) Boolean.valueOf(solidCancelling);

    }
    return super.getParameter(paramName);
  }

  @Override
  public String[] getParameterNames() {
    // Read into a local so the check and the return use one reference; two concurrent first calls
    // may each build an equal array, and the last write is kept.
    String[] _parameterNamesCache = parameterNamesCache;
    if (_parameterNamesCache == null) {
      // Superclass names come first, then this block's four parameters.
      List<String> parameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      parameterNames.add("groupingMode");
      parameterNames.add("groupFormation");
      parameterNames.add("serviceGroupBehavior");
      parameterNames.add("solidCancelling");
      _parameterNamesCache = parameterNames.toArray(new String[parameterNames.size()]);
      parameterNamesCache = _parameterNamesCache;
    }
    return _parameterNamesCache;
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors2;
  }

  /**
   * Events are matched by identity, not by name, and unknown events pass to the superclass.
   * getModeOf, getFirstOccurrenceTime, evaluateTimeoutOf, executeActionOf and isLoggingToDB use
   * the same dispatch.
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout timeout) {
    if (timeout == groupingTimeoutEvent) {
      return "groupingTimeoutEvent";
    }
    if (timeout == groupingTimeGapEvent) {
      return "groupingTimeGapEvent";
    }
    return super.getNameOf(timeout);
  }
  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout timeout) {
    if (timeout == groupingTimeoutEvent) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == groupingTimeGapEvent) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout timeout) {
    if (timeout == groupingTimeoutEvent) {
      return toModelTime(0.0, MINUTE);
    }
    if (timeout == groupingTimeGapEvent) {
      return toModelTime(0.0, MINUTE);
    }
    return super.getFirstOccurrenceTime(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(EventTimeout timeout) {
    // Reads currentState, so the events may fire only while a group is open. addPed restarts them
    // only after currentState is set, and removeAgent resets them when it clears the state.
    // Example: timeGap 2 gives toModelTime(2, SECOND).
    if (timeout == groupingTimeoutEvent) {
      return toModelTime(currentState.timeout, SECOND);
    }
    if (timeout == groupingTimeGapEvent) {
      return toModelTime(currentState.timeGap, SECOND);
    }
    return super.evaluateTimeoutOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout timeout) {
    // Both events close the open group the same way; the timeout mode counts from the first
    // arrival and the time-gap mode from the latest one.
    if (timeout == groupingTimeoutEvent) {
      finishGroup(currentState.group);
      currentState = null;
      return;
    }
    if (timeout == groupingTimeGapEvent) {
      finishGroup(currentState.group);
      currentState = null;
      return;
    }
    super.executeActionOf(timeout);
  }

  /**
   * Handles each pedestrian reaching the block; the branch taken depends on groupingMode at the
   * time of the call.
   */
  protected void addPed(T ped) {
    if (groupingMode == GROUPING_MODE_MANUAL) {
      PedGroup group = null;
      // The first group whose isInSameGroup returns true takes the pedestrian; if none does, the
      // pedestrian leads a new group.
      for (PedGroup g : groups) {
        if (isInSameGroup(g, (T) g.getLeader(), ped)) {
          group = g;
          break;
        }
      }
      if (group == null) {
        group = assembleGroup(ped);
        groups.add(group);
        onGroupStarted(group);
      } else {
        addToGroup(group, ped);
      }
      // Checked after every join or creation, using the size after adding; a finished group leaves
      // groups and gets no more pedestrians.
      if (isGroupCreated(group, (T) group.getLeader(), group.size())) {
        finishGroup(group);
        groups.remove(group);
      }
      return;
    }
    // Non-custom modes: the first pedestrian starts the group and fixes its limit through
    // createState; each later one joins it.
    if (currentState == null) {
      PedGroup group = assembleGroup(ped);
      onGroupStarted(group);
      currentState = createState(group);
    } else {
      addToGroup(currentState.group, ped);
      // Kept in step with the group manager's membership so the size check needs no call back into
      // the group.
      currentState.size++;
    }
    if (groupingMode == GROUPING_MODE_SIZE_REACHED) {
      // Example: groupSize returns 3. The leader gives size 1, the next pedestrian 2, and the
      // third 3, which meets the target and closes the group. A target of 1 closes the group on
      // its leader alone.
      if (currentState.size >= currentState.targetSize) {
        finishGroup(currentState.group);
        currentState = null;
      }
    } else if (groupingMode == GROUPING_MODE_TIMEOUT) {
      // Not restarted while active, so later arrivals do not push the deadline back.
      if (!groupingTimeoutEvent.isActive()) {
        groupingTimeoutEvent.restart();
      }
    } else if (groupingMode == GROUPING_MODE_TIME_GAP) {
      // Restarted on each arrival; with a 2 second gap, arrivals at 0 s, 1.5 s and 3 s close the
      // group at 5 s.
      groupingTimeGapEvent.restart();
    }
  }

  /**
   * Builds the state for a freshly started group and reads only the limit for the current mode.
   * groupSize must be positive, and the two times must not be negative; zero passes the time
   * checks. addPed never calls this in the custom mode.
   */
  private GroupState createState(PedGroup group) {
    GroupState state = new GroupState(group);
    switch (groupingMode) {
      case SIZE_REACHED:
        int groupSize = groupSize((T) group.getLeader());
        if (groupSize <= 0) {
          error(Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.formatMessage("groupSize", 0));
        }
        state.targetSize = groupSize;
        break;
      case TIMEOUT:
        double timeout = groupingTimeout(TimeUnits.SECOND);
        if (timeout < 0) {
          error(Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.formatMessage("groupingTimeout", 0));
        }
        state.timeout = timeout;
        break;
      case TIME_GAP:
        double timeGap = groupingTimeGap(TimeUnits.SECOND);
        if (timeGap < 0) {
          error(Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.formatMessage("groupingTimeGap", 0));
        }
        state.timeGap = timeGap;
        break;
      case CUSTOM: throw new RuntimeException();
    }
    return state;
  }

  /**
   * The group manager builds the group with the pedestrian as its only member and its leader,
   * using a formation object made from groupFormation.
   */
  private PedGroup assembleGroup(T ped) {
    AbstractFormation method = groupFormation.createFormation();
    PedGroup group = getSettings().getGroupManager().assemble(Collections.singleton(ped), ped, method);
    group.setServiceGroupBehavior(serviceGroupBehavior);
    group.setSolidCancelling(solidCancelling);
    // Stays marked as assembling until finishGroup or removal of its last member clears the flag.
    group.setAssembling(true);
    return group;
  }

  /**
   * The hook runs before the counter is incremented, so countGroups called from onBeginGrouping
   * does not yet include the new group.
   */
  private void onGroupStarted(PedGroup group) {
    onBeginGrouping(group, (T) group.getLeader());
    groupCount++;
  }

  /**
   * Clears the assembling flag before the hook, so onEndGrouping sees the group as finished;
   * callers drop it from currentState or groups themselves.
   */
  private void finishGroup(PedGroup group) {
    group.setAssembling(false);
    onEndGrouping(group, (T) group.getLeader());
  }

  private void addToGroup(PedGroup group, T ped) {
    getSettings().getGroupManager().addPed(group, ped);
  }

  /*package*/ void removeAgent(T ped) {
    // Acts only on pedestrians in a group still assembling in this block; members of finished
    // groups are ignored. In every handled case onCancel runs after the membership change.
    switch (groupingMode) {
      case SIZE_REACHED:
      case TIMEOUT:
      case TIME_GAP:
        if (currentState != null && currentState.group.contains(ped)) {
          PedGroup group = currentState.group;
          // Removing the last member disassembles the group and cancels any pending timer, so no
          // event fires for a group that no longer exists.
          if (group.size() == 1) {
            getSettings().getGroupManager().disassemble(group);
            currentState = null;
            switch (groupingMode) {
              case TIMEOUT:
                if (groupingTimeoutEvent.isActive()) {
                  groupingTimeoutEvent.reset();
                }
                break;
              case TIME_GAP:
                if (groupingTimeGapEvent.isActive()) {
                  groupingTimeGapEvent.reset();
                }
                break;
            }
          } else {
            getSettings().getGroupManager().removePed(group, ped);
            // In size mode the group now needs another arrival; for example, with target 3 and
            // size 2, the size drops to 1 and two more pedestrians are needed.
            currentState.size--;
          }
          onCancel(ped);
        }
        break;
      case CUSTOM:
        // Membership is read from the pedestrian, and the groups check leaves finished custom
        // groups untouched.
        PedGroup group = PedAgentAccess.getGroup(ped);
        if (group != null && groups.contains(group)) {
          if (group.size() == 1) {
            // The assembling flag is cleared before the group manager disassembles the group.
            group.setAssembling(false);
            getSettings().getGroupManager().disassemble(group);
            groups.remove(group);
          } else {
            getSettings().getGroupManager().removePed(group, ped);
          }
          onCancel(ped);
        }
        break;
    }
  }

  /**
   * Number of groups started since the last reset, not the number finished.
   */
  protected long countGroups() {
    return groupCount;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
    return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
  }

  /**
   * Needs level1 from initStructure; doCreate calls this after construction, when the labels
   * already exist.
   */
  @MireMexInternalCodegenAPI
  private void afterLevelsCreated() {
    level1.addAll(new LevelElement[]{ParametersLabel, FunctionsLabel, VariablesLabel, EventsLabel});
  }

  protected Level level1;

  @Override
  public Level[] getLevels() {
    return levels2;
  }

  /**
   * Superclass levels followed by level1, built in initStructure.
   */
  private Level[] levels2;

  /**
   * Creates four hidden gray captions at fixed 2D positions; by x coordinate they run left to
   * right as Parameters, Variables, Functions, Events.
   */
  @MireMexInternalCodegenAPI
  private void afterPlainVariables() {
    ParametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70.0d, 60.0d, 0.0d, 0.0d,
      UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT);
    ParametersLabel.setVisible(false);
    FunctionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 670.0d, 60.0d, 0.0d, 0.0d,
      UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT);
    FunctionsLabel.setVisible(false);
    VariablesLabel = new ShapeText(SHAPE_DRAW_2D, false, 370.0d, 60.0d, 0.0d, 0.0d,
      UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT);
    VariablesLabel.setVisible(false);
    EventsLabel = new ShapeText(SHAPE_DRAW_2D, false, 980.0d, 60.0d, 0.0d, 0.0d,
      UtilitiesColor.gray, "Events", _EventsLabel_Font, ALIGNMENT_LEFT);
    EventsLabel.setVisible(false);
  }

  @MireMexInternalCodegenAPI
  private void afterCreate() {
  }

  @MireMexInternalCodegenAPI
  private void createLevels() {
  }

  /**
   * Order matters: level1 must exist before levels2 is built from it, and the labels are created
   * last so afterLevelsCreated can add them.
   */
  private void initStructure() {
    level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0d, true, true);
    levels2 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});
    afterPlainVariables();
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  /**
   * Builds the level and labels at once through onOwnerUpdate.
   */
  public PedGroupAssemble_xjal(Engine engine, Agent owner, AgentList<? extends 
      PedGroupAssemble_xjal> populationOfThisType) {
    super(engine, owner, populationOfThisType);
    onOwnerUpdate();
  }

  /**
   * Only resets variables; the level and labels are kept.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    resetVariables();
  }

  /**
   * Rebuilds the level and labels after the base structure is instantiated.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    onOwnerUpdate();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerUpdate() {
    initStructure();
    resetVariables();
  }

  @MireMexInternalCodegenAPI
  private void resetVariables() {
  }

  public PedGroupAssemble_xjal() {
  }

  /**
   * Marks parameters as set and assigns fields directly, so no change hooks or onChange run.
   */
  public PedGroupAssemble_xjal(PedConstants.GroupingMode groupingMode, PedConstants.GroupFormation groupFormation, PedConstants.ServiceGroupBehaviorType serviceGroupBehavior, boolean solidCancelling) {
    markParametersAreSet();
    this.groupingMode = groupingMode;
    this.groupFormation = groupFormation;
    this.serviceGroupBehavior = serviceGroupBehavior;
    this.solidCancelling = solidCancelling;
  }

  /**
   * Resets the counter and adds the labels to level1. It then initializes the level, the
   * presentation with level1 and the icon, before setting up initial conditions.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    getRootBlock();
    afterCreate();
    afterLevelsCreated();
    level1.initialize();
    presentation.initialize_xjal(false, false, new Object[]{level1});
    icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedGroupAssemble_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
    icon.setIconOffsets(0.0d, 0.0d);
    setupInitialConditions_xjal(PedGroupAssemble_xjal.class);
    createLevels();
  }

  /**
   * Sets speed to 1/60 metre per second, one metre per minute. This happens when the extension is
   * both spatial and space-typed and the agent's current spatial extension is not space-typed.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension agExt) {
    if(agExt instanceof ExtAgentWithSpatialMetrics){
      if(agExt instanceof ExtWithSpaceType){
        if(!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)){
          ((ExtAgentWithSpatialMetrics)agExt).setSpeed(1.0/60.0,MPS);
        }
      }
    }
  }

  /**
   * Starts both grouping events whatever the grouping mode.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    groupingTimeoutEvent.start();
    groupingTimeGapEvent.start();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    getRootBlock();
  }

  /**
   * Zeroes groupCount; both doCreate and setupPlainVariables_xjal call it.
   */
  @MireMexInternalCodegenAPI
  private void getRootBlock() {
    groupCount = 0;
  }

  /**
   * Returns the owner when it is a PedSource; otherwise it asks an owning PedEnter for its source.
   * The result is null when neither yields one.
   */
  public PedSource get_PedSource() {
    Agent owner = getOwner();
    if (owner instanceof PedSource) {
      return (PedSource)owner;
    }
    PedEnter enter = get_PedEnter();
    if (enter != null) {
      PedSource source = enter.get_PedSource();
      if (source != null) {
        return source;
      }
    }
    return null;
  }

  public PedEnter get_PedEnter() {
    Agent owner = getOwner();
    if (owner instanceof PedEnter) {
      return (PedEnter)owner;
    }
    return null;
  }

  public PedGroupAssemble get_PedGroupAssemble() {
    Agent owner = getOwner();
    if (owner instanceof PedGroupAssemble) {
      return (PedGroupAssemble)owner;
    }
    return null;
  }

  @Override @SuppressWarnings("unchecked")
  public AgentList<? extends PedGroupAssemble_xjal> getPopulation() { 
    return (AgentList<? extends PedGroupAssemble_xjal>)super.getPopulation(); 
   }

  @Override @SuppressWarnings("unchecked")
  public List<? extends PedGroupAssemble_xjal> agentsInRange(double distance) { 
    return (List<? extends PedGroupAssemble_xjal>)super.agentsInRange(distance); 
   }

  /**
   * This block writes no logging type to the database.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType type) {
    return false;
  }

  /**
   * Neither grouping event is logged; the superclass decides for other originators.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator eventOriginator) {
    if (eventOriginator == groupingTimeoutEvent) {
      return false;
    }
    if (eventOriginator == groupingTimeGapEvent) {
      return false;
    }
    return super.isLoggingToDB(eventOriginator);
  }

  /**
   * The two events are destroyed before the superclass tears down the agent.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    groupingTimeoutEvent.onDestroy();
    groupingTimeGapEvent.onDestroy();
    super.onDestroy();
  }

}
