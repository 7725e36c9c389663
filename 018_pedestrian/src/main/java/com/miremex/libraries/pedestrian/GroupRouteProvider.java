package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;

/**
 * Supplies a group's formation and a route node for each member.
 */
interface GroupRouteProvider
{
	/**
	 * Возвращает формацию группы
	 * @return формация группы
	 */
	PedConstants.GroupFormation getFormation();

	/**
	 * Возвращает маршрут члена группы
	 * @param member член группы, для которого запрашивается маршрут
	 * @return узел пути
	 */
	PathNode getRouteFor(Agent member);

	void refresh();
}
