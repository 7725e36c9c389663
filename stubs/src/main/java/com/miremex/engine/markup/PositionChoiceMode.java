// Stand-in for the simulation engine (host): PositionChoiceMode.
package com.miremex.engine.markup;

public enum PositionChoiceMode {
    POSITION_CHOICE_ARRANGED, POSITION_CHOICE_BY_ATTRACTORS
}
