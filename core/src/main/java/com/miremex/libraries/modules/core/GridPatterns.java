/*
 * Produces integer cell-offset patterns, disk shapes by two midpoint variants and a rectangle, as
 * parallel X and Y arrays wrapped in GridPattern. The get methods are synchronized and return a
 * cached instance per radius or size, building it with the matching create method on a miss; the
 * create methods can be called directly and bypass the caches.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.LRUCache;
import com.miremex.engine.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GridPatterns {

    private static final Map<Integer, GridPattern> bresenhamCircleCache = new LRUCache<>(50);
    private static final Map<Integer, GridPattern> circleCache = new LRUCache<>(50);
    private static final Map<Pair<Integer, Integer>, GridPattern> rectangleCache = new LRUCache<>(1000);

    private GridPatterns() {
    }

    /**
     * Synchronized on the class like the other getters, so cache access never interleaves; callers
     * asking for the same radius receive the same instance while it stays cached.
     */
    public static synchronized GridPattern getBresenhamCirclePattern(int radius) {
        return bresenhamCircleCache.computeIfAbsent(radius, integer -> createBresenhamCirclePattern(integer));
    }


    /**
     * middle point circle algorithm
     */
    public static GridPattern createBresenhamCirclePattern(int radius) {
        // Radius 0 gives the single point (0, 0) from the zero-filled one-element arrays.
        if (radius == 0) {
            return new GridPattern(new int[1], new int[1]);
        }

        // dx[n + radius] holds the half-width of row n: the midpoint loop fills rows n = -radius
        // through 0, and the loop below mirrors them to rows 1 through radius. Radius 1 ends with
        // dx = {0, 1, 0}, so rows of 1, 3 and 1 cells give 5 points; radius 2 gives {1, 2, 2, 2,
        // 1} and 21 points. A negative radius throws NegativeArraySizeException here.
        final int d = radius << 1;
        final int[] dx = new int[d + 1];

        int x = 0, y = radius;
        int D = 1 - radius, dE = 3, dSE = -d + 5;
        int octantCount = 0;

        dx[radius - x] = y;
        while (y > x) {
            if (D < 0) {
                D += dE;
                dE += 2;
                dSE += 2;
            } else {
                D += dSE;
                dE += 2;
                dSE += 4;

                // this point is the updated y
                //  1st octant: (x, y)
                // reflecting in y=x will give us the 8th octant (y,x)
                dx[octantCount++] = x;

                y--;
            }

            x++;
            // this point is the updated x
            //  1st octant: (x, y)
            // reflecting in x=0 will give us the 2nd octant (-x,y)
            dx[radius - x] = y;
        }

        // using this precalculated octant, restore the
        // rest of them
        for (int i = d, j = 0; i > radius; j++, i--) {
            dx[i] = dx[j];
        }

        int size = 0;
        for (int n = -radius; n <= radius; n++) {
            int v = dx[n + radius];
            size += v * 2 + 1;
        }

        int[] X = new int[size];
        int[] Y = new int[size];
        int index = 0;
        // Points are emitted row by row from n = -radius upward, X being the column offset from -v
        // to v and Y the row.
        for (int n = -radius; n <= radius; n++) {
            int v = dx[n + radius];
            for (int m = -v; m <= v; m++) {
                X[index] = m;
                Y[index] = n;
                index++;
            }
        }

        return new GridPattern(X, Y);
    }

    /**
     * Casts a circle using the Midpoint circle algorithm.
     */
    public static synchronized GridPattern getCirclePattern(int radius) {
        GridPattern gridPattern = circleCache.get(radius);
        if (gridPattern == null) {
            gridPattern = createCirclePattern(radius);
            circleCache.put(radius, gridPattern);
        }
        return gridPattern;
    }


    /**
     * Casts a circle using the Midpoint circle algorithm.
     */
    public static GridPattern createCirclePattern(int radius) {
        // Builds the shape as the union of spans added by addSymmetricPoints at each midpoint
        // step, with y starting at -radius and rising. Radius 0 gives only (0, 0); radius 1 covers
        // the full 3 by 3 block, unlike the 5-point Bresenham pattern; a negative radius gives no
        // points, since every span runs from y up to -y. Output order follows HashSet iteration,
        // which is not specified.
        int x = 0;
        int y = -radius;
        Set<Pair<Integer, Integer>> set = new HashSet<>();
        addSymmetricPoints(set, x, y);

        int p = 1 - radius;
        int dE = 3;
        int dSE = -(radius << 1) + 5;

        while (x < -y) {
            if (p <= 0) {
                p += dE;
            } else {
                p += dSE;
                dSE += 2;
                y++;
            }

            dE += 2;
            dSE += 2;
            x++;

            addSymmetricPoints(set, x, y);
        }

        int[] X = new int[set.size()];
        int[] Y = new int[set.size()];
        int index = 0;
        for (Pair<Integer, Integer> pair : set) {
            X[index] = pair.getFirst();
            Y[index] = pair.getSecond();
            index++;
        }
        return new GridPattern(X, Y);
    }

    /**
     * Adds the vertical span from y to -y at column x and, when x is nonzero, at -x; when x
     * differs from y it also adds the same spans transposed, as rows x and -x.
     */
    private static void addSymmetricPoints(Set<Pair<Integer, Integer>> set, int x, int y) {
        for (int ny = y; ny <= -y; ny++)
            set.add(new Pair<>(x, ny));

        if (x != 0) {
            int nx = -x;
            for (int ny = y; ny <= -y; ny++)
                set.add(new Pair<>(nx, ny));
        }

        if (x != y) {
            for (int ny = y; ny <= -y; ny++)
                set.add(new Pair<>(ny, x));

            if (x != 0) {
                for (int ny = y; ny <= -y; ny++)
                    set.add(new Pair<>(ny, -x));
            }
        }

    }

    public static synchronized GridPattern getRectanglePattern(int width, int height) {
        // Width and height form an ordered key, so 2 by 1 and 1 by 2 are cached separately.
        Pair<Integer, Integer> key = Pair.of(width, height);
        GridPattern gridPattern = rectangleCache.get(key);
        if (gridPattern == null) {
            gridPattern = createRectanglePattern(width, height);
            rectangleCache.put(key, gridPattern);
        }
        return gridPattern;
    }

    public static GridPattern createRectanglePattern(int width, int height) {
        // Both ends are inclusive, so width 2 and height 1 give 3 * 2 = 6 points, filled column by
        // column from (0, 0).
        int[] dx = new int[(width + 1) * (height + 1)];
        int[] dy = new int[dx.length];

        int index = 0;
        for (int x = 0; x <= width; x++) {
            for (int y = 0; y <= height; y++) {
                dx[index] = x;
                dy[index] = y;
                index++;
            }
        }

        return new GridPattern(dx, dy);
    }

}
