/*
 * Tracks the transporters currently inside one restricted area node and reacts to the node's
 * callbacks for ready-to-enter, enter, exit and queue updates. The constructor registers the
 * instance as a data source of the node, so the node calls the on* methods and reads its agents
 * from the transporter set. onEnter registers a transporter and onExit unregisters it, and a
 * trailer train is counted only once through its leader. Per-agent enter and ready counters are
 * raised by package callers and lowered on entry. refreshAccessibility reads those counters to ask
 * transporters to recalculate paths when a blocking area's access changes for them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.descriptors.IAreaDataSource;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the node's agent source: getAllAgents and size both answer from the transporter set.
 */
class TransporterAreaNodeController implements IAreaDataSource, Serializable {
  private static final long serialVersionUID = 1L;

  private final LevelSystem levelSystem;
  private final RestrictedAreaData restrictedAreaData;
  /**
   * Insertion-ordered set of registered transporters; getAllAgents and getTransporters return this
   * live set itself.
   */
  @MireMexCustomSerialization
  private final transient Set<Agent> transporters = new LinkedHashSet<>();
  /**
   * Count of pending entries per agent; a key exists only while its count is positive.
   */
  @MireMexCustomSerialization
  private final transient Map<Agent, Integer> enterCounts = new LinkedHashMap<>();
  /**
   * Count of ready marks per agent, kept by the same rules as enterCounts.
   */
  @MireMexCustomSerialization
  private final transient Map<Agent, Integer> readyCounts = new LinkedHashMap<>();

  TransporterAreaNodeController(LevelSystem levelSystem, RestrictedAreaData restrictedAreaData) {
    this.levelSystem = levelSystem;
    this.restrictedAreaData = restrictedAreaData;

    // getAreaNode reads restrictedAreaData, so both fields must be assigned before this
    // registration.
    getAreaNode().addAreaDataSource(this);
  }

  LevelSystem getLevelSystem() {
    return levelSystem;
  }

  AreaNode<Agent> getAreaNode() {
    return restrictedAreaData.getAreaNode();
  }

  RestrictedAreaData getRestrictedAreaData() {
    return restrictedAreaData;
  }

  public boolean contains(Agent agent) {
    return transporters.contains(agent);
  }

  @Override
  public Collection<Agent> getAllAgents() {
    return transporters;
  }

  public Collection<Agent> getTransporters() {
    return transporters;
  }

  public int getNumberOfTransporters() {
    return transporters.size();
  }

  @Override
  public int size() {
    return transporters.size();
  }

  @Override
  public void recalculateAccessibility() {
    refreshAccessibility();
  }

  @Override
  public void onOpen() {
    recalculateAccessibility();
  }

  @Override
  public void onReadyToEnter(Agent agent) {
    // Agents without a transporter extension or a fleet are ignored.
    TransporterExtension ext = TransporterExtension.tryExt(agent);
    if (ext == null || ext.getFleet() == null)
      return; // should not be in path from a non-transporter (at least for now)

    RestrictedAreaExtension extrAgent = RestrictedAreaExtension.of(agent);
    extrAgent.addInsideArea(restrictedAreaData);

    if (restrictedAreaData.getAreaNode().getAccessRestrictionType() == AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CAPACITY
        && !restrictedAreaData.getAreaNode().accessRestrictionCondition(agent)) {

      // For each agent already inside, looks for another capacity-restricted node this agent is
      // ready for and where that existing agent waits to enter. Each of the two then waits on the
      // other, so one warning naming both agents and both areas is issued and the scan stops.
      for (Agent existing : (List<Agent>) (List) restrictedAreaData.getAreaNode().agents()) {
        AreaNode conflictArea = (AreaNode) extrAgent.getReadyAreaNodes().stream()
            .filter(node -> node.getAccessRestrictionType() == AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CAPACITY
                && node.getAgentsWaitingToEnter().contains(existing))
            .findFirst()
            .orElse(null);

        if(conflictArea != null) {
          ext.getFleet().warning(MaterialHandlingMessages.WarningMessage.POTENTIAL_DEADLOCK_BETWEEN_RESTRICTED_AREAS.getLocalizedText(),
              agent, conflictArea.getName(),
              existing, restrictedAreaData.getAreaNode().getName()
              );
          break;
        }
      }
    }
  }

  @Override
  public void onCancelReadyToEnter(Agent agent) {
    TransporterExtension ext = TransporterExtension.tryExt(agent);
    if (ext == null || ext.getFleet() == null)
      return; // should not be in path from a non-transporter (at least for now)

    RestrictedAreaExtension extr = RestrictedAreaExtension.of(agent);
    // Reverses the addInsideArea done in onReadyToEnter.
    extr.removeInsideArea(restrictedAreaData);
  }

