/*
 * Holds the ordered parking spaces of one parking lot along a road side chain and picks a free one
 * by rule: lowest index, highest index, random, or a given index. The first search builds an
 * AvailabilityTracker from the spaces' current states and hooks a listener onto each space. Later
 * state changes then keep the tracker in step without rescanning. Tracker and random source are
 * transient and are rebuilt lazily after deserialization.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.libraries.road.RoadTrafficLibraryConstants.CarParkingLotDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A chain of parking spaces of a parking lot located along guideline segments.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
class ParkingLotSpaces extends RoadSideChain implements RoadSideElement, RoadNetworkElement {
    private ParkingLot lot;
    private double length;

    // A space's list position is the index that the tracker and findSpace use, so spaces must not
    // be reordered or removed once searching has begun.
    private final List<ParkingSpace> spaceList = new ArrayList<>();
    private transient AvailabilityTracker availability = null;
    private transient Random random;

    ParkingLotSpaces(RoadPoint2D from, GuidelineSegment firstSegment, double startOffset,
                     RoadSection terminator, ParkingLot lot, double length, Random random) {
        super(from, firstSegment, startOffset, terminator);
        this.lot = lot;
        this.length = length;
        this.random = random;
    }

    ParkingLot getLot() {
        return lot;
    }

    // Spaces must be added before the first findSpace call, because the tracker's size is fixed
    // when it is built and a later space gets no listener.
    void addSpace(ParkingSpace space) {
        spaceList.add(space);
    }

    private AvailabilityTracker getAvailability() {
        if (availability == null) {
            boolean[] states = new boolean[spaceList.size()];
            int index = 0;

            for (ParkingSpace space : spaceList) {
                states[index++] = (space.state == ParkingSpace.SpaceState.AVAILABLE);
            }

            // The random source is transient and not restored: after deserialization the engine's
            // own (seeded) generator takes its place, so a seeded run stays reproducible.
            if (random == null) {
                random = lot.getSpace().getEngine().getDefaultRandomGenerator();
            }

            availability = new AvailabilityTracker(states, random);

            for (int i = 0; i < spaceList.size(); i++) {
                final int capturedIndex = i;

                ((ParkingSpace) spaceList.get(i)).listener = (available) -> {
                    if (available) {
                        availability.markAvailable(capturedIndex);
                    } else {
                        availability.markUnavailable(capturedIndex);
                    }
                };
            }
        }

        return availability;
    }

    ParkingSpace findSpace(CarParkingLotDestination destination, int index) {
        // NEAREST, RANDOM and FARTHEST replace the passed index with the tracker's lowest, random
        // or highest available index, which is -1 when none is free; any other destination keeps
        // the caller's index.
        switch (destination) {
            case NEAREST:
                index = getAvailability().getFirst();
                break;
            case RANDOM:
                index = getAvailability().pickRandom();
                break;
            case FARTHEST:
                index = getAvailability().getLast();
                break;
            default:
                break;
        }

        // Returns the space only when the index is in range and the space is still AVAILABLE; -1,
        // out-of-range indices and occupied spaces yield null.
        if (index >= 0 && index < spaceList.size()) {
            ParkingSpace space = (ParkingSpace) spaceList.get(index);

            if (space.state == ParkingSpace.SpaceState.AVAILABLE) {
                return space;
            }
        }

        return null;
    }

    ParkingSpace findNearestSpace() {
        // The 0 is ignored, because NEAREST replaces the index.
        return findSpace(CarParkingLotDestination.NEAREST, 0);
    }

    @Override
    AbstractRoadSidePart getSidePart() {
        return lot;
    }

    // Returns the live list, so changes through it affect the indices used for searching.
    public List<ParkingSpace> getSpaces() {
        return spaceList;
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(" hash ").append(hashCode());

        return b.toString();
    }
}
