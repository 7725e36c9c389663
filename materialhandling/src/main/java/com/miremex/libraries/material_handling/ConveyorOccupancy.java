package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Keeps track of items occupying a conveyor/accumulator.
 * <br/><br/>
 * Can be used to find free space on conveyors/accumulators.
 * <br/><br/>
 * Implemented as a list of occupied segments. A segment can consist of multiple conveyor items.
 * An instance of this class can be merged with a collection of conveyor items, but otherwise  items can be added or removed only
 */
class ConveyorOccupancy implements Serializable {

    /*
     * Representation of conveyor occupancy: head of conveyor = lead = last = high value, tail of conveyor = trail = first = low value
     *
     * Each span of items is encoded as a pair of coordinates: (lead, trail) where
     *  - lead is the position of the lead (head) of the head item of the span
     *  - trail is the position of the trail (tail) of the tail item of the span
     * span exists if lead >= trail
     */

    private static final long serialVersionUID = 1L;

    /**
     * Ordered by position, tail first: getFirst() is the span nearest the conveyor tail and
     * getLast() the one nearest the head. Every lookup below relies on this order.
     */
    private LinkedList<Span> spans; // sorted list of spans

    ConveyorOccupancy() {
        spans = new LinkedList<>();
    }

    /**
     * Makes ConveyorOccupancy copy.
     */
    public ConveyorOccupancy copy(){
        // LinkedList.clone copies the list but not its elements, so the copy and this instance
        // hold the same Span objects.
        return new ConveyorOccupancy(this.spans, true);
    }

    /**
     * Creates occupancy from the items of the PathItemList.
     */
    private ConveyorOccupancy(PathItemList<ConveyorItem> items){
        spans = new LinkedList<>();
        for (ConveyorItem item : items) {
            // Items arrive lead first, so adding each at the front leaves the list tail first. x()
            // is the item's lead and y() its trail.
            spans.addFirst(new Span(item.getFrontOffset(), item.getRearOffset()));
        }
    }

    private ConveyorOccupancy(LinkedList<Span> spans, boolean isCloned){
        if(isCloned){
            this.spans = (LinkedList<ConveyorOccupancy.Span>)spans.clone();
        } else {
            // The list is taken over as is, so the caller must not keep modifying it.
            this.spans = spans;
        }
    }

    /**
     * Mark the given space as occupied
     */
    void occupy(double s, double size) {
        // s is the lead and the trail is s - size, e.g. s = 10, size = 2 gives (8~10). A negative
        // size makes the Span constructor throw.
        Span span = new Span(s, s - size);

        if (isEmpty()) {
            spans.add(span);
            return;
        }

        // At either end, a span that only touches its neighbour (trail == lead) is kept as a
        // separate span.
        if (spans.getFirst().trail >= span.lead) {
            spans.addFirst(span);
            return;
        }

        if (spans.getLast().lead <= span.trail) {
            spans.addLast(span);
            return;
        }

        ListIterator<Span> it = spans.listIterator();
        while (it.hasNext()) {
            Span curSpan = it.next();
            if (curSpan.lead > span.trail) {
                if (curSpan.trail <= span.lead) {
                    it.remove();
                    span.merge(curSpan);

                }
                else {
                    // Step back over curSpan so that add() inserts the new span before it, which
                    // keeps the tail-first order.
                    it.previous();
                    it.add(span);
                    return;
                }
            }
        }
        spans.addLast(span);
    }

