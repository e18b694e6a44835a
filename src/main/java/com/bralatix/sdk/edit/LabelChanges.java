package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;

/**
 * The labels to add to and remove from an entry so that it joins or leaves a list, or
 * {@link #IMPOSSIBLE} when no label change can do so.
 */
public interface LabelChanges {

    /** No label change makes the move. */
    LabelChanges IMPOSSIBLE = new LabelChanges() {
        @Override public boolean isPossible() { return false; }
        @Override public boolean isNoOp() { return false; }
        @Override public void apply(NewSingleReclassify reclassify) {
            throw new MessageException("The label changes are not possible.");
        }
        @Override public boolean checkAllowedQ(Context context) { return false; }
        @Override public void checkAllowedX(Context context) {
            throw new MessageException("The label changes are not possible.");
        }
        @Override public String toString() { return "impossible"; }
    };

    boolean isPossible();

    /** Possible, and nothing to change. */
    boolean isNoOp();

    /** Adds the changes to the entry's reclassification. */
    void apply(NewSingleReclassify reclassify) throws AuthenticationException;

    /** Whether the context's user may make the changes. */
    boolean checkAllowedQ(Context context);

    void checkAllowedX(Context context) throws AuthenticationException;
}
