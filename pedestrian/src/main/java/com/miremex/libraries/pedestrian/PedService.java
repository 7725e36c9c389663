/*
 * Runs a queue-and-service process as four embedded blocks chained in doCreate: goToQueue walks a
 * pedestrian to its entry placement, queueBlock, a manual delay, holds it standing in line,
 * goToService walks it to its service point and serviceBlock holds it for the service time. Lines
 * are built on first use from the service markup, and maps keyed by agent carry each pedestrian's
 * state between the stages. serveNext is the single place where the first in a line is taken out:
 * it books a free point and ends that pedestrian's manual delay. serveNext runs again whenever
 * someone stands in line, a service ends or a serpentine step runs.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.QueuePath;
import com.miremex.engine.markup.QueueSerpentine;
import com.miremex.engine.markup.ServicePoint;
import com.miremex.engine.markup.ServiceWLine;
import com.miremex.libraries.processmodeling.Delay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A service with queues ({@link #service}: its queue paths or serpentines, and service points). Each
 * pedestrian joins a queue ({@link #queueChoicePolicy}: the shortest, the closest, or
 * {@link #queue(Agent)}). In a queue path it walks to its place in line and stands there, moving up
 * as the line moves; at a serpentine it walks to the serpentine's start and is moved along it to its
 * place at its comfortable speed, each time step. The first in a line goes to a free service point
 * when there is one, is served for {@link #delayTime(Agent)} seconds and leaves through {@link #out}.
 * Of a group whose service behaviour is not individual serving, only the first member to come is
 * served: the others stand in line behind it, or wait in the service's group waiting area, and
 * leave with it when its service ends.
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

	/**
	 * Built once by lines(), queue paths first and then serpentines, so a custom queue index
	 * counts the queue paths first.
	 */
	private final List<Line> lines = new ArrayList<>();
	/**
	 * The line each pedestrian is counted in, from joining until leaveLine; members sent to the
	 * group waiting area have no entry.
	 */
	private final Map<Agent, Line> lineOf = new LinkedHashMap<>();
	/**
	 * Placements of the places on queue paths; leaveLine moves their points when the line moves
	 * up, and the same objects are held in entries and by the standing element.
	 */
	private final Map<Agent, PedAreaPlacement<PointArea>> places = new LinkedHashMap<>();
	/**
	 * What goToQueue walks each pedestrian to: its place, the serpentine's start line, or a point
	 * of the waiting area.
	 */
	private final Map<Agent, PedAreaPlacement<?>> entries = new LinkedHashMap<>();
	/**
	 * The navigation element of each pedestrian standing in queueBlock; an entry here means the
	 * pedestrian has arrived.
	 */
	private final Map<Agent, PedPathElement> standing = new LinkedHashMap<>();
	/** Meters from its serpentine's start to each pedestrian moved along it. */
	private final Map<Agent, Double> offsets = new LinkedHashMap<>();
	/**
	 * servedAt and pointOf are kept in step; a service point is free exactly when it has no entry
	 * in servedAt.
	 */
	private final Map<ServicePoint, Agent> servedAt = new LinkedHashMap<>();
	private final Map<Agent, ServicePoint> pointOf = new LinkedHashMap<>();
	/** The member served for each group whose others wait for it, and those others. */
	private final Map<PedGroup, Agent> servedOf = new LinkedHashMap<>();
	/**
	 * Members that wait for the served member of their group; in serviceBlock they get a zero
	 * delay.
	 */
	private final Map<Agent, PedGroup> waitingFor = new LinkedHashMap<>();
	/**
	 * Members released while still walking to the queue; standInLine makes them leave as soon as
	 * they arrive.
	 */
	private final Set<Agent> released = new HashSet<>();
	private FlowCounterListener stepListener;

	/** The pedestrians of one queue, the first in line first. */
	private class Line {
		/** A queue path, or null for a serpentine. */
		final PedQueuePath path;
		final SerpentinePath serpentine;
		final List<Agent> peds = new ArrayList<>();

		Line(PedQueuePath path, SerpentinePath serpentine) {
			this.path = path;
			this.serpentine = serpentine;
		}

		/** Where the i-th in line stands: i places back from the queue's front, in meters. */
		double distance(int i) {
			// Each pedestrian takes one diameter plus the gap; if that came to 0.6 m, the third in
			// line (i = 2) would stand 1.2 m back.
			return i * (2 * PedConstants.defaultRadius + PedConstants.minGap);
		}

		/** Meters from the serpentine's start to the i-th place. */
		double offset(int i) {
			// Serpentine places are counted back from the path's end: for a 10 m path and 0.6 m
			// spacing, place 0 is at 10 m and place 2 at 8.8 m, and places further back than the
			// path length are clamped to its start, 0.
			return Math.max(0, serpentine.getPath().length(LengthUnits.METER) - distance(i));
		}

		Point place(int i) {
			if (serpentine == null) {
				return path.pointAt(distance(i));
			}
			return serpentine.getPath().getPointAtOffset(offset(i), LengthUnits.METER, new Point());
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
				return entries.get(ped);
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
				// a member that waited for the one served leaves from where it stands
				Point p = point == null ? new Point(PedAgentAccess.getPosition(ped)) : new Point(point.getX(), point.getY());
				return new PedAreaPlacement<>(new PointArea(level, p), p, 0.25);
			}
		};
		serviceBlock = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double delayTime(T ped) {
				// Waiting members pass with no delay, so they leave right after the served member;
				// the service seconds are converted to model time.
				return waitingFor.containsKey(ped) ? 0 : toModelTime(PedService.this.delayTime(ped), SECOND);
			}

			@Override
			public void onAtExit(T ped) {
				// A waiting member held no service point, so nothing is freed and no one else is
				// called.
				if (waitingFor.remove(ped) != null) {
					return;
				}
				// The point is freed before serveNext runs, so it can go to the next in line.
				servedAt.remove(pointOf.remove(ped));
				releaseGroup(ped);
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

	/**
	 * An empty list means the lines are not built yet. The step listener is registered only when
	 * there is a serpentine, and onDestroy removes it.
	 */
	private List<Line> lines() {
		if (lines.isEmpty()) {
			if (service == null || service.getQueues().isEmpty() && service.getSerpentines().isEmpty()) {
				error(Messages.ValidationMessage.QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES.formatMessage(getFullName()));
			}
			for (QueuePath queue : service.getQueues()) {
				lines.add(new Line(getSettings().getLocations().getQueuePath(queue), null));
			}
			for (QueueSerpentine serpentine : service.getSerpentines()) {
				lines.add(new Line(null, getSettings().getLocations().getQueuePath(serpentine)));
			}
			if (!service.getSerpentines().isEmpty()) {
				stepListener = this::moveAlongSerpentines;
				getSettings().addListener(stepListener);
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
				// An index outside the list of lines makes get throw.
				return all.get(queue((T) ped));
			case CLOSEST_QUEUE:
				Line closest = null;
				double best = Double.POSITIVE_INFINITY;
				Point here = PedAgentAccess.getPosition(ped);
				for (Line line : all) {
					// Measures the distance to the place the pedestrian would take, the next place
					// at the end of the line, not to the front of the line.
					double d = line.place(line.peds.size()).distance(here);
					if (d < best) {
						best = d;
						closest = line;
					}
				}
				return closest;
			default:
				// Shortest by number of pedestrians, with ties going to the earlier line: sizes 3,
				// 1, 1 give the second line.
				Line shortest = all.get(0);
				for (Line line : all) {
					if (line.peds.size() < shortest.peds.size()) {
						shortest = line;
					}
				}
				return shortest;
		}
	}

	/**
	 * The pedestrian joins the end of a line and walks to its place, or to the serpentine's start; a
	 * member of a group whose others wait for one member goes to that member's line, or to the group
	 * waiting area.
	 */
	private void joinLine(T ped) {
		PedGroup group = PedAgentAccess.getGroup(ped);
		Line line = null;
		// Pedestrians with no group, and groups served individually, each queue on their own.
		if (group != null && group.getServiceGroupBehavior() != PedConstants.ServiceGroupBehaviorType.INDIVIDUAL_SERVING) {
			Agent served = servedOf.get(group);
			// The first member to arrive becomes the served one and joins a line like any other
			// pedestrian.
			if (served == null) {
				servedOf.put(group, ped);
			} else if (group.getServiceGroupBehavior() == PedConstants.ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA) {
				// Members that wait in the area never enter a Line; they only get an entry
				// placement at a random point of the waiting area.
				waitingFor.put(ped, group);
				if (service.getGroupWaitingArea() == null) {
					error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("groupWaitingArea"));
				}
				PedArea area = getSettings().getAreaNodeController(service.getGroupWaitingArea()).getLocation();
				entries.put(ped, new PedAreaPlacement<>(area, area.getRandomPoint(getSettings()), 0.25));
				return;
			} else {
				waitingFor.put(ped, group);
				// Other members queue in the served member's line; if the served member has
				// already left its line, this gives null and a line is chosen as usual.
				line = lineOf.get(served);
			}
		}
		if (line == null) {
			line = chooseLine(ped);
		}
		line.peds.add(ped);
		lineOf.put(ped, line);
		// At a serpentine a pedestrian walks only to its start line; moveAlongSerpentines then
		// carries it to its place.
		if (line.serpentine != null) {
			Point start = new Point(line.serpentine.getStartPoint());
			entries.put(ped, new PedAreaPlacement<>(line.serpentine.getStartLine(), start, 0.25));
			return;
		}
		// The new pedestrian has the last index, so its place is taken from the line's current
		// length.
		Point p = line.place(line.peds.size() - 1);
		PedAreaPlacement<PointArea> place = new PedAreaPlacement<>(new PointArea(PedAgentAccess.getPedLevel(ped), p), p, 0.25);
		places.put(ped, place);
		entries.put(ped, place);
	}

	private void standInLine(T ped) {
		Line line = lineOf.get(ped);
		PedPathElement element;
		if (line == null) {
			// No line: a member of the waiting area just waits at its area point.
			element = new PedWaitElement(entries.get(ped), 0, 0, 0, false);
		} else if (line.serpentine != null) {
			element = new PedQueuePmElement(line.serpentine, entries.get(ped), new PedAreaPlacement<>(line.serpentine.getEndLine(),
					new Point(line.serpentine.getEndPoint()), 0.25));
			// Offset 0: from the next step on, the pedestrian is moved along the serpentine from
			// its start.
			offsets.put(ped, 0.0);
		} else {
			element = new PedQueueSfmElement(0, PedAgentAccess.getComfortableSpeed(ped), places.get(ped));
		}
		standing.put(ped, element);
		PedAgentAccess.setNavigationTarget(ped, element);
		// A member released while it was walking leaves as soon as it stands: it is taken out of
		// its line, if it has one, and its delay is ended.
		if (released.remove(ped)) {
			if (line != null) {
				line.peds.remove(ped);
			}
			leaveLine(ped, line);
		}
		// A pedestrian that has just arrived may be the first in its line, or may complete the
		// line's front.
		serveNext();
	}

	/**
	 * Each time step, the pedestrians at serpentines move along them towards their places at their
	 * comfortable speed.
	 */
	private void moveAlongSerpentines() {
		double step = getSettings().timeStep;
		for (Line line : lines) {
			if (line.serpentine == null) {
				continue;
			}
			for (int i = 0; i < line.peds.size(); i++) {
				Agent ped = line.peds.get(i);
				Double offset = offsets.get(ped);
				if (offset == null) {
					continue;
				}
				// Advances by speed times step but never past the pedestrian's own place: at 1.2
				// m/s and a 0.1 s step it moves 0.12 m, stopping at offset(i), which moves forward
				// as those ahead leave.
				offset = Math.min(line.offset(i), offset + PedAgentAccess.getComfortableSpeed(ped) * step);
				offsets.put(ped, offset);
				Point p = line.serpentine.getPath().getPointAtOffset(offset, LengthUnits.METER, new Point());
				PedExtension extension = PedExtension.findExtension(ped);
				// The position comes from the offset along the path alone, and the velocity is
				// zeroed to match it.
				extension.setPosition(p.x, p.y);
				extension.getVelocityVector().set(0, 0);
			}
		}
		serveNext();
	}

	/** True if the pedestrian stands at its place (at a serpentine: has been moved there). */
	private boolean atPlace(Agent ped, Line line) {
		if (!standing.containsKey(ped)) {
			return false;
		}
		// At a serpentine only having reached the front place counts, with a small tolerance for
		// rounding.
		return line.serpentine == null || offsets.get(ped) >= line.offset(0) - 1e-9;
	}

	/** The first in each line, while it stands at its place, goes to a free service point, if there is one. */
	private void serveNext() {
		for (Line line : lines()) {
			// Loops so that several pedestrians at a line's front can be served in one call while
			// points are free; a waiting member at the front keeps the line from being served.
			while (!line.peds.isEmpty() && atPlace(line.peds.get(0), line) && !waitingFor.containsKey(line.peds.get(0))) {
				ServicePoint free = null;
				for (ServicePoint point : service.getServicePoints()) {
					if (!servedAt.containsKey(point)) {
						free = point;
						break;
					}
				}
				// With no free point no line can be served, so the whole call ends.
				if (free == null) {
					return;
				}
				Agent first = line.peds.remove(0);
				servedAt.put(free, first);
				pointOf.put(first, free);
				// leaveLine ends the pedestrian's manual delay, which sends it on to goToService.
				leaveLine(first, line);
			}
		}
	}

	/**
	 * The members that waited for the one served leave with it: those standing leave their line or
	 * area; those still on their way leave when they come.
	 */
	private void releaseGroup(Agent served) {
		PedGroup group = PedAgentAccess.getGroup(served);
		// Only the served member releases its group; for any other pedestrian nothing happens.
		if (group == null || servedOf.get(group) != served) {
			return;
		}
		servedOf.remove(group);
		for (Agent ped : new ArrayList<>(waitingFor.keySet())) {
			if (waitingFor.get(ped) == group) {
				// Members still walking are not in queueBlock yet, so they are marked and leave in
				// standInLine instead.
				if (standing.containsKey(ped)) {
					Line line = lineOf.get(ped);
					if (line != null) {
						line.peds.remove(ped);
					}
					leaveLine(ped, line);
				} else {
					released.add(ped);
				}
			}
		}
	}

	/** The pedestrian leaves its line or waiting area (after the event under way), and the others move up. */
	private void leaveLine(Agent ped, Line line) {
		// Clears every per-pedestrian state of the queue stage; the navigation element passed on
		// is null if the pedestrian never stood.
		lineOf.remove(ped);
		places.remove(ped);
		entries.remove(ped);
		offsets.remove(ped);
		PedAgentAccess.removeNavigationElement(ped, standing.remove(ped));
		// Only queue paths move up: each remaining pedestrian's place point is set to its new
		// index, so the one that was second takes the front place; serpentine places follow from
		// the index at the next step.
		for (int i = 0; line != null && line.serpentine == null && i < line.peds.size(); i++) {
			places.get(line.peds.get(i)).getArea().getPoint().setLocation(line.place(i));
		}
		// The delay is ended in a zero-time event, so it runs after the event under way, for
		// example after the queueBlock entry that called standInLine.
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
		// Reads the lines without building them, so the result is 0 before the first pedestrian
		// has joined.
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

	@Override
	public void doCreate() {
		super.doCreate();
		for (PedGoTo_xjal<T> goTo : List.of(goToQueue, goToService)) {
			goTo.setParametersToDefaultValues();
			goTo.createAsEmbedded();
		}
		queueBlock.setParametersToDefaultValues();
		// A manual delay with no capacity limit: pedestrians stay in line until leaveLine stops
		// their delay.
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
		// Set only if lines() found a serpentine and registered the listener.
		if (stepListener != null) {
			getSettings().removeListener(stepListener);
		}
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
