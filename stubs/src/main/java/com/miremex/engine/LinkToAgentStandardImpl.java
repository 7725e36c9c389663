// Stand-in for the simulation engine (host): LinkToAgentStandardImpl.
package com.miremex.engine;

import java.io.Serializable;

public class LinkToAgentStandardImpl implements LinkToAgentCollection<Agent, Agent>, Serializable {
}
