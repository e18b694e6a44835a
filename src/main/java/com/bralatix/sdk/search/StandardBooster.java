package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An implementation of {@code DocumentBooster} that knows about Traction-specific indexing
 * conventions.
 */
public final class StandardBooster extends AbstractDocumentBooster {

    /**
     * Computes the named boost components for the given entry from its references, labels,
     * updates, attachments, comments, names and entry class.
     */
    @Override
    public final Map<String, Double> getBoostComponentsEntry(final Entry entry) {

        // A null entry yields an empty map rather than any boost.
        if (entry == null) {
            return Collections.emptyMap();
        }

        final Map<String, Double> ret = new LinkedHashMap<>();

        int incoming = getIncomingReferenceCount(entry);
        // With lt and btw as the range indicators, up to 30 points come from incoming references,
        // 20 below 10 and 10 more from 10 to 30.
        ret.put("xrefs_count_incoming",
                20d * lt(incoming, 10) + 10d * btw(incoming, 10, 30));

        int outgoing = getOutgoingReferenceCount(entry);
        ret.put("xrefs_count_outgoing",
                6d * lt(outgoing, 10) + 4d * btw(outgoing, 10, 20));

        int labelcount = getLabelCount(entry);
        ret.put("labels_count",
                30d * lt(labelcount, 4) + 10d * btw(labelcount, 4, 12));
        if (hasOtherProjectLabel(entry)) {
            ret.put("labels_other_project", 50d);
        }

        if (isHeadline(entry)) {
            ret.put("label_headline", 30d);
        }
        if (isBulletin(entry)) {
            ret.put("label_bulletin", 10d);
        }
        if (isNews(entry)) {
            ret.put("label_news", 10d);
        }

        // A failed update count only drops that component; every other component is still added.
        try {
            int updatecount = getUpdateCount(entry);
            ret.put("updates_count", 5d * lt(updatecount, 10));
        } catch (final Exception e) {

            // The update component is simply left out if it can't be computed.
            Debug.logError(e, "Unexpected error computing standard search boost value for " + entry);
        }

        int attachcount = getAttachmentCount(entry);
        ret.put("attachments_count", 5d * lt(attachcount, 10));

        int threadsize = getCommentThreadSize(entry);
        ret.put("comments_thread_size", 0.5d * lt(threadsize, 50));

        int commentcount = getCommentCount(entry);
        ret.put("comments_count", 2.5d * lt(commentcount, 10));

        int namesCount = getNameCount(entry);
        ret.put("names_count", 15d * lt(namesCount, 4) + 8d * btw(namesCount, 4, 12));
        if (hasOtherProjectName(entry)) {
            ret.put("names_other_project", 30d);
        }
        if (hasGlobalName(entry)) {
            ret.put("names_global", 15d);
        }

        // The entry class boost is clamped to [0, 75]; comments get a reduced share of it.
        double entryTypeBoost = Math.max(0d,
                Math.min(entry.getEntryClass().getStaticDocumentIndexingBoost(), 75d));
        if (entry.isComment()) {
            entryTypeBoost *= 0.6d;
        }
        ret.put("entry_type", entryTypeBoost);

        return ret;
    }

    @Override
    public final Map<String, Double> getBoostComponentsFile(final File file) {

        final Context context = file.getContext();

        try {

            final Entry entry = file.getOwningEntry(context.getDefaultJournalRequest());
            if (entry == null) {
                return Collections.emptyMap();
            }

            final Map<String, Double> entryBoost = getBoostComponentsEntry(entry);

            // A file inherits a fraction of its owning entry's boost: half for attachments,
            // a third otherwise.
            final double divisor = isAttachment(file) ? 2d : 3d;

            final Map<String, Double> ret = new LinkedHashMap<>();
            for (final Map.Entry<String, Double> e : entryBoost.entrySet()) {
                ret.put(e.getKey(), e.getValue() / divisor);
            }
            return ret;
        } catch (AuthenticationException | JournalException e) {

            // Authentication or journal failures give the file no boost, not an error.
            Debug.logWarning(Debug.extsearch, e, "Failed to load entry for file " + file);

            return Collections.emptyMap();
        }
    }

    /**
     * Unconditionally returns 1125.
     *
     * @return  The statically defined maximum possible boost value.
     */
    @Override
    public double getMaximumBoostValue() { return 1125d; }
}
