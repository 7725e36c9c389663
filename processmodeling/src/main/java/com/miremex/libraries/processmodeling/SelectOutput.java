/*
 * Routes each arriving agent to one of two exits. It does this by embedding one InputBlock and two
 * OutputBlocks and mapping the public in, outT and outF ports onto their ports in doCreate. The
 * embedded input always forwards at once. Its outputBlock override picks outputT or outputF,
 * either by drawing uniform() against probability(agent) or by calling condition(agent). The
 * chosen output then runs onExitTrue or onExitFalse. The blocks must be built in the constructor,
 * created in doCreate before the ports are mapped, and started in doStart.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;

/**
 * Sends each agent arriving at {@link #in} on through {@link #outT} or {@link #outF}: by
 * {@link #probability} (the chance of outT) when {@link #conditionIsProbabilistic}, else by
 * {@link #condition}. The agent passes at once; it is never held here.
 */
public class SelectOutput<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {

	private static final long serialVersionUID = 1L;

	public boolean conditionIsProbabilistic;
	/** Set by callers that change the condition while agents wait; the choice is made on arrival. */
	public boolean choiceIsVolatile;

	public InputBlock<T> input;
	public OutputBlock<T> outputT;
	public OutputBlock<T> outputF;

	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort outT = new FlowchartMappedPort(this);
	public FlowchartMappedPort outF = new FlowchartMappedPort(this);

	public SelectOutput(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
		// The anonymous input never holds an agent. Because forwardImmediatelyToOutput is always
		// true, the exit is chosen in outputBlock at the moment the agent enters, and onEnter is
		// passed on to the block's own hook.
		input = new InputBlock<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean forwardImmediatelyToOutput(T agent, boolean arriving) {
				return true;
			}

			@Override
			public OutputBlock outputBlock(T agent, boolean arriving) {
				// In probabilistic mode a fresh uniform draw is compared with probability(agent).
				// With probability 0.3, a draw of 0.25 sends the agent to outputT and a draw of
				// 0.7 sends it to outputF. In condition mode, the condition's result decides
				// directly.
				boolean toTrue = conditionIsProbabilistic ? uniform() < probability(agent) : condition(agent);
				return toTrue ? outputT : outputF;
			}

			@Override
			public void onEnter(T agent, boolean entered) {
				SelectOutput.this.onEnter(agent);
			}
		};
		outputT = createOutput(true);
		outputF = createOutput(false);
	}

	/**
	 * Both exits come from this one factory. The trueExit flag captured here is the only thing
	 * that decides which of the two exit hooks an exit calls. Each output names input as its
	 * source and passes agents through from it instantly.
	 */
	private OutputBlock<T> createOutput(final boolean trueExit) {
		return new OutputBlock<T>(getEngine(), this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean instantTransmissionFromInput() {
				return true;
			}

			@Override
			public InputBlock inputBlock() {
				return input;
			}

			@Override
			public void onExit(T agent) {
				if (trueExit) {
					onExitTrue(agent);
				} else {
					onExitFalse(agent);
				}
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		conditionIsProbabilistic = _conditionIsProbabilistic_DefaultValue_xjal();
		choiceIsVolatile = _choiceIsVolatile_DefaultValue_xjal();
	}

	public boolean _conditionIsProbabilistic_DefaultValue_xjal() {
		return true;
	}

	public boolean _choiceIsVolatile_DefaultValue_xjal() {
		return false;
	}

	/** The chance that an agent leaves through outT (probabilistic mode). */
	public double probability(T agent) {
		return 0.5;
	}

	/** True sends the agent through outT (condition mode). */
	public boolean condition(T agent) {
		return true;
	}

	public void onEnter(T agent) {
	}

	public void onExitTrue(T agent) {
	}

	public void onExitFalse(T agent) {
	}

	public int count() {
		return input.count();
	}

	@Override
	public InPort getInPort(Port<?, ?> outPort) {
		// Both embedded outputs get their agents from the single embedded input. So asking about
		// either exit's out port returns input.in, and any other port returns null.
		return outPort == outputT.out || outPort == outputF.out ? input.in : null;
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		if (port == outT) {
			return "outT";
		}
		if (port == outF) {
			return "outF";
		}
		return super.getNameOf(port);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		input.createAsEmbedded();
		outputT.createAsEmbedded();
		outputF.createAsEmbedded();
		// The public ports can only be mapped after the embedded blocks have been created just
		// above, because the ports they map to belong to those blocks.
		in.map(input.in);
		outT.map(outputT.out);
		outF.map(outputF.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		input.startAsEmbedded();
		outputT.startAsEmbedded();
		outputF.startAsEmbedded();
	}

	@Override
	public String toString() {
		return getFullName() + ": SelectOutput\n" + Messages.get(Messages.IN_LABEL) + in + "\n"
				+ Messages.get(Messages.OUT_LABEL) + outT + ", " + outF;
	}
}
