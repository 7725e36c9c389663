// Stand-in for the simulation engine (host): ExtDefaultAnimationProvider.
package com.miremex.engine;

import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

public interface ExtDefaultAnimationProvider extends AgentExtension {
    /** Makes the shapes the agent is shown with when the model gives it none. */
    ShapeTopLevelPresentationGroup createDefaultAnimation();

    /** Called when the agent's default shape is clicked; true if the click is handled. */
    boolean onClick();
}
