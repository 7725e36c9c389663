// Stand-in for the simulation engine (host): the library's descriptor of a jib crane, which the
// markup asks for the crane's speeds, movement mode and hook and tells what the crane does.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.JibCraneMovementMode;

public interface IJibCraneDescriptor<T extends Agent> {
    void setMarkup(AbstractMarkup markup);

    JibCraneMovementMode getMovementMode();

    double trolleySpeed(T agent, boolean loaded, SpeedUnits units);

    double liftingSpeed(T agent, boolean loaded, SpeedUnits units);

    double rotationSpeed(T agent, boolean loaded, RotationSpeedUnits units);

    Position getCurrentHookPosition();

    void onLoading(T agent);

    void onUnloading(T agent);
}
