package com.miremex.libraries.fluid;

import static com.miremex.libraries.fluid.FluidTestSupport.refused;
import static com.miremex.libraries.fluid.FluidTestSupport.runSolving;
import static com.miremex.libraries.fluid.FluidTestSupport.runTo;
import static com.miremex.libraries.fluid.FluidTestSupport.solve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.fluid.FluidTestSupport.Model;

import org.junit.jupiter.api.Test;

/** Blocks joined into groups, their rates solved behind the licence check. */
class FlowTest {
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
    void aValveLimitsTheSourceAndClosesOpensAndDispenses() {
        FluidSource source = source(2);
        source.infiniteCapacity = false;
        source.initialAmount = 10;
        Valve valve = model.add(m -> new Valve(m.getEngine(), m, null));
        valve.openRate = 1.5;
        FluidDispose dispose = dispose();
        model.connect(m -> {
            source.out.connect(valve.in);
            valve.out.connect(dispose.in);
        }).run();
        solve(source);
        assertEquals(1.5, dispose.currentRate());
        assertEquals(10 / 1.5, source.empty.getRest(), EPS);
        refused(valve::close);
        solve(valve);
        assertEquals(0.0, source.currentRate());
        assertTrue(!source.empty.isActive());
        refused(valve::toggle);
        solve(valve);
        assertEquals(1.5, valve.currentRate());
        // dispensing 3 at 1.5 closes the valve after 2 s
        valve.dispense(3);
        runSolving(model, valve, 3);
        assertTrue(valve.isClosed());
        assertEquals(0.0, dispose.currentRate());
        assertEquals(3.0, dispose.amountPassed(), EPS);
        assertEquals(7.0, source.amount(), EPS);
    }

    @Test
    void aSourcesPortPriorityFollowsItsCustomPriorityAndANewGroup() {
        FluidSource source = source(2);
        source.priorityOutCustom = 3;
        FluidMerge merge = model.add(m -> new FluidMerge(m.getEngine(), m, null));
        merge.mode = FluidMerge.SPLITMERGE_PRIORITY;
        FluidExit exit = model.add(m -> new FluidExit(m.getEngine(), m, null));
        FluidEnter first = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        FluidEnter second = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        model.connect(m -> {
            source.out.connect(merge.in1);
            merge.out.connect(exit.in);
            exit.connect(first);
        }).run();
        // the source's 1 and the merge's 1 for its preferred input
        assertEquals(2, source.getPortPriority(source.out));
        refused(() -> source.set_customPriority(true));
        assertEquals(4, source.getPortPriority(source.out));
        refused(() -> source.set_customPriority(false));
        assertEquals(2, source.getPortPriority(source.out));
        refused(() -> source.set_customPriority(true));
        // the group built again for the other enter starts from 3 and 1 again
        exit.set_fluidEnter(second);
        while (runTo(model, 1)) {
            solve(source);
            solve(first);
        }
        assertEquals(4, source.getPortPriority(source.out));
    }

    @Test
    void aSplitsAndAMergesPortPrioritiesStayTheSameInANewGroup() {
        FluidSplit split1 = model.add(m -> new FluidSplit(m.getEngine(), m, null));
        FluidSplit split2 = model.add(m -> new FluidSplit(m.getEngine(), m, null));
        FluidMerge merge = model.add(m -> new FluidMerge(m.getEngine(), m, null));
        split1.mode = split2.mode = FluidSplit.SPLITMERGE_PRIORITY;
        merge.mode = FluidMerge.SPLITMERGE_PRIORITY;
        merge.customPriorities = true;
        merge.priorityInput1Custom = 2;
        merge.priorityInput2Custom = 3;
        FluidExit exit = model.add(m -> new FluidExit(m.getEngine(), m, null));
        FluidEnter first = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        FluidEnter second = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        model.connect(m -> {
            split1.out1.connect(merge.in1);
            split1.out2.connect(exit.in);
            split2.out1.connect(merge.in2);
            exit.connect(first);
        }).run();
        // each split's 1 for its preferred output and the merge's custom priority for that input
        assertEquals(3, merge.getPortPriority(merge.in1));
        assertEquals(4, merge.getPortPriority(merge.in2));
        // the group built again for the other enter takes them up in the order exit, split1,
        // merge, split2: the merge after split1 and split2 after the merge
        exit.set_fluidEnter(second);
        while (runTo(model, 1)) {
            solve(split1);
            solve(first);
        }
        assertEquals(3, merge.getPortPriority(merge.in1));
        assertEquals(4, merge.getPortPriority(merge.in2));
    }

