/*
 * Names the two ways a fleet's transporters can move: in free space, or along the paths of a
 * network.
 */
package com.miremex.libraries.material_handling;

/**
 * How the transporters of a fleet move: in free space (around obstacles, on the level's grid) or
 * along the paths of a network.
 */
public enum TransporterNavigationType {
	FREE_SPACE_NAVIGATION,
	PATH_GUIDED_NAVIGATION
}
