// Stand-in for the simulation engine (host): AgentAnimationSettings.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import java.io.Serializable;

public class AgentAnimationSettings implements Serializable {
}
