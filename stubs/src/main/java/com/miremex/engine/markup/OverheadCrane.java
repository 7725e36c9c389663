// Stand-in for the simulation engine (host): an overhead crane: a runway along which its bridges
// run, each bridge spanning the runway's width with a trolley and a hook.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.markup.material_handling.IOverheadCraneDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The runway starts at (x, y, z) and runs {@code runwayLength} (pixels) along x, turned by
 * {@code rotation}; its {@code width} runs along y. Each bridge is {@code bridgeWidth} wide along the
 * runway and keeps {@code safetyGap} from the next; the hooks rise to {@code craneHeight}. Speeds and
 * what the bridges do are the library descriptor's.
 */
public class OverheadCrane<T extends Agent> extends Crane<T> {
    private final double rotation, runwayLength, width, bridgeWidth, safetyGap;
    private final List<OverheadCraneBridge<T>> bridges = new ArrayList<>();
    private IOverheadCraneDescriptor<T> libraryDescriptor;

    public OverheadCrane(double x, double y, double z, double rotation, double runwayLength, double width,
                         double craneHeight, double bridgeWidth, double safetyGap) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        this.runwayLength = runwayLength;
        this.width = width;
        this.craneHeight = craneHeight;
        this.bridgeWidth = bridgeWidth;
        this.safetyGap = safetyGap;
    }

    /**
     * Adds a bridge that starts {@code bridgeOffset} along the runway with its trolley
     * {@code trolleyOffset} across it and its hook {@code hookOffset} below the crane's height (pixels).
     */
    public OverheadCraneBridge<T> addBridge(double bridgeOffset, double trolleyOffset, double hookOffset) {
        OverheadCraneBridge<T> bridge = new OverheadCraneBridge<>(this, bridges.size(), bridgeOffset, trolleyOffset, hookOffset);
        bridges.add(bridge);
        if (getLevel() != null) {
            bridge.setOwner(getOwner());
            bridge.setLevel_xjal(getLevel());
        }
        return bridge;
    }

    @Override
    void setLevel_xjal(Level level) {
        super.setLevel_xjal(level);
        for (OverheadCraneBridge<T> bridge : bridges) {
            bridge.setOwner(getOwner());
            bridge.setLevel_xjal(level);
        }
    }

    public List<OverheadCraneBridge<T>> getBridges() {
        return Collections.unmodifiableList(bridges);
    }

    public double getRotation() {
        return rotation;
    }

    public double getRunwayLength(LengthUnits units) {
        return toUnits(runwayLength, units);
    }

    public double getWidth(LengthUnits units) {
        return toUnits(width, units);
    }

    public double getBridgeWidth(LengthUnits units) {
        return toUnits(bridgeWidth, units);
    }

    public double getSafetyGap(LengthUnits units) {
        return toUnits(safetyGap, units);
    }

    /** The crane's hook, as a whole: that of its first bridge. */
    @Override
    public Position getAbsoluteHookPosition() {
        return bridges.get(0).getAbsoluteHookPosition();
    }

    public IOverheadCraneDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IOverheadCraneDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
        libraryDescriptor.setMarkup(this);
    }
}
