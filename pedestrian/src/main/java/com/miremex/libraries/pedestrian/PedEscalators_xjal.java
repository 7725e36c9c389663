/*
 * Reads the escalators of one markup group and turns them into pedestrian placements and ride
 * times; it is owned by the pedestrian level of the group's start level. Entry and exit are point
 * areas at each escalator's start and end, on the start and end level, with half the group width
 * in meters as radius.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.EscalatorGroup;

import java.util.List;

/**
 * The pedestrian side of an escalator group, kept by the level the group stands on
 * ({@link PedLevel_xjal#pedEscalators}): where pedestrians step on each escalator and off it on the
 * end level, and how long the ride takes.
 */
public class PedEscalators_xjal extends Agent {
	private static final long serialVersionUID = 1L;

	public final EscalatorGroup markup;

	PedEscalators_xjal(PedLevel_xjal level, EscalatorGroup markup) {
		super(level.getEngine(), level, null);
		this.markup = markup;
	}

	PedLevel_xjal getPedLevel() {
		return (PedLevel_xjal) getOwner();
	}

	private List<EscalatorGroup.Escalator> escalators() {
		return markup.getEscalators();
	}

	int count() {
		return escalators().size();
	}

	/** Where pedestrians step on escalator {@code i}. */
	PedAreaPlacement<PointArea> entry(int i) {
		EscalatorGroup.Escalator e = escalators().get(i);
		Point p = new Point(e.getStartX(), e.getStartY());
		return new PedAreaPlacement<>(new PointArea(getPedLevel(), p), p, getPedLevel().toMeters(markup.getWidth()) / 2);
	}

	/** Where pedestrians step off escalator {@code i}, on the end level. */
	PedAreaPlacement<PointArea> exit(int i) {
		EscalatorGroup.Escalator e = escalators().get(i);
		Point p = new Point(e.getEndX(), e.getEndY());
		PedLevel_xjal end = getPedLevel().getSettings().getPedLevel(markup.getEndLevel());
		return new PedAreaPlacement<>(new PointArea(end, p), p, end.toMeters(markup.getWidth()) / 2);
	}

	/** Seconds a ride on escalator {@code i} takes. */
	double rideTime(int i) {
		// The length is converted from level units to meters and divided by the group speed. For
		// example, 20 m at a speed of 0.5 gives 40 seconds.
		return getPedLevel().toMeters(escalators().get(i).length()) / markup.getSpeed();
	}

	/** The escalator whose entry is nearest to {@code p}. */
	int closest(Point p) {
		// The search starts from index 0 and keeps the first of equal distances. With entries at 3
		// m, 1 m and 1 m, index 1 wins. An empty group still yields 0.
		int best = 0;
		for (int i = 1; i < count(); i++) {
			if (entry(i).getCenter().distance(p) < entry(best).getCenter().distance(p)) {
				best = i;
			}
		}
		return best;
	}

	@Override
	public String toString() {
		return markup.getName();
	}
}
