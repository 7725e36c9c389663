/*
 * Two scenarios. In the first, three pedestrians ride a two-person elevator from the ground level
 * to a level 3 m up and walk to a line there; the test counts the trips, the largest load and the
 * floor where the elevator stops. In the second, three standing pedestrians are assembled into a
 * group, and the places the formation gives its followers are read in pixels and converted back to
 * meters, first for a chain and then for a front.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The elevator's calls, trips and capacity, and the places of a group's members in its formation. */
class ElevatorAndFormationTest {

	@Test
	void theElevatorTakesItsCapacityAtATimeAndComesBackForTheRest() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 2, 8);
		model.hall(20, 10, start);
		// the upper level is 3 m up
		Level upper = new Level(model, "upper", ShapeDrawMode.SHAPE_DRAW_2D, 30, true, true);
		TargetLine end = PedTestModel.line(2, 2, 8);
		upper.addAll(PedTestModel.wall(0, 0, 20, 0), PedTestModel.wall(20, 0, 20, 10), PedTestModel.wall(20, 10, 0, 10),
				PedTestModel.wall(0, 10, 0, 0), end);
		upper.initialize();
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		ElevatorController_xjal<Agent> elevator = model.add(new ElevatorController_xjal<Agent>(model.engine, model, null) {
			@Override
			public Level level(Agent ped) {
				return upper;
			}
		});
		// The ground level is floor 0 and the upper level is floor 1, which the final floor check
		// relies on.
		elevator.levels = new Level[] {model.level, upper};
		elevator.doorX = 150;
		elevator.doorY = 50;
		// With room for two, three pedestrians need a second ride up.
		elevator.capacity = 2;
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return end;
			}
		});
		List<Agent> left = new ArrayList<>();
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null) {
			@Override
			public void onEnter(Agent ped) {
				left.add(ped);
			}
		});
		model.build();
		source.out.connect(elevator.in);
		elevator.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		// All three are released at once, so two fill the first ride and the third is left for the
		// next.
		source.inject(3);
		model.runTo(60);
		assertEquals(3, left.size());
		assertTrue(left.stream().allMatch(ped -> ped.getLevel() == upper));
		// up with two, down for the third, up again
		assertEquals(3, elevator.countTrips());
		assertEquals(2, elevator.largestLoad());
		// Floor 1 means the elevator stays at the upper level after the last ride.
		assertEquals(1, elevator.floor());
	}

	@Test
	void chainMembersLineUpAlongTheLeadersHeadingAndFrontMembersBesideIt() {
		PedTestModel model = new PedTestModel();
		model.hall(20, 10);
		model.build();
		List<Agent> chain = List.of(model.stand(5, 5), model.stand(4, 4), model.stand(4, 6));
		// The first pedestrian of the list is passed as the leader; the other two are followers,
		// in that order.
		PedGroup group = model.settings.getGroupManager().assemble(chain, chain.get(0), new ChainFormation());
		// standing, the leader heads along +x: the followers' places are 1.25 m and 2.5 m that way (0.25 m radii, 0.75 m gaps)
		assertPlace(6.25, 5, group, chain.get(1));
		assertPlace(7.5, 5, group, chain.get(2));
		group.setFormation(PedConstants.GroupFormation.FRONT);
		// The places are recomputed only on update, so setFormation alone would leave the chain
		// places in force.
		group.getPedFormation().update();
		// side by side across the heading, one either side
		assertPlace(5, 6.25, group, chain.get(1));
		assertPlace(5, 3.75, group, chain.get(2));
	}

	private static void assertPlace(double x, double y, PedGroup group, Agent member) {
		Point place = group.getPedFormation().findTarget(member).getCenter();
		// Formation places are in pixels, so dividing by PX gives meters to compare.
		assertEquals(x, place.x / PedTestModel.PX, 1e-9);
		assertEquals(y, place.y / PedTestModel.PX, 1e-9);
	}
}
