/*
 * Coordinates cars approaching a merge from several incoming guideline segments. Each segment has
 * a weight and a list of arrivals; conflict data comes from the inherited computeConflicts. Cars
 * are entered with registerArrival, which sets the dirty flag. The query methods read the arrivals
 * recorded since the last reset, and while the flag is clear they return empty lists, null or
 * infinity. reset clears the recorded arrivals only when the flag is set.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The conflict helpers used here (computeConflicts, buildPaths, hasConflict, getConflictDistance)
 * are inherited from LaneConflictTable.
 */
class MergingControlPoint extends LaneConflictTable implements Serializable  {
    /**
     * The incoming segments in insertion order; loops over them set the order in which query
     * results are returned.
     */
    @MireMexCustomSerialization
    private final transient List<GuidelineSegment> points = new ArrayList<GuidelineSegment>();
    
    @MireMexCustomSerialization
    private final transient GuidelineSegment mergePoint;
    @MireMexCustomSerialization
    private final transient WeightedSet<GuidelineSegment> weights = new WeightedSet<GuidelineSegment>();
    /**
     * For simultaneous arrivals this key points to several Arrivals
     */
    @MireMexCustomSerialization
    private final transient Map<GuidelineSegment, List<Arrival>> arrivals = new LinkedHashMap<GuidelineSegment, List<Arrival>>();
    /**
     * Memorize où l'on va, agent -> GuidelineSegment
     */
    @MireMexCustomSerialization
    private final transient Map<Car_xjal,GuidelineSegment> carPoints = new LinkedHashMap<Car_xjal, GuidelineSegment>();
    /**
     * Holds the latest arrival for each car. A second registration for the same car replaces it
     * here, but the earlier Arrival stays in its segment list until reset.
     */
    @MireMexCustomSerialization
    private final transient Map<Car_xjal,Arrival> carArrivals = new LinkedHashMap<Car_xjal, Arrival>();

    /**
     * Becomes true on the first registerArrival and false again on reset; every query checks it
     * first.
     */
    private boolean dirty = false;

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty arrival list per segment before computing conflicts, then derives the
     * weights from path conflicts.
     */
    MergingControlPoint(Vec2D startPoint, List<GuidelineSegment> ps,
            GuidelineSegment mergePoint, double startOffset, double endOffset, boolean polylineDirection) {
        super(startPoint);
        
        this.points.addAll(ps);
        this.mergePoint = mergePoint;

        for (GuidelineSegment p : this.points) {
            this.arrivals.put(p, new ArrayList<Arrival>());
        }
        computeConflicts(this.points, false, startOffset, endOffset);
        updateWeights(startOffset, endOffset, polylineDirection);
    }
    
    /**
     * Weights are paired with segments by position. Only the first weights.size() segments get
     * one, and a weights list longer than ps throws. Weights are not recomputed from conflicts
     * here.
     */
    MergingControlPoint(Vec2D startPoint, List<GuidelineSegment> ps, List<Double> weights,
            GuidelineSegment mergePoint, double startOffset, double endOffset) {
        super(startPoint);
        
        this.points.addAll(ps);
        this.mergePoint = mergePoint;
        
        for (int i=0; i<weights.size(); i++) {
            this.weights.add(ps.get(i), weights.get(i));
        }

        for (GuidelineSegment p : this.points) {
            this.arrivals.put(p, new ArrayList<Arrival>());
        }
        computeConflicts(this.points, false, startOffset, endOffset);
    }
    
    /**
     * Conflicts are recomputed over every segment, not just the new one.
     */
    void addPoint(GuidelineSegment p, double w, double startOffset, double endOffset) {
        this.points.add(p);
        this.weights.add(p, w);
        this.arrivals.put(p, new ArrayList<Arrival>());
        computeConflicts(this.points, false, startOffset, endOffset);
    }

    /**
     * For each pair i < j, calls weights.add with 1.0 on segment j when their paths conflict,
     * otherwise on segment i, so each pair touches exactly one of its two segments.
     */
    private void updateWeights(double startOffset, double endOffset, boolean polylineDirection) {
        List<Polyline> paths = buildPaths(this.points, false, endOffset);
        for (int i = 0; i < (paths.size() - 1); i++) {
            for (int j = i + 1; j < paths.size(); j++) {
                if (hasConflict(paths.get(i), paths.get(j), startOffset, polylineDirection)) {
                    weights.add(points.get(j), 1.0);
                } else {
                    weights.add(points.get(i), 1.0);
                }
            }
        }
    }
    
    /**
     * Sets up a two-segment merge with from1 as the merge point, starting at weight 0 against 1
     * for to2, then lets updateWeights add to them.
     */
    MergingControlPoint(Vec2D startPoint, GuidelineSegment from1, double disance1, 
            GuidelineSegment to2, double startOffset, double endOffset, Car_xjal car, boolean polylineDirection) 
    {
        super(startPoint, car);
        points.add(from1);
        points.add(to2);
        
        this.mergePoint = from1;

        weights.add(from1, 0.0);
        weights.add(to2, 1.0);
        
        for (GuidelineSegment p : this.points) {
            this.arrivals.put(p, new ArrayList<Arrival>());
        }
        computeConflicts(this.points, false, startOffset, endOffset);
        this.updateWeights(startOffset, endOffset, polylineDirection);
    }

