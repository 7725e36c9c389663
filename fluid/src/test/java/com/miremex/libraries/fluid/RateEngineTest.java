package com.miremex.libraries.fluid;

import static com.miremex.libraries.fluid.FluidTestSupport.refused;
import static com.miremex.libraries.fluid.FluidTestSupport.simplify;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_EQ_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_LEQ_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_LEQ_R2_PROP;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_PLUS_R2_EQ_R3;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_PROP_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R_EQ_0;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R_LE_MAX;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.junit.jupiter.api.Test;

/** The rate engine behind the licence check: rate nodes, constraint reduction and LP rows. */
class RateEngineTest {

    private static RateNode[] nodes(int n) {
        RateNode[] nodes = new RateNode[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = new RateNode(i);
            nodes[i].reset();
        }
        return nodes;
    }

    private static RateConstraint c(RateConstraint.RateConstraintType type, int r1, int r2, int r3, double bound, double k1, double k2) {
        return new RateConstraint(type, r1, r2, r3, bound, k1, k2);
    }

    @Test
    void theGroupBuildsItsConstraintsAndEverySolveIsRefusedByTheLicenceCheck() {
        FluidTestSupport.Model model = new FluidTestSupport.Model();
        FluidSource source = model.add(m -> new FluidSource(m.getEngine(), m, null));
        FluidDispose dispose = model.add(m -> new FluidDispose(m.getEngine(), m, null));
        source.rate = 2;
        model.connect(m -> source.out.connect(dispose.in)).run();
        assertEquals(0.0, model.time());
        assertTrue(dispose.isSolverReady());
        assertEquals("0: r0 <= 2.0\n", source.allConstraintsToString());
        // any change of the rates asks for a solve, which is refused again
        refused(() -> source.set_rate(3));
        assertEquals("0: r0 <= 3.0\n", source.allConstraintsToString());
        assertEquals(0.0, dispose.currentRate());
    }

    @Test
    void equalitiesMergeNodesAndTheTightestBoundFixesALoneSet() {
        RateNode[] n = nodes(3);
        List<RateConstraint> left = simplify(List.of(c(R1_EQ_R2, 0, 1, 0, 0, 0, 0), c(R_LE_MAX, 1, 0, 0, 5, 0, 0),
                c(R_LE_MAX, 0, 0, 0, 3, 0, 0), c(R_EQ_0, 2, 0, 0, 0, 0, 0)), n);
        assertTrue(left.isEmpty(), left.toString());
        assertEquals(n[0].find(), n[1].find());
        assertEquals(3.0, n[1].getValue());
        assertEquals(0.0, n[2].getValue());
    }

    @Test
    void zerosSpreadThroughSumsAndInequalities() {
        // r0 + r1 = r2 with r1 = 0 leaves r0 = r2; r3 <= r4 with r4 = 0 fixes r3 at 0; a sum of
        // zero fixes both addends
        RateNode[] n = nodes(8);
        List<RateConstraint> left = simplify(List.of(c(R1_PLUS_R2_EQ_R3, 0, 1, 2, 0, 0, 0), c(R_EQ_0, 1, 0, 0, 0, 0, 0),
                c(R1_LEQ_R2, 3, 4, 0, 0, 0, 0), c(R_LE_MAX, 4, 0, 0, 0, 0, 0),
                c(R1_PLUS_R2_EQ_R3, 5, 6, 7, 0, 0, 0), c(R_EQ_0, 7, 0, 0, 0, 0, 0)), n);
        assertTrue(left.isEmpty(), left.toString());
        assertEquals(n[0].find(), n[2].find());
        assertEquals(-1.0, n[0].getValue());
        assertEquals(0.0, n[3].getValue());
        assertEquals(0.0, n[5].getValue());
        assertEquals(0.0, n[6].getValue());
    }

    @Test
    void aFixedRightSideTurnsInequalitiesIntoBoundsScaledByTheirFractions() {
        // r0 * 2 <= r1 * 1 with r1 at its bound 4 gives r0 <= 2; r2 <= r1 gives r2 <= 4
        RateNode[] n = nodes(3);
        List<RateConstraint> left = simplify(List.of(c(R1_LEQ_R2_PROP, 0, 1, 0, 0, 2, 1), c(R_LE_MAX, 1, 0, 0, 4, 0, 0),
                c(R1_LEQ_R2, 2, 1, 0, 0, 0, 0)), n);
        assertTrue(left.isEmpty(), left.toString());
        assertEquals(2.0, n[0].getValue());
        assertEquals(4.0, n[1].getValue());
        assertEquals(4.0, n[2].getValue());
    }

    @Test
    void proportionsStayForTheSolverOnceAndEqualFractionsBecomeEqualities() {
        RateNode[] n = nodes(4);
        List<RateConstraint> left = simplify(List.of(c(R1_PROP_R2, 0, 1, 0, 0, 1, 3), c(R1_PROP_R2, 0, 1, 0, 0, 1, 3),
                c(R1_PROP_R2, 2, 3, 0, 0, 2, 2)), n);
        assertEquals(1, left.size(), left.toString());
        assertEquals("r0/1.0 = r1/3.0", left.get(0).toString());
        assertEquals(n[2].find(), n[3].find());
    }

    @Test
    void nodeSetsKeepOneValueTheSmallerMaximumAndTheHigherPriority() {
        RateNode[] n = nodes(3);
        n[0].priority = 3;
        n[0].reset();
        n[0].setMaxValue(5);
        n[1].setMaxValue(2);
        n[1].setValue(1);
        n[0].merge(n[1]);
        assertEquals(1.0, n[0].getValue());
        assertEquals(2.0, n[0].getMaxValue());
        assertEquals(3, n[1].find().lpValue);
        assertThrows(RuntimeException.class, () -> n[0].setMaxValue(4));
        n[2].setValue(7);
        assertThrows(RuntimeException.class, () -> n[2].merge(n[0]));
        // rates below the tolerance are taken as zero
        RateNode tiny = nodes(1)[0];
        tiny.setValue(1e-12);
        assertEquals(0.0, tiny.getValue());
        // and setting the same rate again is no conflict
        tiny.setValue(1e-12);
        assertEquals(0.0, tiny.getValue());
    }

    @Test
    void constraintsBecomeRowsOverTheOpenRates() {
        RateNode[] n = nodes(3);
        n[0].lpIndex = 0;
        n[1].lpIndex = 2;
        n[2].lpIndex = 1;
        LinearConstraint sum = c(R1_PLUS_R2_EQ_R3, 0, 1, 2, 0, 0, 0).toLinearConstraint(n, 3);
        assertArrayEquals(new double[] {1, -1, 1}, sum.getCoefficients().toArray());
        assertEquals(Relationship.EQ, sum.getRelationship());
        LinearConstraint prop = c(R1_PROP_R2, 0, 2, 0, 0, 2, 4).toLinearConstraint(n, 3);
        assertArrayEquals(new double[] {0.5, -0.25, 0}, prop.getCoefficients().toArray());
        LinearConstraint leqProp = c(R1_LEQ_R2_PROP, 0, 2, 0, 0, 2, 4).toLinearConstraint(n, 3);
        assertArrayEquals(new double[] {2, -4, 0}, leqProp.getCoefficients().toArray());
        assertEquals(Relationship.LEQ, leqProp.getRelationship());
        assertThrows(RuntimeException.class, () -> c(R1_LEQ_R2, 1, 1, 0, 0, 0, 0).toLinearConstraint(n, 3));
    }
}
