package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.markup.Level;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage for {@link LevelData} of levels.
 */
public final class LevelDataStorage implements Serializable {
	/**
	 * One instance per root agent, stored as its custom object. Defaults are 25 m bounding offset
	 * and 0.1 m tolerance; the tolerance is converted to pixels per level.
	 */
	private static final long serialVersionUID = 1L;
	private double boundingOffset = 25.;
	private double optimizerTolerance = 0.1;
	private boolean optimizeConstraints = true;
	@MireMexCustomSerialization
	private transient Map<Level, LevelData> levelDataCache = new HashMap<>();

	private LevelDataStorage() {
	}

	/**
	 * Creates and registers the storage on first use for this root agent.
	 */
	public static LevelDataStorage get(Agent agent) {
		ExtRootModelAgent root = agent.getRootAgent().ext(ExtRootModelAgent.class);
		LevelDataStorage storage = (LevelDataStorage) root.getCustomObject(LevelDataStorage.class);
		if (storage == null) {
			storage = new LevelDataStorage();
			root.setCustomObject(LevelDataStorage.class, storage);
		}
		return storage;
	}

	/**
	 * Synchronized, so concurrent callers build a level only once. Setter changes made after a
	 * level is cached do not affect its data.
	 */
	public synchronized LevelData getLevelData(Level level) {
		double tolerancePixels = level.getSpace().toPixels(optimizerTolerance, AgentConstants.METER);
		return levelDataCache.computeIfAbsent(level, l ->
				new LevelDataBuilder(l)
						.setBoundingOffset(boundingOffset, AgentConstants.METER)
						.setOptimizeConstraints(optimizeConstraints)
						.setOptimizerTolerance(tolerancePixels)
						.build());
	}

	/**
	 * Set offset, in meters, of the level's bounding rectangle at which boundary obstacles are placed.
	 */
	public void setBoundingOffset(double boundingOffset) {
		this.boundingOffset = boundingOffset;
	}

	/**
	 * Set tolerance of the constraint optimizer, in meters.
	 */
	public void setConstraintOptimizerTolerance(double constraintOptimizerTolerance) {
		this.optimizerTolerance = constraintOptimizerTolerance;
	}

	/**
	 * Set flag whether constraints are optimized when level data is built.
	 */
	public void setOptimizeConstraints(boolean optimizeConstraints) {
		this.optimizeConstraints = optimizeConstraints;
	}
}