    @Test
    void theSourcesBatchesPassTheValveInTheirOrder() {
        FluidSource source = source(1);
        source.infiniteCapacity = false;
        source.initialAmount = 2;
        source.modeBatchCustom = true;
        source.customBatch = "A";
        source.inject(2, "B", UtilitiesColor.blue);
        Valve valve = model.add(m -> new Valve(m.getEngine(), m, null));
        valve.openRate = 1;
        FluidDispose dispose = dispose();
        model.connect(m -> {
            source.out.connect(valve.in);
            valve.out.connect(dispose.in);
        }).run();
        solve(source);
        // the batch the source starts with is announced when the group is set up
        runSolving(model, source, 1);
        assertEquals("A", dispose.in.batch());
        assertEquals(ColorPalette.colorForBatch("A"), dispose.in.color());
        runSolving(model, source, 3);
        assertEquals("B", valve.in.batch());
        assertEquals("B", dispose.in.batch());
        assertEquals(UtilitiesColor.blue, dispose.in.color());
    }

    @Test
    void aSourceGivenANewInitialAmountWhileRunningHoldsJustThatAndLetsItOut() {
        FluidSource source = source(1);
        source.infiniteCapacity = false;
        source.initialAmount = 2;
        FluidDispose dispose = dispose();
        model.connect(m -> source.out.connect(dispose.in)).run();
        solve(source);
        runSolving(model, source, 3);
        assertEquals(0.0, source.currentRate());
        // refilled when empty, it flows again until the new amount has left
        refused(() -> source.set_initialAmount(4));
        solve(source);
        assertEquals(1.0, source.currentRate());
        assertEquals(4.0, source.empty.getRest(), EPS);
        // a batch injected behind it goes with the amount it replaces
        source.inject(2, "B", UtilitiesColor.blue);
        refused(() -> source.set_initialAmount(1));
        assertEquals(1, source.numberOfBatches());
        assertEquals(1.0, source.getBatchSize(0), EPS);
    }

    @Test
    void aSplitSharesByItsFractionsAndAConvertScalesTheFlow() {
        FluidSource source = source(2);
        FluidSplit split = model.add(m -> new FluidSplit(m.getEngine(), m, null));
        split.mode = FluidSplit.SPLITMERGE_PROPORTIONAL;
        split.fraction1 = 1;
        split.fraction2 = 3;
        FluidConvert convert = model.add(m -> new FluidConvert(m.getEngine(), m, null));
        convert.factor = 4;
        FluidDispose d1 = dispose();
        FluidDispose d2 = dispose();
        model.connect(m -> {
            source.out.connect(split.in);
            split.out1.connect(d1.in);
            split.out2.connect(convert.in);
            convert.out.connect(d2.in);
        }).run();
        solve(source);
        assertEquals(0.5, d1.currentRate(), EPS);
        assertEquals(1.5, convert.currentRateIn(), EPS);
        assertEquals(6.0, d2.currentRate(), EPS);
    }