    /**
     * Returns a valid position for an item of specified size at or up to the specified s.
     * Does not mark the space as occupied
     */
    private double findFreePosition(double atOrBefore, double size) {
        // The result is the item's lead and is at most atOrBefore. Example: with spans
        // (0~2),(5~7), atOrBefore = 6 and size = 2, the item would overlap (5~7). The gap 2..5
        // holds 2, so 5 is returned.
        if (spans.isEmpty()) {
            return atOrBefore;
        }

        // Nothing lies behind the first span, so an item of any size fits.
        if (atOrBefore <= spans.getFirst().trail) { // free room at tail of conveyor
            return atOrBefore;
        }

        // The item's trail if it were placed at atOrBefore.
        double fromPositioin = atOrBefore - size;
        if (spans.getLast().lead <= fromPositioin) { // free room at head of conveyor
            if (atOrBefore - spans.getLast().lead >= size) {
                return atOrBefore;
            }

            // will take the room behind the head span
            fromPositioin = spans.getLast().trail;
        }

        // The iterator is not null here because fromPositioin is below the last lead. The cursor
        // sits just after the first span whose lead exceeds fromPositioin.
        ListIterator<Span> it = iteratorAt(fromPositioin);
        double gapEnd;
        double gapStart;
        // Each pass moves one span toward the tail. The gap runs from the previous span's lead to
        // the current span's trail, and the item's lead goes flush against that trail, or stays at
        // atOrBefore when that is lower. With no
        // previous span the gap is unbounded, so the loop ends at the first span at the latest.
        do {
            if (!it.hasPrevious()) {
                throw new RuntimeException("Internal error: gap not found");
            }

            gapEnd = it.previous().trail;
            gapStart = Double.NEGATIVE_INFINITY;
            if (it.hasPrevious()) {
                gapStart = it.previous().lead;
                it.next();
            }
        } while (gapEnd - gapStart < size);

        return Math.min(gapEnd, atOrBefore);
    }

    /**
     * Finds a gap and marks it as occupied. Returns the position of the gap. The lead of the given space would be at the returned position
     * */
    double reserve(double atOrBefore, double size){
        // The reserved item occupies (res - size)..res.
        double res = findFreePosition(atOrBefore, size);
        occupy(res, size);
        return res;
    }

    private ListIterator<Span> iteratorAt(double s) {
        if (spans.isEmpty()) {
            return null;
        }

        if (s >= spans.getLast().lead) {
            return null;
        }

        // Returns with the cursor just after the first span whose lead exceeds s, which is the
        // span containing s or the nearest one ahead of it. Returns null when the list is empty or
        // s is at or beyond the last lead.
        ListIterator<Span> it = spans.listIterator();

        while(true){
            if(it.hasNext()){
                if(it.next().lead > s){
                    return it;
                }
            }
            else{
                return null;
            }
        }
    }

    /**
     * Same search as iteratorAt, but returns the span itself.
     */
    private Span spanAt(double s) {
        if (spans.isEmpty()) {
            return null;
        }

        if (s >= spans.getLast().lead) {
            return null;
        }

        ListIterator<Span> it = spans.listIterator();
        while (true) {
            if(it.hasNext()){
                Span res = it.next();
                if (res.lead > s) {
                    return res;
                }
            }
            else{
                return null;
            }
        }
    }

    /**
     * Returns the union of this ConveyorOccupancy and the specified list of conveyor items.
     */
    ConveyorOccupancy union(final PathItemList<ConveyorItem> items){
        if(size() == 0){ // no previous occupancy => just return occupancy of items in list
            return new ConveyorOccupancy(items);
        }

        if(items.getSize() == 0){
            return copy(); // PathItem collection is empty
        }

        // Both sources are walked from head to tail, and the element whose trail lies further
        // ahead is taken next. Adding at the front leaves the result tail first. Overlapping spans
        // and items stay separate spans and are not merged.
        LinkedList<Span> unionSpans = new LinkedList<Span>();
        Iterator<Span> occupancyIterator = spans.descendingIterator(); // from lead to trail
        Iterator<ConveyorItem> itemsIterator = items.iterator(); // from lead to trail
        Span occupancySpan = null;
        ConveyorItem conveyorItem = null;
        while (occupancySpan != null || occupancyIterator.hasNext() || conveyorItem != null || itemsIterator.hasNext() ){
            if(occupancySpan == null && occupancyIterator.hasNext()) {
                occupancySpan = occupancyIterator.next();
            }
            if(conveyorItem == null && itemsIterator.hasNext()) {
                conveyorItem = itemsIterator.next();
            }
            // Both values are trail positions. An exhausted source gives negative infinity, so the
            // other source always wins.
            double leadX = occupancySpan==null ? Double.NEGATIVE_INFINITY : occupancySpan.trail;
            double leadY = conveyorItem==null ? Double.NEGATIVE_INFINITY : conveyorItem.getRearOffset();
            if(leadX > leadY){
                // The Span object is reused, so the result shares it with this instance.
                unionSpans.addFirst(occupancySpan);
                occupancySpan = null;
            }
            else if(leadX < leadY){
                unionSpans.addFirst(new Span(conveyorItem.getFrontOffset(), conveyorItem.getRearOffset()));
                conveyorItem = null;
            }
            else{ // unexpected: top of Span list and item position are the same
                MHLLogger.debug(getClass(), "Unexpected item locations during union!");
                // On equal trails only the longer of the two is kept, and both sources advance.
                if(occupancySpan.lead - occupancySpan.trail >= conveyorItem.getSize()){
                    unionSpans.addFirst(occupancySpan); // select larger occupied space
                    occupancySpan = null;
                    conveyorItem = null;
                }
                else{
                    unionSpans.addFirst(new Span(conveyorItem.getFrontOffset(), conveyorItem.getRearOffset()));
                    conveyorItem = null;
                    occupancySpan = null;
                }
            }
        }

        return new ConveyorOccupancy(unionSpans, false);
    }

