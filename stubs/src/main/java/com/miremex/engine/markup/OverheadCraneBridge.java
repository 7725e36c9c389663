// Stand-in for the simulation engine (host): one bridge of an overhead crane, with its trolley and
// hook.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;

/**
 * Bridge {@code index} of its crane. Its initial offsets (pixels) are the bridge's along the runway,
 * the trolley's across it and the hook's below the crane's height; where it is later is the
 * library's.
 */
public class OverheadCraneBridge<T extends Agent> extends Crane<T> {
    private final OverheadCrane<T> crane;
    private final int index;
    private final double bridgeOffset, trolleyOffset, hookOffset;

    OverheadCraneBridge(OverheadCrane<T> crane, int index, double bridgeOffset, double trolleyOffset, double hookOffset) {
        this.crane = crane;
        this.index = index;
        this.bridgeOffset = bridgeOffset;
        this.trolleyOffset = trolleyOffset;
        this.hookOffset = hookOffset;
        this.x = crane.getX();
        this.y = crane.getY();
        this.z = crane.getZ();
    }

    public OverheadCrane<T> getOverheadCrane() {
        return crane;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getName() {
        return crane.getName() + "[" + index + "]";
    }

    @Override
    public double getCraneHeight(LengthUnits units) {
        return crane.getCraneHeight(units);
    }

    public double getInitialBridgeOffset(LengthUnits units) {
        return toUnits(bridgeOffset, units);
    }

    public double getInitialTrolleyOffset(LengthUnits units) {
        return toUnits(trolleyOffset, units);
    }

    public double getInitialHookOffset(LengthUnits units) {
        return toUnits(hookOffset, units);
    }

    @Override
    public Position getAbsoluteHookPosition() {
        return crane.getLibraryDescriptor().getAbsoluteHookPosition(this);
    }

    @Override
    public void onLoading(T agent) {
        crane.getLibraryDescriptor().onLoading(this, agent);
    }

    @Override
    public void onUnloading(T agent) {
        crane.getLibraryDescriptor().onUnloading(this, agent);
    }
}
