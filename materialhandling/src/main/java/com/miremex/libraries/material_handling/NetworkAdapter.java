/*
 * Generic view of a network of nodes N joined by paths P, giving adjacency, path ends, lengths,
 * turn costs and node distances.
 */
package com.miremex.libraries.material_handling;

import java.util.List;

interface NetworkAdapter<N, P> {

    List<P> pathsOf(N node);

    N otherEnd(P path, N node);

    double lengthOf(P path, boolean timed);

    double turnAngleCost(N node, P inPath, P outPath);

    double distanceBetween(N from, N to);

    N startNode(P path);

    N endNode(P path);
}
