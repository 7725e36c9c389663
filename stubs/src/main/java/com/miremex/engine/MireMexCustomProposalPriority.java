// Stand-in for the simulation engine (host): MireMexCustomProposalPriority.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexCustomProposalPriority {
    int value() default 0;

    Type type() default Type.DEFAULT;

    enum Type { DEFAULT, STATIC_ELEMENT }
}
