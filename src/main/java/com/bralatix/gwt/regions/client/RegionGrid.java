package com.bralatix.gwt.regions.client;

/**
 * Grid neighbours used to move between regions, for example with arrow keys. Each getter may
 * return a region of the same kind.
 */
public interface RegionGrid<T extends Region> {

    /**
     * If you sorted records in a general grid fashion this would be UP
     *
     * @return The move up in the other direction
     */
    T getUp();

    /**
     * If you sorted records in a general grid fashion this would be DOWN
     *
     * @return The move down in the other direction
     */
    T getDown();

    /**
     * If you sorted records in a general grid fashion this would be LEFT
     *
     * @return The move left in the other direction
     */
    T getLeft();

    /**
     * If you sorted records in a general grid fashion this would be Right
     *
     * @return The move right in the other direction
     */
    T getRight();

}
