/*
 * Declares an empty class marked for internal code generation use.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
