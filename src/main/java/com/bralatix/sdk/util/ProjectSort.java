/*
 * Builds a comparator that orders projects case-insensitively by the mailbox address read from
 * each project's settings for the given context.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;

import java.util.Comparator;

public final class ProjectSort {

    /**
     * Sorts projects case-insensitively by their mailbox address, with null
     * projects first.
     */
    public static final Comparator<Project> projectMailboxAddressAscendingAlphabeticalOrder(final Context context) {
        // Null projects sort before every non-null project.
        return Comparator.nullsFirst(
                Comparator.comparing(
                        (project) -> project.getSettings().getMailboxAddress(context),
                        String.CASE_INSENSITIVE_ORDER));
    }

}
