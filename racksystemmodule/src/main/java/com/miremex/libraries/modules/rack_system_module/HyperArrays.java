/*
 * Empty class carrying the internal codegen annotation; it declares no members.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
