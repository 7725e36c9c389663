/*
 * Defines the two calls an animation takes from its group: receiving the ShapeGroup it draws into,
 * then update before every redraw.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.presentation.ShapeGroup;

import java.io.Serializable;

/**
 * An animation run by an AnimatorGroup: the group sets itself on add and calls update before each
 * redraw.
 */
public interface Animator extends Serializable {

	void setGroup(ShapeGroup group);

	void update();
}
