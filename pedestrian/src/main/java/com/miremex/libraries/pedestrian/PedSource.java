/*
 * Makes pedestrians with an embedded Source whose output feeds an embedded PedEnter, and maps the
 * outer out port to PedEnter's output. Each source hook (interarrival time, new entity) and each
 * enter hook (location line, point and node, diameter, speed, entry callback) forwards to a method
 * of this block, so a model shapes its pedestrians by overriding these methods. The public
 * parameters are copied into the embedded blocks in doCreate, so changes made after creation do
 * not reach them.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Source;

/**
 * Makes pedestrians: its {@link #source} generates the arrivals ({@link #arrivalType}: at a
 * {@link #rate}, every {@link #interarrivalTime()}, or when {@link #inject(int)} is called), and its
 * {@link #enter} puts each new agent on its level as a pedestrian that leaves through {@link #out}.
 */
public class PedSource<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PedConstants.ArrivalType arrivalType;
	/** Arrivals per model time unit (rate arrivals). */
	public double rate;
	public boolean limitArrivals;
	public int maxArrivals;
	/** Where the pedestrians appear (see {@link PedEnter}). */
	public PedConstants.LocationType locationType;

	public Source<T> source;
	public PedEnter<T> enter;
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public PedSource(Engine engine, Agent owner, AgentList<? extends PedSource> population) {
		super(engine, owner, population);
		source = new Source<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double interarrivalTime() {
				return PedSource.this.interarrivalTime();
			}

			@Override
			public Agent newEntity() {
				return newPed();
			}
		};
		enter = new PedEnter<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public TargetLine locationLine(T ped) {
				return PedSource.this.locationLine(ped);
			}

			@Override
			public double locationX(T ped) {
				return PedSource.this.locationX(ped);
			}

			@Override
			public double locationY(T ped) {
				return PedSource.this.locationY(ped);
			}

			@Override
			public AreaNode<?> locationNode(T ped) {
				return PedSource.this.locationNode(ped);
			}

			@Override
			public double diameter(T ped) {
				return PedSource.this.diameter(ped);
			}

			@Override
			public double comfortableSpeed(T ped) {
				return PedSource.this.comfortableSpeed(ped);
			}

			@Override
			public void onEnter(T ped) {
				// A pedestrian that finishes PedEnter is leaving this block, so the enter callback
				// is passed on here as onExit.
				PedSource.this.onExit(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		arrivalType = PedConstants.ArrivalType.RATE;
		rate = 1;
		limitArrivals = false;
		maxArrivals = 1000;
		locationType = PedConstants.LocationType.LINE;
	}

	/** Time between two arrivals (interarrival time arrivals). */
	public double interarrivalTime() {
		// The default is one time unit between arrivals.
		return 1;
	}

	/** Makes the agent of a new pedestrian. */
	public Agent newPed() {
		// The default is a plain Agent; overriding this gives the source model-specific agents.
		return new Agent();
	}

	/**
	 * Location hooks passed through to enter; by default there is no line, the point is (0, 0) and
	 * there is no node.
	 */
	public TargetLine locationLine(T ped) {
		return null;
	}

	public double locationX(T ped) {
		return 0;
	}

	public double locationY(T ped) {
		return 0;
	}

	public AreaNode<?> locationNode(T ped) {
		return null;
	}

	/** Diameter of a new pedestrian, in meters. */
	public double diameter(T ped) {
		return 2 * PedConstants.defaultRadius;
	}

	/** Comfortable speed of a new pedestrian, in meters per second. */
	public double comfortableSpeed(T ped) {
		return 1.2;
	}

	/** Called for each new pedestrian as it leaves. */
	public void onExit(T ped) {
	}

	/** Makes {@code n} pedestrians now (any arrival type). */
	public void inject(int n) {
		source.inject(n);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		source.setParametersToDefaultValues();
		// The pedestrian arrival type is translated into the source's own arrival type.
		source.arrivalType = arrivalType.getSourceType();
		source.rate = rate;
		source.limitArrivals = limitArrivals;
		source.maxArrivals = maxArrivals;
		source.createAsEmbedded();
		enter.setParametersToDefaultValues();
		enter.locationType = locationType;
		enter.createAsEmbedded();
		// Each agent the source makes goes straight into enter, which places it on its level.
		source.out.connect(enter.in);
		out.map(enter.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		source.startAsEmbedded();
		enter.startAsEmbedded();
	}

	/** Number of pedestrians made. */
	public long countPeds() {
		return enter.countPeds();
	}

	@Override
	public String getNameOf(Agent agent) {
		if (agent == source) {
			return "source";
		}
		return agent == enter ? "enter" : super.getNameOf(agent);
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public void onDestroy() {
		// Both embedded blocks are destroyed before the outer block.
		source.onDestroy();
		enter.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		String text = Messages.BlockName.SOURCE.formatMessage(getFullName(), enter.out.count(), source.size(), countPeds())
				+ Messages.BlockName.SOURCE_ARRIVAL.formatMessage(arrivalType.getMessage());
		// The rate is shown only for rate arrivals, and the maximum only when arrivals are
		// limited.
		if (arrivalType == PedConstants.ArrivalType.RATE) {
			text += Messages.BlockName.SOURCE_ARRIVAL_RATE.formatMessage(rate);
		}
		return limitArrivals ? text + Messages.BlockName.SOURCE_MAXIMUM_ARRIVALS.formatMessage(maxArrivals) : text;
	}
}
