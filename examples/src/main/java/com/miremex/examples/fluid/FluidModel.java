/*
 * Builds two independent block networks of the fluid library inside one root agent and runs them
 * from parameters. Every block goes through add, which resets it to defaults and records it by
 * name in insertion order. doCreate sets the block fields, creates all blocks as embedded and
 * wires their ports; doStart starts the blocks and schedules three timeouts that close and reopen
 * the valve and switch the select input. executeActionOf reacts to those timeouts, runEndedBy
 * keeps the exception that ended the run instead of rethrowing it, and report prints that outcome,
 * the source's constraint text and each block's own text.
 */
package com.miremex.examples.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.fluid.AgentToFluid;
import com.miremex.libraries.fluid.FluidConvert;
import com.miremex.libraries.fluid.FluidDispose;
import com.miremex.libraries.fluid.FluidDropoff;
import com.miremex.libraries.fluid.FluidEnter;
import com.miremex.libraries.fluid.FluidExit;
import com.miremex.libraries.fluid.FluidMerge;
import com.miremex.libraries.fluid.FluidPickup;
import com.miremex.libraries.fluid.FluidSelectInput;
import com.miremex.libraries.fluid.FluidSelectOutput;
import com.miremex.libraries.fluid.FluidSource;
import com.miremex.libraries.fluid.FluidSplit;
import com.miremex.libraries.fluid.FluidToAgent;
import com.miremex.libraries.fluid.MixTank;
import com.miremex.libraries.fluid.ProcessTank;
import com.miremex.libraries.fluid.SplitMergeMode;
import com.miremex.libraries.fluid.Tank;
import com.miremex.libraries.fluid.Valve;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluid line: a source of {@code sourceAmount} (m3) flows out at up to {@code rate} (m3/s) through
 * a valve (open rate {@code valveRate}, closed at {@code closeAt} and opened again at
 * {@code openAt}, then dispensing {@code dispense}) into a split ({@code fraction1} :
 * {@code fraction2}). One share is processed in batches of {@code capacity} for
 * {@code processTime} s (ProcessTank, emptied at up to {@code tankRate} m3/s), the other is
 * converted by {@code factor}; a merge ({@code mergeMode} neutral, proportional or priority) joins
 * them, and a select output sends the flow either to a dispose or through a remote exit/enter link
 * into a select input. A mix tank mixes {@code mixAmount1} and {@code mixAmount2} from two more
 * sources for {@code mixTime} s and feeds the select input's second input, emptied at up to
 * {@code tankRate} m3/s once the select input is switched to it at {@code switchAt}; the select
 * input ends in a dispose.
 * <p>
 * Agent line: {@code agents} barrels, one every {@code interarrival} s, each drop off
 * {@code barrelAmount} of fluid into a tank, pick it up from there, and are turned into fluid, which
 * is filled into new agents of {@code agentAmount} each.
 * <p>
 * Every solve of the rates first passes the fluid licence check, which refuses on the stand-in
 * engine: the run ends at the first solve, and the report shows what the blocks had set up by then.
 */
public class FluidModel extends ExampleModel {
    /**
     * These field initializers run after ExampleModel's constructor has stored the parameter map,
     * so they see the command-line values, with the defaults applying otherwise.
     */
    private final double rate = parameter("rate", 2.0);
    private final double sourceAmount = parameter("sourceAmount", 500.0);
    private final double valveRate = parameter("valveRate", 1.5);
    private final double closeAt = parameter("closeAt", 40.0);
    private final double openAt = parameter("openAt", 60.0);
    private final double dispense = parameter("dispense", 30.0);
    private final double fraction1 = parameter("fraction1", 1.0);
    private final double fraction2 = parameter("fraction2", 1.0);
    private final double capacity = parameter("capacity", 20.0);
    private final double processTime = parameter("processTime", 5.0);
    private final double tankRate = parameter("tankRate", 1.0);
    private final double factor = parameter("factor", 2.0);
    private final String mergeMode = parameter("mergeMode", "priority");
    private final double mixAmount1 = parameter("mixAmount1", 3.0);
    private final double mixAmount2 = parameter("mixAmount2", 2.0);
    private final double mixTime = parameter("mixTime", 4.0);
    private final double switchAt = parameter("switchAt", 80.0);
    /**
     * The int default picks the int overload, so agents=5.0 fails to parse.
     */
    private final int agents = parameter("agents", 5);
    private final double interarrival = parameter("interarrival", 10.0);
    private final double barrelAmount = parameter("barrelAmount", 10.0);
    private final double agentAmount = parameter("agentAmount", 5.0);

