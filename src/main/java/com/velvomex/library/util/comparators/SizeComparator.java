/*
 * Reports the first container as greater for every pair, reading no property of either.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

class SizeComparator extends StashContainerComparator {

    public SizeComparator(boolean asc) {
        super(asc);
    }

    @Override
    protected int comp(StashContainer f1, StashContainer f2) {
        return 1;
    }
}
