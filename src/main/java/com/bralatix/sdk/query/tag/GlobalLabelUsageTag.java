package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.EnumSet;
import java.util.Set;

/**
 * <p>Iterator tag which uses {@link GlobalLabelUsageIterator} to iterate
 * through {@link GlobalLabelUsage} results for use in tag clouds.  Tag options to
 * specify:</p>
 * <ul>
 * <li>Labelgroup name to search in (from {@link LabelType} names, default is {@link LabelType#TOPIC}).</li>
 * <li>Whether to include zero-count results or not (default is false).</li>
 * <li>Whether these results are for a tag cloud list or not (default is false).  If so, a relative entry count
 * will be calculated for each label name to provide tag cloud sizing information.</li>
 * </ul>
 */
public class GlobalLabelUsageTag extends IteratorLoopTag<GlobalLabelUsage, GlobalLabelUsageTag.GlobalLabelUsageProvider> {
    /**
     * Attribute for specifying label group to look at for usage statistics.
     */
    public static final String ATTR_LABEL_GROUP_NAME = "group";

    /**
     * Scope variable name for the normalized name of the associated {@link LabelName}.
     */
    public static final String VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT = "globallabelusage.labelname.rapidselectorformat";

    /**
     * Scope variable name for the "short name" of the associated {@link LabelName}.
     */
    public static final String VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME = "globallabelusage.labelname.shortname";

    /**
     * Scope variable name for the associated {@link LabelName}.
     */
    public static final String VAR_GLOBAL_USAGE_LABELNAMES = "globallabelusage.labelnames";

    /**
     * Scope variable name for the URL of the associated {@link LabelName}.
     */
    public static final String VAR_GLOBAL_USAGE_LABELNAMES_URL = "globallabelusage.labelnames.url";

    /**
     * Provider class that is used to create iterators over labelname usage
     * for {@link GlobalLabelUsageTag}s.  Provides the parameters to build the {@link GlobalLabelUsageIterator}
     * separately.
     */
    public static final class GlobalLabelUsageProvider implements Iterable<GlobalLabelUsage> {
        /**
         * Holds the tag attributes so the journal query runs only when iterator() is called. Each
         * call issues a new query.
         */
        private final CJournalRequest jrequest;
        private final String labelGroupName;
        private final boolean includeZeros;
        private final boolean forTagCloud;
        private final boolean sortByActivity;

        /**
         * Constructor.
         *
         * @param jrequest {@link CJournalRequest} that controls the iteration.
         * @param labelGroupName Name of {@link Label} group to search in.
         * @param includeZeros True to include {@link GlobalLabelUsage}s with no associated entries.
         * @param forTagCloud True if collecting information for use in a tag cloud.
         * @param sortByActivity True to sort in descending order by activity (entry count).
         */
        public GlobalLabelUsageProvider( final CJournalRequest jrequest,
                final String labelGroupName,
                final boolean includeZeros,
                final boolean forTagCloud,
                final boolean sortByActivity ) {
            this.jrequest = jrequest;
            this.labelGroupName = labelGroupName;
            this.includeZeros = includeZeros;
            this.forTagCloud = forTagCloud;
            this.sortByActivity = sortByActivity;
        }

        @Override
        public final GlobalLabelUsageIterator iterator() {
            // Restricted to the projects the current context can read.
            final Context context = this.jrequest.getContext();
            return context.getJournal().getLabelUsage(this.jrequest,
                context.getProjects().getRead(),
                this.labelGroupName,
                usageOptions()
            );
        }

        /**
         *
         * @return true if collecting information for a tag cloud.
         */
        public final boolean isForTagCloud() {
            return this.forTagCloud;
        }

        /**
         * EnumSet starts empty, so with all flags false the query runs with no options.
         */
        private final Set<UsageQueryOption> usageOptions() {
            final Set<UsageQueryOption> options = EnumSet.noneOf(UsageQueryOption.class);
            if (this.includeZeros) {
                options.add(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
            }
            if (this.sortByActivity) {
                options.add(UsageQueryOption.SORT_BY_ACTIVITY);
            }
            if (this.forTagCloud) {
                // Relative magnitude is requested only for tag clouds. modifyScope reads
                // getRelativeEntryCount only in that case.
                options.add(UsageQueryOption.COLLECT_RELATIVE_MAGNITUDE);
            }
            return options;
        }
    }

    /**
     * Constructor.
     */
    public GlobalLabelUsageTag( final Configuration config ) {
        super(config);
    }

    @Override
    protected final GlobalLabelUsageProvider getValues( final Scope scope, final Scope localScope ) {
        return new GlobalLabelUsageProvider(scope.getCurrentJournalRequest(),
            getLabelGroupName(scope),
            includeZeros(scope),
            isForTagCloud(scope),
            sortByActivity(scope));
    }

    /**
     *
     * @return true to include {@link GlobalLabelUsage}s with no associated entries in the generated list.
     */
    protected boolean includeZeros( final Scope scope ) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("includezeros", scope), false);
    }

    /**
     *
     * @return true if result is for use in a tag cloud.  From {@link GlobalLabelUsage} this means
     * a relative count should be calculated for each label name.
     */
    protected boolean isForTagCloud( final Scope scope ) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("cloud", scope), false);
    }

    /**
     *
     * @return true if results should be sorted in descending order by entry count instead of
     * label name order.
     */
    protected boolean sortByActivity( final Scope scope ) {
        // Only the exact value "active" enables activity sorting; any other value or a missing one
        // sorts by label name.
        if ( "active".equals(getAttributeValue("sort", scope)) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @return Name of {@link Label} group to search in.
     */
    protected String getLabelGroupName( final Scope scope ) {
        return getAttributeValue(ATTR_LABEL_GROUP_NAME, scope, LabelType.TOPIC.name);
    }

    @Override
    protected void modifyScope(
            final Scope scope,
            final GlobalLabelUsageProvider provider,
            final GlobalLabelUsage usage,
            final int loopCounter) {
        scope.setVariable("labelname.count", String.valueOf(usage.getEntryCount()));
        scope.setVariable(VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT, usage.getNormalizedLabelName());
        // Takes the first label name's short name, which assumes every usage has at least one
        // label name.
        scope.setVariable(VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME, usage.getLabelNames().next().getShortName());
        scope.setVariable(VAR_GLOBAL_USAGE_LABELNAMES, usage.getLabelNames());
        scope.setVariable(VAR_GLOBAL_USAGE_LABELNAMES_URL, usage.getUrl( scope.getCurrentUrlGenerator() ));
        if ( provider.isForTagCloud() ) {
            // "labelname.relativecount" is set only for clouds, so templates must not rely on it
            // otherwise.
            scope.setVariable("labelname.relativecount", String.valueOf(usage.getRelativeEntryCount()));
        }
        scope.setVariable("labelname.entries", usage.getEntries());
    }
}