    /**
     * Maps each name to its block in creation order. The create, start and report loops all follow
     * this order, and getNameOf searches it.
     */
    private final Map<String, Agent> blocks = new LinkedHashMap<>();
    /**
     * There is one timeout per scheduled action, and executeActionOf tells them apart by identity.
     */
    private final EventTimeout closing = new EventTimeout(this);
    private final EventTimeout opening = new EventTimeout(this);
    private final EventTimeout switching = new EventTimeout(this);

    private FluidSource source;
    private Valve valve;
    private FluidSplit split;
    private ProcessTank processTank;
    private FluidConvert convert;
    private FluidMerge merge;
    private FluidSelectOutput selectOutput;
    private FluidDispose overflow;
    private FluidExit exit;
    private FluidEnter enter;
    private FluidSource ingredient1;
    private FluidSource ingredient2;
    private MixTank mixTank;
    private FluidSelectInput selectInput;
    private FluidDispose drain;

    private Source<Agent> barrels;
    private FluidDropoff<Agent> dropoff;
    private Tank buffer;
    private FluidPickup<Agent> pickup;
    private AgentToFluid<Agent> toFluid;
    private FluidToAgent<Agent> toAgents;
    private Sink<Agent> filled;

    /**
     * Set only in runEndedBy; it stays null when the run reaches its stop time without an
     * exception.
     */
    private RuntimeException endedBy;
    private double endedAt;

    public FluidModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    private <B extends Agent> B add(String name, B block) {
        // setParametersToDefaultValues runs before the caller's assignments in doCreate, which
        // therefore override whatever it sets.
        block.setParametersToDefaultValues();
        blocks.put(name, block);
        return block;
    }

    @Override
    public String getNameOf(Agent agent) {
        // A linear search by identity; an agent that is not a registered block falls back to the
        // inherited name.
        for (Map.Entry<String, Agent> e : blocks.entrySet()) {
            if (e.getValue() == agent) {
                return e.getKey();
            }
        }
        return super.getNameOf(agent);
    }

