/*
 * Keeps conveyor items in position order as an intrusive chain. Each item's next link points
 * toward greater positions and the head, and its previous link toward smaller positions and the
 * tail, so head.next and tail.previous are null. insert finds its slot by scanning up from the
 * tail and remove splices an item out. The range queries walk down from the head and treat an item
 * as covering positions from its position minus its length up to its position. Both iterators fail
 * fast when modCount changes under them.
 */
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
 * Intrusive double-linked list of conveyor items ordered by position, from the greatest (head) to the smallest (tail)
 */
class ConveyorItemList implements Serializable, Iterable<ConveyorItem> {
    private static final long serialVersionUID = 1L;

    private ConveyorItem head;
    private ConveyorItem tail;
    private int size;
    /**
     * Bumped by insert and remove only; each iterator compares it on every next call.
     */
    private transient int modCount;

    ConveyorItem getHead() {
        return this.head;
    }

    ConveyorItem getTail() {
        return this.tail;
    }

    int size() {
        return this.size;
    }

    boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Links the new item just below the smallest item whose position is strictly greater. Equal
     * positions are not greater, so a new item lands above older equals. Example: with head 30,
     * then 20, then tail 10, inserting 20 gives after = 30 and links the new item between 30 and
     * the old 20. If no item is greater, the new one becomes head; if the greater item is the
     * tail, the new one becomes tail.
     */
    void insert(ConveyorItem item) {
        ConveyorItem after = findFirstAfter(item.getPosition());
        if (after == null) {
            addFirst(item);
        } else if (after.getPrevious() == null) {
            addLast(item);
        } else {
            linkBetween(after, after.getPrevious(), item);
        }
        ++size;
        ++modCount;
    }

    /**
     * The item must belong to this list: no membership check is made and size drops either way.
     * Neighbours are read before unlink clears them, so a removed head hands its role to its
     * previous item and a removed tail to its next.
     */
    void remove(ConveyorItem item) {
        ConveyorItem next = item.getNext();
        ConveyorItem prev = item.getPrevious();
        unlink(item);
        if (head == item) {
            head = prev;
        }
        if (tail == item) {
            tail = next;
        }
        --size;
        ++modCount;
    }

    private void addFirst(ConveyorItem item) {
        linkBetween(null, head, item);
        if (head == null) {
            tail = item;
        }
        head = item;
    }

    private void addLast(ConveyorItem item) {
        linkBetween(tail, null, item);
        if (tail == null) {
            head = item;
        }
        tail = item;
    }

    /**
     * Parameter order is next, then previous; either may be null at an end of the list.
     */
    private void linkBetween(ConveyorItem next, ConveyorItem prev, ConveyorItem item) {
        item.setNext(next);
        item.setPrevious(prev);
        if (prev != null) {
            prev.setNext(item);
        }
        if (next != null) {
            next.setPrevious(item);
        }
    }

    private void unlink(ConveyorItem item) {
        ConveyorItem next = item.getNext();
        ConveyorItem prev = item.getPrevious();
        if (prev != null) {
            prev.setNext(next);
        }
        if (next != null) {
            next.setPrevious(prev);
        }
        // Clearing the item's own links lets it be inserted again without stale neighbours.
        item.setNext(null);
        item.setPrevious(null);
    }

    /**
     * Linear scan upward from the tail, returning the lowest item whose position is strictly above
     * the argument, or null if there is none.
     */
    ConveyorItem findFirstAfter(long time) {
        for (ConveyorItem it = tail; it != null; it = it.getNext()) {
            if (it.getPosition() > time) {
                return it;
            }
        }
        return null;
    }

