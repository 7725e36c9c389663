/*
 * Keeps a per-agent collection of commands as an engine extension attached to an Agent, so callers
 * can add, remove and look up commands by CommandType. from and tryFrom reach that extension
 * through the agent's ext and tryExt lookups, and toString shows the collection's own text.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;

class AgentCommandExtension extends AgentExtensionImpl {
    private final CommandCollection commands;

    AgentCommandExtension(Agent owner) {
        super(owner);
        this.commands = new CommandCollection();
    }

    void add(ICommand command) {
        this.commands.add(command);
    }

    void remove(ICommand command) {
        this.commands.remove(command);
    }

    <T extends ICommand> T getCommand(CommandType type) {
        return this.commands.get(type);
    }

    static AgentCommandExtension from(Agent agent) {
        return agent.ext(AgentCommandExtension.class);
    }

    static AgentCommandExtension tryFrom(Agent agent) {
        return agent.tryExt(AgentCommandExtension.class);
    }

    @Override
    public String toString() {
        return this.commands.toString();
    }
}
