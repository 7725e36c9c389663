/*
 * Keeps the set of available indices in the range 0..n-1 so the lowest, the highest or a uniformly
 * random one can be read in constant time, and any index can be switched on or off in logarithmic
 * time. Two heaps over the same indices are kept in step: one ordered ascending gives the lowest,
 * one descending gives the highest. Each heap stores every index, with the available ones in its
 * first count slots. The random pick reads those slots of the ascending heap directly.
 */
package com.miremex.libraries.road;

import java.util.Random;

class AvailabilityTracker {
    private final Random random;
    private final ExtremumHeap forward;
    private final ExtremumHeap backward;

    AvailabilityTracker(boolean[] states, Random random) {
        this.random = random;
        this.forward = new ExtremumHeap(states, true);
        this.backward = new ExtremumHeap(states, false);
    }

    /**
     * heap[1..count] holds exactly the available indices, so nextInt(count) shifted by one picks
     * each with equal chance; -1 is returned when none is available.
     */
    int pickRandom() {
        return forward.count == 0 ? -1 : forward.heap[1 + random.nextInt(forward.count)];
    }

    int getFirst() {
        return forward.getFirst();
    }

    /**
     * The descending heap's root is the greatest available index.
     */
    int getLast() {
        return backward.getFirst();
    }

    void markAvailable(int index) {
        forward.insert(index);
        backward.insert(index);
    }

    void markUnavailable(int index) {
        forward.remove(index);
        backward.remove(index);
    }

    /**
     * Heap structure for tracking extremum (minimum or maximum based on ascending/descending order).
     */
    private static class ExtremumHeap {
        private final int size;
        /**
         * Number of available indices; slots 1..count form the heap, and slots count+1..size hold
         * the unavailable ones in no particular order.
         */
        private int count;
        private final int[] heap;
        /**
         * Inverse of heap: positions[v] is the slot holding index v, kept in step by place, so
         * insert and remove find an index without searching.
         */
        private final int[] positions;
        private final boolean ascending;

        ExtremumHeap(boolean[] states, boolean ascending) {
            if (states == null || states.length == 0) {
                throw new IllegalStateException("availability states list cannot be empty");
            }

            this.size = states.length;
            this.ascending = ascending;

            this.count = 0;
            this.heap = new int[size + 1];
            this.positions = new int[size];

            int start, end, step;

            if (ascending) {
                start = 0;
                end = size;
                step = 1;
            } else {
                start = size - 1;
                end = -1;
                step = -1;
            }

            int nextUnavailable = size;

            // Visiting in heap order makes the result a valid heap at once: available indices fill
            // slots 1..count in sorted order, and unavailable ones fill slots from the end
            // backwards. For states {false, true, true, false} ascending, index 0 goes to slot 4,
            // 1 to slot 1, 2 to slot 2 and 3 to slot 3, with count 2.
            for (int i = start; i != end; i += step) {
                int position;

                if (states[i]) {
                    position = ++count;
                } else {
                    position = nextUnavailable--;
                }

                place(position, i);
            }
        }

        int getFirst() {
            return (count == 0) ? -1 : heap[1];
        }

        void insert(int value) {
            checkIndex(value);

            int p = positions[value];

            // An index already available sits at or below count, so marking it again changes
            // nothing; otherwise it is swapped into the first free slot, count grows and it rises
            // to its place.
            if (p > count) {
                swap(p, ++count);
                siftUp(count);
            }
        }

        void remove(int value) {
            checkIndex(value);

            int p = positions[value];

            // Only available indices are removed: the last live entry moves into the vacated slot
            // and count shrinks. When the removed index was already in the last slot, swap returns
            // false and nothing needs restoring; otherwise the moved entry may have to go up or
            // down.
            if (p <= count && swap(p, count--)) {
                if (!siftUp(p)) {
                    siftDown(p);
                }
            }
        }

        private boolean siftUp(int index) {
            int value = heap[index], i = index;

            while ((i >>= 1) > 0) {
                int heapValue = heap[i];

                // Values are distinct indices, so an ascending heap moves a larger parent down
                // (min-heap) and a descending heap moves a smaller parent down (max-heap); the
                // rising value is written once at the end.
                if ((heapValue > value) == ascending) {
                    place(index, heapValue);
                    index = i;
                } else {
                    break;
                }
            }

            // Reports whether the value moved, which remove uses to decide whether a downward sift
            // is still needed.
            boolean changed = heap[index] != value;

            if (changed) {
                place(index, value);
            }

            return changed;
        }

        private void siftDown(int index) {
            int value = heap[index], i = index;

            while ((i <<= 1) <= count) {
                int cv = heap[i];

                if (i < count) {
                    int next = i + 1;
                    int nv = heap[next];

                    // Picks the smaller child in an ascending heap or the larger in a descending
                    // one; the i < count check covers a missing right child.
                    if ((nv < cv) == ascending) {
                        cv = nv;
                        i = next;
                    }
                }

                if ((cv < value) == ascending) {
                    place(index, cv);
                    index = i;
                } else {
                    break;
                }
            }

            place(index, value);
        }

        private boolean swap(int p1, int p2) {
            boolean result = p1 != p2;

            if (result) {
                int v1 = heap[p1];
                int v2 = heap[p2];

                place(p2, v1);
                place(p1, v2);
            }

            return result;
        }

        private void place(int position, int value) {
            positions[value] = position;
            heap[position] = value;
        }

        private void checkIndex(int value) {
            if (value < 0 || value >= size) {
                throw new IndexOutOfBoundsException(
                        value < 0
                                ? "value cannot be negative"
                                : ("value must be less than " + size)
                );
            }
        }
    }
}