  @Override
  public void onEnter(Agent agent) {
    TrailerDelegate trailerDelegate = TrailerDelegate.findTrailer(agent);
    // A trailer whose leader is already registered is skipped, so a train enters the set once.
    if (trailerDelegate != null && transporters.contains(trailerDelegate.getLeaderAgent()))
      return;

    TransporterExtension ext = TransporterExtension.tryExt(agent);
    if (ext == null || ext.getFleet() == null)
      return;

    // A second entry of the same transporter is an error instead of a silent duplicate.
    if (transporters.contains(agent))
      throw new TransporterFleet.FleetException(agent, "Transporter already registered in the resticted area %s",
          restrictedAreaData.getAreaNode().getFullName());

    transporters.add(agent);

    RestrictedAreaExtension extr = RestrictedAreaExtension.of(agent);
    extr.addReadyArea(restrictedAreaData);

    MovingEntityDelegate movableExt = MovingEntityDelegate.findDelegate(agent);
    if (movableExt == null)
      return;

    // Line-guided and free-space motion both lower the enter and ready counters by one, and only
    // line-guided motion also records the area on its motion data. Agents without a moving
    // delegate keep their counters.
    if (movableExt.getMotion() instanceof LineGuidedMovementData) {
      LineGuidedMovementData lgData = (LineGuidedMovementData) movableExt.getMotion();

      lgData.addRestrictedArea(restrictedAreaData);

      decrementEnterCount(agent);
      decrementReadyCount(agent);
    } else if (movableExt.getMotion() instanceof IFreeSpaceMovementData) {
      decrementEnterCount(agent);
      decrementReadyCount(agent);
    }

  }

  @Override
  public void onExit(Agent agent) {
    TransporterExtension ext = TransporterExtension.tryExt(agent);
    if (ext != null && ext.getFleet() != null && ext.getFleet().isTugger) {
      int numTrailers = ext.tugger().getNumberOfTrailers();
    }

    TrailerDelegate trailerDelegate = TrailerDelegate.findTrailer(agent);
    // Only the last trailer in the train exits on behalf of the leader; with 3 trailers, indexes 0
    // and 1 return here and index 2 continues as the leader.
    if (trailerDelegate != null) {
      if (trailerDelegate.getTrailerIndex() != trailerDelegate.getTransporter().tugger().getNumberOfTrailers() - 1)
        return;

      agent = trailerDelegate.getLeaderAgent();
    }

    // An agent that was never registered leaves no ready area to remove.
    boolean remove = transporters.remove(agent);
    if (!remove)
      return;

    RestrictedAreaExtension extr = RestrictedAreaExtension.tryOf(agent);
    if (extr != null)
      extr.removeReadyArea(restrictedAreaData);
  }

  @Override
  public void onUpdateQueue2(Agent agent) {
    // Passes the queue update, with this node, to each send-to command the agent holds:
    // free-space, line-guided, or both.
    CommandRegistry ext = CommandRegistry.find(agent);
    if (ext == null)
      return;

    ICommand command = ext.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
    if (command != null) {
      FreeSpaceCommand freeSpaceCommand = (FreeSpaceCommand) command;
      freeSpaceCommand.onAreaQueueUpdated(getAreaNode());
    }

    command = ext.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
    if (command != null) {
      LineGuidedCommand lineGuidedCommand = (LineGuidedCommand) command;
      lineGuidedCommand.onAreaQueueUpdated(getAreaNode());
    }
  }

  void incrementEnterCount(Agent agent) {
    increment(enterCounts, agent);
  }

  void decrementEnterCount(Agent agent) {
    decrement(enterCounts, agent);
  }

  void incrementReadyCount(Agent agent) {
    increment(readyCounts, agent);
  }

  void decrementReadyCount(Agent agent) {
    decrement(readyCounts, agent);
  }

  /**
   * An absent agent starts at 1, so two calls give 2.
   */
  private static void increment(Map<Agent, Integer> counts, Agent agent) {
    Integer value = counts.get(agent);
    if (value == null) {
      value = 1;
    } else {
      ++value;
    }
    counts.put(agent, value);
  }

  /**
   * An absent agent is ignored, so counts never go negative; 3 becomes 2, and 1 removes the key.
   */
  private static void decrement(Map<Agent, Integer> counts, Agent agent) {
    Integer value = counts.get(agent);
    if (value == null)
      return;

    --value;
    if (value > 0) {
      counts.put(agent, value);
    } else {
      counts.remove(agent);
    }
  }

  private void refreshAccessibility() {
    // Only blocking areas can stop a transporter, so other areas need no path refresh.
    if (!TransporterCongestionUtils.isBlockingArea(getAreaNode()))
      return;

    // The loops walk copies of the keys, so changes to the counter maps during recalculation do
    // not affect iteration.
    List<Agent> enterAgents = new ArrayList<>(enterCounts.keySet());
    List<Agent> readyAgents = new ArrayList<>(readyCounts.keySet());

    // An agent with a pending entry that is not queued at the node and is now refused recalculates
    // its path.
    for (Agent agent : enterAgents) {
      if (getAreaNode().getAgentsWaitingToEnter().contains(agent)) {
        continue;
      }

      // allowed -> not allowed
      if (getAreaNode().isAllowedToEnter(agent)) {
        continue;
      }

      TransporterExtension.ext(agent)
      .recalculatePath();
    }

    // An agent that is only marked ready, has no pending entry, is not queued and is now allowed
    // recalculates its path.
    for (Agent agent : readyAgents) {
      // was ready already earlier
      if (enterCounts.containsKey(agent) || getAreaNode().getAgentsWaitingToEnter().contains(agent)) {
        continue;
      }

      // not allowed -> allowed transporter who got ready should recalculate paths
      if (!getAreaNode().isAllowedToEnter(agent)) {
        continue;
      }

      TransporterExtension.ext(agent)
      .recalculatePath();
    }
  }
}
