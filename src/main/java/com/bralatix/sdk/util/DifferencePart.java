package com.bralatix.sdk.util;

import java.util.Objects;

/** One side of a Difference: the text (which the word-level pass may rewrite) and its line index. */
public final class DifferencePart {

    /** The text of this side; null for none. */
    public String value;

    /** The index (line number) of this side in its sequence. */
    public final int index;

    public DifferencePart(final String value, final int index) {
        this.value = value;
        this.index = index;
    }

    public final String getValue() {
        return value;
    }

    public final int getIndex() {
        return index;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof DifferencePart p && p.index == index && Objects.equals(p.value, value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(value, index);
    }

    @Override
    public final String toString() {
        return index + ":" + value;
    }
}
