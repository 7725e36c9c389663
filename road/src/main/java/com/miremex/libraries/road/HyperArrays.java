/*
 * Declares an empty public class marked with the internal codegen annotation.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
