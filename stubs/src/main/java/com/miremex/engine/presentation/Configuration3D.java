// Stand-in for the simulation engine (host): 3D scene settings of a top-level presentation; kept, not drawn.
package com.miremex.engine.presentation;

import java.awt.Color;
import java.io.Serializable;

public class Configuration3D implements Serializable {
    private float environmentRotationX, environmentRotationY, environmentRotationZ;
    private double environmentIntensity = 1;
    private boolean useEnvironmentForBackground, useEnvironmentForLightning;
    private SkyboxType skybox;
    private Color backgroundColor;

    public void setEnvironmentRotationX(float angle) {
        environmentRotationX = angle;
    }

    public void setEnvironmentRotationY(float angle) {
        environmentRotationY = angle;
    }

    public void setEnvironmentRotationZ(float angle) {
        environmentRotationZ = angle;
    }

    public void setEnvironmentIntensity(double intensity) {
        environmentIntensity = intensity;
    }

    public void setUseEnvironmentForBackground(boolean use) {
        useEnvironmentForBackground = use;
    }

    public void setUseEnvironmentForLightning(boolean use) {
        useEnvironmentForLightning = use;
    }

    public void setSkybox(SkyboxType skybox) {
        this.skybox = skybox;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }
}
