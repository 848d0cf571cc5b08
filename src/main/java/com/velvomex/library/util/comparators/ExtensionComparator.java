/*
 * Orders containers by module name, case-sensitively; a null module on either side throws
 * NullPointerException.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

class ExtensionComparator extends StashContainerComparator {

    public ExtensionComparator(boolean asc) {
        super(asc);
    }

    @Override
    protected int comp(StashContainer f1, StashContainer f2) {
        return f1.getModule().compareTo(f2.getModule());
    }
}
