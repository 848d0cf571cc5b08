/*
 * Base for container comparators: subclasses define an ascending comparison in comp, and compare
 * swaps the two arguments when ascending is false, reversing the order without each subclass
 * handling direction.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

import java.util.Comparator;

abstract class StashContainerComparator implements Comparator<StashContainer> {

    protected boolean ascending = true;

    public StashContainerComparator() {
        this(true);
    }

    public StashContainerComparator(boolean asc) {
        this.ascending = asc;
    }

    @Override
    public int compare(StashContainer f1, StashContainer f2) {
        // For example, with ascending false, compare(a, b) returns comp(b, a).
        return comp(ascending ? f1 : f2, ascending ? f2 : f1);
    }

    protected abstract int comp(StashContainer f1, StashContainer f2);
}