    boolean contains(ConveyorItem item) {
        for (ConveyorItem i : this) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<ConveyorItem> iterator() {
        return new ForwardItemIterator();
    }

    public Iterator<ConveyorItem> descendingIterator() {
        return new DescendingItemIterator();
    }

    Iterator<Agent> agentIterator() {
        return new AgentIterator();
    }

    boolean containsAgent(Agent agent) {
        for (Iterator<Agent> it = agentIterator(); it.hasNext(); ) {
            if (Objects.equals(it.next(), agent)) {
                return true;
            }
        }
        return false;
    }

    <A extends Agent> A getAgent(int index) {
        // Index 0 is the head, so a lookup walks index steps.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        Iterator<Agent> it = agentIterator();
        for (int i = 0; i < index; ++i) {
            it.next();
        }
        return (A) it.next();
    }

    <A extends Agent> List<A> getAgents() {
        // A single agent iterator feeds generate and limit(size) stops it, giving agents from head
        // to tail in an unmodifiable list.
        return Collections.unmodifiableList(Stream.<A>generate(((Iterator<A>) (Iterator<?>) agentIterator())::next).limit(size()).collect(Collectors.toList()));
    }

    ConveyorItem findItem(Agent agent) {
        for (ConveyorItem item : this) {
            if (item.getAgent() == agent) {
                return item;
            }
        }
        return null;
    }

    boolean isGapClear(long startTime, long length) {
        // The gap spans startTime minus length up to startTime, and it is clear at once if it lies
        // wholly below the tail's rear or wholly above the head's front. Otherwise findFirstAfter
        // cannot return null, because the head lies above the gap's low end. Example: with items
        // at 50 and 20, each of length 10, a gap of 35 with length 10 finds item 50 with rear 40 ≥
        // 35, so it is clear. A gap of 45 finds the same item, and since 40 < 45 it is not clear.
        if (isEmpty() || startTime <= tail.getPosition() - tail.getLength() || startTime - length >= head.getPosition()) {
            return true;
        }
        ConveyorItem lastBefore = findFirstAfter(startTime - length);
        return lastBefore.getPosition() - lastBefore.getLength() >= startTime;
    }

    List<ConveyorItem> getItemsInRange(long startTime, long length) {
        // Skips down from the head past items whose rear is at or above startTime, then collects
        // items until a position is no longer above the range's low end, from greatest to
        // smallest. Example: with items 50 and 20 of length 10, a range of 45 with length 30
        // yields both.
        if (isEmpty() || startTime <= tail.getPosition() - tail.getLength() || startTime - length >= head.getPosition()) {
            return Collections.emptyList();
        }
        List<ConveyorItem> result = new ArrayList<>();

        ConveyorItem it = head;
        while (it.getPosition() - it.getLength() >= startTime && it.getPrevious() != null) {
            it = it.getPrevious();
        }
        while (it != null && it.getPosition() > startTime - length) {
            result.add(it);
            it = it.getPrevious();
        }
        return result;
    }

    List<Agent> getAgentsInRange(long startTime, long length) {
        // Same walk as getItemsInRange, but returns each item's agent.
        if (isEmpty() || startTime <= tail.getPosition() - tail.getLength() || startTime - length >= head.getPosition()) {
            return Collections.emptyList();
        }
        List<Agent> result = new ArrayList<>();

        ConveyorItem it = head;
        while (it.getPosition() - it.getLength() >= startTime && it.getPrevious() != null) {
            it = it.getPrevious();
        }
        while (it != null && it.getPosition() > startTime - length) {
            result.add(it.getAgent());
            it = it.getPrevious();
        }
        return result;
    }

    Agent getAgentAt(long time) {
        // Both ends are strict, so a time equal to an item's position or rear is outside it.
        // Example: a single item at 50 with length 10 gives its agent for 45 but null for 50 and
        // for 40. A time in a space between items also gives null.
        if (isEmpty() || time <= tail.getPosition() - tail.getLength() || time >= head.getPosition()) {
            return null;
        }
        ConveyorItem it = head;
        while (it.getPosition() - it.getLength() >= time && it.getPrevious() != null) {
            it = it.getPrevious();
        }
        return it.getPosition() > time ? it.getAgent() : null;
    }

    void reverse() {
        // Swaps the two ends and each item's pair of links, walking from the old tail along next
        // links; positions and modCount are left unchanged.
        ConveyorItem item = tail;
        tail = head;
        head = item;
        while (item != null) {
            ConveyorItem next = item.getNext();
            item.setNext(item.getPrevious());
            item.setPrevious(next);

            item = next;
        }
    }

    /**
     * Follows previous links, so positions come out from greatest to smallest; remove is not
     * overridden.
     */
    private final class ForwardItemIterator implements Iterator<ConveyorItem> {
        private ConveyorItem current;
        private int expectedModCount;

        ForwardItemIterator() {
            this.expectedModCount = modCount;
            this.current = getHead();
        }

        @Override
        public boolean hasNext() {
            return this.current != null;
        }

        @Override
        public ConveyorItem next() {
            checkForComodification();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ConveyorItem next = this.current;
            this.current = next.getPrevious();
            return next;
        }

        void checkForComodification() {
            if (modCount != this.expectedModCount)
                throw new ConcurrentModificationException();
        }
    }

    /**
     * Follows next links from the tail, giving positions from smallest to greatest.
     */
    private final class DescendingItemIterator implements Iterator<ConveyorItem> {
        private ConveyorItem current;
        private int expectedModCount;

        DescendingItemIterator() {
            this.expectedModCount = modCount;
            this.current = getTail();
        }

        @Override
        public boolean hasNext() {
            return this.current != null;
        }

        @Override
        public ConveyorItem next() {
            checkForComodification();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ConveyorItem prev = this.current;
            this.current = prev.getNext();
            return prev;
        }

        void checkForComodification() {
            if (modCount != this.expectedModCount)
                throw new ConcurrentModificationException();
        }
    }

    /**
     * Wraps a forward iterator, so agents come from head to tail under the same modification
     * check.
     */
    private final class AgentIterator implements Iterator<Agent> {
        private Iterator<ConveyorItem> itemIterator;

        AgentIterator() {
            this.itemIterator = iterator();
        }

        @Override
        public boolean hasNext() {
            return this.itemIterator.hasNext();
        }

        @Override
        public Agent next() {
            return this.itemIterator.next().getAgent();
        }
    }
}
