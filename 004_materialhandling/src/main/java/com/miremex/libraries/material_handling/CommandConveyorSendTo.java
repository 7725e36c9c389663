/*
 * Turns a resolved conveyor route into a flat list of sub-commands that a subclass runs in order,
 * with index marking the current one. The constructor stores the agent and route and then builds
 * the list at once. build walks the route's movements. A path movement becomes an optional entry
 * command followed by move-to-offset and station commands. A plain movement between two paths
 * becomes a transfer table, turntable, turn station or point-node command. A port movement becomes
 * spur or lift transfer commands. A station destination adds a final station command.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPointNode;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PortMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

abstract class CommandConveyorSendTo implements ICommand, Serializable {
  private static final long serialVersionUID = 1L;
  @MireMexCustomSerialization
  private final transient Agent agent;
  private CommandParams route;
  private final List<ICommand> subCommands = new ArrayList<>();
  /**
   * Starts at 0 and is only ever incremented by advance; once it passes the end, getCurrent
   * returns null.
   */
  private int index = 0;

  public CommandConveyorSendTo(final Agent agent, final CommandParams route, boolean initial) {
    this.agent = agent;
    this.route = route;
    this.build(initial);
  }

  Agent getAgent() {
    return agent;
  }

  CommandParams getRoute() {
    return route;
  }

  List<ICommand> getSubCommands() {
    return subCommands;
  }

  int getIndex() {
    return index;
  }

  <T extends ICommand> T getCurrent() {
    return getCommandAt(index);
  }

  <T extends ICommand> T getNext() {
    return getCommandAt(index + 1);
  }

  <T extends ICommand> T getPrevious() {
    return getCommandAt(index - 1);
  }

  @SuppressWarnings("unchecked")
  private <T extends ICommand> T getCommandAt(int i) {
    // Out-of-range positions give null, so getPrevious at index 0 (position -1) and getNext on the
    // last command are null.
    if (i >= 0 && i < subCommands.size()) {
      return (T) subCommands.get(i);
    } else {
      return null;
    }
  }

  void advance() {
    index++;
  }

  void build(boolean initial) {
    // The route must be resolved before its destination and movements are read.
    route.resolve();

    ILocation destination = route.getDestination();
    final List<IMovement> movements = route.getRouteData().getMovements();

    // collect movements into sub-commands
    IMovement previous = null;
    // Set by plain movements and spur port movements; the path movement right after such an index
    // gets no separate entry command, because the preceding command already places the load on
    // that path.
    int ignoredPathIndex = -1; // path index ignored by previous port movements
    for (int i = 0; i < movements.size(); i++) {
      IMovement cur = movements.get(i);
      var networkElement = cur.getNetworkElement();

      switch (cur.getType()) {
        case PLAIN:
          // Transfer table, turntable, etc.
          final var plainMovement = (ConveyorNode) networkElement;
          // A plain movement needs path movements directly before and after it; otherwise the cast
          // or index fails.
          final var previousPath = (PathMovement) movements.get(i - 1);
          final var nextPath = (PathMovement) movements.get(i + 1);
          final var path1 = (ConveyorPath) previousPath.getPath();
          final var path2 = (ConveyorPath) nextPath.getPath();
          if (plainMovement instanceof ConveyorTransferTable) {
            subCommands.add(new TransferTableCommand((ConveyorTransferTable) plainMovement, path1, path2));
          }
          else if (plainMovement instanceof ConveyorTurntable) {
            subCommands.add(new TurntableCommand((ConveyorTurntable) plainMovement, path1, path2));
          }
          else if ((Object) plainMovement instanceof ConveyorTurnStation) {
            subCommands.add(new TurnStationCommand((ConveyorTurnStation) (Object) plainMovement, path1, path2));
          }
          else if ((Object) plainMovement instanceof ConveyorPointNode) {
            final var direction = toConveyorDirection(nextPath.getDirection());
            // enter the next path at its start in the direction of travel
            final var offset = direction == AgentConstants.CONVEYOR_FORWARD ? 0 : path2.length(AgentConstants.METER);
            subCommands.add(new DirectedOffsetCommand(new LocationConveyorOffset(path2, offset), direction));
          }
          else {
            throw new RuntimeException("Unsupported movement");
          }
          previous = cur;
          ignoredPathIndex = i;
          break;
        case PATH:
          final var pathMovement = (PathMovement) cur;
          final var conveyor = (ConveyorPath) pathMovement.getPath();
          final var start = pathMovement.getSourceOffset(AgentConstants.METER);
          final var end = pathMovement.getTargetOffset(AgentConstants.METER);
          // do not add repeating commands
          if (i > 0 && i - 1 != ignoredPathIndex) {
            var direction = toConveyorDirection(pathMovement.getDirection());
            subCommands.add(new DirectedOffsetCommand(new LocationConveyorOffset(conveyor, start), direction));
          }
          this.addSendSegments(conveyor, start, end);
          previous = cur;
          break;
        case PORT:
          final var portMovement = (PortMovement) cur;
          final var source = portMovement.getSource();
          final var target = portMovement.getTarget();
          // A port movement must be followed by another movement; directionFrom stays null when
          // that movement is not a path.
          var nextMovement = movements.get(i + 1);
          // direction of the following path movement, if any
          ConveyorDirection directionFrom;
          if (nextMovement instanceof PathMovement) {
            directionFrom = toConveyorDirection(((PathMovement) nextMovement).getDirection());
          }
          else {
            directionFrom = null;
          }
          // spur
          if (target instanceof ConveyorSpur) {
            subCommands.add(new SpurCommand((ConveyorSpur) target, directionFrom, true));
            ignoredPathIndex = i;
          }
          // A port can be both entered from and left to a spur, so both checks run independently.
          if (source instanceof ConveyorSpur) {
            subCommands.add(new SpurCommand((ConveyorSpur) source, directionFrom, false));
            ignoredPathIndex = i;
          }
          // lift
          if (source.getPairedPort() instanceof LiftPortImpl && target.getPairedPort() instanceof LiftPortImpl) {
            final var fromLiftPort = (LiftPortImpl)source.getPairedPort();
            final var toLiftPort = (LiftPortImpl)target.getPairedPort();
            if (fromLiftPort.getLift().getMainLanding() == toLiftPort.getLift().getMainLanding()) {
              subCommands.add(new LiftTransferCommand(fromLiftPort.getLift().getMainLanding(), fromLiftPort, toLiftPort));
            }
          }
          previous = cur;
          break;
      }
    }
    if (destination instanceof ConveyorStationOffset) {
      var station = ((ConveyorStationOffset) destination).getStation();
      subCommands.add(new CommandConveyorSimpleStation(station));
    }
  }

  private ConveyorDirection toConveyorDirection(PathMovementDirection direction) {
    // Any direction other than FORWARD maps to backward.
    return direction == PathMovementDirection.FORWARD ? ConveyorDirection.CONVEYOR_FORWARD : ConveyorDirection.CONVEYOR_BACKWARD;
  }

  /**
   * Keeps stations that start after start and end no later than end, ordered by start. For
   * example, with start 2 and end 20, a station at offset 10 with length 3 starts at 7 and is
   * kept, giving move to 7, station, then move to 20. A station at offset 4 with length 3 starts
   * at 1 and is skipped.
   */
  private void addSendSegments(final ConveyorPath<?> path, final double start, final double end) {
    // skip stations, that are behind offset
    path.getStations().stream().filter(s ->
        start < s.getOffset(AgentConstants.METER) - s.getLength(AgentConstants.METER)
            && end >= s.getOffset(AgentConstants.METER))
        // sort stations in order of start
        .sorted((s1, s2) -> Double.compare(s1.getOffset(AgentConstants.METER) - s1.getLength(AgentConstants.METER), s2.getOffset(AgentConstants.METER) - s2.getLength(
            AgentConstants.METER)))
        // move to each station start, then through the station
        .forEach(s -> {
          // The move targets the station's own conveyor, not the path argument.
          var el = s.getConveyor();
          var move1 = s.getOffset(AgentConstants.METER) - s.getLength(AgentConstants.METER);
          subCommands.add(new MoveToOffsetCommand(new LocationConveyorOffset(el, move1)));
          subCommands.add(new CommandConveyorSimpleStation(s));
        });
    // finally add move to the end
    subCommands.add(new MoveToOffsetCommand(new LocationConveyorOffset(path, end)));
  }

  abstract void execute();

  @Override
  public ICommand.CommandType getType() {
    return ICommand.CommandType.CONVEYOR_SEND_TO;
  }

  @Override
  public String toString() {
    return String.format(
        "%s {subCommands=%s}", getClass().getSimpleName(),
        subCommands.stream().map(c -> c.toString()).collect(Collectors.joining(",\n\t", "[\n\t", "\n]"))
    );
  }
}
