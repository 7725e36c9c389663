/*
 * Acts as the data source for one restricted area node and tracks which transporters are inside
 * it. Creating it registers it with the area node, which then sends it enter, exit, ready-to-enter
 * and accessibility events. Agents without a transporter extension or without a fleet are ignored
 * on ready and enter events. Per-agent counts of pending ready-to-enter and entered requests are
 * kept here. When the area is blocked, recalculating accessibility uses these counts to notify
 * transporters whose right to enter has changed.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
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

class RestrictedAreaSource implements IAreaDataSource, Serializable {

  private static final long serialVersionUID = 1;

  private final LevelSystem levelSystem;
  private final RestrictedAreaData restrictedAreaData;

  /**
   * Transporters currently inside the area, kept in entry order. The same live set is returned by
   * getAllAgents and getTransporters.
   */
  @MireMexCustomSerialization
  private final transient Set<Agent> transporters = new LinkedHashSet<>();

  @MireMexCustomSerialization
  private final transient Map<Agent, Integer> readyToEnterCounts = new LinkedHashMap<>();

  @MireMexCustomSerialization
  private final transient Map<Agent, Integer> enteredCounts = new LinkedHashMap<>();

  RestrictedAreaSource(LevelSystem levelSystem, RestrictedAreaData restrictedAreaData) {
    this.levelSystem = levelSystem;
    this.restrictedAreaData = restrictedAreaData;

    // Registration happens in the constructor, so the node can call back as soon as this object
    // exists.
    this.getAreaNode().addAreaDataSource(this);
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

  @Override
  public boolean contains(Agent a) {
    return transporters.contains(a);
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
    updateAccessibility();
  }

  @Override
  public void onOpen() {
    recalculateAccessibility();
  }

  @Override
  public void onReadyToEnter(Agent agent) {
    final TransporterExtension tme = TransporterExtension.tryExt(agent);
    if (tme == null || tme.getFleet() == null) {
      return;
    }

    RestrictedAreaExtension.of(agent).addReadyArea(restrictedAreaData);
  }

  @Override
  public void onCancelReadyToEnter(Agent agent) {
    final TransporterExtension tme = TransporterExtension.tryExt(agent);
    if (tme == null || tme.getFleet() == null) {
      return;
    }

    RestrictedAreaExtension.of(agent).removeReadyArea(restrictedAreaData);
  }

  public void onEnter(Agent agent) {
    final TransporterExtension tme = TransporterExtension.tryExt(agent);
    if (tme == null || tme.getFleet() == null) {
      return;
    }

    // Entering twice without exiting in between is an error, not a no-op.
    if (transporters.contains(agent)) {
      throw new TransporterFleet.FleetException(
        agent,
        "Transporter already registered in the resticted area %s",
        restrictedAreaData.getAreaNode().getFullName()
      );
    } else {
      transporters.add(agent);
    }

    RestrictedAreaExtension.of(agent).addInsideArea(restrictedAreaData);

    final MovementDelegate movementDelegate = MovementDelegate.fromAgentOrNull(agent);

    if (movementDelegate != null) {
      // Only line-guided and conveyor movement clear the pending counts on entry; for any other
      // movement, or with no delegate, the counts stay as they are.
      if (movementDelegate.getMovement() instanceof LineGuidedMovementData) {
        ((LineGuidedMovementData)movementDelegate.getMovement()).addRestrictedArea(restrictedAreaData);
        decrementReadyToEnter(agent);
        decrementEntered(agent);
      } else if (movementDelegate.getMovement() instanceof ConveyorBehavior) {
        decrementReadyToEnter(agent);
        decrementEntered(agent);
      }
    }
  }

  @Override
  public void onExit(Agent agent) {
    // Exits of agents that were never registered here, such as those filtered out in onEnter, do
    // nothing.
    if (!transporters.remove(agent)) {
      return;
    }

    final RestrictedAreaExtension restrictedArea = RestrictedAreaExtension.tryOf(agent);
    if (restrictedArea != null) {
      restrictedArea.removeInsideArea(restrictedAreaData);
    }
  }

  /**
   * Sends any pending free-space or line-guided send-to command on to this area node; if the agent
   * has both, both are redirected.
   */
  public void onUpdateQueue2(Agent agent) {
    final AgentCommandExtension agce = AgentCommandExtension.tryFrom(agent);
    if (agce == null) {
      return;
    }

    final ICommand fsCommand = agce.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
    if (fsCommand != null) {
      ((FreeSpaceSendToCommand)fsCommand).moveTo(getAreaNode());
    }

    final ICommand lgCommand = agce.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
    if (lgCommand != null) {
      ((LineGuidedSendToCommand)lgCommand).moveTo(getAreaNode());
    }
  }

  void incrementReadyToEnter(Agent agent) {
    incrementCount(readyToEnterCounts, agent);
  }

  void decrementReadyToEnter(Agent agent) {
    decrementCount(readyToEnterCounts, agent);
  }

  void incrementEntered(Agent agent) {
    incrementCount(enteredCounts, agent);
  }

  void decrementEntered(Agent agent) {
    decrementCount(enteredCounts, agent);
  }

  private static void incrementCount(Map<Agent, Integer> map, Agent agent) {
    // A missing key counts as 0, so the first increment stores 1.
    final Integer count = map.get(agent);
    map.put(
      agent,
      (count == null) ? 1 : count + 1
    );
  }

  private static void decrementCount(Map<Agent, Integer> map, Agent agent) {
    final Integer count = map.get(agent);

    // Decrementing an agent that has no entry does nothing, so the count never goes below zero.
    if (count == null) {
      return;
    }

    final Integer newCount = count - 1;

    // A count of 1 drops to 0 and removes the key, which keeps keySet limited to agents with
    // pending requests.
    if (newCount > 0) {
      map.put(agent, newCount);
    } else {
      map.remove(agent);
    }
  }

  private void updateAccessibility() {
    // Nothing is recalculated while the area is not blocked.
    if (!AreaNodeHelper.isAreaBlocked(getAreaNode())) {
      return;
    }

    // Copies the keys, so the loops go over a fixed snapshot even if the maps change while agents
    // are notified.
    final List<Agent> readyAgents = new ArrayList<>(readyToEnterCounts.keySet());

    final List<Agent> enteredAgents = new ArrayList<>(enteredCounts.keySet());

    for (Agent transporter : readyAgents) {

      // skip agents trying to enter area
      if (getAreaNode().getAgentsWaitingToEnter().contains(transporter)) {
        continue;
      }
      // Agents that are ready to enter are notified only when they are now refused entry.
      if (!getAreaNode().isAllowedToEnter(transporter)) {
        TransporterExtension.ext(transporter)
          .onAreaAccessibilityChanged();
      }
    }

    for (Agent transporter : enteredAgents) {
      // skip agents already handled in the first loop
      if (readyToEnterCounts.containsKey(transporter)) {
        continue;
      }
      // skip agents trying to enter area
      if (getAreaNode().getAgentsWaitingToEnter().contains(transporter)) {
        continue;
      }
      // Agents counted only as entered are notified when entry has become allowed.
      if (getAreaNode().isAllowedToEnter(transporter)) {
        TransporterExtension.ext(transporter)
          .onAreaAccessibilityChanged();
      }
    }
  }

}
