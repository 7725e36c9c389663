package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List of {@link ICommand}.<br>
 */
class CommandCollection implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Sequence of commands.<br>
   */
  private final List<ICommand> commands = new LinkedList<>();

  /**
   * Searches for the command with a specific type
   */
  @SuppressWarnings("unchecked")
  <T extends ICommand> T findByType(ICommand.CommandType type) {
    // Returns the first match in insertion order, or null if none. The cast is unchecked, so T
    // must fit the type asked for.
    return (T)commands.stream().filter(c -> c.getType() == type).findFirst().orElse(null);
  }

  /**
   * Returns true if queue has command with the specified type
   */
  boolean hasType(ICommand.CommandType type) {
    return findByType(type) != null ? true : false;
  }

  /**
   * Returns true if the command is present in the queue
   */
  boolean containsCommand(ICommand command) {
    // Matches by equals.
    return commands.contains(command);
  }

  /**
   * Adds command at the end of the queue<br>
   */
  void addCommand(ICommand command) {
    commands.add(command);
  }

  /**
   * Removes specific command from the queue<br>
   */
  void removeCommand(ICommand command) {
    // Removes only the first equal entry.
    commands.remove(command);
  }

  @Override
  public String toString() {
    return commands.stream().map(c -> c.getType().toString()).collect(Collectors.joining(", ", "[", "]"));
  }

}
