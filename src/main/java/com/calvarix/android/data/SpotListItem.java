package com.calvarix.android.data;

/**
 * A row of a spot list. Spot is one; lists of spots are sorted with Spot.getComparator.
 */
public interface SpotListItem {
}
