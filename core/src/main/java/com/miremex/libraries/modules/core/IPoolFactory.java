/*
 * Declares the one creation call a PoolManager needs and ready-made factories that build fresh
 * engine points and positions through their no-argument constructors.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

/** Makes a new object for a {@link PoolManager} whose pool of that class is empty. */
public interface IPoolFactory<T> {
	T create();

	IPoolFactory<Point> POINT_POOL_FACTORY = Point::new;

	IPoolFactory<Position> POSITION_POOL_FACTORY = Position::new;
}
