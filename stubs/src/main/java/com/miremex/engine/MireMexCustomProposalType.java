// Stand-in for the simulation engine (host): MireMexCustomProposalType.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexCustomProposalType {
    Label value();

    /** The type's text where the label is POPULATION (e.g. the population's agent type). */
    String customText() default "";

    enum Label { SECOND, MINUTE, METER, MTU, MPS, CUBIC_METER, CUBIC_METER_PER_SECOND, MPS_SQ, KPH, POPULATION, RPM }
}
