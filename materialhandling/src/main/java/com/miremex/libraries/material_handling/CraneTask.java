/*
 * Minimal crane task contract: the crane it runs on and a completion callback.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Crane;

/**
 * Crane utility
 */
@SuppressWarnings("rawtypes")
interface CraneTask {
    Crane getCrane();
    void complete();
}
