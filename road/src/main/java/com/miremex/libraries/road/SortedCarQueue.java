/*
 * Keeps cars waiting at a point in ascending order of a numeric value. Each car is inserted at its
 * sorted position by binary search, so the list never has to be resorted.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SortedCarQueue extends IdentifiedPoint {
    private List<Pair<Car_xjal,Double>> entries = new ArrayList<Pair<Car_xjal,Double>>();
    private static Comparator<Pair<Car_xjal,Double>> byValue = new Comparator<Pair<Car_xjal,Double>>() {
        @Override
        public int compare(Pair<Car_xjal,Double> first, Pair<Car_xjal,Double> second) {
            return Double.compare(first.getSecond(), second.getSecond());
        }
    };

    private static final long serialVersionUID = 1L;
    
    SortedCarQueue(Vec2D waitPoint) {
        super(waitPoint);
    }
    
    void insert(Car_xjal agent, double value) {
        Pair<Car_xjal,Double> newEntry = new Pair<Car_xjal,Double>(agent, value);
        int index = Collections.binarySearch(entries, newEntry, byValue);
        // With no equal value, binarySearch returns -(insertion point)-1; for example, values [1,
        // 3] and a new 2 give -2, so index 1. With equal values it returns one of the matches, so
        // the order among equal values is not fixed.
        if (index < 0) {
            index = -index - 1;
        }
        
        entries.add(index, newEntry);
    }
    
    List<Pair<Car_xjal,Double>> getEntries() {
        // Returns the field itself, and adding to it directly can break the ordering that insert
        // relies on.
        return entries;
    }
    
    void clear() {
        entries.clear();
    }

    @Override
    boolean isVirtual() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString();    
    }
}
