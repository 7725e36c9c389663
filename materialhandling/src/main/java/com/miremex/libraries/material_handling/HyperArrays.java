/*
 * Public class with no members, marked as internal codegen API.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
