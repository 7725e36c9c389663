/*
 * Tracks which cars lie within the maximum conflict distance ahead of each guideline segment at a
 * split, and answers nearest-car and leader queries from that snapshot. Construction fixes the
 * points, computes conflicts in the base class and lists the following segments for each point.
 * markPending asks for a refresh, and recompute rebuilds all car maps from those segment lists.
 * The finders return cars only while some car is pending.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SplitControlPoint extends LaneConflictTable
{
	/**
	 * One car's registration: the point it was found from, and its distance ahead of that point
	 * along the recorded segments.
	 */
	public class SplitControlPointCarDescriptor implements Serializable
	{
		@MireMexCustomSerialization
		final transient Car_xjal car;
		final double position;
		final GuidelineSegment point;

		SplitControlPointCarDescriptor(Car_xjal car, double position, GuidelineSegment point)
		{
			this.car = car;
			this.position = position;
			this.point = point;
		}

		private static final long serialVersionUID = 1L;
	}

	boolean containsCar(Car_xjal car)
	{
		return descriptorByCar.containsKey(car);
	}

	SplitControlPointCarDescriptor getDescriptor(Car_xjal car)
	{
		return descriptorByCar.get(car);
	}

	SplitControlPoint(Vec2D convention, GuidelineSegment center, List<GuidelineSegment> points, double delta, double gap)
	{
		super(convention);

		this.center = center;
		this.points.addAll(points);

		for (final GuidelineSegment point : this.points)
		{
			carsByPoint.put(point, new ArrayList<SplitControlPointCarDescriptor>());
		}

		computeConflicts(this.points, true, delta, gap);

		buildArcs();
	}

	/**
	 * Two-point form: the center and one other point. When isOccupied() is true, positions on the
	 * center are counted from offset.
	 */
	SplitControlPoint(Vec2D convention, GuidelineSegment center, double offset, GuidelineSegment point, double delta, double gap, Car_xjal car)
	{
		super(convention, car);

		this.center = center;
		this.offset = offset;

		points.add(center);
		points.add(point);

		for (final GuidelineSegment point2 : points)
		{
			carsByPoint.put(point2, new ArrayList<SplitControlPointCarDescriptor>());
		}

		computeConflicts(points, true, delta, gap);

		buildArcs();
	}

	private void buildArcs()
	{
		for(GuidelineSegment point : points)
		{
			arcsByPoint.put(point, new ArrayList<Pair<Double, GuidelineSegment>>());

			double offset = 0;
			if(isOccupied() && point == center)
			{
				offset = this.offset;
			}
			addArcs(point, point, offset, 0, getMaxConflict());
		}
	}

	/**
	 * Depth-first walk that records each segment with its distance from point and continues into
	 * every next segment while that distance is below conflictDistance. Example: conflictDistance
	 * 30, startOffset 5 and a 20-long lane give end 15, so each next segment is recorded at 15; a
	 * 20-long next segment ends at 35 and stops the walk.
	 */
	private void addArcs(GuidelineSegment point, GuidelineSegment lane, double startOffset, double arcOffset, double conflictDistance)
	{
		arcsByPoint.get(point).add(new Pair(arcOffset, lane));

		double end = arcOffset + lane.getLength() - startOffset;

		if(Tolerances.isClearlyLess(end, conflictDistance))
		{
			List<GuidelineSegment> nextSegments = lane.getNextSegments();

			for(GuidelineSegment next : nextSegments)
			{
				addArcs(point, next, 0, end, conflictDistance);
			}
		}
	}

	private void register(Car_xjal car, GuidelineSegment point, double position)
	{
		pointByCar.put(car, point);

		SplitControlPointCarDescriptor descriptor = new SplitControlPointCarDescriptor(car, position, point);

		descriptorByCar.put(car, descriptor);
		carsByPoint.get(point).add(descriptor);
	}

	void markPending(Car_xjal car)
	{
		pendingCars.add(car);
	}

	void recompute()
	{
		if(pendingCars.size() == 0)
			return;

		// Forget everything
		pendingCars.clear();
		pointByCar.clear();
		descriptorByCar.clear();

		for(GuidelineSegment point : points)
		{
			carsByPoint.get(point).clear();
		}

		// Recompute
		for(GuidelineSegment point : points)
		{
			double startOffset = 0.;
			if(isOccupied() && point == center)
			{
				startOffset = offset;
			}
			for(Pair<Double, GuidelineSegment> item : arcsByPoint.get(point))
			{
				double arcOffset = item.getFirst();
				GuidelineSegment lane = item.getSecond();
				List<Car_xjal> byOffset = lane.getCars();

				boolean stop = false;
				for(Car_xjal car : byOffset)
				{
					// Cars behind startOffset are skipped. After the first arc startOffset is 0,
					// so no car is skipped there.
					if(!Tolerances.isGreaterOrEqual(car.currentDistance(), startOffset)) continue;

					// Example: arc at 15 and a car at distance 8 on that lane, with startOffset 0,
					// give position 23.
					double position = arcOffset + car.currentDistance() - startOffset;
					if(Tolerances.isLessOrEqual(position, getMaxConflict()))
					{
						register(car, point, position);
						// A registered car becomes pending again, which keeps later recompute
						// calls and the finders active.
						markPending(car);
					}
					else
					{ 
						// The first car past the maximum conflict distance ends the scan of this
						// point, including its remaining arcs.
						stop = true; 
						break; 
					}
				}
				if(stop)
				{
					break;
				}

				startOffset = 0;
			}
		}
	}

	/**
	 * Finds the smallest registered position over all points, and ties keep the first row found.
	 * Returns null with positive infinity when nothing is pending or registered.
	 */
	Pair<Car_xjal, Double> findNearestCar()
	{
		SplitControlPointCarDescriptor nearestCar = null;

		if(pendingCars.size() > 0)
		{
			for(GuidelineSegment point : points)
			{
				for(SplitControlPointCarDescriptor row : carsByPoint.get(point))
				{
					if(nearestCar == null || Tolerances.isClearlyLess(row.position, nearestCar.position))
					{
						nearestCar = row;
					}
				}
			}
		}

		return nearestCar != null ? new Pair<Car_xjal, Double>(nearestCar.car, nearestCar.position) : new Pair<Car_xjal, Double>(null, Double.POSITIVE_INFINITY);
	}

	/**
	 * When any car is pending, the given car must be registered, since its descriptor is read
	 * directly. Only cars on other points are checked. A row counts if it is ahead of the car but
	 * before the conflict distance between the two points, and the closest row is returned with
	 * the gap. Example: car at 4 and a row at 10 with conflict 12 give that row's car at gap 6.
	 */
	Pair<Car_xjal, Double> findLeader(Car_xjal car, GuidelineSegment currentPoint)
	{
		Car_xjal leader = null;
		double dist = Double.POSITIVE_INFINITY;

		if(pendingCars.size() > 0)
		{
			SplitControlPointCarDescriptor info = descriptorByCar.get(car);

			for(GuidelineSegment point : points)
			{
				if(point != currentPoint)
				{
					double conflict = getConflictDistance(currentPoint, point);
					for(SplitControlPointCarDescriptor row : carsByPoint.get(point))
					{
						if(Tolerances.isClearlyLess(row.position, conflict) && Tolerances.isClearlyGreater(row.position, info.position))
						{
							double position = row.position - info.position;

							if(Tolerances.isClearlyLess(position, dist))
							{
								dist = position;
								leader = row.car;
							}
						}
					}
				}
			}
		}

		return new Pair<Car_xjal, Double>(leader, dist);
	}

	/**
	 * After this both finders return no car until markPending and recompute run again.
	 */
	void clearPending()
	{
		pendingCars.clear();
	}

	GuidelineSegment getCenter()
	{
		return center;
	}

	@Override boolean isVirtual()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("SplitControlPoint ")
			.append("Point = ").append(super.toString())
			.toString();
	}

	private GuidelineSegment center;
	private double offset;

	private final  List<GuidelineSegment> points = new ArrayList<>();
	/**
	 * The constructors fill this with one empty list per point, so recompute and register can
	 * fetch a point's list without a null check.
	 */
	@MireMexCustomSerialization
	private final transient Map<GuidelineSegment, List<SplitControlPointCarDescriptor>> carsByPoint = new LinkedHashMap<>();

	@MireMexCustomSerialization
	private final transient Map<Car_xjal, GuidelineSegment> pointByCar = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private final transient Map<Car_xjal, SplitControlPointCarDescriptor> descriptorByCar = new LinkedHashMap<>();

	@MireMexCustomSerialization
	private final transient Map<GuidelineSegment, List<Pair<Double, GuidelineSegment>>> arcsByPoint = new LinkedHashMap<>();

	@MireMexCustomSerialization
	private transient Set<Car_xjal> pendingCars = new LinkedHashSet<>();

	private static final long serialVersionUID = 1L;
}
