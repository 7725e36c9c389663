/*
 * Acts as the root agent of a test model: one level at height 0, pedestrian settings, and a list
 * of blocks that build creates and startBlocks starts, in that order. Tests give lengths in
 * meters; the static helpers turn them into pixels at 10 a meter. Movement steps are not run by
 * the settings themselves: runTo schedules settings.step every time step on the engine, up to the
 * given time, then pauses. A test can call runTo again to continue the same run, and stand puts
 * pedestrians straight onto the level.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A root agent with a level (10 pixels a meter, lengths given in meters) for the tests: the blocks it
 * holds are created, connected and started as a model does, but the settings' steps, which the
 * block limit check guards, are run by the test ({@link #runTo(double)}).
 */
class PedTestModel extends Agent {
	static final double PX = 10;

	final Engine engine;
	final Level level;
	final PedSettings settings;
	private final List<Agent> blocks = new ArrayList<>();
	/**
	 * NaN until the first runTo; after that it holds the time of the next step not yet scheduled,
	 * so later runs carry on the same step grid.
	 */
	private double nextStep = Double.NaN;
	private final ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);

	PedTestModel() {
		this(new Engine(1));
	}

	private PedTestModel(Engine engine) {
		super(engine, null, null);
		this.engine = engine;
		level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true);
		settings = new PedSettings(engine, this, null);
		// Defaults are set at once, so tests may change settings parameters before build.
		settings.setParametersToDefaultValues();
	}

	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	static Point m(double x, double y) {
		return new Point(PX * x, PX * y);
	}

	/** A wall from (x1, y1) to (x2, y2). */
	static Obstacle wall(double x1, double y1, double x2, double y2) {
		return new Obstacle(m(x1, y1), m(x2, y2));
	}

	/** A vertical target line at x from y1 to y2. */
	static TargetLine line(double x, double y1, double y2) {
		// The line starts at (x, y1) and spans y2 − y1 meters, in pixels.
		return new TargetLine(PX * x, PX * y1, 0, 0, 0, PX * (y2 - y1));
	}

	/** Walls round the rectangle from (0, 0) to (length, width), and the elements. */
	void hall(double length, double width, LevelElement... elements) {
		level.addAll(wall(0, 0, length, 0), wall(length, 0, length, width), wall(length, width, 0, width), wall(0, width, 0, 0));
		level.addAll(elements);
	}

	<B extends Agent> B add(B block) {
		// Defaults are set on adding, so a test changes a block's parameters after add and before
		// build.
		block.setParametersToDefaultValues();
		blocks.add(block);
		return block;
	}

	/** Creates the level, the settings and the blocks. */
	void build() {
		level.initialize();
		// The level is initialized and the settings created before any block, so blocks can find
		// both when created.
		settings.create();
		for (Agent block : blocks) {
			block.createAsEmbedded();
		}
	}

	/** Starts the blocks (the settings' own start, which checks the block limits, is left out). */
	void startBlocks() {
		for (Agent block : blocks) {
			block.startAsEmbedded();
		}
	}

	/** A pedestrian standing at (x, y) with no target, walking at 1.2 m/s when it has one. */
	Agent stand(double x, double y) {
		Agent ped = new Agent(engine, this, null);
		ped.create();
		ped.start();
		PedExtension.findExtension(ped).setDiameter(0.5);
		PedExtension.findExtension(ped).setComfortableSpeed(1.2);
		// The position is given in pixels, on the model's own level.
		settings.addPed(ped, level, m(x, y));
		return ped;
	}

	/** Runs the model, with a movement step every time step, until {@code time}; the run can go on. */
	void runTo(double time) {
		double dt = settings.toModelTime(settings.timeStep, SECOND);
		if (Double.isNaN(nextStep)) {
			nextStep = engine.time() + dt;
		}
		// The 1e-9 tolerance keeps a step that falls exactly on time despite rounding in the
		// repeated additions of dt.
		for (; nextStep <= time + 1e-9; nextStep += dt) {
			engine.schedule(nextStep, settings::step);
		}
		// The pause at time stops engine.run there; steps scheduled beyond time are not run yet,
		// and the next runTo picks them up.
		engine.schedule(time, engine::pause);
		engine.run();
	}

	/** Calls {@code action} every {@code period} until {@code until} (to watch the run). */
	void every(double period, double until, Runnable action) {
		// Every call is scheduled up front, starting at period rather than 0; for example, period
		// 0.1 and until 40 give 400 calls.
		for (double t = period; t <= until + 1e-9; t += period) {
			engine.schedule(t, action);
		}
	}
}
