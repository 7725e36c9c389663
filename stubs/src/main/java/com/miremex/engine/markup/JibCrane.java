// Stand-in for the simulation engine (host): a jib crane: a boom turning about its column, a trolley
// along the boom and a hook below it.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.material_handling.IJibCraneDescriptor;

/**
 * The column stands at (x, y, z); the boom ({@code boomLength} pixels, the trolley no nearer the
 * column than {@code minRadius}) starts turned by {@code initialRotation} (radians) at
 * {@code craneHeight}. A blocked zone is a sector of directions (radians, counterclockwise from
 * {@code from} to {@code to}) the boom may not turn through. Speeds and what the crane does are the
 * library descriptor's.
 */
public class JibCrane<T extends Agent> extends Crane<T> {
    private final double boomLength, minRadius, initialRotation;
    private boolean blockedZoneEnabled;
    private double blockedZoneFrom, blockedZoneTo;
    private IJibCraneDescriptor<T> libraryDescriptor;

    public JibCrane(double x, double y, double z, double craneHeight, double boomLength, double minRadius, double initialRotation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.craneHeight = craneHeight;
        this.boomLength = boomLength;
        this.minRadius = minRadius;
        this.initialRotation = initialRotation;
    }

    public double getBoomLength() {
        return boomLength;
    }

    public double getMinRadius() {
        return minRadius;
    }

    public double getInitialRotation() {
        return initialRotation;
    }

    public boolean isBlockedZoneEnabled() {
        return blockedZoneEnabled;
    }

    public double getBlockedZoneFrom() {
        return blockedZoneFrom;
    }

    public double getBlockedZoneTo() {
        return blockedZoneTo;
    }

    public IJibCraneDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IJibCraneDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
        libraryDescriptor.setMarkup(this);
    }

    public JibCraneMovementMode getMovementMode() {
        return libraryDescriptor.getMovementMode();
    }

    public double trolleySpeed(T agent, boolean loaded, SpeedUnits units) {
        return libraryDescriptor.trolleySpeed(agent, loaded, units);
    }

    public double liftingSpeed(T agent, boolean loaded, SpeedUnits units) {
        return libraryDescriptor.liftingSpeed(agent, loaded, units);
    }

    public double rotationSpeed(T agent, boolean loaded, RotationSpeedUnits units) {
        return libraryDescriptor.rotationSpeed(agent, loaded, units);
    }

    @Override
    public Position getAbsoluteHookPosition() {
        return libraryDescriptor.getCurrentHookPosition();
    }

    @Override
    public void onLoading(T agent) {
        libraryDescriptor.onLoading(agent);
    }

    @Override
    public void onUnloading(T agent) {
        libraryDescriptor.onUnloading(agent);
    }
}
