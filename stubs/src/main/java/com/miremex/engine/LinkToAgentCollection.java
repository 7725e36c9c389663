// Stand-in for the simulation engine (host): LinkToAgentCollection.
package com.miremex.engine;

public interface LinkToAgentCollection<A, B> {
}
