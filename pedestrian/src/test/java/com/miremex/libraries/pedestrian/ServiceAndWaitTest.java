/*
 * Drives PedService and PedWait through small halls and checks when pedestrians leave, where they
 * stand and how queues fill. The shared from helper builds a manual PedSource, the block under
 * test and a PedSink that records each exit time in left. Each test first builds the hall markup,
 * then the block with its overrides, then calls from. The source then injects pedestrians and the
 * model runs to set times between assertions. Markup is given in pixels at ten per meter, matching
 * the meter values in the test comments. groupsInto inserts a PedGroupAssemble before the service
 * for the group-behaviour tests.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.ServiceWLine;
import com.miremex.engine.markup.TargetLine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PedService (queues and serpentines before service points, groups served by one member) and PedWait. */
class ServiceAndWaitTest {

	private final PedTestModel model = new PedTestModel();
	private final TargetLine start = PedTestModel.line(2, 2, 8);
	/**
	 * Exit times in model seconds, in the order pedestrians reach the sink.
	 */
	private final List<Double> left = new ArrayList<>();
	private PedSource<Agent> source;

	/**
	 * Only a PedService or a PedWait may be passed; the cast picks the in and out ports of
	 * whichever it is. The source is MANUAL, so nothing appears until a test calls inject.
	 */
	private void from(PedBlock_xjal block) {
		source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		model.add(block);
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.add(time());
			}
		});
		model.build();
		// Wiring happens after model.build and before startBlocks, the same order every test here
		// keeps.
		source.out.connect(block instanceof PedService ? ((PedService<?>) block).in : ((PedWait<?>) block).in);
		(block instanceof PedService ? ((PedService<?>) block).out : ((PedWait<?>) block).out).connect(sink.in);
		model.startBlocks();
	}

	/**
	 * Builds a markup with the given number of parallel queues, each ending two meters before its
	 * own service point.
	 */
	private ServiceWLine<Agent> service(int queues) {
		ServiceWLine<Agent> service = new ServiceWLine<>(null);
		for (int i = 0; i < queues; i++) {
			// a queue along y = 3 + 4 i from x = 8 (its back) to x = 15 (its front), a point at x = 17
			double y = 10 * (3 + 4 * i);
			service.addQueue(80, y, 150, y);
			service.addServicePoint(170, y);
		}
		return service;
	}

	@Test
	void pedestriansQueueAndAreServedOneAtATimeAtTheServicePoint() {
		ServiceWLine<Agent> markup = service(1);
		model.hall(20, 10, start, markup);
		PedService<Agent> service = new PedService<Agent>(model.engine, model, null) {
			@Override
			public double delayTime(Agent ped) {
				return 4;
			}
		};
		service.service = markup;
		from(service);
		source.inject(3);
		// At 12 s the first pedestrian is still within its 4 s service, so no one can have left
		// yet.
		model.runTo(12);
		// the first has walked about 15 m and is being served; the others stand in line
		assertEquals(2, service.queueSize());
		assertTrue(left.isEmpty());
		model.runTo(60);
		// By 60 s there is enough time for three 4 s services plus the walks.
		assertEquals(3, left.size());
		// one service point: each leaves at least 4 s (its service) after the one before
		assertTrue(left.get(1) - left.get(0) >= 4 && left.get(2) - left.get(1) >= 4, left.toString());
	}

	@Test
	void twoServicePointsServeTheOneQueueAtOnceEachTakingTheNextInLine() {
		ServiceWLine<Agent> markup = service(1);
		// A second point at (17, 4.5) m beside the queue's front at y = 3, so two points draw from
		// one line.
		markup.addServicePoint(170, 45);
		model.hall(20, 10, start, markup);
		List<Double> started = new ArrayList<>();
		PedService<Agent> service = new PedService<Agent>(model.engine, model, null) {
			@Override
			public double delayTime(Agent ped) {
				started.add(time());
				return 6;
			}
		};
		service.service = markup;
		from(service);
		// One is injected first so that only it gets the slower speed; the four injected next keep
		// their default.
		source.inject(1);
		// the first, at the front, walks slower: the second stands in line before it
		model.settings.getAgentTracker().forEach(ped -> PedExtension.findExtension(ped).setComfortableSpeed(0.8));
		source.inject(4);
		model.runTo(80);
		assertEquals(5, left.size());
		// both points serve at once; each next in line starts when a point is free (6 s and a walk of 2 m)
		assertTrue(started.get(1) - started.get(0) < 3, started.toString());
		for (int i = 2; i < 5; i++) {
			// Start i follows start i - 2 because, with two points, it waits for the point that
			// pedestrian i - 2 holds: 6 s of service plus at most 3 s to walk up.
			assertTrue(started.get(i) - started.get(i - 2) < 6 + 3, started.toString());
		}
	}

	@Test
	void theShortestQueueIsJoinedOrTheOneTheModelNames() {
		ServiceWLine<Agent> markup = service(2);
		model.hall(20, 10, start, markup);
		PedService<Agent> service = new PedService<Agent>(model.engine, model, null) {
			@Override
			public double delayTime(Agent ped) {
				// A 100 s service keeps everyone in the queues for the whole test, so the counts
				// only reflect queue choice.
				return 100;
			}

			@Override
			public int queue(Agent ped) {
				return 1;
			}
		};
		service.service = markup;
		from(service);
		// Counted right after inject with no time run, so the sizes show the choice made on entry:
		// the shortest-queue default splits four as 2 and 2.
		source.inject(4);
		assertEquals(2, service.queueSize(0));
		assertEquals(2, service.queueSize(1));
		// With CUSTOM the queue override is used, and it always returns index 1, the second queue,
		// so all three new pedestrians join it: 2 + 3 = 5.
		service.queueChoicePolicy = PedConstants.QueueChoicePolicy.CUSTOM;
		source.inject(3);
		assertEquals(2, service.queueSize(0));
		assertEquals(5, service.queueSize(1));
	}

	/** Distance in meters from (x, y) (pixels) to the polyline through the points (meters). */
	private static double distanceToLine(double x, double y, double... xy) {
		// Stays infinite when fewer than two points are given, since the loop body never runs.
		double best = Double.POSITIVE_INFINITY;
		// Steps over consecutive point pairs: for six points (12 values) i takes 2, 4, 6, 8, 10,
		// giving the five segments.
		for (int i = 2; i + 1 < xy.length; i += 2) {
			// Pedestrian coordinates are divided by PX so that both the point and the segments are
			// in meters.
			best = Math.min(best, java.awt.geom.Line2D.ptSegDist(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], x / PedTestModel.PX, y / PedTestModel.PX));
		}
		return best;
	}

	@Test
	void pedestriansAreMovedAlongTheSerpentineToTheFrontAndServed() {
		// Segment lengths 6, 2, 6, 2 and 7 m sum to the 23 m the later assertion uses.
		double[] serpentine = {8, 2, 14, 2, 14, 4, 8, 4, 8, 6, 15, 6};
		ServiceWLine<Agent> markup = new ServiceWLine<>(null);
		double[] px = new double[serpentine.length];
		for (int i = 0; i < px.length; i++) {
			// Scaled to pixels for the markup, while the meter array is kept for distanceToLine.
			px[i] = serpentine[i] * PedTestModel.PX;
		}
		markup.addSerpentine(10, px);
		// The service point at (17, 6) m sits 2 m past the serpentine's front end at (15, 6).
		markup.addServicePoint(170, 60);
		model.hall(20, 10, start, markup);
		PedService<Agent> service = new PedService<Agent>(model.engine, model, null) {
			@Override
			public double delayTime(Agent ped) {
				return 4;
			}
		};
		service.service = markup;
		from(service);
		source.inject(3);
		List<Double> offLine = new ArrayList<>();
		model.every(1, 20, () -> {
			// Only pedestrians inside the queue block are measured, so those still walking to the
			// serpentine add no distance.
			for (Agent ped : service.queueBlock) {
				offLine.add(distanceToLine(ped.getX(), ped.getY(), serpentine));
			}
		});
		model.runTo(20);
		// those at the serpentine are on its line, one behind the other
		assertTrue(!offLine.isEmpty() && offLine.stream().allMatch(d -> d < 0.01), offLine.toString());
		assertTrue(left.isEmpty());
		model.runTo(80);
		assertEquals(3, left.size());
		// the first walked about 7 m to the start and was moved 23 m along the serpentine, then served
		assertTrue(left.get(0) > 7 / 1.3 + 23 / 1.2 + 4, left.toString());
		assertTrue(left.get(1) - left.get(0) >= 4 && left.get(2) - left.get(1) >= 4, left.toString());
	}

	/** Groups of {@code size} with the service behaviour, into a service of 10 s; the served are listed. */
	private PedService<Agent> groupsInto(ServiceWLine<Agent> markup, int size, PedConstants.ServiceGroupBehaviorType behavior,
			List<Agent> served) {
		// Pipeline here is source, PedGroupAssemble, PedService, PedSink; every pedestrian passed
		// to delayTime is recorded in served.
		source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		// Every leader gets a group of the same size, so injecting a multiple of size yields whole
		// groups.
		PedGroupAssemble<Agent> assemble = model.add(new PedGroupAssemble<Agent>(model.engine, model, null) {
			@Override
			public int groupSize(Agent leader) {
				return size;
			}
		});
		assemble.serviceGroupBehavior = behavior;
		PedService<Agent> service = model.add(new PedService<Agent>(model.engine, model, null) {
			@Override
			public double delayTime(Agent ped) {
				served.add(ped);
				return 10;
			}
		});
		service.service = markup;
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.add(time());
			}
		});
		model.build();
		source.out.connect(assemble.in);
		assemble.out.connect(service.in);
		service.out.connect(sink.in);
		model.startBlocks();
		return service;
	}

	@Test
	void oneMemberOfAGroupIsServedTheOthersWaitInTheAreaAndLeaveWithIt() {
		// The markup is built with this area passed in, and the same area is added to the hall, so
		// the service has a place for waiting members.
		RectangularNode<Agent> area = new RectangularNode<>(20, 80, 40, 15);
		ServiceWLine<Agent> markup = new ServiceWLine<>(area);
		markup.addQueue(80, 30, 150, 30);
		markup.addServicePoint(170, 30);
		model.hall(20, 10, start, markup, area);
		List<Agent> served = new ArrayList<>();
		PedService<Agent> service = groupsInto(markup, 3, PedConstants.ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA,
				served);
		source.inject(3);
		// By 25 s the served member is at the point and its two companions have reached the area.
		model.runTo(25);
		// one is served; the two others stand in the waiting area
		assertEquals(1, served.size());
		// queueBlock also holds the members waiting in the area while queueSize counts only those
		// in line, so the difference is the number waiting.
		assertEquals(2, service.queueBlock.size() - service.queueSize());
		for (Agent ped : service.queueBlock) {
			// Pixel bounds of y above 75 and x below 65 place them in the area rather than in the
			// queue along y = 30.
			assertTrue(ped.getY() > 75 && ped.getX() < 65, ped.getX() + " " + ped.getY());
		}
		model.runTo(60);
		// Still one served at 60 s: the companions are never sent to the service point.
		assertEquals(1, served.size());
		assertEquals(3, left.size());
		// all three leave when the service of the one ends (over 10 s after it came)
		assertTrue(left.get(2) - left.get(0) < 5 && left.get(0) > 10, left.toString());
	}

	@Test
	void theOthersOfAGroupStandInLineBehindTheOneServedAndHoldTheLineUntilItIsDone() {
		ServiceWLine<Agent> markup = service(1);
		model.hall(20, 10, start, markup);
		List<Agent> served = new ArrayList<>();
		groupsInto(markup, 2,
				PedConstants.ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE, served);
		// Four pedestrians in groups of two make two groups, hence two services of 10 s.
		source.inject(4);
		model.runTo(80);
		// one of each group is served; the next group's is served only when the first group has left
		assertEquals(2, served.size());
		assertEquals(4, left.size());
		// Members of a group leave within 1 s of each other, and the second group leaves at least
		// the 10 s service after the first.
		assertTrue(left.get(1) - left.get(0) < 1 && left.get(3) - left.get(2) < 1 && left.get(2) - left.get(1) >= 10, left.toString());
	}

	@Test
	void pedestriansWaitTheirTimeAtTheWaitingLine() {
		TargetLine place = PedTestModel.line(10, 2, 8);
		model.hall(20, 10, start, place);
		PedWait<Agent> wait = new PedWait<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return place;
			}

			@Override
			public double delayTime(Agent ped) {
				return 5;
			}
		};
		from(wait);
		source.inject(1);
		// The place is 8 m from the start, about 6.7 s at 1.2 m/s, so at 9 s the pedestrian is
		// there and inside its 5 s wait.
		model.runTo(9);
		// about 8 m at 1.2 m/s: it stands at the line, waiting
		assertEquals(1, wait.size());
		assertTrue(left.isEmpty());
		model.runTo(20);
		// it left at the end of its wait: 8 m away, then 5 s
		assertEquals(1, left.size());
		// The lower bound is 8 / 1.2 + 5, about 11.7 s; 16 s leaves room for a slower path.
		assertTrue(left.get(0) > 8 / 1.2 + 5 && left.get(0) < 16, left.toString());
	}

	@Test
	void aManualWaitLastsUntilThePedestrianIsFreed() {
		TargetLine place = PedTestModel.line(10, 2, 8);
		model.hall(20, 10, start, place);
		PedWait<Agent> wait = new PedWait<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return place;
			}

			@Override
			public void setParametersToDefaultValues() {
				super.setParametersToDefaultValues();
				// Set after super so the MANUAL delay replaces the default the superclass assigns.
				delayType = PedConstants.DelayType.MANUAL;
			}
		};
		from(wait);
		source.inject(2);
		model.runTo(60);
		assertEquals(2, wait.size());
		assertTrue(left.isEmpty());
		// Pedestrians leave only through freeAll here, so both exit times come at or after 60 s.
		wait.freeAll();
		model.runTo(70);
		assertEquals(2, left.size());
		assertTrue(left.get(0) >= 60, left.toString());
	}

	@Test
	void pedestriansWaitAtFreeAttractorsOfTheNodeAsManyAtOnceAsTheCapacityLets() {
		RectangularNode<Agent> room = new RectangularNode<>(100, 20, 60, 60);
		// The attractors are at (12, 3) and (14, 7) m, the points the position checks below
		// compare against.
		Attractor first = new Attractor(120, 30, 0), second = new Attractor(140, 70, 0);
		room.getAttractors().addAll(List.of(first, second));
		model.hall(20, 10, start, room);
		List<Double> waited = new ArrayList<>();
		PedWait<Agent> wait = new PedWait<Agent>(model.engine, model, null) {
			@Override
			public AreaNode<?> locationNode(Agent ped) {
				return room;
			}

			@Override
			public double delayTime(Agent ped) {
				// Three values per wait are appended: start time, then x and y in meters, so
				// indices 0 to 2 belong to the first and 3 to 5 to the second.
				waited.addAll(List.of(time(), ped.getX() / PedTestModel.PX, ped.getY() / PedTestModel.PX));
				return 5;
			}

			@Override
			public void setParametersToDefaultValues() {
				super.setParametersToDefaultValues();
				locationType = PedConstants.LocationType.NODE;
				attractorChoice = PedConstants.AttractorChoice.FREE;
				// Capacity 1 without the maximum lets only one pedestrian wait at a time even
				// though there are two attractors.
				maximumCapacity = false;
				capacity = 1;
			}
		};
		from(wait);
		source.inject(2);
		model.runTo(40);
		assertEquals(2, left.size());
		// each stood at its own attractor; the second began its wait when the first left
		assertTrue(Math.hypot(waited.get(1) - 12, waited.get(2) - 3) < 0.3, waited.toString());
		assertTrue(Math.hypot(waited.get(4) - 14, waited.get(5) - 7) < 0.3, waited.toString());
		assertTrue(waited.get(3) >= waited.get(0) + 5 && left.get(1) - left.get(0) >= 5, waited + " " + left);
	}
}
