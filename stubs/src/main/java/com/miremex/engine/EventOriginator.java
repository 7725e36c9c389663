// Stand-in for the simulation engine (host): something that causes events (an agent, a timeout ...).
package com.miremex.engine;

public interface EventOriginator {
}
