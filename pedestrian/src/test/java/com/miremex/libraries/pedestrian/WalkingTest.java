package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.TargetLine;

import org.junit.jupiter.api.Test;

class WalkingTest {

	@Test
	void pedestriansWalkFromSourceLineToTargetLineAndLeave() {
		PedTestModel model = new PedTestModel(1);
		TargetLine start = new TargetLine(20, 20, 0, 0, 0, 60);
		TargetLine end = new TargetLine(180, 20, 0, 0, 0, 60);
		model.place(PedTestModel.wall(0, 0, 20, 0), PedTestModel.wall(20, 0, 20, 10), PedTestModel.wall(20, 10, 0, 10),
				PedTestModel.wall(0, 10, 0, 0), start, end);
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.INTERARRIVAL_TIME;
		source.limitArrivals = true;
		source.maxArrivals = 3;
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return end;
			}
		});
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null));
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		model.runTo(60);
		assertEquals(3, source.countPeds());
		assertEquals(3, sink.countPeds());
	}
}
