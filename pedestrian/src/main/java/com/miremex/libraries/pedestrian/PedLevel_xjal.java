/*
 * Wraps one markup level for pedestrian movement: it builds a LevelNavigator in doCreate and
 * forwards envelope, constraint and density queries to it, and it converts lengths between meters
 * and the pixels of the level's space. Its owner must be a PedSettings, since get_PedSettings
 * casts getOwner. The navigator exists only after doCreate, so the forwarding methods need the
 * level to be created first. Escalator-group wrappers are kept in a list and reused for each
 * markup group.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.EscalatorGroup;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.level_system.Constraint;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;

/**
 * The pedestrian side of one markup level: its navigator (level data, navigation mesh, grids and
 * area nodes) and the conversion between the level's pixels and meters. Made by the settings, which
 * own it, for each level pedestrians walk on.
 */
public class PedLevel_xjal extends Agent {
	private static final long serialVersionUID = 1L;

	/** The markup level. */
	public final Level markup;
	/** The escalator groups standing on this level, made on first request. */
	final List<PedEscalators_xjal> pedEscalators = new ArrayList<>();
	private LevelNavigator levelSystem;

	PedLevel_xjal(PedSettings settings, Level markup) {
		// The settings are both the engine source and the owner, which get_PedSettings relies on
		// when it casts the owner.
		super(settings.getEngine(), settings, null);
		this.markup = markup;
	}

	@Override
	public void doCreate() {
		super.doCreate();
		levelSystem = new LevelNavigator(get_PedSettings(), markup);
	}

	/** The settings that own this level. */
	public PedSettings get_PedSettings() {
		return (PedSettings) getOwner();
	}

	PedSettings getSettings() {
		return get_PedSettings();
	}

	/** The pedestrian side of an escalator group standing on this level. */
	PedEscalators_xjal getEscalators(EscalatorGroup group) {
		// Linear search by identity of the markup group; since a miss adds a new entry, each group
		// gets one wrapper and later requests return that same object.
		for (PedEscalators_xjal escalators : pedEscalators) {
			if (escalators.markup == group) {
				return escalators;
			}
		}
		PedEscalators_xjal escalators = new PedEscalators_xjal(this, group);
		pedEscalators.add(escalators);
		return escalators;
	}

	LevelNavigator getLevelSystem() {
		return levelSystem;
	}

	Envelope getEnvelope() {
		return levelSystem.getEnvelope();
	}

	List<Constraint> getConstraints() {
		return levelSystem.getConstraints();
	}

	/** Pedestrian density (per square meter) at a point of the level. */
	double getDensity(double x, double y) {
		return levelSystem.getDensity(x, y);
	}

	double getDensityAt(Point p) {
		return levelSystem.getDensity(p);
	}

	/** Meters as pixels of the level's space. */
	double toPixels(double meters) {
		// If the level's space had 10 pixels per meter, 0.5 m would give 5 pixels; toMeters is the
		// inverse conversion.
		return markup.getSpace().toPixels(meters, AgentConstants.METER);
	}

	/**
	 * Same value as toPixels: level lengths are pixels of the level's space.
	 */
	double toLevelLength(double meters) {
		return toPixels(meters);
	}

	/** Pixels of the level's space as meters. */
	double toMeters(double pixels) {
		return markup.getSpace().toLengthUnits(pixels, AgentConstants.METER);
	}

	@Override
	public String toString() {
		return markup.getName();
	}
}
