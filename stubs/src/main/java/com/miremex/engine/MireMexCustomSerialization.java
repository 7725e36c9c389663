// Stand-in for the simulation engine (host): MireMexCustomSerialization.
package com.miremex.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MireMexCustomSerialization {
    MireMexCustomSerializationMode value() default MireMexCustomSerializationMode.REFERENCE;
}
