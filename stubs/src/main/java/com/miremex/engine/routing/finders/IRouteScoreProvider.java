// Stand-in for the simulation engine (host): scores a found route; a path finder with several
// candidate routes keeps the one with the lowest score.
package com.miremex.engine.routing.finders;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.routing.RouteData;

public interface IRouteScoreProvider {
    /** The score of {@code route}; by default its length in {@code units}. */
    double score(RouteData route, LengthUnits units);

    IRouteScoreProvider DISTANCE = (route, units) -> route.distance(units);
}
