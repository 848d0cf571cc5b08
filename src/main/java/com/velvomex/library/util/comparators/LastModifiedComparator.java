/*
 * Orders containers by the millisecond value of their edit dates, oldest first when ascending;
 * both edit dates must be non-null.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

class LastModifiedComparator extends StashContainerComparator {

    public LastModifiedComparator(boolean asc) {
        super(asc);
    }

    @Override
    protected int comp(StashContainer f1, StashContainer f2) {
        return Long.valueOf(f1.getEditDate().getTime()).compareTo(f2.getEditDate().getTime());
    }
}
