/*
 * Keeps one command collection per agent as an engine extension and forwards add, remove, contains
 * and find-by-type calls to it. ofAgent and ofAgentOrNull fetch the extension through the agent's
 * ext and tryExt lookups, and toString prints the collection.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;

/**
 * @exclude
 */
class AgentCommands extends AgentExtensionImpl {

    /**
     * Created with the extension and reached only through the forwarding methods below, so every
     * change to an agent's commands passes through this instance.
     */
    private final CommandCollection commands = new CommandCollection();

    AgentCommands(Agent agent) {
        super(agent);
    }

    void addCommand(ICommand command) {
        commands.addCommand(command);
    }

    void removeCommand(ICommand command) {
        commands.removeCommand(command);
    }

    boolean containsCommand(ICommand command) {
        return commands.containsCommand(command);
    }

    <T extends ICommand> T getCommand(ICommand.CommandType type) {
        return commands.findByType(type);
    }

    static AgentCommands ofAgent(Agent agent) {
        return agent.ext(AgentCommands.class);
    }


    static AgentCommands ofAgentOrNull(Agent agent) {
        return agent.tryExt(AgentCommands.class);
    }

    @Override
    public String toString() {
        return commands.toString();
    }
}
