/*
 * Shortcuts that look up an agent's PedExtension through agent.ext and forward each read or write
 * to it, so callers need not fetch the extension themselves. Every method repeats the lookup on
 * each call, and nothing is cached here. Navigation calls go one level deeper, into the
 * extension's CommandList. The speed scale goes two levels deeper, into the dynamics' bounds. All
 * members but getLevel are static.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;

/**
 * Shortcuts to the pedestrian extension of an agent.
 */
final class PedAgentAccess {

	/**
	 * Every other method here calls a method on this result straight away, so the agent must carry
	 * a PedExtension.
	 */
	static PedExtension getExtension(Agent agent) {
		return agent.ext(PedExtension.class);
	}

	static void removeExtension(Agent agent) {
		agent.removeExt_xjal(getExtension(agent));
	}

	static PedSettings getSettings(Agent agent) {
		return getExtension(agent).getSettings();
	}

	static void setSettings(Agent agent, PedSettings setup) {
		getExtension(agent).setSettings(setup);
	}

	static int getId(Agent agent) {
		return getExtension(agent).getId();
	}

	static PedLevel_xjal getPedLevel(Agent agent) {
		return getExtension(agent).getPedLevel();
	}

	static void setPedLevel(Agent agent, PedLevel_xjal level) {
		getExtension(agent).setLevel(level);
	}

	/**
	 * Unlike the rest this is an instance method, so it needs a PedAgentAccess object to be
	 * called.
	 */
	public Level getLevel(Agent agent) {
		return getExtension(agent).getLevel();
	}

	static PedGroup getGroup(Agent agent) {
		return getExtension(agent).getGroup();
	}

	static void setGroup(Agent agent, PedGroup group) {
		getExtension(agent).setGroup(group);
	}

	static void setGroupFormationEnabled(Agent agent, boolean enable) {
		getExtension(agent).setGroupFormationEnabled_xjal(enable);
	}

	static boolean isGroupFormationEnabled(Agent agent) {
		return getExtension(agent).isGroupFormationEnabled_xjal();
	}

	static double getDiameter(Agent agent) {
		return getExtension(agent).getDiameter();
	}

	static void setDiameter(Agent agent, double diameter) {
		getExtension(agent).setDiameter(diameter);
	}

	static double getRadius(Agent agent) {
		return getExtension(agent).getRadius();
	}

	static void setRadius(Agent agent, double radius) {
		getExtension(agent).setRadius(radius);
	}

	static double getComfortableSpeed(Agent agent) {
		return getExtension(agent).getComfortableSpeed();
	}

	static void setComfortableSpeed(Agent agent, double speed) {
		getExtension(agent).setComfortableSpeed(speed);
	}

	static Vector2D getVelocityVector(Agent agent) {
		return getExtension(agent).getVelocityVector();
	}

	static double getVelocity(Agent agent) {
		return getExtension(agent).getVelocity();
	}

	static CommandList getNavigation(Agent agent) {
		return getExtension(agent).getNavigation();
	}

	/**
	 * The current target is read as the tail of the navigation list, which pairs with
	 * setNavigationTarget appending to it.
	 */
	static PedPathElement getNavigationTarget(Agent agent) {
		return getExtension(agent).getNavigation().getTail();
	}

	/**
	 * Adds to the navigation list rather than replacing its contents; removeNavigationElement
	 * takes elements out one at a time.
	 */
	static void setNavigationTarget(Agent agent, PedPathElement target) {
		getExtension(agent).getNavigation().append(target);
	}

	static void removeNavigationElement(Agent agent, PedPathElement element) {
		getExtension(agent).getNavigation().remove(element);
	}

	static Point getPosition(Agent agent) {
		return getExtension(agent).getPosition();
	}

	static void setPosition(Agent agent, Point position) {
		getExtension(agent).setPosition(position);
	}

	static void setHeading(Agent agent, double heading) {
		getExtension(agent).setHeading(heading);
	}

	/**
	 * The scale is stored on the dynamics' bounds, not on the extension itself, and nothing here
	 * reads it back.
	 */
	static void setSpeedScale(Agent agent, double scale) {
		getExtension(agent).getDynamics().getBounds().setScale(scale);
	}

	static double getHeading(Agent agent) {
		return getExtension(agent).getHeading();
	}
}
