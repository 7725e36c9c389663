package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Options for <b>FluidDrain</b> and <b>FluidLink</b> blocks
 * <p> 
 * <code>SPLITMERGE_NEUTRAL</code>: the inputs are sequentially combined in the arbitrary order, the batches are left intact. 
 * Use the neutral mode if the majority of the output batches contain a single fluid type.
 * <code>SPLITMERGE_PROPORTIONAL</code>: each unit of fluid the block outputs is composed of inputs received during the period of time defined by the 
 * <b>Split-merge (if proportional)</b> parameter. Use the proportional mode if each output batch should contain 
 * units of any fluid types as long as those types are represented by the input batches at the moment of output.
 * <code>SPLITMERGE_PRIORITY</code>: the inputs are sorted by batch type and then combined in the specified order, the batches are left intact. 
 * Use the priority mode if the batches should be output to a particular <b>FluidCollect</b> block based on priority 
 * and if these priorities are defined with the <code>batchTypeToPriority()</code> function of <b>FluidDispatch</b> block.
 */
public enum SplitMergeMode {
	/**
	 * There are three constants, so each random() overload below returns each one with probability
	 * 1/3.
	 */
	SPLITMERGE_NEUTRAL, SPLITMERGE_PROPORTIONAL, SPLITMERGE_PRIORITY;
	
	/**
	 * Selects random value from <code>SplitMergeMode</code> with equal probability, using stream 0 of this agent
	 */
	public static SplitMergeMode random(Agent a) {
		// Draws come from the agent's stream 0, so they affect the rest of that agent's random
		// sequence.
		return a.randomFrom(SplitMergeMode.class);
	}
	
	/**
	 * Selects random value from <code>SplitMergeMode</code> with equal probability, using stream 0 of the experiment
	 */
	public static SplitMergeMode random(Experiment<?> e) {
		// Draws come from the experiment's stream 0 rather than any agent's stream.
		return e.randomFrom(SplitMergeMode.class);
	}
	
	/**
	 * Selects random value from <code>SplitMergeMode</code> with equal probability, using the random stream given as a parameter
	 */
	public static SplitMergeMode random(Random stream) {
		// Reproducible results depend only on the stream the caller passes in.
		return Utilities.randomFrom(SplitMergeMode.class, stream);
	}
}
