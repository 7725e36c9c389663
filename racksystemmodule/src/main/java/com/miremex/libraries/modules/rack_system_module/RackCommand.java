/*
 * Abstract base for a command bound to an agent. It holds up to three sub-commands and a done
 * flag. Each sub-command slot can be set once; setting an occupied slot reports an internal error
 * through the agent. complete marks the command done and then calls the onDone hook.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;

public abstract class RackCommand implements Serializable {

  private Agent agent;
  RackCommand first;
  RackCommand second;
  RackCommand third;

  boolean done;
  private static final long serialVersionUID = 1L;

  Agent getAgent() {
    return agent;
  }

  void setFirst(RackCommand first) {
    if (this.first != null) {
      agent.error("Internal error: invalid state");
    }
    this.first = first;
  }

  RackCommand getFirst() {
    return first;
  };

  void setSecond(RackCommand second) {
    if (this.second != null) {
      agent.error("Internal error: invalid state");
    }
    this.second = second;
  }
  void setThird(RackCommand third) {
    if (this.third != null) {
      agent.error("Internal error: invalid state");
    }
    this.third = third;
  }

  void complete() {
    this.done = true;
    onDone();
  }

  public void onDone() {
  }

  RackCommand(Agent agent) {
    this.agent = agent;
    this.done = false;
  }

  RackCommand() {
    first = null;
    second = null;
    third = null;
  }
}
