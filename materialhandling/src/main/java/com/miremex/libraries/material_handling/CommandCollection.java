/*
 * Keeps an ordered list of commands and looks them up by type. findCommand returns the first
 * command of the given type, or null, cast unchecked to whatever type the caller expects. toString
 * lists the command types, as in [A, B].
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

class CommandCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<ICommand> commands = new LinkedList<>();

	@SuppressWarnings("unchecked")
	<T extends ICommand> T findCommand(ICommand.CommandType type) {
		return (T) commands.stream().filter(c -> c.getType() == type).findFirst().orElse(null);
	}

	boolean hasCommand(ICommand.CommandType type) {
		return findCommand(type) != null;
	}

	void add(ICommand command) {
		commands.add(command);
	}

	void remove(ICommand command) {
		commands.remove(command);
	}

	@Override
	public String toString() {
		return commands.stream().map(c -> c.getType().toString()).collect(Collectors.joining(", ", "[", "]"));
	}
}
