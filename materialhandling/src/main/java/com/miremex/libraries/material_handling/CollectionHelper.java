/*
 * Holds small iteration helpers and a cache of per-radius circle rasters. getCircleOffsets returns
 * a shared CircleOffsets for a radius, building it once and keeping up to 100 radii in
 * least-recently-used order. The three iterators chain several iterators end to end, skip elements
 * that fail a predicate, or convert each element.
 */
package com.miremex.libraries.material_handling;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

class CollectionHelper {
    private static final int MAX_CACHE_SIZE = 100;
    /**
     * An access-ordered LinkedHashMap: each get moves its entry to the end, and removeEldestEntry
     * drops the least recently used radius once a 101st is inserted. A capacity of 101 with load
     * factor 1.0 holds that many entries without rehashing.
     */
    private static final transient Map<Integer, CircleOffsets> cache = new LinkedHashMap<Integer, CircleOffsets>(101, 1.0f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, CircleOffsets> eldest) {
            return (size() > MAX_CACHE_SIZE);
        }
    };

    static CircleOffsets getCircleOffsets(int radius) {
        return cache.computeIfAbsent(radius, c -> new CircleOffsets(c));
    }

    /**
     * Rasterizes a filled circle with the midpoint circle algorithm. offsets[k] is the half-width
     * of row k, with rows running across the diameter, and pixelCount is the number of pixels
     * covered. For radius 1 the loop fills [0, 1], and mirroring sets the last entry to 0, giving
     * [0, 1, 0]; pixelCount is then 3 + 2 = 5, a plus shape.
     */
    static class CircleOffsets {
        final int[] offsets;
        int pixelCount;

        CircleOffsets(int radius) {
            int x = 0;
            int y = radius;
            int d = 1 - radius;
            int dE = 3;
            int dSE = -2 * radius + 5;
            int xShift = 0;
            offsets = new int[2 * radius + 1];
            offsets[radius - x] = y;
            // Each step records the half-width y of the row x away from the centre row at
            // offsets[radius - x]. Each step that lowers y also records x at offsets[xShift], the
            // row y away, with xShift staying equal to radius - y.
            while (y > x) {
                if (d < 0) {
                    d += dE;
                    dE += 2;
                    dSE += 2;
                }
                else {
                    d += dSE;
                    dE += 2;
                    dSE += 4;
                    // mirror
                    offsets[xShift++] = x;
                    y--;
                }
                x++;
                offsets[radius - x] = y;
            }

            pixelCount = offsets[radius] * 2 + 1;
            // mirror
            for (int i = 2 * radius - 0, j = 0; i > radius; i--, j++) {
                offsets[i] = offsets[j];
                pixelCount += (offsets[i] * 2 + 1) * 2;
            }
        }
    }

    /**
     * Both the constructor and hasNext advance index past exhausted iterators, so next reads from
     * the iterator at index.
     */
    static class ChainedIterator<A> implements Iterator<A> {

        Iterator<A>[] iterators;
        private int index = 0;

        @SafeVarargs
        public ChainedIterator(Iterator<A>... iterators) {
            this.iterators = iterators;
            skipExhausted();
        }

        private void skipExhausted() {
            while (index < iterators.length && !iterators[index].hasNext()) {
                index++;
            }
        }

        @Override
        public A next() {
            A item = iterators[index].next();
            skipExhausted();
            return item;
        }

        @Override
        public boolean hasNext() {
            while (index < iterators.length) {
                if (iterators[index].hasNext())
                    return true;
                index++;
            }
            return false;
        }
    }

    static class FilteredIterator<A> implements Iterator<A> {
        Iterator<A> source;
        Predicate<A> filter;
        /**
         * The item already pulled from source and accepted by the filter, held until next returns
         * it; null means none is buffered. A null filter accepts every item.
         */
        A nextItem;

        public FilteredIterator(Iterator<A> source, Predicate<A> filter) {
            this.source = source;
            this.filter = filter;
        }

        private void clearNextItem() {
            nextItem = null;
        }

        @Override
        public A next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            A item = nextItem;
            clearNextItem();
            return item;
        }

        @Override
        public boolean hasNext() {
            if (nextItem != null) {
                return true;
            }
            while (source.hasNext()) {
                A item = source.next();
                if (filter != null && !filter.test(item)) {
                    continue;
                }
                nextItem = item;
                return true;
            }
            return false;
        }
    }

    static class MappedIterator<A, R> implements Iterator<R> {
        Iterator<A> source;
        Function<? super A, ? extends R> mapper;

        public MappedIterator(Iterator<A> source, Function<? super A, ? extends R> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public R next() {
            // A null mapper passes source elements through unchanged, using an unchecked cast.
            return mapper != null ? mapper.apply(source.next()) : (R) source.next();
        }

        @Override
        public boolean hasNext() {
            return source.hasNext();
        }
    }
}
