// Stand-in for the simulation engine (host): MireMexInternalAPI.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexInternalAPI {
}
