/*
 * A shape group that attaches itself to its owner agent's presentation shape when constructed. On
 * every dynamic-property refresh, it updates its animators in insertion order before refreshing
 * its own properties.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.presentation.ShapeGroup;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class AnimatorGroup extends ShapeGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient List<Animator> animators = new LinkedList<>();

	public AnimatorGroup(Agent owner) {
		super(owner);
		owner.getPresentationShape().add(this);
	}

	@Override
	public void updateDynamicProperties() {
		animators.forEach(a -> a.update());
		super.updateDynamicProperties();
	}

	public void addAnimator(Animator a) {
		animators.add(a);
		// Sets the animator's back-reference to this group; removeAnimator clears it.
		a.setGroup(this);
	}

	public void removeAnimator(Animator a) {
		animators.remove(a);
		a.setGroup(null);
	}
}
