// Stand-in for the simulation engine (host): Presentable.
package com.miremex.engine;

public interface Presentable extends AgentConstants {
}
