package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;

import java.io.Serializable;

/**
 * Simple integrator that tracks the piecewise linear process that allows explicit integral estimate at slope
 * change points.
 */
public class LinearIntegrator implements Serializable {

    // agent that used to obtain current time
    private Agent agent;

    // start time of the process
    private double startTime;

    // the last advance time of the process
    private double lastTime;

    // the last advance value of the process
    private double value;

    // current slope of the process
    private double changeRate;

    // the value of the process was set to this amount if it exceeds it
    private double upperLimit;

    // the value of the process was set to 0 if it below this amount
    private double lowerLimit;

    // integral at the last advance time
    private double accumulatedIntegral;

    // minimum value of the process since the last reset
    private double minValue;

    // maximum value of the process since the last reset
    private double maxValue;

    private static final long serialVersionUID = 1L;

    /**
     * Limits are only stored here: the upper limit bounds setValue(), and value() reads results
     * below the lower limit as 0. Time is in seconds, so a rate integrates to an amount.
     */
    public LinearIntegrator(Agent agent, double initialValue, double initialSlope,
                            double upperLimit, double lowerLimit) {
        this.agent = agent;
        startTime = agent.time(AgentConstants.SECOND);
        lastTime = startTime;
        value = initialValue;
        changeRate = initialSlope;
        this.upperLimit = upperLimit;
        this.lowerLimit = lowerLimit;
        accumulatedIntegral = 0;
        minValue = initialValue;
        maxValue = initialValue;
    }


    /**
     * Resets the process integral and keeps its current value.
     */
    public void reset() {
        // Takes in the slope since the last advance, then restarts min, max and the integral from
        // the current value at the current time.
        value = currentValue();
        minValue = value;
        maxValue = value;
        startTime = agent.time(AgentConstants.SECOND);
        lastTime = startTime;
        accumulatedIntegral = 0;
    }

    /**
     * Changes the slope of the process.
     */
    public void setChangeRate(double newSlope) {
        // Advances first, so the old slope applies up to now and the new one only from now on.
        advance();
        changeRate = newSlope;
    }

    /**
     * Changes the process value to a new value.
     */
    public void setValue(double newValue) {
        // Closes the interval at the old value before the step change.
        advance();
        value = newValue;

        if (value < 0 || upperLimit < value)
            agent.error("INTRERNAL ERROR: The new value is outside [0..upper limit]");

        // With no time passed since start or reset, the earlier value is dropped from min and max;
        // e.g. start at 5, then setValue(2) at once gives min and max of 2.
        if (lastTime == startTime) {
            minValue = Double.POSITIVE_INFINITY;
            maxValue = 0;
        }

        if (value < minValue)
            minValue = value;
        if (maxValue < value)
            maxValue = value;
    }

    /**
     * Changes the upper process limit.
     */
    public void setUpperLimit(double v) {
        advance();
        upperLimit = v;
        if (upperLimit < value)
            agent.error("INTRERNAL ERROR: The current value exceeds the new upper limit");
    }


    /**
     * Advances time and update the current process value.
     */
    private void advance() {
        double newValue = currentValue();
        double newAccIntegral = integral();
        // Value and integral must be computed against the old lastTime before it moves, or the
        // elapsed interval would be lost.
        lastTime = agent.time(AgentConstants.SECOND);
        value = newValue;
        accumulatedIntegral = newAccIntegral;

        if (value < minValue)
            minValue = value;
        if (maxValue < value)
            maxValue = value;
    }

    private double currentValue() {
        double nowTime = agent.time(AgentConstants.SECOND);

        // At infinite time a nonzero slope is taken as 0 or infinity instead of extrapolating.
        if (nowTime == lastTime)
            return value;
        else if (nowTime == Double.POSITIVE_INFINITY) {
            if (changeRate < 0)
                return 0;
            else if (changeRate > 0)
                return Double.POSITIVE_INFINITY;
            else
                return value;
        }

        if (changeRate == 0)
            return this.value;

        double timeChange = nowTime - lastTime;
        double valueChange = changeRate * timeChange;

        // Clamped at 0, so a negative slope never gives a negative value; e.g. value 4 with slope
        // -1 reads 0 after 6 s.
        return Math.max(value + valueChange, 0);
    }

    /**
     * Returns the current process value.
     */
    public double value() {
        double result = currentValue();
        if (result < lowerLimit)
            return 0;
        else if (upperLimit < result)
            return upperLimit;
        else
            return result;
    }

    /**
     * Returns the cumulative value of the process (integral of the process value with respect to time).
     */
    public double integral() {
        double nowTime = agent.time(AgentConstants.SECOND);

        if (nowTime == lastTime)
            return accumulatedIntegral;
        else if (nowTime == Double.POSITIVE_INFINITY) {
            // Any positive value held for infinite time integrates to infinity.
            if (value > 0)
                return Double.POSITIVE_INFINITY;
            else
                return accumulatedIntegral;
        }

        double timeChange = nowTime - lastTime;

        // average value over the interval assuming constant slope
        double averageValue;
        // Trapezoid rule on the linear segment; e.g. a value rising from 2 to 6 over 4 s adds 16.
        if (changeRate == 0)
            averageValue = this.value;
        else
            averageValue = (this.value + currentValue()) / 2.0;

        double integralChange = averageValue * timeChange;

        return accumulatedIntegral + integralChange;
    }

    /**
     * Returns the minimum process value since the last reset.
     */
    public double min() {
        double currentValue = value();
        if (currentValue < minValue)
            return currentValue;
        else
            return minValue;
    }

    /**
     * Returns the maximum process value since the last reset.
     */
    public double max() {
        double currentValue = value();
        if (maxValue < currentValue)
            return currentValue;
        else
            return maxValue;
    }

    /**
     * Returns the time average of the process value since the last reset.
     */
    public double average() {
        double nowTime = agent.time(AgentConstants.SECOND);

        // At infinite time the current value stands in for the average.
        if (nowTime == Double.POSITIVE_INFINITY) {
            return value();
        }

        double duration = nowTime - startTime;
        // With no time elapsed since reset, the stored value is returned instead of dividing by
        // zero.
        if (duration <= 0)
            return value;
        return integral() / duration;
    }
}
