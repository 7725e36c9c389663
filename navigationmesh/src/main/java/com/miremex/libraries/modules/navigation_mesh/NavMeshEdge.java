/*
 * Directed link between two navigation-mesh vertices that carries the portal crossed when moving
 * from source to target. The mesh and both endpoints are transient and marked for custom
 * serialization, while the portal is serialized normally.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

public class NavMeshEdge implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient NavMesh navMesh;

    @MireMexCustomSerialization
    private final transient NavMeshVertex source;

    @MireMexCustomSerialization
    private final transient NavMeshVertex target;

    private final INavMeshPortal portal;

    protected NavMeshEdge(NavMesh navMesh, NavMeshVertex source, NavMeshVertex target, INavMeshPortal portal) {
        this.navMesh = navMesh;
        this.source = source;
        this.target = target;
        this.portal = portal;
    }

    public NavMesh getNavMesh() {
        return navMesh;
    }

    public NavMeshVertex getSource() {
        return source;
    }

    public NavMeshVertex getTarget() {
        return target;
    }

    public INavMeshPortal getPortal() {
        return portal;
    }

    /**
     * Compares by identity and throws a RuntimeException when v is neither endpoint.
     */
    public NavMeshVertex getOpposite(NavMeshVertex v) {
        if (source == v)
            return target;
        if (target == v)
            return source;
        throw new RuntimeException();
    }

}