    /**
     * Does nothing when nothing has been registered since the last reset; the null check skips
     * segments without an arrival list.
     */
    void reset() {
        if (dirty) {
            carPoints.clear();
            carArrivals.clear();
            for (GuidelineSegment p : points) {
                if (arrivals.get(p) != null) arrivals.get(p).clear();
            }
            dirty = false;
        }
    }

    /**
     * p must be one of the points, or arrivals.get(p) is null and the add throws. The stored delay
     * is the segment weight plus the given delay; for example, weight 1000 and delay 2 give 1002.
     */
    void registerArrival(Car_xjal agent, GuidelineSegment p, double carTime, double delay) {
        carPoints.put(agent, p);
        
        Arrival ar = new Arrival(agent, carTime, p, weights.get(p)+delay);
        carArrivals.put(agent, ar);
        
        arrivals.get(p).add(ar);
        dirty = true;
    }

    /**
     * Over arrivals on the other segments, keeps those whose time minus car length is clearly
     * below the conflict distance and whose time is clearly less than this car's. The smallest
     * difference wins. For example, this car at 30 with qualifying competitors at 25 and 28 gives
     * the car at 28 and a difference of 2. Returns a null car and infinity when inactive or when
     * nothing qualifies.
     */
    Pair<Car_xjal,Double> findBestMerge(Car_xjal agent) {
        Car_xjal bestCar = null;
        double bestTimeDifference = Double.POSITIVE_INFINITY;

        if (dirty) {
            Arrival ar = carArrivals.get(agent); /*My arrival*/
            GuidelineSegment gs = carPoints.get(agent);
            for (GuidelineSegment g : points) {
                if (g == gs) continue;

                double myEndTime = getConflictDistance(gs, g);
                for (Arrival par : arrivals.get(g)/*Competitor's arrivals*/) {
                    double parEnd = par.time - par.car.getLengthMeters();
                    if (Tolerances.isClearlyLess(parEnd, myEndTime)) {
                        double parEndTime = getConflictDistance(g, gs);
                        if (Tolerances.isClearlyGreater(ar.time, par.time)) {
                            double timeDifference = ar.time - par.time; /*myTime - parTime*/
                            if (Tolerances.isClearlyLess(timeDifference, bestTimeDifference)) {
                                bestTimeDifference = timeDifference;
                                bestCar = par.car;
                            }
                        }
                    }

                }
            }
        }
        return new Pair<Car_xjal,Double>(bestCar, bestTimeDifference);
    }
    
    /**
     * Returns arrivals on every segment other than the agent's own. If the agent is unregistered,
     * gs is null and no segment is skipped.
     */
    List<Arrival> getOtherArrivals(Car_xjal agent) {
    	List<Arrival> ArriveList = new ArrayList<Arrival>();
        if (dirty) {
            Arrival ar = carArrivals.get(agent); /*My arrival*/
            GuidelineSegment gs = carPoints.get(agent);
            for (GuidelineSegment g : points) {
                if (g == gs) continue;
                for (Arrival par : arrivals.get(g)) {
                	ArriveList.add(par);
                }
            }
            return ArriveList;
        }
        return ArriveList;
    }
    
    /**
     * Pairs are grouped by segment in points order, not sorted by time.
     */
    List<Pair<Car_xjal,Double>> getArrivalPairs() {

    	List<Pair<Car_xjal,Double>> arrivalslist = new ArrayList<Pair<Car_xjal,Double>>();
    	
    	if (dirty) {
            for (GuidelineSegment g : points) {
                for (Arrival ar : arrivals.get(g)) {
                    arrivalslist.add(new Pair<Car_xjal,Double>(ar.car, ar.time));
                }
            }
            return arrivalslist;
    	} 
    	
        return arrivalslist;
  }
    
    
    /**
     * On near ties the arrival found first, in points order and then list order, is kept; returns
     * null when inactive or when no arrival exists.
     */
    Arrival getEarliestArrival() {

    	MergingControlPoint.Arrival firstArrival = null;
    	
        if (dirty) {
            for (GuidelineSegment g : points) {
                for (Arrival ar : arrivals.get(g)) {
                    if (firstArrival == null || Tolerances.isClearlyLess(ar.time, firstArrival.time)) {
                        firstArrival = ar;
                    }
                }
            }
            return firstArrival;
        } 
        
        return firstArrival;
    }
    

    /**
     * Throws NullPointerException for an agent with no arrival registered since the last reset.
     */
    double getDelay(Car_xjal agent) {
        return carArrivals.get(agent).delay;
    }
    
    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing
     * MergingControlPoint.
     */
    class Arrival implements Serializable {
        @MireMexCustomSerialization
       public final transient Car_xjal car;
       public final double time;
       public final GuidelineSegment point;
       public final double delay;
       
       private static final long serialVersionUID = 1L;
       public Arrival(Car_xjal car, double time, GuidelineSegment point, double delay) {
        super();
        this.car = car;
        this.time = time;
        this.point = point;
        this.delay = delay;
       }
    }

    /**
     * Active from the first arrival registered after a reset until the next reset.
     */
    boolean isActive() {
        return dirty;
    }

    GuidelineSegment getMergePoint() {
        return this.mergePoint;
    }
    
    @Override
    public String toString() {
        return "MergingControlPoint Point = " + super.toString();
    }
}