    @Test
    void aMergeTakesItsPriorityInputFirstOrItsFractionsOrWhatComes() {
        FluidSource s1 = source(2);
        FluidSource s2 = source(2);
        FluidMerge merge = model.add(m -> new FluidMerge(m.getEngine(), m, null));
        merge.mode = FluidMerge.SPLITMERGE_PRIORITY;
        merge.priorityInput1 = false;
        merge.limitRateOut = true;
        merge.maxRateOut = 3;
        FluidDispose d = dispose();
        model.connect(m -> {
            s1.out.connect(merge.in1);
            s2.out.connect(merge.in2);
            merge.out.connect(d.in);
        }).run();
        solve(merge);
        // input 2 first: all it gives, input 1 the rest of the limit
        assertEquals(2.0, s2.currentRate(), EPS);
        assertEquals(1.0, s1.currentRate(), EPS);
        merge.fraction1 = 1;
        merge.fraction2 = 2;
        refused(() -> merge.set_mode(FluidMerge.SPLITMERGE_PROPORTIONAL));
        solve(merge);
        assertEquals(1.0, s1.currentRate(), EPS);
        assertEquals(2.0, s2.currentRate(), EPS);
        refused(() -> merge.set_mode(FluidMerge.SPLITMERGE_NEUTRAL));
        solve(merge);
        assertEquals(3.0, d.currentRate(), EPS);
    }

    @Test
    void selectBlocksRouteTheFlowThroughTheChosenPort() {
        FluidSource s1 = source(1);
        FluidSource s2 = source(2);
        FluidSelectInput in = model.add(m -> new FluidSelectInput(m.getEngine(), m, null));
        FluidSelectOutput out = model.add(m -> new FluidSelectOutput(m.getEngine(), m, null));
        FluidDispose d1 = dispose();
        FluidDispose d2 = dispose();
        model.connect(m -> {
            s1.out.connect(in.in1);
            s2.out.connect(in.in2);
            in.out.connect(out.in);
            out.out1.connect(d1.in);
            out.out2.connect(d2.in);
        }).run();
        solve(in);
        assertEquals(1.0, d1.currentRate(), EPS);
        assertEquals(0.0, d2.currentRate(), EPS);
        refused(() -> in.select(2));
        refused(() -> out.select(2));
        solve(in);
        assertEquals(0.0, s1.currentRate(), EPS);
        assertEquals(0.0, d1.currentRate(), EPS);
        assertEquals(2.0, d2.currentRate(), EPS);
    }

    @Test
    void anExitHandsTheFlowToItsEnterElsewhere() {
        FluidSource source = source(2);
        FluidExit exit = model.add(m -> new FluidExit(m.getEngine(), m, null));
        FluidEnter enter = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        enter.limitRateOut = true;
        enter.maxRateOut = 0.5;
        FluidDispose d = dispose();
        model.connect(m -> {
            source.out.connect(exit.in);
            exit.connect(enter);
            enter.out.connect(d.in);
        }).run();
        assertTrue(exit.master == enter.master);
        solve(source);
        assertEquals(0.5, exit.currentRate(), EPS);
        assertEquals(0.5, d.currentRate(), EPS);
    }

    @Test
    void anExitGivenAnotherEnterWhileRunningHandsTheFlowThere() {
        FluidSource source = source(2);
        FluidExit exit = model.add(m -> new FluidExit(m.getEngine(), m, null));
        FluidEnter first = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        FluidEnter second = model.add(m -> new FluidEnter(m.getEngine(), m, null));
        FluidDispose d1 = dispose();
        FluidDispose d2 = dispose();
        model.connect(m -> {
            source.out.connect(exit.in);
            exit.connect(first);
            first.out.connect(d1.in);
            second.out.connect(d2.in);
        }).run();
        solve(source);
        assertEquals(2.0, d1.currentRate(), EPS);
        exit.set_fluidEnter(second);
        assertTrue(second.getConnection() == exit && first.getConnection() == null);
        while (runTo(model, 1)) {
            solve(source);
            solve(first);
        }
        assertEquals(0.0, d1.currentRate(), EPS);
        assertEquals(2.0, d2.currentRate(), EPS);
    }
}
