/*
 * Hands out one AnimatorGroup per agent from a static map keyed weakly by the agent, made by
 * passing the agent to the AnimatorGroup constructor on the first request.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One AnimatorGroup per agent, created on first request inside the agent's presentation.
 */
public final class AnimatorShapeGroups {

	private static final Map<Agent, AnimatorGroup> groups = new WeakHashMap<>();

	private AnimatorShapeGroups() {
	}

	/**
	 * Synchronized because WeakHashMap is not safe for concurrent use; two threads asking for the
	 * same agent get the same group.
	 */
	public static synchronized AnimatorGroup getShapeGroup(Agent agent) {
		return groups.computeIfAbsent(agent, AnimatorGroup::new);
	}
}