    /**
     * Whether the given segment is free.
     */
    boolean isFree(double s, double size) {
        // note that if distance to closet items is zero, computed free space should not be treated as free
        final double sTolerance = 0.0001;
        if (spans.isEmpty()) {
            return true;
        }

        // The tested segment is shrunk by sTolerance at both ends, so neighbours that merely touch
        // it do not count. For s = 10, size = 2 the test covers 8.0001..9.9999.
        double tailTolerated = s - sTolerance;
        double tail = tailTolerated - (size - 2*sTolerance);
        if (tail >= spans.getLast().lead) { // space beyond conveyor head
            return true;
        }

        if (tailTolerated <= spans.getFirst().trail) { // space behind conveyor tail
            return true;
        }

        // Not null, since tail is below the last lead here. The segment is free if the first span
        // reaching past tail starts at or beyond the segment's upper end.
        Span span = spanAt(tail);
        return span.trail >= tailTolerated;
    }

    /**
     * Computes free space ahead of the specified tail.
     */
    double freeDistance(double s, double size) {
        // An empty conveyor and segments wholly ahead of or behind all spans give 0, not unbounded
        // space.
        if (spans.isEmpty()) {
            return 0.0;
        }

        double tail = s - size;
        if (tail >= spans.getLast().lead) {
            return 0.0;
        }
        if (s <= spans.getFirst().trail) {
            return 0.0;
        }

        // The distance from s back to the trail of the first span reaching past s - size, never
        // negative.
        return Math.max(s - spanAt(tail).trail, 0);
    }

    /**
     * Returns the number of spans.
     */
    int size(){
        return spans.size();
    }

    boolean isEmpty(){
        return spans.isEmpty();
    }

    /**
     * Marks the space specified by the position of its tail as free
     */
    void release(double trailPosition){
        // Throws NoSuchElementException on an empty occupancy, because getLast() and getFirst()
        // need at least one span.
        if(trailPosition > spans.getLast().lead){
            // beyond conveyor head
            return;
        }
        if(trailPosition < spans.getFirst().lead){
            // before the lead of the first span
            return;
        }
        // Spans are matched by their lead, so the whole span goes, including any items merged into
        // it. Only the first match within 1e-4 is removed.
        ListIterator<Span> it = spans.listIterator();
        while(it.hasNext()){
            Span span = it.next();
            // check with maximum possible precision 1e-4
            if(Math.abs(span.lead - trailPosition) < 1e-4){
                // can delete this span
                it.remove();
                return;
            }
        }
    }



    /**
     * Invariant lead >= trail, enforced by the constructor. A zero-length span is allowed.
     */
    private static class Span implements Serializable {

        private static final long serialVersionUID = 1L;

        private double trail; // position of trailing edge
        private double lead; // position of leading edge

        Span(double lead, double trail){
            if(trail > lead){
                throw new RuntimeException("Internal error: lead < trail !");
            }
            this.trail = trail;
            this.lead = lead;
        }

        @Override
        public String toString() {
            return "("+trail+"~~"+lead+")";
        }

        /**
         * Widens this span to cover both spans and any gap between them.
         */
        void merge(Span other){
            lead = Math.max(lead, other.lead);
            trail = Math.min(trail, other.trail);
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("[");
        for(Span span : spans){
            sb.append(span);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Makes ConveyorOccupancy copy. Copies internal spans list.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Never throws CloneNotSupportedException.
        return copy();
    }
}
