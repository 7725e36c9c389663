package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Sorted list of Gap intervals (trail to lead) in long time units, earliest first.
 */
class ConveyorGapList implements Serializable {

	private static final long serialVersionUID = 1L;
	//list of Gaps is always sorted by time

	private static class Gap implements Serializable {
		private static final long serialVersionUID = 1L;

		Gap(long lead, long trail){
			// trail must not exceed lead. Equal values make a zero-length gap.
			if(trail > lead) // equality is possible for void-type intervals
				throw new RuntimeException("Internal error: lead < trail !");
			this.trail = trail;
			this.lead = lead;
		}

		public String toString() {
			return "(" + trail + "~~" + lead + ")";
		}

		//NOTE: if gaps are not contiguous - creates new allocated area
		void mergeWith(Gap g){
			lead = Math.max(lead, g.lead);
			trail = Math.min(trail, g.trail);
		}

		private long trail;
		private long lead;
	}

	private LinkedList<Gap> gaps;


	ConveyorGapList(){//create empty list
		gaps = new LinkedList<Gap>();
	}
	/**
	 * The Gap objects are shared with the copy. mergeWith in addGap on one list also changes the
	 * other.
	 */
	public ConveyorGapList copy(){//quick copy: copies gaps to new list, NOT clones elements
		return new ConveyorGapList(gaps, true);
	}
	//creates list of gaps between items in conveyor, taking conveyor direction into account
	private ConveyorGapList(ConveyorItemList iList) {
		gaps = new LinkedList<Gap>();
		for(ConveyorItem ci: iList){
			// For a non-forward conveyor, lead and trail are swapped. addFirst reverses the
			// iteration order of iList.
			long lead = ci.getConveyor().getDirection() == AgentConstants.CONVEYOR_FORWARD ? ci.getLeadTime() : ci.getTrailTime();
			long trail = ci.getConveyor().getDirection() == AgentConstants.CONVEYOR_FORWARD ? ci.getTrailTime() : ci.getLeadTime();
			gaps.addFirst(new Gap(lead, trail));
		}

	}
	private ConveyorGapList(LinkedList<Gap> gaps, boolean clone){
		if(clone)
			this.gaps = (LinkedList<Gap>) gaps.clone();
		else
			this.gaps = gaps;
	}

	void addGap(long leadTime, long leaveTime){
		// The second argument is a duration: lead 100 and duration 30 give the gap (70~100).
		Gap g = new Gap(leadTime, leadTime-leaveTime);
		// A new gap goes to the front or back when it only touches the neighbouring gap. Touching
		// ends are not merged.
		if(isEmpty())
			gaps.add(g);
		else if(gaps.getFirst().trail >= g.lead)
			gaps.addFirst(g);
		else if(gaps.getLast().lead <= g.trail)
			gaps.addLast(g);
		else{ //insert into existing array, with possible merge
			// Every gap that overlaps g is widened to cover it. g is inserted before the first gap
			// starting after g.lead, and only if such a gap exists.
			for(ListIterator<Gap> li = gaps.listIterator(); li.hasNext();) {
				Gap gp = li.next();
				if(gp.lead <= g.trail)
					continue;
				if(gp.trail > g.lead){//found point to insert
					li.previous();
					li.add(g);
					break;
				}else
					gp.mergeWith(g);

			}
		}
	}

	//finds close free gap of at least timeDuration
	private long findFreeStart(long locationTime, long timeDuration){
		// Returns a lead time L such that (L - duration, L] fits. With gap (70~100), location 150
		// and duration 30 it returns 150. With duration 60 the search moves back and returns 70.
		if(gaps.isEmpty())
			return locationTime;
		if(locationTime <= gaps.getFirst().trail)
			return locationTime;
		long intervalStart = locationTime - timeDuration;
		if(gaps.getLast().lead <= intervalStart){
			if(locationTime - gaps.getLast().lead >= timeDuration)
				return locationTime;
			else{
				// There is not enough room after the last gap, so the search starts at that gap's
				// trail.
				intervalStart = gaps.getLast().trail;
			}
		}
		for(ListIterator<Gap> bracketIterator = iteratorAfter(intervalStart); //interval we're reserving
				bracketIterator.hasPrevious();){
			Gap g = bracketIterator.previous();//next gap from left, closest to locationTime

			if(!bracketIterator.hasPrevious()){ //no more gaps to the left; 
				// The iterator first steps back onto g, then onto its predecessor, then forward
				// again to stay placed before g.
				return g.trail; //since we ran off list, assume free space infinitely long
			}
			long previousLead = bracketIterator.previous().lead;
			bracketIterator.next();
			if(g.trail - previousLead >= timeDuration){ 
				//prev gap is far back enough - free enough duration
				return g.trail; //found close enough gap of appropriate duration
			}
		}
		//this should never happen
		throw new RuntimeException("Internal error: gap not found");
	}

	//find or create gap where agent of desiredConveyingTime should fit
	//return ENTER time in sim time for item filling our gap
	long reserve(long initialLocationTime, long desiredConveyingTime){
		// The reserved gap ends at the returned time and spans desiredConveyingTime before it.
		long locationTime =  findFreeStart(initialLocationTime, desiredConveyingTime);
		addGap(locationTime, desiredConveyingTime);
		return locationTime;
	}

