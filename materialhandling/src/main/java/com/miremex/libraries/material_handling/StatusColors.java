/*
 * Static choices of colors and animation values for status indicators: on/off colors, a
 * utilization color scale, a time-based blink phase and a progress fraction that rises quickly
 * over the first steps.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.ColorConstants;

import java.awt.Color;

final class StatusColors {
    static final Color mediumPurpleColor = ColorConstants.mediumPurple;
    static final Color purpleColor = ColorConstants.purple;
    static final Color silverColor = ColorConstants.silver;
    /**
     * These two refer to the same constants as purpleColor and orangeColor.
     */
    static final Color purpleAccentColor = ColorConstants.purple;
    static final Color orangeColor = ColorConstants.orange;

    static final Color orangeAccentColor = ColorConstants.orange;
    static final Color redColor = ColorConstants.red;

    static Color chooseStateColor(boolean condition) {
        return (condition ? mediumPurpleColor : silverColor);
    }

    static Color chooseAltStateColor(boolean condition) {
        return (condition ? purpleColor : silverColor);
    }

    /**
     * Model time is multiplied by 8 and divided by the real-time scale before the remainder.
     * Example: time 1.3, scale 1, period 4 gives 10.4 % 4 = 2.4; the phase is 0 when condition is
     * false.
     */
    static double getBlinkPhase(Agent owner, boolean condition, double period) {
        return condition ? ((8.0D * owner.time()) / owner.getEngine().getRealTimeScale()) % period : 0;
    }

    /**
     * Bands are closed at the top, so 0.2 is still medium purple. NaN fails every test and ends up
     * red.
     */
    static Color getUtilizationColor(double q) {
        if(q <= 0.0D) {
            return silverColor;
        } else if(q <= 0.2D) {
            return mediumPurpleColor;
        } else if(q <= 0.4D) {
            return ColorConstants.limeGreen;
        } else if(q <= 0.6D) {
            return ColorConstants.gold;
        } else if(q <= 0.8D) {
            return ColorConstants.orange;
        } else {
            return ColorConstants.red;
        }
    }

    /**
     * With more than ten steps, the first three give 10%, 20% and 25% of limit, then it grows in
     * proportion; step 50 of 100 gives 0.625 of limit. emptyAsInf keeps later steps near 25%.
     */
    static double computeProgress(int step, int totalSteps, boolean emptyAsInf, double limit) {
        if(step == 0) {
            return 0.0D;
        } else {
            if(emptyAsInf) {
                totalSteps = Integer.MAX_VALUE;
            }

            if(step == totalSteps) {
                return limit;
            } else if(totalSteps <= 10) {
                return limit * step / totalSteps;
            } else {
                switch(step) {
                    case 1:
                        return limit * 0.1D;
                    case 2:
                        return limit * 0.2D;
                    case 3:
                        return limit * 0.25D;
                    default:
                        return limit * (0.25D + 0.75D * step / totalSteps);
                }
            }
        }
    }

    private StatusColors() {
    }
}
