package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;

/**
 * A request task is executed with a {@link Context} and ordered by its
 * priority.
 */
public interface RequestTask extends Comparable<RequestTask> {

    public void execute(Context context);

    public void onError(Exception ex);

    public String getId();

    default public int getTimeoutSeconds() {
        // -1 means no timeout is set.
        return -1;
    }

    /**
     * An integer that tells how urgently this job has to be dispatched.
     *
     * @return
     */
    default public int getPriority() {
        return 1;
    }

    @Override
    default public int compareTo(final RequestTask otherJob) {
        if (otherJob == null) {
            // A null task sorts after any real task.
            return -1;
        } else {
            // Reverse order
            return -Integer.compare(getPriority(), otherJob.getPriority());
        }
    }

}
