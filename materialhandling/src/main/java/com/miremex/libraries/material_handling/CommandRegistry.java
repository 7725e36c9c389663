/*
 * Agent extension that holds the agent's commands in a CommandCollection. Adding, removing,
 * looking up by command type and toString all go to that collection.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;

class CommandRegistry extends AgentExtensionImpl {

    private final CommandCollection commands = new CommandCollection();

    CommandRegistry(Agent obj) {
        super(obj);
    }

    void add(ICommand command) {
        commands.add(command);
    }

    void remove(ICommand command) {
        commands.remove(command);
    }

    <T extends ICommand> T getCommand(ICommand.CommandType commandType) {
        // The caller chooses T, and it is not checked here.
        return commands.findCommand(commandType);
    }

    static CommandRegistry get(Agent obj) {
        return (CommandRegistry)obj.ext(CommandRegistry.class);
    }

    static CommandRegistry find(Agent obj) {
        return (CommandRegistry)obj.tryExt(CommandRegistry.class);
    }

    @Override
    public String toString() {
        return commands.toString();
    }
}
