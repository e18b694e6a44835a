/*
 * Immutable value pairing a TractionId with an exact-match flag; equality and hashing use both
 * values, and the text form is the id's name plus " (exact)" when the flag is set.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.TractionId;

import java.util.Objects;

/**
 * A simple implementation of the Target interface.
 */

public final class SimpleTarget implements Target {

    ///////////////////////// Fields /////////////////////////

    private final TractionId id;
    private final boolean useExact;

    ///////////////////////// Constructor ///////////////////////

    public SimpleTarget(TractionId id, boolean useExact) {
        this.id = id;
        this.useExact = useExact;
    }

    ///////////////////////// Public Methods ///////////////////////

    @Override
    public final TractionId getId() {
        return id;
    }

    @Override
    public final boolean useExact() {
        return useExact;
    }

    @Override
    public final boolean equals(Object other) {
        // Matches any Target implementation, not only SimpleTarget, by comparing its reported id
        // and flag.
        if (other instanceof Target otherTarget) {
            return Objects.equals(id, otherTarget.getId()) &&
                    useExact == otherTarget.useExact();
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(id, useExact);
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        // Needs a non-null id here, although equals and hashCode accept null through Objects.
        ret.append(id.getName());
        if (useExact) {
            ret.append(" (exact)");
        }

        return ret.toString();
    }

}
