/*
 * A node of the road network graph that joins an optional start connection point to an optional
 * end connection point, recording the lane, position and section on each side. Which points are
 * present sets the node's kind: only an end means sourceless, only a start means sinkless, and
 * both mean connected. The node keeps a duplicate-free list of graph links and a center copied
 * from one connection point. At most one car occupies it at a time, through setCar and clearCar.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractRoadConnectableElement;
import com.miremex.engine.markup.RoadConnectionPoint;

import java.util.ArrayList;
import java.util.List;

class RoadNode implements RoadNetworkElement
{    
    private int id;

    private RoadConnectionPoint startPoint, endPoint;
    private int startLane, endLane;
    private double startPos, endPos;
    private RoadSection startSegment, endSegment;

    private final List<RoadGraphNode> links = new ArrayList<>();
    
    private RoadPoint2D center;

    @MireMexCustomSerialization
    private transient Car_xjal car;
    
    private static final long serialVersionUID = 1L;
    
    RoadNode(int id,
            RoadConnectionPoint startPoint, RoadSection startSegment, int startLane,
            double startPos, RoadConnectionPoint endPoint, 
            RoadSection endSegment, int endLane, double endPos)
    {
        // possibly null
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        
        this.startSegment = startSegment;
        this.endSegment = endSegment;
        
        this.startLane = startLane;
        this.endLane = endLane;
        
        this.startPos = startPos;
        
        this.endPos = endPos;
        
        this.id = id;
        
        // The center is copied from the start point when there is one, otherwise from the end
        // point, so at least one of the two must be non-null.
        if(startPoint != null)
        {
            center = new RoadPoint2D(
                    startPoint.getCentralPoint().getX(),
                    startPoint.getCentralPoint().getY());
        }
        else
        {
            center = new RoadPoint2D(
                    endPoint.getCentralPoint().getX(),
                    endPoint.getCentralPoint().getY());
        }
    }

    void addLink(RoadGraphNode link)
    {
        // Duplicates are found with equals through a linear contains check, so adding the same
        // link twice keeps a single entry.
        if(!links.contains(link))
            links.add(link);
    }
    
    /**
     * Lane, position and section may be changed after construction; connection points and id have
     * no setters.
     */
    void setStartLane(int laneIdx)
    {
        startLane = laneIdx;
    }
    
    void setEndLane(int laneIdx)
    {
        endLane = laneIdx;
    }
    
    void setStartPos(double pos)
    {
        startPos = pos;
    }
    
    void setEndPos(double pos)
    {
        endPos = pos;
    }
    
    void setStartSegment(RoadSection start)
    {
        startSegment = start;
    }
    
    void setEndSegment(RoadSection end)
    {
        endSegment = end;
    }
    
    RoadConnectionPoint getStartPoint()
    {
        return startPoint;
    }
    
    RoadConnectionPoint getEndPoint()
    {
        return endPoint;
    }
    
    int getStartLane()
    {
        return startLane;
    }
    
    int getEndLane()
    {
        return endLane;
    }
    
    double getStartPos()
    {
        return startPos;
    }
    
    double getEndPos()
    {
        return endPos;
    }
    
    RoadSection getStartSegment()
    {
        return startSegment;
    }
    
    RoadSection getEndSegment()
    {
        return endSegment;
    }
    
    AbstractRoadConnectableElement getStartOwner()
    {
        return startPoint != null ? startPoint.getOwner() : null;
    }
    
    AbstractRoadConnectableElement getEndOwner()
    {
        return endPoint != null ? endPoint.getOwner() : null;
    }
    
    RoadPoint2D getCenter()
    {
        return center;
    }
    
    List<RoadGraphNode> getLinks()
    {
        // Returns the live list, so callers see later addLink calls.
        return links;
    }
    
    /**
     * When both points are missing, all three kind checks return false.
     */
    boolean isSourceless()
    {
        if(startPoint == null && endPoint != null)
            return true;
        else
            return  false;
    }
    
    boolean isSinkless()
    {
        if(startPoint != null && endPoint == null)
            return true;
        else
           return false;
    }
    
    boolean isConnected()
    {
        if(startPoint != null && endPoint != null)
            return true;
        else
            return false;
    }
    
    Car_xjal getCar()
    {
        return car;
    }
    
    int getId()
    {
        return id;
    }
    
    void setCar(Car_xjal car)
    {
        // A second setCar before clearCar throws the error built by the incoming car, even when it
        // is the same car.
        if (this.car != null)
        {
            throw car.error("INTERNAL ERROR: Cannot put >1 car into the physical node");
        }
        
        this.car = car;
    }
    
    void clearCar()
    {
        // Frees the node for the next setCar; clearing an empty node has no effect.
        car = null;
    }
    
    @Override
    public String toString()
    {
        return Integer.toString(id);
    }
}
