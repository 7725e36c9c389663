/*
 * Agent extension that owns an optional selection indicator and keeps it pointed at the agent's
 * current space. Space and level changes are passed to the indicator before the base delegate
 * applies them. A level change is turned into a space change first. Destroying the agent disposes
 * the indicator. createAnimator and disposeAnimator may be called repeatedly; each acts only when
 * the indicator is absent or present respectively.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.markup.Level;

class AnimatedAgentDelegate extends ExtEntityDelegate<ExtEntity> {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** Animator that displays the agent. */
    private SelectedAgentAnimator animator;

    AnimatedAgentDelegate(Agent agent) {
        super(agent);
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    @Override
    public void setSpace(Agent space) {
        if (animator != null) {
            animator.setSelectedAgent(space);
        }
        super.setSpace(space);
    }

    @Override
    public void setLevel(Level level) {
        // A level carries its own space, so the space and the indicator are updated before the
        // level itself; a null level leaves the space unchanged.
        if (level != null) {
            setSpace(level.getSpace());
        }
        super.setLevel(level);
    }

    @Override
    public void onDestroy() {
        disposeAnimator();
        super.onDestroy();
    }

    boolean hasAnimator() {
        return this.animator != null;
    }

    /**
     * Initializes the selection indicator for the agent. It is safe to
     * call multiple times.
     */
    void createAnimator(MHLSettings settings) {
        if (this.animator == null) {
            this.animator = new SelectedAgentAnimator(settings, getAgent());
            // A newly created indicator is pointed at the space the agent already occupies,
            // because setSpace only reaches an indicator that exists at the time of the change.
            animator.setSelectedAgent(getSpace());
        }
    }

    /**
     * Removes and disposes the selection indicator for the agent.
     */
    void disposeAnimator() {
        if (this.animator != null) {
            this.animator.dispose();
            this.animator = null;
        }
    }

    public static AnimatedAgentDelegate getExtension(Agent agent) {
        return agent.ext(AnimatedAgentDelegate.class);
    }

    public static AnimatedAgentDelegate findExtension(Agent agent) {
        return agent.tryExt(AnimatedAgentDelegate.class);
    }

}
