package com.miremex.libraries.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * The licence check refuses every solve on the stand-in engine, so the tests begin behind it: they
 * let a group build its rates and constraints up to the refused solve, and then do what
 * {@link FluidBlock#solveRates} does after the check, through the master's own members.
 */
final class FluidTestSupport {

    private FluidTestSupport() {
    }

    /** A root agent holding the blocks of a test: they are created, connected and started with it. */
    static final class Model extends Agent {
        final List<Agent> blocks = new ArrayList<>();
        private Consumer<Model> connections = m -> { };

        Model() {
            super(new Engine(1), null, null);
        }

        <B extends Agent> B add(java.util.function.Function<Model, B> make) {
            B block = make.apply(this);
            block.setParametersToDefaultValues();
            blocks.add(block);
            return block;
        }

        Model connect(Consumer<Model> connections) {
            this.connections = connections;
            return this;
        }

        @Override
        public void doCreate() {
            for (Agent b : blocks) {
                b.createAsEmbedded();
            }
            connections.accept(this);
        }

        @Override
        public void doStart() {
            for (Agent b : blocks) {
                b.startAsEmbedded();
            }
        }

        /** Starts the model and runs it to its first solve, which the check refuses. */
        Model run() {
            getEngine().start(this);
            assertEquals(true, runTo(this, Double.POSITIVE_INFINITY), "the first solve is refused");
            return this;
        }
    }

    /**
     * Runs {@code action}, which must end in the licence check's refusal; the check's own failing
     * lookup of the engine flag prints its trace, which is kept out of the test output.
     */
    static RuntimeException refused(Runnable action) {
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            action.run();
        } catch (RuntimeException e) {
            assertRefusal(e);
            return e;
        } finally {
            System.setErr(err);
        }
        return fail("the licence check did not refuse");
    }

    private static void assertRefusal(RuntimeException e) {
        StackTraceElement top = e.getStackTrace()[0];
        if (!top.getClassName().equals(FluidChecks.class.getName())) {
            throw e;
        }
    }

    /**
     * Runs the model's engine to {@code time} (it pauses there); true if an event ended at the
     * licence check's refusal first (the rest of that event's action is not run). The engine goes
     * on from there.
     */
    static boolean runTo(Model model, double time) {
        Engine engine = model.getEngine();
        Engine.Event pause = engine.schedule(time, engine::pause);
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            engine.run();
            return false;
        } catch (RuntimeException e) {
            assertRefusal(e);
            pause.cancel();
            return true;
        } finally {
            System.setErr(err);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(FluidBlock block, String name) {
        try {
            Field f = FluidBlock.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(block);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The simplifier of the rate engine, as the solve calls it. */
    @SuppressWarnings("unchecked")
    static List<RateConstraint> simplify(List<RateConstraint> constraints, RateNode[] nodes) {
        try {
            Method m = FluidBlock.class.getDeclaredMethod("solveConstraints", ArrayList.class, RateNode[].class);
            m.setAccessible(true);
            return (List<RateConstraint>) m.invoke(null, new ArrayList<>(constraints), nodes);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new AssertionError(e);
        }
    }

    static RateNode[] rateNodes(FluidBlock block) {
        return field(block.master, "rateVariables");
    }

    static List<RateConstraint> constraints(FluidBlock block) {
        return field(block.master, "constraints");
    }

    /**
     * What the master's solveRates does behind the check: nothing before the group is initialized;
     * then slaves prepare, nodes reset, constraints simplify, the open rates go through the simplex
     * solver, and the slaves read the results.
     */
    static void solve(FluidBlock block) {
        if (!block.isSolverReady()) {
            return;
        }
        FluidBlock master = block.master;
        List<FluidBlock> slaves = field(master, "slaves");
        RateNode[] nodes = rateNodes(master);
        for (FluidBlock b : slaves) {
            b.beforeSolve();
        }
        for (RateNode r : nodes) {
            r.reset();
        }
        List<RateConstraint> simplified = simplify(constraints(master), nodes);
        int open = 0;
        for (RateNode r : nodes) {
            if (r.getValue() < 0 && r.find() == r) {
                r.lpIndex = open++;
            }
        }
        if (open > 0) {
            double[] coeffs = new double[open];
            for (RateNode r : nodes) {
                if (r.lpIndex >= 0) {
                    coeffs[r.lpIndex] = r.lpValue;
                }
            }
            List<LinearConstraint> rows = new ArrayList<>();
            for (RateConstraint c : simplified) {
                rows.add(c.toLinearConstraint(nodes, open));
            }
            PointValuePair s = new SimplexSolver().optimize(new LinearObjectiveFunction(coeffs, 0),
                    new LinearConstraintSet(rows), GoalType.MAXIMIZE, new NonNegativeConstraint(true));
            for (RateNode r : nodes) {
                if (r.lpIndex >= 0) {
                    r.setValue(s.getPoint()[r.lpIndex]);
                }
            }
        }
        for (FluidBlock b : slaves) {
            b.afterSolve();
        }
    }

    /**
     * Runs to {@code time}, solving behind the check wherever an event's solve is refused; the
     * rest of such an event's action is not run.
     */
    static void runSolving(Model model, FluidBlock group, double time) {
        while (runTo(model, time)) {
            solve(group);
        }
    }
}
