// Stand-in for the simulation engine (host): ExtAgentGIS.
package com.miremex.engine;

import com.miremex.engine.markup.GISMap;

public interface ExtAgentGIS extends AgentExtension {
    GISMap getGISMap();
}
