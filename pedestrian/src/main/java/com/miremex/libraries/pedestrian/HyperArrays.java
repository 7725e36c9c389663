/*
 * Declares an empty public class that carries the internal code-generation API marker.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
