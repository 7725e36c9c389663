// Stand-in for the simulation engine (host): LinkToAgentAnimationSettingsImpl.
package com.miremex.engine;

import java.io.Serializable;

public class LinkToAgentAnimationSettingsImpl implements LinkToAgentAnimationSettings, Serializable {
}
