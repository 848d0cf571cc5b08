/*
 * Maps the integer constants NAME, SIZE, LAST_MODIFIED and EXTENSION to comparators over
 * StashContainer, each taking an ascending flag. getForFile gives each constant its own
 * comparator, while getForDirectory sorts by edit date for LAST_MODIFIED and by name for every
 * other constant. Both return null for any other value, so callers must pass one of the four
 * constants.
 */
package com.velvomex.library.util.comparators;

import com.velvomex.library.data.StashContainer;

import java.util.Comparator;

public class Comparators {

    public static final int NAME = 1;

    public static final int SIZE = 2;

    public static final int LAST_MODIFIED = 3;

    public static final int EXTENSION = 4;

    /**
     * Generates an implementation of {@link java.util.Comparator} based
     * on the value of comparator param, and sort order.
     * @param comparator The one to use.
     * @param ascending When true sorts ascending, otherwise
     * descending.
     * @return Implementation of {@link java.util.Comparator} based
     * in {@link StashContainerComparator}.
     */
    public static Comparator<StashContainer> getForFile(int comparator, boolean ascending){
        // EXTENSION compares module names and SIZE uses SizeComparator; for example
        // getForFile(NAME, false) sorts names case-insensitively from z to a.
        switch (comparator) {
            case LAST_MODIFIED:
                return new LastModifiedComparator(ascending);
            case EXTENSION:
                return new ExtensionComparator(ascending);
            case SIZE:
                return new SizeComparator(ascending);
            case NAME:
                return new NameComparator(ascending);
        }
        return null;
    }

    /**
     * Generates an implementation of {@link java.util.Comparator} based
     * on the value of comparator param, and sort order.
     * @param comparator The one to use.
     * @param ascending When true sorts ascending, otherwise
     * descending.
     * @return Implementation of {@link java.util.Comparator} based
     * in {@link StashContainerComparator}.
     */
    public static Comparator<StashContainer> getForDirectory(int comparator, boolean ascending){
        // EXTENSION and SIZE fall back to name order here.
        switch (comparator) {
            case LAST_MODIFIED:
                return new LastModifiedComparator(ascending);
            case EXTENSION:
                return new NameComparator(ascending);
            case SIZE:
                return new NameComparator(ascending);
            case NAME:
                return new NameComparator(ascending);
        }
        return null;
    }
}
