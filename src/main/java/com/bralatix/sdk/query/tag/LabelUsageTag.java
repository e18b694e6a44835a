/*
 * Builds the label usage loop. getValues turns the includezeros, cloud and sort attributes into a
 * UsageQueryOption set. It then picks the labels in this order: the labels attribute, then the
 * current LabelGroup, then everything the journal request covers. It wraps the journal's iterator
 * in a LabelUsageProvider that remembers whether cloud mode was requested. modifyScope uses that
 * flag to decide whether to publish the relative count next to each label's entries and entry
 * count.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.EnumSet;
import java.util.Set;

/**
 * Iterates over the label names in use, together with the number of entries
 * labelled with each. With the cloud attribute set, relative counts are
 * collected as well, which suits cloud reports.
 */
public class LabelUsageTag extends IteratorLoopTag<LabelUsage, LabelUsageTag.LabelUsageProvider> {
    /**
     * Wraps one LabelUsageIterator shared by all traversals. The first iterator() call returns it
     * as it is, and every later call resets it first, so each pass starts over. Because the object
     * is shared, two traversals running at the same time would move the same cursor.
     */
    public final static class LabelUsageProvider implements Iterable<LabelUsage> {
        private final LabelUsageIterator results;
        /**
         * Set from the cloud attribute. It tells modifyScope whether COLLECT_RELATIVE_MAGNITUDE
         * was requested, and so whether relative counts are worth publishing.
         */
        private final boolean forCloud;
        private boolean usedResults = false;

        public LabelUsageProvider(final LabelUsageIterator results, boolean forCloud) {
            this.results = results;
            this.forCloud = forCloud;
        }

        @Override
        public final LabelUsageIterator iterator() {
            if (usedResults) {
                results.reset();
            } else {
                usedResults = true;
            }
            return results;
        }

        public final boolean forCloud() {
            return forCloud;
        }
    }

    public static final String ATTR_LABELS = "labels";

    public static final String ATTR_INCLUDE_ZEROS = "includezeros";
    public static final String ATTR_SORT = "sort";
    public static final String ATTR_CLOUD = "cloud";

    /**
     * The scope attribute that holds the number of entries in which the current label
     * name is used.
     */
    public static final String VAR_LABELNAME_COUNT = "labelname.count";

    /**
     * The scope attribute that holds the entries of the current label name.
     */
    public static final String VAR_LABELNAME_ENTRIES = "labelname.entries";

    /**
     * The scope attribute that holds the relative number of entries in which the current
     * label name is used. Only set when the cloud attribute is true.
     */
    public static final String VAR_LABELNAME_RELATIVE_COUNT = "labelname.relativecount";

    public LabelUsageTag(final Configuration config) {
        super(config);
    }

    @Override
    protected final LabelUsageProvider getValues(final Scope scope,
                                                 final Scope localScope) {
        final CJournalRequest jreq = scope.getCurrentJournalRequest();
        final Context context = scope.getContext();

        final Set<UsageQueryOption> options = EnumSet.noneOf(UsageQueryOption.class);
        // Both boolean attributes default to false when they are absent.
        if (getBooleanAttributeValue(ATTR_INCLUDE_ZEROS, scope, false)) {
            options.add(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
        }
        final boolean forCloud = getBooleanAttributeValue(ATTR_CLOUD, scope, false);
        if (forCloud) {
            options.add(UsageQueryOption.COLLECT_RELATIVE_MAGNITUDE);
        }
        // sort by activity
        if ("active".equals(getAttributeValue(ATTR_SORT, scope))) {
            // Reached only when the sort attribute equals "active" exactly, compared
            // case-sensitively. Any other value, or no value, keeps the journal's default order.
            options.add(UsageQueryOption.SORT_BY_ACTIVITY);
        }

        final String labels = getAttributeValue(ATTR_LABELS, scope);
        // A null check only: an empty labels attribute is still parsed, not treated as missing.
        if (labels != null) {
            final Set<? extends LabelName> labelNames;
            try {
                labelNames = context.getRapidSelector().parseLabelNames(labels, jreq.getProject());
            } catch (UnrecognizedLabelException e) {
                // The raw attribute text goes into the warning, and null replaces the provider, so
                // no query runs.
                logWarning(scope, e, "Can't parse label names from '" + labels + "'");
                return null;
            }

            return new LabelUsageProvider(context.getJournal().getLabelUsage(labelNames, jreq, options),
                                          forCloud);
        } else {
            // With no labels attribute, a current LabelGroup limits the query. Without a group,
            // usage covers the whole journal request.
            final LabelGroup group = scope.getCurrent(LabelGroup.class);
            if (group != null) {
                return new LabelUsageProvider(context.getJournal().getLabelUsage(group, jreq, options),
                                              forCloud);
            } else {
                return new LabelUsageProvider(context.getJournal().getLabelUsage(jreq, options),
                                              forCloud);
            }
        }
    }

    @Override
    protected void modifyScope(final Scope scope, final LabelUsageProvider values, final LabelUsage current, int loopCounter) {
        // Sets the label name as the current LabelName directly on the scope, and exposes the
        // entries of this label under labelname.entries.
        scope.setCurrent(LabelName.class, current.getLabelName());
        scope.setVariable(VAR_LABELNAME_ENTRIES, current.getEntries());
        scope.putIntProperty(VAR_LABELNAME_COUNT, current.getEntryCount());

        // Relative counts are written only in cloud mode, because only then did the query ask for
        // them. Otherwise this call does not touch labelname.relativecount.
        if (values.forCloud()) {
            scope.putIntProperty(VAR_LABELNAME_RELATIVE_COUNT, current.getRelativeEntryCount());
        }
    }
}
