// Stand-in for the simulation engine (host): MireMexCustomProposalType.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexCustomProposalType {
    Label value();

    enum Label { SECOND, METER, MTU, MPS, CUBIC_METER, CUBIC_METER_PER_SECOND, MPS_SQ, KPH }
}
