package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IPoolFactory;
import com.miremex.libraries.modules.core.PoolManager;

/**
 * Gathers all pool factories used during runtime.
 *
 */
final class PoolRegistry {
    /**
     * Provides access to an internal reserve of complex shared objects.
     */
    static final PoolManager poolManager = createPoolManager();

    /**
     * Creates the pool registry factory instance while registering all factories used throughout the runtime.
     *
     * @return  the pool manager instance
     */
    private static PoolManager createPoolManager(){
        // Built once during class initialisation and shared by the whole runtime. Only Point and
        // Position have factories registered here.
        PoolManager manager = new PoolManager();
        manager.addFactory(Point.class, IPoolFactory.POINT_POOL_FACTORY);
        manager.addFactory(Position.class, IPoolFactory.POSITION_POOL_FACTORY);
        return manager;
    }
}
