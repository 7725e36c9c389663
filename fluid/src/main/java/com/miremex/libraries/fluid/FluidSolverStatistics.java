package com.miremex.libraries.fluid;

import com.miremex.engine.analysis.StatisticsDiscrete;

import java.io.Serializable;

/**
 * Gathers statistics on the constraint models constructed at model steps during the model run.
 */
public class FluidSolverStatistics implements Serializable {

    /**
     * Set once at construction and only reported by toString().
     */
    private int blockCount;

    // number of constraints in the original problem
    private StatisticsDiscrete originalStats;

    // number of constraints in the simplified problem
    private StatisticsDiscrete simplifiedStats;

    // # of steps where at least one LP was solved
    private int lpCount;

    private static final long serialVersionUID = 1L;

    FluidSolverStatistics(int blockCount) {
        originalStats = new StatisticsDiscrete();
        simplifiedStats = new StatisticsDiscrete();
        lpCount = 0;
        this.blockCount = blockCount;
    }

    /**
     * One sample per step: the number of constraints before simplification.
     */
    void addOriginal(int constraintCount) {
        originalStats.add(constraintCount);
    }

    void addSimplified(int constraintCount) {
        simplifiedStats.add(constraintCount);
        // A step with constraints left after simplification counts as one where an LP was
        // solved.
        if (constraintCount > 0)
            lpCount++;
    }

    @Override
    public String toString() {
        String msg = "";
        msg += "Blocks:\t" + blockCount + "\n";
        msg += "Number of constraints:\n";
        msg += "   Orignal: \t" + (int) originalStats.mean()
                + " [" + (int) originalStats.min()
                + ".." + (int) originalStats.max() + "]\n";
        msg += "   Simplified: \t" + (int) simplifiedStats.mean()
                + " [" + (int) simplifiedStats.min()
                + ".." + (int) simplifiedStats.max() + "]\n";
        msg += "Steps:\n";
        msg += "   Total: \t" + originalStats.count() + "\n";
        // The total is the number of addOriginal() samples; e.g. 25 LP steps out of 200 show as
        // 12%.
        msg += "   With LP: \t" + lpCount + " (" + (int) (100.0 * lpCount / originalStats.count()) + "%)\n";
        return msg;
    }
}
