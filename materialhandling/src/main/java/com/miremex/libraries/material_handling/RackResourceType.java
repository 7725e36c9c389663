package com.miremex.libraries.material_handling;

public enum RackResourceType {
    RESOURCE_TRANSPORTER, RESOURCE_SRM, RESOURCE_PML, RESOURCE_NONE;

    /**
     * Each overload picks one of the four constants; they differ only in which random source is
     * used.
     */
    public static RackResourceType random(com.miremex.engine.Agent agent) {
        return agent.<RackResourceType>randomFrom(RackResourceType.class);
    }
    
    public static RackResourceType random(com.miremex.engine.Experiment<?> experiment) {
        return experiment.<RackResourceType>randomFrom(RackResourceType.class);
    }
    
    public static RackResourceType random(java.util.Random random) {
        return com.miremex.engine.Utilities.randomFrom(RackResourceType.class, random);
    }    
}
