package com.miremex.libraries.fluid;

import static com.miremex.libraries.fluid.FluidTestSupport.runSolving;
import static com.miremex.libraries.fluid.FluidTestSupport.runTo;
import static com.miremex.libraries.fluid.FluidTestSupport.solve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.fluid.FluidTestSupport.Model;

import org.junit.jupiter.api.Test;

/** Storage: the tank inside ProcessTank and MixTank, its batches and its cycles. */
class TankTest {
    private static final double EPS = 1e-9;

    private final Model model = new Model();

    private FluidSource source(double rate) {
        FluidSource s = model.add(m -> new FluidSource(m.getEngine(), m, null));
        s.rate = rate;
        return s;
    }

    private FluidDispose dispose() {
        return model.add(m -> new FluidDispose(m.getEngine(), m, null));
    }

    @Test
    void aProcessTankFillsToItsCapacityHoldsTheBatchAndEmpties() {
        FluidSource source = source(2);
        ProcessTank tank = model.add(m -> new ProcessTank(m.getEngine(), m, null) {
            @Override
            public double capacity() {
                return 10;
            }
        });
        tank.delayTime = 5;
        tank.limitRateOut = true;
        tank.maxRateOut = 4;
        FluidDispose dispose = dispose();
        model.connect(m -> {
            source.out.connect(tank.in);
            tank.out.connect(dispose.in);
        }).run();
        solve(source);
        assertTrue(tank.isFilling());
        assertEquals(2.0, tank.currentRateIn(), EPS);
        assertEquals(0.0, dispose.currentRate());
        // full at 5 s: the inlet closes (the solve this asks for is refused); run again, the rest
        // of the action starts the processing
        assertTrue(runTo(model, 6));
        assertEquals(5.0, model.time(), EPS);
        assertTrue(tank.valveIn.isClosed());
        solve(source);
        tank.tank.executeActionOf(tank.tank.above);
        assertEquals(10.0, tank.amount(), EPS);
        assertTrue(tank.isProcessing());
        assertEquals(5.0, tank.remainingTime(), EPS);
        // ready at 10 s: the outlet opens and the tank empties at 4 m3/s by 12.5 s
        runSolving(model, source, 12.5);
        assertTrue(tank.isEmptying());
        assertEquals(0.0, tank.amount(), EPS);
        assertEquals(10.0, dispose.amountPassed(), EPS);
        assertEquals(0.0, dispose.currentRate(), EPS);
    }

    @Test
    void aMixTankDispensesItsAmountsMixesAndLetsTheMixOut() {
        int[] completed = {0};
        FluidSource s1 = source(1);
        FluidSource s2 = source(1);
        MixTank mix = model.add(m -> new MixTank(m.getEngine(), m, null) {
            @Override
            public void onMixCompleted() {
                completed[0]++;
            }
        });
        mix.mixByAmounts = true;
        mix.amount1 = 3;
        mix.amount2 = 2;
        mix.amount3 = 0;
        mix.amount4 = 0;
        mix.amount5 = 0;
        mix.delayTime = 4;
        mix.limitRateOut = true;
        mix.maxRateOut = 2;
        FluidDispose dispose = dispose();
        model.connect(m -> {
            s1.out.connect(mix.in1);
            s2.out.connect(mix.in2);
            mix.out.connect(dispose.in);
        }).run();
        solve(s1);
        assertEquals(2.0, mix.tank.in.rate(), EPS);
        // input 2 has its 2 m3 at 2 s, input 1 its 3 m3 at 3 s; then the mix is held for 4 s
        runSolving(model, s1, 3.5);
        assertEquals(1, completed[0]);
        assertTrue(mix.isProcessing());
        assertEquals(5.0, mix.amount(), EPS);
        assertEquals(3.0, mix.amountPassedIn(1), EPS);
        assertEquals(2.0, mix.amountPassedIn(2), EPS);
        runSolving(model, s1, 9.5);
        assertEquals(0.0, mix.amount(), EPS);
        assertEquals(5.0, dispose.amountPassed(), EPS);
    }

    @Test
    void aFillingMixTankStacksEachInputOnTheInputsBelowIt() {
        FluidSource s1 = source(1);
        FluidSource s2 = source(1);
        MixTank mix = model.add(m -> new MixTank(m.getEngine(), m, null));
        mix.mixByAmounts = true;
        mix.amount1 = 3;
        mix.amount2 = 2;
        mix.amount3 = 0;
        mix.amount4 = 0;
        mix.amount5 = 0;
        model.connect(m -> {
            s1.out.connect(mix.in1);
            s2.out.connect(mix.in2);
        }).run();
        solve(s1);
        runSolving(model, s1, 1);
        // input 1 (position 4) lies at the bottom, input 2 on it, the empty inputs 3 to 5 on top
        assertEquals(0.0, mix.getBatchOffset(4), EPS);
        assertEquals(1.0, mix.getBatchOffset(3), EPS);
        assertEquals(2.0, mix.getBatchOffset(2), EPS);
        assertEquals(2.0, mix.getBatchOffset(0), EPS);
    }

    @Test
    void aTankKeepsItsBatchesInArrivalOrderAndHandsTheHeadOn() {
        FluidSource source = source(2);
        source.infiniteCapacity = false;
        source.initialAmount = 0;
        source.inject(4, "A", UtilitiesColor.red);
        source.inject(4, "B", UtilitiesColor.blue);
        Tank tank = model.add(m -> new Tank(m.getEngine(), m, null));
        tank.capacity = Double.POSITIVE_INFINITY;
        tank.limitRateOut = true;
        tank.maxRateOut = 1;
        tank.modeOutputBatch = OutputBatchMode.OUTPUT_BATCH_IN1;
        FluidDispose dispose = dispose();
        model.connect(m -> {
            source.out.connect(tank.in);
            tank.out.connect(dispose.in);
        }).run();
        solve(tank);
        runSolving(model, tank, 3);
        // A came in 0..2 s, B from 2 s; 3 m3 of A have left
        assertEquals(2, tank.numberOfBatches());
        assertEquals("A", tank.getBatch(0));
        assertEquals(1.0, tank.getBatchSize(0), EPS);
        assertEquals(2.0, tank.getBatchSize(1), EPS);
        assertEquals(1.0, tank.getBatchOffset(1), EPS);
        assertEquals("A", dispose.in.batch());
        // A has left at 4 s, B follows it out
        runSolving(model, tank, 4.5);
        assertEquals("B", tank.getBatch(0));
        assertEquals("B", dispose.in.batch());
        assertEquals(UtilitiesColor.blue, dispose.in.color());
    }
}
