// Stand-in for the simulation engine (host): the library's descriptor of a robot, which the robot
// markup tells what the robot does and asks where its links are.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.RobotState;

public interface IRobotDescriptor<T> {
    void setMarkup(AbstractMarkup markup);

    /** The end of link {@code link} (0 the base ... 5 the tool), relative to the robot's base, in pixels. */
    double[] getLinkEnd(int link);

    void onSeize(T agent);

    void onRobotMovementStart();

    void onRobotMovementEnd();

    void onAgentProcessingStart(T agent);

    void onAgentProcessingEnd(T agent);

    void onRelease(T agent);

    void onRobotStateChanged(T agent, RobotState state);
}
