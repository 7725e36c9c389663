/*
 * The ways to place a created agent; Enter defaults to LOCATION_NOT_SPECIFIED.
 */
package com.miremex.libraries.processmodeling;

/**
 * Where a block puts the agents it creates.
 */
public enum InitialLocationType {
	LOCATION_NOT_SPECIFIED,
	LOCATION_XYZ,
	LOCATION_NODE,
	LOCATION_ATTRACTOR,
	LOCATION_LATLON,
	LOCATION_GEO_PLACE
}
