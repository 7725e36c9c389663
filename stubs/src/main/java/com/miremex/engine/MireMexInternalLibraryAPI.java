// Stand-in for the simulation engine (host): MireMexInternalLibraryAPI.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexInternalLibraryAPI {
}
