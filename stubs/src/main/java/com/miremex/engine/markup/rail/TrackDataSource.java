// Stand-in for the simulation engine (host): the rail library's data object of a track: its cars,
// trains and reservations, and what it does when the track is blocked or reserved.
package com.miremex.engine.markup.rail;

import com.miremex.engine.Agent;

import java.util.List;

public interface TrackDataSource {
    List<Agent> getReservations();

    List<Agent> getCars();

    int getNCars();

    Agent getCar(int index);

    Agent getFirstCar();

    Agent getLastCar();

    boolean isEmpty();

    /** Free length at the track's start ({@code shiftToZero}) or end, in meters. */
    double getFreeSpace(boolean shiftToZero);

    List<Agent> getTrains();

    /** Called when the track is blocked or unblocked. */
    void onToggleBlock();

    void reserveFor(Agent... trains);

    void cancelReservation();

    boolean isAvailableFor(Agent agent);
}
