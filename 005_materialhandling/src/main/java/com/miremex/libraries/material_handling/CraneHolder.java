/*
 * Gives access to a held crane and lets the holder be reset.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Crane;

/**
 * Basic crane holder
 */
interface CraneHolder {

    Crane getCrane();

    void reset();
}
