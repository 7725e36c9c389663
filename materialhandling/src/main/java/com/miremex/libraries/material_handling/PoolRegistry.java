/*
 * Builds one PoolManager when the class loads, registering pool factories for Point and Position.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IPoolFactory;
import com.miremex.libraries.modules.core.PoolManager;

/**
 * Holds the pool manager for Point and Position objects
 */
final class PoolRegistry {

	/**
	 * Shared by every caller in the package and created once during class initialization.
	 */
	static final PoolManager pools = createPools();

	private static PoolManager createPools() {
		PoolManager pools = new PoolManager();
		pools.addFactory(Point.class, IPoolFactory.POINT_POOL_FACTORY);
		pools.addFactory(Position.class, IPoolFactory.POSITION_POOL_FACTORY);
		return pools;
	}

}
