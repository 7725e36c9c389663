/*
 * Shared palette and small helpers for drawing material-handling shapes: active and inactive
 * status colors, a blink phase taken from model time, a five-step color ramp for a usage fraction,
 * and a curve that scales a drawn size by an occupancy count against a capacity.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;

final class ShapeColors {
    static final Color activeColor = UtilitiesColor.mediumPurple;
    static final Color activeColorAlt = UtilitiesColor.purple;
    static final Color inactiveColor = UtilitiesColor.silver;
    static final Color highlightColor = UtilitiesColor.purple;
    static final Color warningColor = UtilitiesColor.orange;
    static final Color alertColor = UtilitiesColor.orange;
    static final Color errorColor = UtilitiesColor.red;

    static Color statusColor(boolean active) {
        return active ? activeColor : inactiveColor;
    }

    static Color statusColorAlt(boolean active) {
        return active ? activeColorAlt : inactiveColor;
    }

    /**
     * Zero when off. Otherwise model time times 8, divided by the real-time scale, taken modulo
     * period.
     */
    static double blinkPhase(Agent agent, boolean on, double period) {
        if (!on) return 0;
        return (agent.time() * 8 / agent.getEngine().getRealTimeScale()) % period;
    }

    /**
     * Each bound is inclusive. For example, 0.5 gives gold and anything above 0.8 gives red.
     */
    static Color loadColor(double usage) {
        if (usage <= 0)
            return inactiveColor;
        if (usage <= 0.2)
            return activeColor;
        if (usage <= 0.4)
            return UtilitiesColor.limeGreen;
        if (usage <= 0.6)
            return UtilitiesColor.gold;
        if (usage <= 0.8)
            return UtilitiesColor.orange;
        return UtilitiesColor.red;
    }

    /**
     * Capacities of 10 or less scale linearly. Larger ones give the first three items fixed
     * shares, then rise from 25%. For example, with limit 20, current 12 gives prop·(0.25 +
     * 0.75·12/20) = 0.7·prop.
     */
    static double proportionalValue(int current, int limit, boolean unlimited, double prop) {
        if (current == 0)
            return 0;
        if (unlimited)
            limit = Integer.MAX_VALUE;
        if (current == limit)
            return prop;
        if (limit <= 10)
            return prop * current / limit;
        switch (current) { //@formatter:off
            case 1: return prop * 0.10;
            case 2: return prop * 0.20;
            case 3: return prop * 0.25;
            default: return prop * (0.25 + 0.75 * current / limit);
        } //@formatter:on
    }

    private ShapeColors() {
    }
}
