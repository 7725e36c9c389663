/*
 * Creates one PoolManager when the class is initialized, registers the Point and Position pool
 * factories on it, and exposes it through the static pools field.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IPoolFactory;
import com.miremex.libraries.modules.core.PoolManager;

/**
 * Holds the shared object pools for points and positions.
 */
final class PoolRegistry {

    static final PoolManager pools = createPools();

    private static PoolManager createPools() {
        PoolManager mgr = new PoolManager();
        mgr.addFactory(Point.class, IPoolFactory.POINT_POOL_FACTORY);
        mgr.addFactory(Position.class, IPoolFactory.POSITION_POOL_FACTORY);
        return mgr;
    }
}
