/*
 * Route-search filter in which every node and path is accepted unless an implementation overrides
 * either default.
 */
package com.miremex.libraries.material_handling;

interface RouteFilter<N, P> {

    default boolean acceptNode(N node) {
        return true;
    }

    default boolean acceptPath(P path) {
        return true;
    }

}
