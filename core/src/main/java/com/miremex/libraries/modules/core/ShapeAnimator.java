/*
 * Owns the list of shapes and mirrors it into the shape group while visible; attach and detach
 * copy the whole list into or out of the group, and each public change detaches or attaches as the
 * visible flag requires.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps a list of shapes and puts them into its shape group while shown. Shapes added or a group
 * set while shown go to the group at once.
 */
public class ShapeAnimator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Shape> shapes = new ArrayList<>();
	private ShapeGroup group;
	private boolean visible;

	public ShapeAnimator setShapeGroup(ShapeGroup group) {
		// Shapes leave the old group before the switch and enter the new one after it, so a shown
		// animator leaves nothing behind in a group it no longer uses.
		if (visible) {
			detach();
		}
		this.group = group;
		if (visible) {
			attach();
		}
		return this;
	}

	public ShapeAnimator addShape(Shape shape) {
		shapes.add(shape);
		if (visible && group != null) {
			group.add(shape);
		}
		return this;
	}

	public ShapeAnimator addShapes(Collection<? extends Shape> shapes) {
		shapes.forEach(this::addShape);
		return this;
	}

	public void show() {
		if (!visible) {
			visible = true;
			attach();
		}
	}

	public void hide() {
		// detach runs before the flag clears; hiding again does nothing.
		if (visible) {
			detach();
			visible = false;
		}
	}

	/**
	 * Drops every shape, also from the group.
	 */
	public void clear() {
		// The visible flag is kept, so shapes added after clearing while shown go straight to the
		// group.
		if (visible) {
			detach();
		}
		shapes.clear();
	}

	private void attach() {
		// Without a group, showing only sets the flag; shapes reach a group once one is set while
		// shown.
		if (group != null) {
			shapes.forEach(group::add);
		}
	}

	private void detach() {
		if (group != null) {
			shapes.forEach(group::remove);
		}
	}
}
