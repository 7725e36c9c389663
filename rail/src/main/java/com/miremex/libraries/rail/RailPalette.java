/*
 * Holds shared colours for rail block icons and two helpers: one turns a count into a drawn
 * length, the other turns model time into a repeating animation offset. The colours are fixed once
 * in the static block, and the two chooser methods pick between an active tone and the inactive
 * silver.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.io.Serializable;

abstract class RailPalette implements Serializable {
    static final Color activeColor;
    static final Color peruColor;
    static final Color secondaryActiveColor;
    static final Color lightBlueColor;
    static final Color inactiveColor;
    static final Color royalBlueColor;
    static final Color orangeColor;
    static final Color accentColor;
    static final Color redColor;
    private static final long serialVersionUID = 1L;

    static Color activeOrInactiveColor(boolean active) {
        return active ? activeColor : inactiveColor;
    }

    static Color secondaryOrInactiveColor(boolean active) {
        return active ? secondaryActiveColor : inactiveColor;
    }

    /**
     * Maps number out of total to a share of length: zero gives 0, number equal to total gives the
     * full length, totals up to ten scale linearly, and larger totals use fixed steps of 0.1, 0.2
     * and 0.25 for 1 to 3, then 0.25 plus 0.75 times number over total.
     */
    static double scaledLength(int number, int total, boolean ignoreTotal, double length) {
        if (number == 0) {
            return 0.0D;
        } else {
            if (ignoreTotal) {
                // With ignoreTotal the stepped branch is always taken; for example number 4 gives
                // a factor just above 0.25, because 0.75 * 4 / Integer.MAX_VALUE is almost zero.
                total = Integer.MAX_VALUE;
            }

            if (number == total) {
                return length;
            } else if (total <= 10) {
                // Example: number 3, total 6, length 10 gives 10 * 3 / 6 = 5.0; the multiplication
                // is done in double, so no integer truncation occurs.
                return length * number / total;
            } else {
                double factor;
                switch(number) {
                case 1:
                    factor = 0.1D;
                    break;
                case 2:
                    factor = 0.2D;
                    break;
                case 3:
                    factor = 0.25D;
                    break;
                default:
                    factor = 0.25D + 0.75D * number / total;
                }

                return length * factor;
            }
        }
    }

    static double cyclicPhase(Agent agent, boolean start, double length) {
        // The phase grows by 8 per unit of model time divided by the real-time scale and wraps at
        // length; for example time 5, scale 2, length 12 gives 20 % 12 = 8.
        return !start ? 0.0D : 8.0D * agent.time() / agent.getEngine().getRealTimeScale() % length;
    }

    static {
        activeColor = new Color(254, 183, 1);
        peruColor = UtilitiesColor.peru;
        secondaryActiveColor = new Color(82, 159, 211);
        lightBlueColor = new Color(175, 212, 234);
        inactiveColor = UtilitiesColor.silver;
        royalBlueColor = UtilitiesColor.royalBlue;
        orangeColor = UtilitiesColor.orange;
        accentColor = UtilitiesColor.orange;
        redColor = UtilitiesColor.red;
    }
}
