/*
 * Tests the blocks that pass fluid between agents and the fluid network, each on a fresh Model.
 * Each test adds blocks through model.add and wires them in model.connect(...).run(). It then
 * steps the clock with runSolving and forces solves with solve, checking rates, amounts, counts
 * and exit times. Two helpers build a Source capped at a given number of arrivals with a fixed
 * interarrival time, and a plain Sink.
 */
package com.miremex.libraries.fluid;

import static com.miremex.libraries.fluid.FluidTestSupport.refused;
import static com.miremex.libraries.fluid.FluidTestSupport.runSolving;
import static com.miremex.libraries.fluid.FluidTestSupport.solve;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.fluid.FluidTestSupport.Model;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Agents carrying fluid: AgentToFluid, FluidToAgent, FluidPickup and FluidDropoff. */
class AgentsAndFluidTest {
    /**
     * Tolerance for comparing rates and amounts computed in floating point.
     */
    private static final double EPS = 1e-9;

    private final Model model = new Model();

    /**
     * maxArrivals caps the source. agents(1, 100) gives a single agent within the tests' time
     * spans, and agents(0, 0) gives none, so its agents come only from inject.
     */
    private Source<Agent> agents(int count, double interarrival) {
        Source<Agent> s = model.add(m -> new Source<Agent>(m.getEngine(), m, null) {
            @Override
            public double interarrivalTime() {
                return interarrival;
            }
        });
        s.arrivalType = Source.INTERARRIVAL_TIME;
        s.limitArrivals = true;
        s.maxArrivals = count;
        return s;
    }

    private Sink<Agent> sink() {
        return model.add(m -> new Sink<Agent>(m.getEngine(), m, null));
    }

    @Test
    void anAgentsFluidDrainsAtTheRateAndIsFilledIntoNewAgents() {
        // One barrel of 4 m3 drains at toFluid.rate of 1 m3/s and is refilled into agents of 1.5
        // m3 each.
        Source<Agent> barrels = agents(1, 100);
        AgentToFluid<Agent> toFluid = model.add(m -> new AgentToFluid<Agent>(m.getEngine(), m, null) {
            @Override
            public double fluidInAgent(Agent barrel) {
                return 4;
            }
        });
        toFluid.rate = 1;
        FluidToAgent<Agent> toAgents = model.add(m -> new FluidToAgent<Agent>(m.getEngine(), m, null) {
            @Override
            public double fluidInAgent() {
                return 1.5;
            }
        });
        Sink<Agent> filled = sink();
        model.connect(m -> {
            barrels.out.connect(toFluid.in);
            toFluid.out.connect(toAgents.in);
            toAgents.out.connect(filled.in);
        }).run();
        // the barrel arrives at 0 and its 4 m3 go into the block's source (that solve is refused)
        runSolving(model, toFluid.fluidSource, 0);
        solve(toFluid.fluidSource);
        // 4 m3 at 1 m3/s puts the source's empty event 4 s away.
        assertEquals(1.0, toAgents.currentRate(), EPS);
        assertEquals(4.0, toFluid.fluidSource.empty.getRest(), EPS);
        // an agent of 1.5 m3 leaves at 1.5 and at 3 s
        runSolving(model, toFluid.fluidSource, 3.5);
        assertEquals(2, filled.count());
        assertEquals(0.5, toAgents.amount(), EPS);
        assertEquals(0.5, toFluid.amount(), EPS);
    }

    @Test
    void eachBatchIsFilledIntoOneAgentWithItsAmount() {
        List<String> made = new ArrayList<>();
        // A finite source of 3 m3 of X followed by 2 m3 of Y at 1 m3/s. FluidConvert doubles the
        // amount, so X arrives as 6 m3 and Y as 4 m3.
        FluidSource tank = model.add(m -> new FluidSource(m.getEngine(), m, null));
        tank.rate = 1;
        tank.infiniteCapacity = false;
        tank.initialAmount = 0;
        tank.inject(3, "X", UtilitiesColor.red);
        tank.inject(2, "Y", UtilitiesColor.blue);
        FluidConvert convert = model.add(m -> new FluidConvert(m.getEngine(), m, null));
        convert.factor = 2;
        FluidToAgent<Agent> toAgents = model.add(m -> new FluidToAgent<Agent>(m.getEngine(), m, null) {
            @Override
            public void onExit(Agent agent, double amount, Object batch) {
                made.add(batch + " " + amount + " m3 at " + model.time());
            }
        });
        // With agentPerAmount off, an agent's amount is whatever of one batch has collected.
        toAgents.agentPerAmount = false;
        Sink<Agent> filled = sink();
        model.connect(m -> {
            tank.out.connect(convert.in);
            convert.out.connect(toAgents.in);
            toAgents.out.connect(filled.in);
        }).run();
        // X flows 0..3 s, Y 3..5 s: X's agent leaves when Y comes, Y's when the block is flushed
        solve(tank);
        runSolving(model, tank, 6);
        // flush() lets the Y agent, still filling, leave at 6 s.
        toAgents.flush();
        assertEquals(List.of("X 6.0 m3 at 3.0", "Y 4.0 m3 at 6.0"), made);
    }

