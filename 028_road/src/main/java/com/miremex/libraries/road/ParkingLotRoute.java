/*
 * Builds the route through a parking lot that branches off a lane route. It finds the lanes where
 * the path leaves and rejoins the route, then splits the path at parkingLotSplitDistance into an
 * entry part and an exit part. Each part becomes a Guideline with speeds and curvature values
 * sampled from the route, and the exit is hooked into a merging control point at the rejoin lane.
 * An existing merging point at the start of that lane is reused; otherwise a new one is created.
 * initRoutes then ties the route, both guidelines and both lane indices together.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.ParkingLot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class ParkingLotRoute extends ParkingSpace implements Serializable {

	private static final long serialVersionUID = 1L;

	ParkingLotRoute( ParkingLot parking, RouteInfo routeInfo, Guideline laneRoute, RoadPath path, double mergingDistance, double roadSplitDistance, double parkingLotSplitDistance ) {

		// These stay -1 unless some lane of the route ends where the path starts, or starts where
		// the path ends.
		int entryLaneIndex = -1;
		int exitLaneIndex = -1;
		for ( Lane lane : laneRoute.getLanes() ) {
			if ( lane.getEndPoint().isSamePoint( path.getStartPoint() ) ) {
				entryLaneIndex = lane.getIndex();
			}
			if ( lane.getStartPoint().isSamePoint( path.getEndPoint() ) ) {
				exitLaneIndex = lane.getIndex();
			}
		}

		double lengthOfPath = path.getLength();

		// split the path
		RoadPath entryIntoParking = path.subPath( 0, parkingLotSplitDistance );
		List<Double> entryIntoParkingMaxSpeeds = new ArrayList<>();
		List<Double> entryIntoParkingCurvatures = new ArrayList<>();
		// For each point of the entry part, the speed limit is read from the route at the same
		// centerline offset. For each segment, the stored value is the cosine of its heading minus
		// the heading of the route segment at that offset, so 0 rad gives 1.0 and π/2 gives about
		// 0. This yields one fewer curvature value than speed values.
		for ( int i = 0; i < entryIntoParking.getPoints().size(); i++ ) {
			RoadPoint2D refPoint = ( RoadPoint2D ) entryIntoParking.getPoints().get( i );
			double refOffset = laneRoute.getCenterline().getOffset( refPoint );
			entryIntoParkingMaxSpeeds.add( laneRoute.getMaxSpeed( refOffset ) );
			if ( i < entryIntoParking.getPoints().size() - 1 ) {
				Pair<?, ?> prevSegPos = laneRoute.getCenterline().getSegmentPosition( refOffset );
				RoadSegment prevSeg = ( RoadSegment ) laneRoute.getCenterline().getSegments().get( ( Integer ) prevSegPos.getSecond() );
				double angleBetweenHeadings = ( ( RoadSegment ) entryIntoParking.getSegments().get( i ) ).getAngle() - prevSeg.getAngle();
				entryIntoParkingCurvatures.add( Math.cos( angleBetweenHeadings ) );
			}
		}
		Guideline entryRoute = new Guideline( -1, entryIntoParking, entryIntoParkingMaxSpeeds, entryIntoParkingCurvatures, parking, 0.0, 1.0, false, laneRoute.getLane() );
		Lane entryLane = entryRoute.getLanes().get( 0 );
		// Caps the entry lane's transition length at 1 or half the lane length, whichever is
		// smaller: a lane of 1.5 gets 0.75 and a lane of 10 gets 1.
		entryLane.setTransitionLength( Math.min( 1, entryLane.getLength() / 2 ) );

		RoadPath exitFromParking = path.subPath( parkingLotSplitDistance, lengthOfPath );
		List<Double> exitFromParkingMaxSpeeds = new ArrayList<>();
		List<Double> exitFromParkingCurvatures = new ArrayList<>();
		for ( int i = 0; i < exitFromParking.getPoints().size(); i++ ) {
			RoadPoint2D refPoint = ( RoadPoint2D ) exitFromParking.getPoints().get( i );
			double refOffset = laneRoute.getCenterline().getOffset( refPoint );
			exitFromParkingMaxSpeeds.add( laneRoute.getMaxSpeed( refOffset ) );
			if ( i < exitFromParking.getPoints().size() - 1 ) {
				Pair<?, ?> prevSegPos = laneRoute.getCenterline().getSegmentPosition( refOffset );
				RoadSegment prevSeg = ( RoadSegment ) laneRoute.getCenterline().getSegments().get( ( Integer ) prevSegPos.getSecond() );
				double angleBetweenHeadings = ( ( RoadSegment ) exitFromParking.getSegments().get( i ) ).getAngle() - prevSeg.getAngle();
				exitFromParkingCurvatures.add( Math.cos( angleBetweenHeadings ) );
			}
		}
		// Built the same way as the entry guideline, but it passes parkingLotSplitDistance where
		// the entry passed 0.0.
		Guideline exitRoute = new Guideline( -1, exitFromParking, exitFromParkingMaxSpeeds, exitFromParkingCurvatures, parking, parkingLotSplitDistance, 1.0, false, laneRoute.getLane() );

		// create or extend the merging control point for exiting the parking lot
		Lane splitBeforeMergingLane = exitRoute.getLastLane();
		// The lane just before the rejoin lane becomes the main input when a new merging point is
		// created.
		Lane laneBeforeMergingPoint = laneRoute.getLanes().get( exitLaneIndex - 1 );
		Lane laneAtMergingPoint = laneRoute.getLanes().get( exitLaneIndex );
		List<? extends Pair<?, ?>> closeControls = laneAtMergingPoint.getControlPoints( 0.0, 0.0 );
		// Only the first control point found at offset 0 of the rejoin lane is checked, and the
		// exit lane is added to it with priority 1 only if it is a MergingControlPoint.
		if ( closeControls.size() > 0 && closeControls.get( 0 ).getFirst() instanceof MergingControlPoint ) {
			MergingControlPoint existingPoint = ( MergingControlPoint ) closeControls.get( 0 ).getFirst();
			existingPoint.addInputLane( splitBeforeMergingLane, 1, mergingDistance, lengthOfPath );
			mergingPoint = existingPoint;
		}
		else {
			// The new point gets priority 1e3 for the route lane and 0.0 for the exit lane, plus
			// the parking lot's forced-leaving flag and its timeout in seconds.
			mergingPoint = new MergingControlPoint( laneAtMergingPoint.getStartPoint(), laneBeforeMergingPoint, splitBeforeMergingLane, 1e3, 0.0, parking.isForceLeaving(), parking.getForceLeavingTimeout( TimeUnits.SECOND ), laneAtMergingPoint, mergingDistance, lengthOfPath );
		}

		initRoutes( routeInfo, laneRoute, entryRoute, entryLaneIndex, exitRoute, exitLaneIndex );
	}
}
