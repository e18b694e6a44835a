package com.bralatix.sdk.search.unified;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.search.TextSearchMatchType;

import java.util.Objects;

/**
 * Clean (Immutable) structure that just stores the standard scoring ranges, for
 * easy value checking
 */
@Beta
public final class ScoringScale {
    /**
     * Each value must lie in 0..100, and the values must not increase from exact to prefix to
     * containment to none. For example, 100, 80, 60, 0 passes, but 80, 100, ... fails.
     */
    public static final ScoringScale createInstance( //
            int exactMatch,
            int prefixMatch,
            int containmentMatch,
            int noMatch) {
        checkRangeX(exactMatch);
        checkRangeX(prefixMatch);
        checkRelativeX(exactMatch, prefixMatch);
        checkRangeX(containmentMatch);
        checkRelativeX(prefixMatch, containmentMatch);
        checkRangeX(noMatch);
        checkRelativeX(containmentMatch, noMatch);
        return new ScoringScale(
                exactMatch,
                prefixMatch,
                containmentMatch,
                noMatch);
    }

    private static final void checkRangeX(int value) {
        if (value > 100) {
            throw new IllegalArgumentException(value + " > 100");
        }
        if (value < 0) {
            throw new IllegalArgumentException(value + " < 0");
        }
    }

    private static final void checkRelativeX(int larger, int smaller) {
        if (larger < smaller) {
            throw new IllegalArgumentException(larger + " < " + smaller);
        }
    }

    /**
     * Package-private constructor that skips the range and order checks; the cutOff variants use
     * it to zero the later stages.
     */
    ScoringScale(
            int exactMatch,
            int prefixMatch,
            int containmentMatch,
            int noMatch) {
        this.exactMatch = exactMatch;
        this.prefixMatch = prefixMatch;
        this.containmentMatch = containmentMatch;
        this.noMatch = noMatch;
    }

    private final int exactMatch;

    public final int exactMatch() {
        return exactMatch;
    }

    private final int prefixMatch;

    public final int prefixMatch() {
        return prefixMatch;
    }

    private final int containmentMatch;

    public final int containmentMatch() {
        return containmentMatch;
    }

    private final int noMatch;

    public final int noMatch() {
        return noMatch;
    }

    @Override
    public boolean equals(Object other) {
        // Compares all four values, in line with hashCode.
        if (other instanceof ScoringScale otherScale) {
            if (exactMatch != otherScale.exactMatch) {
                return false;
            }
            if (prefixMatch != otherScale.prefixMatch) {
                return false;
            }
            if (containmentMatch != otherScale.containmentMatch) {
                return false;
            }
            if (noMatch != otherScale.noMatch) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(exactMatch, prefixMatch, containmentMatch, noMatch);
    }

    @Override
    public final String toString() {
        return "ScoringScale[exact=" + exactMatch
                + ", prefix=" + prefixMatch
                + ", containment=" + containmentMatch
                + ", none=" + noMatch + "]";
    }

    /**
     * A cheap way to make a variant of this instance that cuts off at the given
     * stage, for easy scoring scale processing
     */
    public final ScoringScale cutOffAtExact() {
        // Zeroing the later stages keeps the non-increasing order because the values are never
        // negative.
        return new ScoringScale(
                exactMatch,
                0,
                0,
                0);
    }

    /**
     * A cheap way to make a variant of this instance that cuts off at the given
     * stage, for easy scoring scale processing
     */
    public final ScoringScale cutOffAtPrefix() {
        return new ScoringScale(
                exactMatch,
                prefixMatch,
                0,
                0);
    }

    /**
     * A cheap way to make a variant of this instance that cuts off at the given
     * stage, for easy scoring scale processing
     */
    public final ScoringScale cutOffAt(
            TextSearchMatchType matchType) {
        // Suffix and contains types keep all stages, so this instance is returned unchanged.
        return switch (matchType) {
            case EXACT -> cutOffAtExact();
            case PREFIX -> cutOffAtPrefix();
            case SUFFIX, CONTAINS, CONTAINS_IN_ORDER -> this;
        };
    }
}