    @Test
    void anAgentPicksUpItsAmountAndLeaves() {
        Source<Agent> cans = agents(1, 100);
        FluidSource tap = model.add(m -> new FluidSource(m.getEngine(), m, null));
        tap.rate = 1.5;
        FluidPickup<Agent> pickup = model.add(m -> new FluidPickup<Agent>(m.getEngine(), m, null) {
            @Override
            public double fluidToPickup(Agent can) {
                return 3;
            }
        });
        Sink<Agent> full = sink();
        model.connect(m -> {
            cans.out.connect(pickup.in);
            tap.out.connect(pickup.inFluid);
            pickup.out.connect(full.in);
        }).run();
        runSolving(model, tap, 0);
        // the can arriving at 0 fills from 0 to 2 s and leaves; then nothing flows
        assertEquals(1.5, tap.currentRate(), EPS);
        runSolving(model, tap, 2.5);
        assertEquals(1, full.count());
        assertEquals(3.0, pickup.amountPassed(), EPS);
        // Once the can has left no agent waits at the pickup, so the tap's rate drops to 0.
        assertEquals(0.0, tap.currentRate());
    }

    @Test
    void eachAgentInTurnPicksUpItsAmountAndLeaves() {
        List<Double> left = new ArrayList<>();
        // No timed arrivals: the loop below injects each can.
        Source<Agent> cans = agents(0, 0);
        FluidSource tap = model.add(m -> new FluidSource(m.getEngine(), m, null));
        tap.rate = 0.5;
        FluidPickup<Agent> pickup = model.add(m -> new FluidPickup<Agent>(m.getEngine(), m, null) {
            @Override
            public double fluidToPickup(Agent can) {
                return 2;
            }
        });
        Sink<Agent> full = model.add(m -> new Sink<Agent>(m.getEngine(), m, null) {
            @Override
            public void onEnter(Agent can) {
                left.add(model.time());
            }
        });
        model.connect(m -> {
            cans.out.connect(pickup.in);
            tap.out.connect(pickup.inFluid);
            pickup.out.connect(full.in);
        }).run();
        // a can arrives at 0, 5 and 10 s (its solve is refused) and fills for 4 s
        for (double arrival = 0; arrival <= 10; arrival += 5) {
            // Each can needs 2 m3 at 0.5 m3/s, which is 4 s, so it leaves before the next arrives:
            // at 4, 9 and 14 s.
            runSolving(model, tap, arrival);
            refused(() -> cans.inject(1));
            solve(tap);
        }
        runSolving(model, tap, 20);
        assertEquals(List.of(4.0, 9.0, 14.0), left);
    }

    @Test
    void anAgentDropsOffItsFluidAtTheRate() {
        Source<Agent> trucks = agents(1, 100);
        FluidDropoff<Agent> dropoff = model.add(m -> new FluidDropoff<Agent>(m.getEngine(), m, null) {
            @Override
            public double fluidToDropoff(Agent truck) {
                return 4;
            }
        });
        dropoff.rate = 2;
        FluidDispose drain = model.add(m -> new FluidDispose(m.getEngine(), m, null));
        model.connect(m -> {
            trucks.out.connect(dropoff.in);
            dropoff.outFluid.connect(drain.in);
        }).run();
        runSolving(model, drain, 0);
        solve(drain);
        assertEquals(2.0, drain.currentRate(), EPS);
        // 4 m3 at 2 m3/s drains in 2 s, so by 2.5 s all of it has passed and the rate is back to
        // 0.
        runSolving(model, drain, 2.5);
        assertEquals(4.0, drain.amountPassed(), EPS);
        assertEquals(0.0, drain.currentRate(), EPS);
    }
}
