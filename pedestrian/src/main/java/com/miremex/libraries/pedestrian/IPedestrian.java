package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.Level;

/**
 * View of a pedestrian with setters for its size and comfortable speed. The getters without a
 * units argument are labelled as meters and meters per second. The overloads that take units
 * express the same value in those units.
 */
public interface IPedestrian {
    int getId();

    PedSettings getSettings();

    Level getLevel();

    PedGroup getGroup();

    /**
     * Gets the diameter of the pedestrian
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    double getDiameter();


    /**
     * Gets the diameter of the pedestrian
     */
    double getDiameter(LengthUnits units);

    /**
     * Sets the diameter of the pedestrian
     */
    void setDiameter(double _diameter);

    /**
     * Sets the diameter of the pedestrian
     */
    void setDiameter(double _diameter, LengthUnits units);

    /**
     * Gets the radius of the pedestrian
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    double getRadius();


    /**
     * Gets the radius of the pedestrian
     */
    double getRadius(LengthUnits units);

    /**
     * Sets the radius of the pedestrian
     */
    void setRadius(double _radius);

    /**
     * Sets the radius of the pedestrian
     */
    void setRadius(double _radius, LengthUnits units);

    /**
     * Gets the comfortable speed of the pedestrian
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    double getComfortableSpeed();

    /**
     * Gets the comfortable speed of the pedestrian
     */
    double getComfortableSpeed(SpeedUnits units);

    /**
     * Sets the comfortable speed of the pedestrian
     */
    void setComfortableSpeed(double _comfortableSpeed);

    /**
     * Sets the comfortable speed of the pedestrian
     */
    void setComfortableSpeed(double _comfortableSpeed, SpeedUnits units);

    /**
     * Current position; the target coordinates below give the point the pedestrian is heading to.
     */
    double getX();

    double getY();

    double getZ();

    /**
     *
     * @return The target x-coordinate of the pedestrian
     */
    double getTargetX();

    /**
     *
     * @return The target y-coordinate of the pedestrian
     */
    double getTargetY();

    /**
     *
     * @return The target z-coordinate of the pedestrian
     */
    double getTargetZ();

    /**
     *
     * @return The current moving speed in m/s of the pedestrian
     */
    double getVelocity();
}
