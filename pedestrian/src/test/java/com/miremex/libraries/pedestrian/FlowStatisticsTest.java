/*
 * Three pedestrians walk from a line at x = 2 m to one at x = 18 m, crossing three statistics
 * lines laid on the same segment but set to count both directions, left only, or right only. The
 * test checks the counts, the hourly traffic, the intensity per pixel of line length, and that
 * reset clears the traffic but not the count.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.FlowStatisticsDirection;
import com.miremex.engine.markup.PedFlowStatistics;
import com.miremex.engine.markup.TargetLine;

import org.junit.jupiter.api.Test;

/** A flow statistics line counts the pedestrians crossing it, in the directions it is set to. */
class FlowStatisticsTest {

	@Test
	void pedestriansCrossingTheLineAreCountedByDirectionAndTheTrafficIsPerHour() {
		PedTestModel model = new PedTestModel();
		TargetLine start = PedTestModel.line(2, 2, 8);
		TargetLine end = PedTestModel.line(18, 2, 8);
		// three lines across the hall at x = 10, from bottom to top (their left side is +x)
		PedFlowStatistics both = new PedFlowStatistics(100, 0, 100, 100, FlowStatisticsDirection.FLOW_STATISTICS_BOTH);
		PedFlowStatistics left = new PedFlowStatistics(100, 0, 100, 100, FlowStatisticsDirection.FLOW_STATISTICS_LEFT);
		PedFlowStatistics right = new PedFlowStatistics(100, 0, 100, 100, FlowStatisticsDirection.FLOW_STATISTICS_RIGHT);
		model.hall(20, 10, start, end, both, left, right);
		PedSource<Agent> source = model.add(new PedSource<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return start;
			}
		});
		source.arrivalType = PedConstants.ArrivalType.MANUAL;
		PedGoTo<Agent> goTo = model.add(new PedGoTo<Agent>(model.engine, model, null) {
			@Override
			public TargetLine locationLine(Agent ped) {
				return end;
			}
		});
		PedSink<Agent> sink = model.add(new PedSink<Agent>(model.engine, model, null));
		for (PedFlowStatistics line : new PedFlowStatistics[] {both, left, right}) {
			// Each line is counted only through a descriptor added to the model, so one descriptor
			// is made per line.
			model.add(new PedFlowStatisticsDescriptor_xjal(model.engine, model, null)).flowStatistics = line;
		}
		model.build();
		source.out.connect(goTo.in);
		goTo.out.connect(sink.in);
		model.startBlocks();
		source.inject(3);
		// they cross at x = 10 about 7 s after the start, in the first 10 s window
		model.runTo(10.5);
		assertEquals(3, both.countPeds());
		assertEquals(3, left.countPeds());
		// All three walk towards +x, the left side of every line, so the right-only line counts
		// none.
		assertEquals(0, right.countPeds());
		// 3 in the window of the last five minutes: 36 an hour, over a line 100 pixels long
		assertEquals(36, both.traffic(), 1e-9);
		// 36 an hour over 100 pixels gives 0.36 per pixel.
		assertEquals(0.36, both.intensity(), 1e-9);
		both.reset();
		assertEquals(0, both.traffic(), 1e-9);
		// reset empties the traffic window, but the count of pedestrians who crossed stays at 3.
		assertEquals(3, both.countPeds());
	}
}
