// Stand-in for the simulation engine (host): LinkToAgentAnimationSettingsImpl.
package com.miremex.engine;

import com.miremex.engine.presentation.LineStyle;
import java.awt.Color;
import java.io.Serializable;

public class LinkToAgentAnimationSettingsImpl implements LinkToAgentAnimationSettings, Serializable {
    private final boolean bidirectional;
    private final Color color;
    private final double lineWidth;
    private final LineStyle lineStyle;
    private final int arrowType;
    private final double arrowSize;

    public LinkToAgentAnimationSettingsImpl(boolean bidirectional, Color color, double lineWidth, LineStyle lineStyle, int arrowType, double arrowSize) {
        this.bidirectional = bidirectional;
        this.color = color;
        this.lineWidth = lineWidth;
        this.lineStyle = lineStyle;
        this.arrowType = arrowType;
        this.arrowSize = arrowSize;
    }
}