	/**
	 * Positioned just after the first gap whose lead is greater than longTime. Returns null when
	 * the list is empty or longTime is at or after the last lead.
	 */
	private ListIterator<Gap> iteratorAfter(long longTime){
		if(gaps.isEmpty())
			return null;
		if(longTime >= gaps.getLast().lead)
			return null; //if lead time is before - interval is free
		for(ListIterator<Gap> li = gaps.listIterator();
				li.hasNext();)
			if(li.next().lead > longTime)
				return li;
		return null;
	}
	/**
	 * Returns the first gap whose lead is greater than longTime, or null.
	 */
	private Gap findGapAt(long longTime){
		if(gaps.isEmpty())
			return null;
		if(longTime >= gaps.getLast().lead)
			return null; //if lead time is far enough low - interval is free
		for(ListIterator<Gap> li = gaps.listIterator();
				li.hasNext();){
			Gap g = li.next();
			if(g.lead > longTime)
				return g;
		}
		return null;
	}

	//create new gap list that is old one's union with ghostList
	//ghostList is NOT "destroyed" by union
	ConveyorGapList union(ConveyorItemList ghostList){
		if(this.size() == 0) //empty, trivial
			return new ConveyorGapList(ghostList);
		if(ghostList.size() == 0) //empty, trivial
			return this.copy();

		LinkedList<Gap> res = new LinkedList<Gap>();
		Iterator<Gap> reli = gaps.descendingIterator();
		Iterator<ConveyorItem> ghostList_it = ghostList.iterator();

		Gap rel = null;
		ConveyorItem grl = null;
		long relTail, grlLead;

		// Gaps are visited latest first and prepended, so their ascending order is kept. Ghost
		// items are compared by trail time.
		for(;rel!=null || reli.hasNext() || grl!=null || ghostList_it.hasNext();){ //make the compare
			if(rel == null && reli.hasNext())
				rel = reli.next();         
			if(grl == null && ghostList_it.hasNext())
				grl = ghostList_it.next();

			// Long.MIN_VALUE makes the other list win every remaining comparison once one list
			// runs out.
			relTail = rel == null ? Long.MIN_VALUE : rel.trail; //if list is empty, simulate the REALLY early time
			grlLead = grl == null ? Long.MIN_VALUE : grl.getTrailTime();
			if(relTail > grlLead){//intersection not found, add current, and get next
				res.addFirst(rel); //also implies that ghost lead time is after real tail time
				rel = null; //get next gap in new iteration
			}
			else if(relTail < grlLead){//exclusive ghost gap
				res.addFirst(new Gap(grl.getLeadTime(), grl.getTrailTime()));
				grl = null;
			}else{
				MHLLogger.debug(getClass(), "Unexpected item locations during union!");
				//exact match?
				if(rel.lead-rel.trail >= grl.getDuration()){ //consider only "true" zero-or-void gaps
					res.addFirst(rel); //match!
					rel = null;
					grl = null;
				}
				else{//potential collision?
					res.addFirst(new Gap(grl.getLeadTime(), grl.getTrailTime()));
					rel = null;
					grl = null;					

				}
			}

		}//iterate over two lists

		return new ConveyorGapList(res, 
				false); //we already built it from scratch, no copy needed
	}

	// NOTE: checks if next agent can enter specific point on conveyor during its conveyor time
	boolean isFree(long locationTime, long timeDuration){
		if(gaps.isEmpty())
			return true;
		// The interval checked is (locationTime - timeDuration, locationTime]. With gap (70~100),
		// 150 and 30 is free, while 120 and 30 is not.
		if(locationTime - timeDuration >= gaps.getLast().lead)
			return true; //if lead time is far enough low - interval is free
		if(locationTime <= gaps.getFirst().trail)
			return true;

		// The earlier check makes locationTime - timeDuration lower than the last lead, so gapAt
		// is not null.
		Gap gapAt = findGapAt(locationTime - timeDuration);
		if(gapAt.trail < locationTime)
			return false;
		return true;
	}
	// this method return blocked time by gaps from the blocked time list.
	long blockedTime(long locationTime, long timeDuration) {
		if (gaps.isEmpty())
			return 0;
		//if lead time is far enough low - interval is free
		if (locationTime - timeDuration >= gaps.getLast().lead)
			return 0;
		if (locationTime <= gaps.getFirst().trail)
			return 0;

		Gap gapAt = findGapAt(locationTime - timeDuration);
		// With gap (70~100), location 120 and duration 30, the result is 50. It is never negative.
		return Math.max(locationTime - gapAt.trail, 0);
	}


	int size(){
		return gaps.size();
	}
	boolean isEmpty(){
		return gaps.isEmpty();
	}
	//removes the first gap whose lead time is closer than 5 to locationTime
	void removeGapAt(long locationTime){
		// getLast() throws NoSuchElementException on an empty list. Only the first gap whose lead
		// is within 5 of locationTime is removed.
		if(locationTime > gaps.getLast().lead) //if lead time is far enough - interval is void
			return; 
		if(locationTime < gaps.getFirst().lead)//if too far - void 
			return; //out of active range
		for(ListIterator<Gap> i = gaps.listIterator(); 
				i.hasNext();){
			Gap g = i.next();
			if(Math.abs(g.lead-locationTime) < 5l){
				i.remove(); 
				return;
			}

		}
	}
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for(Gap g : gaps)
			sb.append(g);
		sb.append("]");
		return sb.toString();
	}
	public Object clone() throws CloneNotSupportedException{
		// Returns copy(), a shallow copy that shares the Gap objects.
		return copy();
	}
}
