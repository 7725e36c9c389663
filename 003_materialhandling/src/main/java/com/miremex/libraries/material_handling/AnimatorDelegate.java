/*
 * Attaches an optional SelectedAgentAnimator to an agent and keeps it in the agent's space: space
 * changes are forwarded to it, a level change moves the agent into that level's space, and
 * destroying the agent disposes it. createAnimator and disposeAnimator do nothing when the
 * animator already exists or is already gone.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.markup.Level;

class AnimatorDelegate extends ExtEntityDelegate<ExtEntity> {
	private final static long serialVersionUID = 1;
	private SelectedAgentAnimator animator;

	AnimatorDelegate(Agent agent) {
		super(agent);
	}

	@Override
	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}

	@Override
	public void setSpace(Agent newSpace) {
		if(animator != null) {
			animator.setSpace(newSpace);
		}
		super.setSpace(newSpace);
	}

	@Override
	public void setLevel(Level level) {
		if(level != null) {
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
		return animator != null;
	}

	void createAnimator(MHLSettings settings) {
		if(animator == null) {
			animator = new SelectedAgentAnimator(settings, getAgent());
			// A new animator starts in the agent's current space; later moves reach it through
			// setSpace.
			animator.setSpace(getSpace());
		}
	}

	void disposeAnimator() {
		if(animator != null) {
			animator.dispose();
			animator = null;
		}
	}

	public static AnimatorDelegate getFor(Agent agent) {
		return agent.ext(AnimatorDelegate.class);
	}

	public static AnimatorDelegate findFor(Agent agent) {
		return agent.tryExt(AnimatorDelegate.class);
	}
}
