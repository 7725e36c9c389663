// Stand-in for the simulation engine (host): a door of an elevator cabin.
package com.miremex.engine.markup;

public enum ElevatorDoor {
    FRONT, BACK
}
