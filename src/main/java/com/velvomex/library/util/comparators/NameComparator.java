/*
 * Orders containers by name ignoring case by lower-casing both, so "Beta" and "beta" compare
 * equal; names must be non-null.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

class NameComparator extends StashContainerComparator {

    public NameComparator(boolean asc) {
        super(asc);
    }

    @Override
    protected int comp(StashContainer f1, StashContainer f2) {
        return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
    }
}
