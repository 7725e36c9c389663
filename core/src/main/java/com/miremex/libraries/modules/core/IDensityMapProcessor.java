/*
 * Joins density change listening, being listenable for density changes and error handling, and
 * reports the area and length units.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.AreaUnits;
import com.miremex.engine.LengthUnits;

public interface IDensityMapProcessor extends IDensityChangeListener, IDensityListenable, IHandleError {
    AreaUnits getAreaUnits();

    LengthUnits getLengthUnits();
}
