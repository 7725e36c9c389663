package com.miremex.libraries.road;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Intersects constraints on a line. Each one adds 1 to count plus start/end thresholds, and a
 * position is allowed where the number of covering regions equals count.
 */
class ThresholdSet {
    private class Threshold implements Comparable<Object> {
        private double position;
        private boolean isStart;

        Threshold(double position, boolean isStart) {
            this.position = position;
            this.isStart = isStart;
        }

        /**
         * At equal positions an end sorts before a start, so touching regions such as [0,2] and
         * [2,5] are never counted as overlapping at 2.
         */
        public int compareTo(Object obj) {
            Threshold thr = (Threshold) obj;

            int cp = Double.compare(position, thr.position);

            if (cp == 0) {
                return Boolean.compare(isStart, thr.isStart);
            }

            return cp;
        }
    }

    // Границы отрезков; перед поиском сортируются по позиции.
    private List<Threshold> thresholds = new ArrayList<>();

    // Число добавленных ограничений.
    private int count = 0;

    /**
     * Thresholds may be added in any order because sorting happens here. Returns value when
     * nothing was added, and NEGATIVE_INFINITY when no position satisfies all constraints.
     * Example: addInterval(0, 10) with addUpperBound(5) maps 3 to 5, 7 to 7 and 12 to 10.
     */
    double findNearestValue(double value) {
        // Сортируем границы теперь, когда уверены, что добавление закончено.
        Collections.sort(thresholds);

        // Текущее число отрезков, покрывающих позицию.
        int overlaps = 0;
        int last = thresholds.size() - 1;

        if (last == -1) {
            // - если границ нет, возвращаем значение без изменений.
            return value;
        }

        int p = -1;

        // Ищем первую границу, начиная с которой пересекаются все отрезки.
        while (p < last && overlaps != count) {
            p += 1;

            if (thresholds.get(p).isStart) {
                overlaps += 1;
            } else {
                overlaps -= 1;
            }
        }

        // Ни одна позиция не покрыта всеми отрезками.
        if (p == last) {
            return Double.NEGATIVE_INFINITY;
        }

        double min = thresholds.get(p).position;
        double max = thresholds.get(p + 1).position;

        // Значение левее первой допустимой области.
        if (value <= min) {
            return min;
        }

        // Значение внутри первой допустимой области.
        if (value < max) {
            return value;
        }

        // Ищем следующие допустимые области; если значение попало в промежуток
        // между ними, выбираем ближайшую границу.
        do {
            if (overlaps == count) {
                double start = thresholds.get(p).position;

                if (value <= start) {
                    // In a gap, returns the nearer edge; at the exact midpoint the later start
                    // wins. With a region ending at 2 and the next starting at 6, 3 gives 2 and 4
                    // gives 6.
                    if (value < (max + start) / 2) {
                        return max;
                    }

                    return start;
                }

                max = thresholds.get(p + 1).position;

                if (value < max) {
                    return value;
                }
            }

            // Переходим к следующей границе.
            p += 1;

            if (thresholds.get(p).isStart) {
                overlaps += 1;
            } else {
                overlaps -= 1;
            }
        } while (p < last);

        // Значение правее последней допустимой области.
        return max;
    }

    /**
     * Allows the region from negative infinity to val.
     */
    void addLowerBound(double val) {
        count += 1;

        thresholds.add(new Threshold(Double.NEGATIVE_INFINITY, true));
        thresholds.add(new Threshold(val, false));
    }

    /**
     * Allows the region from val to positive infinity.
     */
    void addUpperBound(double val) {
        count += 1;

        thresholds.add(new Threshold(val, true));
        thresholds.add(new Threshold(Double.POSITIVE_INFINITY, false));
    }

    /**
     * Allows everything outside min..max as one constraint; the two parts never overlap, so
     * coverage stays at most one. Ignored unless min < max.
     */
    void addRange(double min, double max) {
        if (min < max) {
            count += 1;

            thresholds.add(new Threshold(Double.NEGATIVE_INFINITY, true));
            thresholds.add(new Threshold(min, false));

            thresholds.add(new Threshold(max, true));
            thresholds.add(new Threshold(Double.POSITIVE_INFINITY, false));
        }
    }

    void addInterval(double val1, double val2) {
        count += 1;

        // Accepts endpoints in either order.
        if (val1 > val2) {
            double val3 = val1;
            val1 = val2;
            val2 = val3;
        }

        thresholds.add(new Threshold(val1, true));
        thresholds.add(new Threshold(val2, false));
    }
}
