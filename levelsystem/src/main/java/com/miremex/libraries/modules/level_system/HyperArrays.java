/*
 * Empty class carrying the MireMexInternalCodegenAPI annotation; it declares no members.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
