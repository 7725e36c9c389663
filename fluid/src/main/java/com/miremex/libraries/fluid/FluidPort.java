package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.Port;

import java.awt.Color;
import java.io.Serializable;

/**
 * A private port of the blocks in the fluid library.
 */
public class FluidPort extends Port<Object, Object> implements Serializable {

    // connected port (with target owner block)
    protected FluidPort connectedPort;

    // there was an error during setup
    protected boolean error = false;

    // batch flow rate
    private double rate;

    // current batch parameters at the port
    protected Object batch;
    protected Color color;

    // integrates the flow rate through the port
    private LinearIntegrator integrator;

    // position in the block update order
    int order = -1;

    private static final long serialVersionUID = 1L;

    /**
     * Returns flow rate through the port (for <code>FluidOutPort</code> or flipped
     * <code>FluidInPort</code>).
     */
    public double rate() {
        // Holds the value read by the last updateRate().
        return rate;
    }

    /**
     * Returns transported batch.
     */
    public Object batch() {
        return batch;
    }

    /**
     * Returns batch color.
     */
    public Color color() {
        return color;
    }

    /**
     * Returns a total volume of fluid passed since the last reset.
     */
    public double amountPassed() {
        // Before startIntegration() there is no integrator, so all the statistics read 0.
        if (integrator == null)
            return 0.0;
        else
            return integrator.integral();
    }

    /**
     * Returns a minimum rate of fluid passed since the last reset.
     */
    public double minRate() {
        if (integrator == null)
            return 0.0;
        else
            return integrator.min();
    }

    /**
     * Returns a maximum rate of fluid passed since the last reset.
     */
    public double maxRate() {
        if (integrator == null)
            return 0.0;
        else
            return integrator.max();
    }

    /**
     * Returns an average rate of fluid passed since the last reset.
     */
    public double averageRate() {
        if (integrator == null)
            return 0.0;
        else
            return integrator.average();
    }

    public void resetStats() {
        if (integrator != null)
            integrator.reset();
    }

    public FluidPort(Agent agent) {
        super(agent);
    }


    /**
     * Reads the current flow rate from the owner block and passes it to the integrator.
     */
    void updateRate() {
        // The owner agent must be a FluidBlock, which supplies the rate for this port.
        rate = ((FluidBlock) (getAgent())).getPortValue(this);

        // The integrator has slope 0, so each rate holds until the next update and the integral is
        // exact for piecewise-constant rates.
        integrator.setValue(rate);

        // A rate of 1E10 or more marks the port in error; it has already been stored and
        // integrated by this point.
        if (rate >= Utils.MAXIMUM_RATE) {
            error = true;
            getAgent().error(Messages.format(Messages.RATE_TOO_HIGH, getName()));
        }
    }

    /**
     * Creates linear integrator on the first call and sends this port.
     */
    void startIntegration() {
        // Created once, with slope 0 and lower limit 1e-09, so rates below 1e-09 read as 0 in the
        // statistics; later calls reuse it and keep what it has gathered.
        if (integrator == null)
            integrator = new LinearIntegrator(
                    getAgent(),
                    rate,
                    0.0,
                    Double.POSITIVE_INFINITY,
                    Utils.RATE_TOLERANCE);

        send(this);
    }

    /**
     * Records connection to another port. The ports are also linked as the engine links them, so
     * the other port learns of the connection when this one starts integration, as it does for
     * ports connected by the model.
     */
    void connect(FluidPort port) {
        // Connecting again to the same port does nothing; a different second partner is an error,
        // and the first link is kept.
        if (connectedPort == null) {
            connectedPort = port;
            super.connect(port);
        } else if (connectedPort != port) {
            error = true;
            getAgent().error(Messages.format(Messages.PORT_ALREADY_CONNECTED, getName(), connectedPort.getName()));
        }
    }

    /**
     * Is the port connected?
     */
    public boolean isConnected() {
        if (connectedPort != null)
            return true;
        else
            return false;
    }

    /**
     * Returns the block (owner of another port).
     */
    FluidBlock getConnectedBlock() {
        if (connectedPort == null)
            return null;
        else
            return (FluidBlock) (connectedPort.getAgent());
    }

    /**
     * Has the port an error?
     */
    public boolean isError() {
        return error;
    }

    /**
     * Tells the owner block a new neighbour block.
     */
    private void notifyBlock(FluidBlock block) {
        ((FluidBlock) (getAgent())).mergeWithPort(this, block);
    }

    /**
     * Tells other block a new neighbour block.
     */
    void propagateBlock(FluidBlock block) {
        // An unconnected port drops the notification.
        if (connectedPort != null)
            connectedPort.notifyBlock(block);
    }

    /**
     * Assign block update order.
     */
    int assignOrder(int i) {
        // A port that already has an order keeps it and uses no index; e.g. assignOrder(3) returns
        // 3 if order is set, else sets 3 here and on the partner and returns 4.
        if (order >= 0)
            return i;

        order = i;

        if (isConnected())
            connectedPort.order = i;

        return i + 1;
    }

    /**
     * Resets block update order.
     */
    void resetOrder() {
        // Clears both ends, so a later assignOrder() pass numbers the pair again.
        order = -1;

        if (isConnected())
            connectedPort.order = -1;
    }
}
