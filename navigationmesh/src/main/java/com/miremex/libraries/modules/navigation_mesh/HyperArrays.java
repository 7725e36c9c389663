/*
 * Marker class with no members that carries only the internal API annotation.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
