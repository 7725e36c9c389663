package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.QueuePath;
import com.miremex.engine.markup.ServicePoint;
import com.miremex.engine.markup.ServiceWLine;
import com.miremex.libraries.processmodeling.Delay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service with queues ({@link #service}: its queue paths and service points). Each pedestrian
 * joins a queue ({@link #queueChoicePolicy}: the shortest, the closest, or {@link #queue(Agent)}),
 * walks to its place in line and stands there, moving up as the line moves; the first in a line
 * goes to a free service point when there is one, is served for {@link #delayTime(Agent)} seconds
 * and leaves through {@link #out}.
 */
public class PedService<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public ServiceWLine<?> service;
	public PedConstants.QueueChoicePolicy queueChoicePolicy;

	/** Walks each pedestrian to its place in line. */
	public PedGoTo_xjal<T> goToQueue;
	/** Holds the pedestrians standing in line. */
	public Delay<T> queueBlock;
	/** Walks the first in line to its service point. */
	public PedGoTo_xjal<T> goToService;
	/** Holds the pedestrians being served. */
	public Delay<T> serviceBlock;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	private final List<Line> lines = new ArrayList<>();
	private final Map<Agent, Line> lineOf = new LinkedHashMap<>();
	private final Map<Agent, PedAreaPlacement<PointArea>> places = new LinkedHashMap<>();
	private final Map<Agent, PedQueueSfmElement> standing = new LinkedHashMap<>();
	private final Map<ServicePoint, Agent> servedAt = new LinkedHashMap<>();
	private final Map<Agent, ServicePoint> pointOf = new LinkedHashMap<>();

	/** The pedestrians of one queue, the first in line first. */
	private class Line {
		final PedQueuePath path;
		final List<Agent> peds = new ArrayList<>();

		Line(PedQueuePath path) {
			this.path = path;
		}

		/** Where the i-th in line stands: i places back from the queue's front, in meters. */
		double distance(int i) {
			return i * (2 * PedConstants.defaultRadius + PedConstants.minGap);
		}
	}

	public PedService(Engine engine, Agent owner, AgentList<? extends PedService> population) {
		super(engine, owner, population);
		goToQueue = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped) {
				joinLine(ped);
			}

			@Override
			public PedAreaPlacement target(T ped) {
				return places.get(ped);
			}
		};
		queueBlock = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped, double delayTime) {
				standInLine(ped);
			}
		};
		goToService = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public PedAreaPlacement target(T ped) {
				ServicePoint point = pointOf.get(ped);
				PedLevel_xjal level = PedAgentAccess.getPedLevel(ped);
				Point p = new Point(point.getX(), point.getY());
				return new PedAreaPlacement<>(new PointArea(level, p), p, 0.25);
			}
		};
		serviceBlock = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double delayTime(T ped) {
				return toModelTime(PedService.this.delayTime(ped), SECOND);
			}

			@Override
			public void onAtExit(T ped) {
				servedAt.remove(pointOf.remove(ped));
				serveNext();
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		queueChoicePolicy = PedConstants.QueueChoicePolicy.SHORTEST_QUEUE;
	}

	/** Seconds a pedestrian is served. */
	public double delayTime(T ped) {
		return 5;
	}

	/** The index of the queue the pedestrian joins (custom queue choice). */
	public int queue(T ped) {
		return 0;
	}

	private List<Line> lines() {
		if (lines.isEmpty()) {
			if (service == null || service.getQueues().isEmpty()) {
				error(Messages.ValidationMessage.QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES.formatMessage(getFullName()));
			}
			for (QueuePath queue : service.getQueues()) {
				lines.add(new Line(getSettings().getLocations().getQueuePath(queue)));
			}
		}
		return lines;
	}

	/** The queue the pedestrian joins. */
	@SuppressWarnings("unchecked")
	private Line chooseLine(Agent ped) {
		List<Line> all = lines();
		switch (queueChoicePolicy) {
			case CUSTOM:
				return all.get(queue((T) ped));
			case CLOSEST_QUEUE:
				Line closest = null;
				double best = Double.POSITIVE_INFINITY;
				Point here = PedAgentAccess.getPosition(ped);
				for (Line line : all) {
					double d = line.path.pointAt(line.distance(line.peds.size())).distance(here);
					if (d < best) {
						best = d;
						closest = line;
					}
				}
				return closest;
			default:
				Line shortest = all.get(0);
				for (Line line : all) {
					if (line.peds.size() < shortest.peds.size()) {
						shortest = line;
					}
				}
				return shortest;
		}
	}

	/** The pedestrian joins the end of a line and walks to its place. */
	private void joinLine(T ped) {
		Line line = chooseLine(ped);
		line.peds.add(ped);
		lineOf.put(ped, line);
		Point p = line.path.pointAt(line.distance(line.peds.size() - 1));
		places.put(ped, new PedAreaPlacement<>(new PointArea(PedAgentAccess.getPedLevel(ped), p), p, 0.25));
	}

	private void standInLine(T ped) {
		PedAreaPlacement<PointArea> place = places.get(ped);
		PedQueueSfmElement element = new PedQueueSfmElement(0, PedAgentAccess.getComfortableSpeed2(ped), place);
		standing.put(ped, element);
		PedAgentAccess.setNavigationTarget(ped, element);
		serveNext();
	}

	/** The first in each line who stands at its place goes to a free service point, if there is one. */
	private void serveNext() {
		for (Line line : lines()) {
			if (line.peds.isEmpty() || !standing.containsKey(line.peds.get(0))) {
				continue;
			}
			ServicePoint free = null;
			for (ServicePoint point : service.getServicePoints()) {
				if (!servedAt.containsKey(point)) {
					free = point;
					break;
				}
			}
			if (free == null) {
				return;
			}
			Agent first = line.peds.remove(0);
			servedAt.put(free, first);
			pointOf.put(first, free);
			leaveLine(first, line);
		}
	}

	/** The pedestrian leaves its line (after the event under way), and the others move up. */
	private void leaveLine(Agent ped, Line line) {
		lineOf.remove(ped);
		places.remove(ped);
		PedAgentAccess.setNavigationOrigin(ped, standing.remove(ped));
		for (int i = 0; i < line.peds.size(); i++) {
			places.get(line.peds.get(i)).getArea().getPoint().setLocation(line.path.pointAt(line.distance(i)));
		}
		new DynamicEvent(this, 0, false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				queueBlock.stopDelay(ped);
			}
		};
	}

	/** Pedestrians in line (walking to their place or standing in it). */
	public int queueSize() {
		int size = 0;
		for (Line line : lines) {
			size += line.peds.size();
		}
		return size;
	}

	/** Pedestrians in line in the queue of this index. */
	public int queueSize(int index) {
		return lines().get(index).peds.size();
	}

	public long countPeds() {
		return serviceBlock.out.count();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		for (PedGoTo_xjal<T> goTo : List.of(goToQueue, goToService)) {
			goTo.setParametersToDefaultValues();
			goTo.createAsEmbedded();
		}
		queueBlock.setParametersToDefaultValues();
		queueBlock.type = Delay.MANUAL;
		queueBlock.maximumCapacity = true;
		queueBlock.createAsEmbedded();
		serviceBlock.setParametersToDefaultValues();
		serviceBlock.maximumCapacity = true;
		serviceBlock.createAsEmbedded();
		in.map(goToQueue.in);
		goToQueue.out.connect(queueBlock.in);
		queueBlock.out.connect(goToService.in);
		goToService.out.connect(serviceBlock.in);
		out.map(serviceBlock.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		for (Agent block : List.of(goToQueue, queueBlock, goToService, serviceBlock)) {
			block.startAsEmbedded();
		}
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public void onDestroy() {
		for (Agent block : List.of(goToQueue, queueBlock, goToService, serviceBlock)) {
			block.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.SERVICE.formatMessage(getFullName(), goToQueue.in.count(), serviceBlock.out.count(), 0,
				queueSize() + serviceBlock.size(), service, queueChoicePolicy.getMessage());
	}
}
