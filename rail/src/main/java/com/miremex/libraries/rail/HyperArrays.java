/*
 * Empty class that only carries the internal code-generation annotation.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.MireMexInternalCodegenAPI;

@MireMexInternalCodegenAPI
public class HyperArrays {
}
