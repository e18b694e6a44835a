/*
 * Holds a requested label-name array with an integer status and reports whether that status is one
 * of the values treated as an add or current request.
 */
package core.traction.sdk;

import com.bralatix.sdk.LabelName;

/**
 * Minimal class holding an entry request with labels.
 */
public final class LabeledEntryRequest {

    private final LabelName[] requestedLabels;
    private final int labelStatus;

    public LabeledEntryRequest(LabelName[] requestedLabels, int labelStatus) {
        // The array is kept as given, not copied, so later changes by the caller show through
        // getRequestedLabels.
        this.requestedLabels = requestedLabels;
        this.labelStatus = labelStatus;
    }

    public final LabelName[] getRequestedLabels() {
        return requestedLabels;
    }

    public final int getLabelStatus() {
        return labelStatus;
    }

    /**
     * Returns true only for status 0, 1 or 101; any other value gives false.
     */
    public final boolean isAddOrCurrentRequest() {
        switch (labelStatus) {
        case 0:
        case 1:
        case 101:
            return true;
        default:
            return false;

        }
    }

}
