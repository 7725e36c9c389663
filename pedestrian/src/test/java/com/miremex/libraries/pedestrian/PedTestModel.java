package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A root agent with a level (10 pixels a meter) for the tests: the blocks it holds are created and
 * started as a model would, but the settings' steps, which the block limit check guards, are run by
 * the test ({@link #runTo(double)}).
 */
class PedTestModel extends Agent {
	static final double PX = 10;

	final Engine engine;
	final Level level;
	final PedSettings settings;
	private final List<Agent> blocks = new ArrayList<>();
	private final ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);

	PedTestModel(long seed) {
		this(new Engine(seed));
	}

	private PedTestModel(Engine engine) {
		super(engine, null, null);
		this.engine = engine;
		level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
		settings = new PedSettings(engine, this, null);
		settings.setParametersToDefaultValues();
	}

	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	static Point m(double x, double y) {
		return new Point(PX * x, PY(y));
	}

	private static double PY(double y) {
		return PX * y;
	}

	/** A wall from (x1, y1) to (x2, y2), in meters. */
	static Obstacle wall(double x1, double y1, double x2, double y2) {
		return new Obstacle(m(x1, y1), m(x2, y2));
	}

	void place(LevelElement... elements) {
		level.addAll(elements);
	}

	<B extends Agent> B add(B block) {
		block.setParametersToDefaultValues();
		blocks.add(block);
		return block;
	}

	/** Creates the level and the blocks, and starts the blocks (the settings' own start is skipped). */
	void build() {
		level.initialize();
		settings.create();
		for (Agent block : blocks) {
			block.createAsEmbedded();
		}
	}

	void startBlocks() {
		for (Agent block : blocks) {
			block.startAsEmbedded();
		}
	}

	/** Runs the model with a movement step every time step until {@code time}. */
	void runTo(double time) {
		double dt = settings.toModelTime(settings.timeStep, SECOND);
		for (double t = engine.time() + dt; t <= time + 1e-9; t += dt) {
			engine.schedule(t, settings::step);
		}
		engine.runTo(time);
	}
}
