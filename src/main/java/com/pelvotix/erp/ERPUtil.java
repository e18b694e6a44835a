/*
 * Collects the ids of an entry's system labels of one requested custom entry type, read from its
 * title item. It keeps only valid ids the user can read, in label order and without duplicates.
 * The two scope-based entry points first check the scope's current entry, a business issue by
 * class name and a requirement by custom entry type. They return null, not an empty set, when the
 * entry is missing or of another kind.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;

public final class ERPUtil
{
    // ======================================================================
    // utility methods

    public static final SequencedSet<TractionId> getBusinessIssueEntryTaggedIds(
        final Scope scope,
        final String requestedCustomEntryType)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            // Null here tells callers there was no entry to search, which differs from an empty
            // set meaning no matching labels.
            return null;
        }

        if (!"businessissue".equals(entry.getEntryClass().getName()))
        {
            return null;
        }

        return getEntryTaggedIds(scope.getContext(), entry, requestedCustomEntryType);
    }

    public static final SequencedSet<? extends TractionId> getRequirementEntryTaggedIds(
        final Scope scope,
        final String requestedCustomEntryType)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            return null;
        }

        String entryType = entry.getCustomEntryType();
        // Unlike the business issue check above, this one tests the custom entry type rather than
        // the entry class name.
        if (!"requirement".equals(entryType))
        {
            return null;
        }

        return getEntryTaggedIds(scope.getContext(), entry, requestedCustomEntryType);
    }

    public static final SequencedSet<TractionId> getEntryTaggedIds(
        final Context context,
        final Entry entry,
        final String requestedCustomEntryType)
    {
        // Collecting into a LinkedHashSet keeps the labels' order and drops repeats, so a caller's
        // getFirst sees the first qualifying label.
        return entry.getTitleItem().getLabels().getSystem(
                Collections.singletonList(requestedCustomEntryType))
                    .stream()
                        .map(Label::getLabelName)
                        .map(LabelName::getTractionId)
                        .filter(id -> validVisibleLabel(id, context))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static final boolean validVisibleLabel(final TractionId id, final Context context)
    {
        if (id == null)
        {
            return false;
        }

        // Validity is tested before read access, and both must pass for the id to be kept.
        if (!id.isValid() || !context.getSecurityManager().checkReadInModeQ(id))
        {
            // check validity and read access
            return false;
        }

        return true;
    }

}
