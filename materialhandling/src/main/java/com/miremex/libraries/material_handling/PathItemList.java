package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Doubly linked list for {@link PathItem}s with additional utilities for searching.
 *
 */
class PathItemList<T extends PathItem<T>> implements Serializable, Iterable<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Returns the head, i.e. the first-most element in the list (max location).
     *
     * @return the head of the list
     */
    T getHead() {
        // The list runs from head (largest absolute position) to tail (smallest); getTrailItem
        // moves toward the tail and getLeadItem toward the head.
        return head;
    }

    /**
     * Returns the tail, i.e. the last-most element in the list (min location).
     *
     * @return the tail of the list
     */
    T getTail() {
        return tail;
    }

    /**
     * Returns the number of items in the list.
     *
     * @return number of items in the list
     */
    int getSize() {
        return size;
    }

    /**
     * Returns true if the list contains zero elements.
     *
     * @return whether the list is empty
     */
    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Inserts the item retaining the order.
     *
     * @param insertedItem item to insert into the list
     */
    void insert(T insertedItem) {
        // find the closest item above the inserted one
        T leadItem = findAboveFromTail(insertedItem.getAbsolutePosition());
        // The scan from the tail uses a strict >, so a new item equal in position to existing ones
        // goes ahead of them, nearer the head. Insertion is O(n).
        if (leadItem == null) {
            // the inserted item is the largest now
            prepend(insertedItem);
        }
        else {
            // A lead with no trail is the tail itself, so the new item becomes the new tail.
            if (leadItem.getTrailItem() == null) {
                // the inserted item is the smallest now
                append(insertedItem);
            }
            else {
                // merge into chain
                link(leadItem, leadItem.getTrailItem(), insertedItem);
            }
        }

        size++;
        // Bumping modCount makes open ItemIterators fail fast on their next call.
        modCount++;
    }

    /**
     * Removes the item from the list, preserving links between adjacent items.
     *
     * @param removedItem item to remove from the list
     */
    void remove(T removedItem) {
        // reconnect chain
        final T leadItem = removedItem.getLeadItem();
        // Neighbours are read before unlink, because unlink clears the removed item's links. The
        // item must belong to this list; this is not checked.
        final T trailItem = removedItem.getTrailItem();
        unlink(removedItem);

        // Removing the only item sets both head and tail to null.
        if (head == removedItem) {
            head = trailItem;
        }
        if (tail == removedItem) {
            tail = leadItem;
        }

        size--;
        modCount++;
    }

    /**
     * Links specified item as the first element in the list (head).
     *
     * @param item the item to prepend
     * @throws NullPointerException if the specified item is null
     */
    private void prepend(T item) {
        link(null, head, item);
        // An empty list gets the same item as both head and tail.
        if (head == null) {
            tail = item;
        }
        head = item;
    }

    /**
     * Links specified item as the last element in the list (tail).
     *
     * @param item the item to append
     * @throws NullPointerException if the specified item is null
     */
    private void append(T item) {
        link(tail, null, item);
        // An empty list gets the same item as both head and tail.
        if (tail == null) {
            head = item;
        }
        tail = item;
    }

    /**
     * Inserts the item so that it becomes a leadItem of trail item, and trail item of lead item.
     *
     * @param leadItem   item to represent the leader at the insertion location
     * @param trailItem  item to represent the trailer at the insertion location
     * @param insertItem item to place between the leader and trailer
     */
    private void link(final T leadItem, final T trailItem, final T insertItem) {
        // link new item with adjacent
        // works for empty leadItem and trailItem
        insertItem.setLeadItem(leadItem);
        // Either neighbour may be null, at the ends of the list or when it is empty.
        insertItem.setTrailItem(trailItem);

        // attach trail if any
        if (trailItem != null) {
            trailItem.setLeadItem(insertItem);
        }

        // attach lead if any
        if (leadItem != null) {
            leadItem.setTrailItem(insertItem);
        }
    }

    /**
     * Removes the item from lane chain, reestablishing the connection between lead and trail items.
     *
     * @param item the item to be removed
     */
    private void unlink(final T item) {
        // reconnect chain
        final T leadItem = item.getLeadItem();
        final T trailItem = item.getTrailItem();

        if (trailItem != null) {
            trailItem.setLeadItem(leadItem);
        }

        if (leadItem != null) {
            leadItem.setTrailItem(trailItem);
        }

        // Cleared links let the item be inserted again, into this list or another.
        item.setLeadItem((T) null);
        item.setTrailItem((T) null);
    }

    /**
     * Returns first item which absolute position is above the given absolute value.
     *
     * @param location location to search an item around
     * @return item closest to given location from tail
     */
    T findAboveFromTail(double location) {
        // find leading vehicle - lead is the next (to trail) item in the chain
        for (T lead = tail; lead != null; lead = lead.getLeadItem()) {
            // Strict comparison: an item exactly at location is not above it. Returns null when
            // every item is at or below location.
            if (lead.getAbsolutePosition() > location) {
                return lead;
            }
        }

        return null;
    }

    /**
     * Finds the item closest to the given location from above.
     *
     * @param location location to search an item around
     * @return item closest to given location
     */
    T findBelowFromHead(double location) {
        // find trailing vehicle - trail is the next (to lead) vehicle in the chain
        for (T trail = head; trail != null; trail = trail.getTrailItem()) {
            // Strict comparison: an item exactly at location is not below it. The scan starts at
            // the head, so the first match is the highest such item.
            if (trail.getAbsolutePosition() < location) {
                return trail;
            }
        }

        return null;
    }

    /**
     * Checks whether the location occupied by the item and a location specified by {@code location}-{@code space} would
     * overlap. This works only for matching direction of item and probe.
     * <p>
     * The test procedure would return false if probe is distant from the item by more than self-size and include them if
     * close enough. The probe aspect ignored.
     * </p>
     *
     * @param item     obstacle agent
     * @param location location to test left edge
     * @param space    offset to right edge relative to left one
     * @return true if locations of item and probe overlap
     */
    private boolean overlaps(final T item, final double location, final double space) {
        // overlaps if right edge of our vehicle is less than left edge of lead available
        // clear point in the future
        final double itemLeftEdge = item.getAbsolutePosition();

        return location > itemLeftEdge - item.getSize() && location - space < itemLeftEdge;
    }

    /**
     * Checks if the specified item is included in the lane chain.
     *
     * @param item vehicle agent to find
     * @return true if the item is included in the chain
     */
    boolean contains(final T item) {
        // Compares by identity and walks the whole list, O(n).
        for (T currentItem : this) {
            if (currentItem == item) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Iterator<T> iterator() {
        return new ItemIterator();
    }

    /**
     * Returns an iterator over agents contained in the list.
     *
     * @return agent iterator
     */
    Iterator<Agent> agentIterator() {
        return new AgentIterator();
    }

    /**
     * Checks if the specified object is included in the list.
     *
     * @param agent object to find
     * @return true if the item is included in the chain
     */
    boolean containsAgent(final Agent agent) {
        for (Iterator<Agent> it = agentIterator(); it.hasNext(); ) {
            // Agents are compared with equals, while findItemByAgent uses identity.
            if (Objects.equals(it.next(), agent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the agent at the specified position. The list is approximately sorted based on descends of the agent
     * location, so the order is not related to the agent index.
     *
     * @param index the index of the agent to return
     * @return an agent at the specified position in the list
     * @throws IndexOutOfBoundsException if the index is out of bounds
     */
    @SuppressWarnings("unchecked")
    <A extends Agent> A getAgent(int index) {
        // Access walks from the head, so it costs O(index).
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        Iterator<Agent> it = agentIterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }

        return (A) it.next();
    }

    /**
     * Returns the list of agents contained inside of the list.
     *
     * @return list of agents
     */
    @SuppressWarnings("unchecked")
    <A extends Agent> List<A> getAgents() {
        // Takes exactly size agents; size must match the number of linked items.
        final List<A> agents = (List<A>) (List<?>) Stream.generate(agentIterator()::next)
                .limit(getSize()).collect(Collectors.toList());
        // The list is read-only; the agents are collected up front, so later list changes do not
        // show in it.
        return Collections.unmodifiableList(agents);
    }

    /**
     * Finds specified agent in the list of items.
     *
     * @param agent agent to find
     * @return item with required agent or null if not found
     */
    T findItemByAgent(final Agent agent) {
        for (T item : this) {
            // Compared by identity; the first match from the head is returned.
            if (item.getAgent() == agent) {
                return item;
            }
        }

        return null;
    }

    /**
     * Checks whether the vehicle placed at {@code location} with {@code length} is overlapping/obstructed with
     * the vehicle agents, which are on the path.
     *
     * @param probeLocation location to check
     * @param probeLength    entities spacing
     * @return true if no other items on the probe location-length range
     */
    boolean isFree(final double probeLocation, final double probeLength) {
        // empty list is free, maybe use faster check
        if (isEmpty() || (probeLocation <= tail.getAbsolutePosition() - tail.getSize())
                || (probeLocation - probeLength >= head.getAbsolutePosition())) {
            // An item covers (position - size, position], and the probe covers (probeLocation -
            // probeLength, probeLocation]. These exits cover an empty list, a probe wholly behind
            // the tail and a probe wholly ahead of the head.
            return true;
        }

        // check if free
        final T leadItem = findAboveFromTail(probeLocation - probeLength);
        // Cannot be null: the checks above leave the head's position above the probe's rear.
        // Example: items at 20 and 10, each size 4, probe 15 with length 3: rear 12 finds the item
        // at 20, whose rear 16 >= 15, so the range is free.
        return leadItem.getAbsolutePosition() - leadItem.getSize() >= probeLocation;
    }

    /**
     * Returns a list of items located on this path that overlap with specified {@code location} and {@code length}.
     *
     * @param probeLocation location to check
     * @param probeLength    entities spacing
     * @return list with all items on the range of probe vehicle
     */
    List<T> getItemsInRange(final double probeLocation, final double probeLength) {
        // empty list is free, maybe use faster check
        if (isEmpty() || (probeLocation <= tail.getAbsolutePosition() - tail.getSize())
                || (probeLocation - probeLength >= head.getAbsolutePosition())) {
            // The empty result is the immutable Collections.emptyList(); other results are fresh
            // ArrayLists.
            return Collections.emptyList();
        }

        final List<T> agents = new ArrayList<>();

        // iterate from leader to trailer
        T current;
        // Skips items wholly ahead of the probe, but always stops at the last item. The loop has
        // no body.
        for (current = head; current.getAbsolutePosition() - current.getSize() >= probeLocation
                && current.getTrailItem() != null; current = current.getTrailItem()) {
        }
        // Collects overlapping items from head toward tail, so the result is in descending
        // position.
        for (; current != null && current.getAbsolutePosition() > probeLocation - probeLength;
             current = current.getTrailItem()) {
            agents.add(current);
        }

        return agents;
    }

    /**
     * Returns a list of agents located on this path that overlap with specified {@code location} and {@code length}.
     *
     * @param leadItem vehicle probe location
     * @param length    entities spacing
     * @return list with all items on the range of probe vehicle
     */
    List<Agent> getAgentsInRange(final double leadItem, final double length) {
        // empty list is free, maybe use faster check
        if (isEmpty() || (leadItem <= tail.getAbsolutePosition() - tail.getSize())
                || (leadItem - length >= head.getAbsolutePosition())) {
            return Collections.emptyList();
        }

        final List<Agent> agents = new ArrayList<>();

        // iterate from leader to trailer
        T current;
        // Same walk as getItemsInRange, collecting agents instead of items.
        for (current = head; current.getAbsolutePosition() - current.getSize() >= leadItem
                && current.getTrailItem() != null; current = current.getTrailItem()) {
        }

        for (; current != null && current.getAbsolutePosition() > leadItem - length;
             current = current.getTrailItem()) {
            agents.add(current.getAgent());
        }

        return agents;
    }

    /**
     * Returns agent on the position in the list - distance from the list origin of {@code location}.
     *
     * @param location the vehicle location to check for access
     * @return agent at {@code location} or null if vehicle can access the location
     */
    Agent getAgentAt(double location) {
        // empty list is free, maybe use faster check
        if (isEmpty() || (location <= tail.getAbsolutePosition() - tail.getSize())
                || (location >= head.getAbsolutePosition())) {
            // A location equal to the head's position is treated as free.
            return null;
        }

        // iterate from leader to trailer
        T lastItem = head;
        // Stops at the first item whose rear is below location. Example: items at 20 and 10, each
        // size 4: location 18 gives the agent at 20, and location 13 falls in the gap and gives
        // null.
        while (lastItem.getAbsolutePosition() - lastItem.getSize() >= location && lastItem.getTrailItem() != null) {
            lastItem = lastItem.getTrailItem();
        }

        // return corresponding agent
        return lastItem.getAbsolutePosition() > location ? lastItem.getAgent() : null;
    }

    /**
     * Current maximum item along path.
     */
    private T head;

    /**
     * Current minimum item along path.
     */
    private T tail;

    /**
     * Number of items currently on path.
     */
    private int size;

    /**
     * The number of times this list has been <i>structurally modified</i>.
     **/
    private transient int modCount;

    /**
     * An {@link Iterator} for iterating through vehicle agents {@link PathItem#getAgent()}.
     */
    private final class AgentIterator implements Iterator {
        /**
         * Internal iterator to provide vehicles.
         */
        private Iterator<T> items;

        /**
         * Constructs a new iterator over agents.
         */
        AgentIterator() {
            items = iterator();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        /**
         * Returns the agent in this iteration.
         *
         * @return iteration agent
         */
        public Agent nextAgent() {
            return items.next().getAgent();
        }

        @Override
        public Object next() {
            return nextAgent();
        }
    }

    /**
     * An {@link Iterator} for iterating through the items of the list.
     */
    private final class ItemIterator implements Iterator<T> {

        /**
         * The modification count for this iterator for <i>fail-fast</i>.
         */
        private int expectedModCount;

        /**
         * Item that should be returned next from {@link #next()} call.
         */
        private T current;

        /**
         * Constructs a new iterator over items.
         */
        ItemIterator() {
            // Taken at creation; any insert or remove afterwards makes next() throw. modCount is
            // transient, so it starts at 0 after deserialisation.
            expectedModCount = modCount;
            current = getHead();
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        /**
         * Returns the next item in this iteration.
         *
         * @return next item of the iteration
         */
        public T nextItem() {
            // The modification check comes before the end check, so a changed list fails even when
            // iteration is finished. There is no remove(); the Iterator default throws
            // UnsupportedOperationException.
            checkModification();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T ret = current;
            // Iteration goes head to tail, from largest position to smallest.
            current = ret.getTrailItem();
            return ret;
        }

        /**
         * Checks whether the iterator is valid.
         */
        void checkModification() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public T next() {
            return nextItem();
        }
    }
}
