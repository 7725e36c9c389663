// Stand-in for the simulation engine (host): SkyboxType.
package com.miremex.engine.presentation;

public enum SkyboxType {
    NONE
}