    @Override
    public void doCreate() {
        super.doCreate();
        source = add("source", new FluidSource(getEngine(), this, null));
        // With infiniteCapacity off, initialAmount bounds what the source holds.
        source.infiniteCapacity = false;
        source.initialAmount = sourceAmount;
        source.rate = rate;
        valve = add("valve", new Valve(getEngine(), this, null));
        valve.openRate = valveRate;
        split = add("split", new FluidSplit(getEngine(), this, null));
        split.mode = FluidSplit.SPLITMERGE_PROPORTIONAL;
        split.fraction1 = fraction1;
        split.fraction2 = fraction2;
        // In this anonymous subclass, capacity is a method, overridden to return the batch-size
        // parameter.
        processTank = add("processTank", new ProcessTank(getEngine(), this, null) {
            @Override
            public double capacity() {
                return capacity;
            }
        });
        processTank.delayTime = processTime;
        processTank.limitRateOut = true;
        processTank.maxRateOut = tankRate;
        convert = add("convert", new FluidConvert(getEngine(), this, null));
        convert.factor = factor;
        merge = add("merge", new FluidMerge(getEngine(), this, null));
        // "priority" becomes SPLITMERGE_PRIORITY. A name with no matching constant makes valueOf
        // throw IllegalArgumentException during creation.
        merge.mode = SplitMergeMode.valueOf("SPLITMERGE_" + mergeMode.toUpperCase());
        selectOutput = add("selectOutput", new FluidSelectOutput(getEngine(), this, null));
        overflow = add("overflow", new FluidDispose(getEngine(), this, null));
        exit = add("exit", new FluidExit(getEngine(), this, null));
        enter = add("enter", new FluidEnter(getEngine(), this, null));
        ingredient1 = add("ingredient1", new FluidSource(getEngine(), this, null));
        ingredient2 = add("ingredient2", new FluidSource(getEngine(), this, null));
        mixTank = add("mixTank", new MixTank(getEngine(), this, null));
        mixTank.mixByAmounts = true;
        mixTank.amount1 = mixAmount1;
        mixTank.amount2 = mixAmount2;
        // Only the first two mix inputs are wired, so the other three amounts are zero.
        mixTank.amount3 = 0;
        mixTank.amount4 = 0;
        mixTank.amount5 = 0;
        mixTank.delayTime = mixTime;
        mixTank.limitRateOut = true;
        mixTank.maxRateOut = tankRate;
        selectInput = add("selectInput", new FluidSelectInput(getEngine(), this, null));
        drain = add("drain", new FluidDispose(getEngine(), this, null));

        barrels = add("barrels", new Source<Agent>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return interarrival;
            }
        });
        // Barrels arrive every interarrival seconds, capped at agents barrels in total.
        barrels.arrivalType = Source.INTERARRIVAL_TIME;
        barrels.limitArrivals = true;
        barrels.maxArrivals = agents;
        dropoff = add("dropoff", new FluidDropoff<Agent>(getEngine(), this, null) {
            @Override
            public double fluidToDropoff(Agent barrel) {
                return barrelAmount;
            }
        });
        buffer = add("buffer", new Tank(getEngine(), this, null));
        // An unbounded tank, so drop-offs never wait for room.
        buffer.capacity = Double.POSITIVE_INFINITY;
        buffer.limitRateOut = true;
        // dropoff.rate is read here, after add has reset dropoff, so buffer takes the drop-off's
        // default rate. dropoff must therefore be added before this line.
        buffer.maxRateOut = dropoff.rate;
        pickup = add("pickup", new FluidPickup<Agent>(getEngine(), this, null) {
            @Override
            public double fluidToPickup(Agent barrel) {
                return barrelAmount;
            }
        });
        toFluid = add("toFluid", new AgentToFluid<Agent>(getEngine(), this, null) {
            @Override
            public double fluidInAgent(Agent barrel) {
                return barrelAmount;
            }
        });
        toAgents = add("toAgents", new FluidToAgent<Agent>(getEngine(), this, null) {
            @Override
            public double fluidInAgent() {
                return agentAmount;
            }
        });
        filled = add("filled", new Sink<Agent>(getEngine(), this, null));

        // Every block is created before any port is connected.
        for (Agent block : blocks.values()) {
            block.createAsEmbedded();
        }
        source.out.connect(valve.in);
        valve.out.connect(split.in);
        split.out1.connect(processTank.in);
        split.out2.connect(convert.in);
        processTank.out.connect(merge.in1);
        convert.out.connect(merge.in2);
        merge.out.connect(selectOutput.in);
        // out1 feeds the remote exit and out2 the overflow dispose; which one carries the flow is
        // left to selectOutput's defaults.
        selectOutput.out1.connect(exit.in);
        selectOutput.out2.connect(overflow.in);
        // Links the pair directly rather than through ports, so flow into exit continues from
        // enter.
        exit.connect(enter);
        enter.out.connect(selectInput.in1);
        ingredient1.out.connect(mixTank.in1);
        ingredient2.out.connect(mixTank.in2);
        mixTank.out.connect(selectInput.in2);
        selectInput.out.connect(drain.in);

        barrels.out.connect(dropoff.in);
        // The barrel's fluid goes into buffer, while the barrel itself goes straight on to pickup,
        // which takes fluid from buffer's outflow.
        dropoff.outFluid.connect(buffer.in);
        buffer.out.connect(pickup.inFluid);
        dropoff.out.connect(pickup.in);
        pickup.out.connect(toFluid.in);
        toFluid.out.connect(toAgents.in);
        toAgents.out.connect(filled.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        // The blocks start in creation order, before any timeout is scheduled.
        for (Agent block : blocks.values()) {
            block.startAsEmbedded();
        }
        // With the defaults, the valve closes 40 after start, reopens at 60, and the select input
        // switches at 80. If openAt were below closeAt, the valve would open first and then stay
        // closed.
        closing.restart(closeAt);
        opening.restart(openAt);
        switching.restart(switchAt);
    }

    @Override
    public void executeActionOf(EventTimeout timeout) {
        if (timeout == closing) {
            valve.close();
        } else if (timeout == opening) {
            valve.open();
            // dispense is called with the dispense parameter, 30 by default, right after the valve
            // opens.
            valve.dispense(dispense);
        } else if (timeout == switching) {
            // Selects input 2, the mix tank's line; input 1 is the enter side of the remote link.
            selectInput.select(2);
        }
    }

    @Override
    public void runEndedBy(RuntimeException e) {
        // Keeps the exception and the time instead of rethrowing, so Launcher.run goes on to print
        // the stop line and this report.
        endedBy = e;
        endedAt = time();
    }

    /**
     * The licence check's refusal (or the error that ended the run otherwise), the rate constraints
     * the blocks of the fluid line set up for the last solve, and each block's own account of its
     * state.
     */
    @Override
    public void report(PrintStream out) {
        // Null means the run reached its stop time without an exception.
        if (endedBy == null) {
            out.println("licence check: not reached");
        } else if (thrownBy(endedBy, "com.miremex.libraries.fluid.FluidChecks")) {
            out.println("licence check refused at time " + format(endedAt) + ": " + endedBy);
        } else {
            out.println("run ended at time " + format(endedAt) + " by " + endedBy);
        }
        // The constraint text is taken from source and is printed even when the run ended early.
        out.print("fluid line constraints:\n" + source.allConstraintsToString());
        for (Agent block : blocks.values()) {
            // Indents every line of the block's text by two spaces and then strips the indent from
            // the first line, so a two-line text A, B prints A flush and B indented by two spaces.
            out.print(block.toString().replaceAll("(?m)^", "  ").replaceFirst("^  ", "") + "\n");
        }
    }
}
