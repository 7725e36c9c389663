// Stand-in for the simulation engine (host): MireMexInternalCodegenAPI.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexInternalCodegenAPI {
}
