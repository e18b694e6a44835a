/*
 * Builds the predicates a journal query uses to filter entries, either by FQID or by whole Entry
 * objects. Most FQID filters wrap a BasicEntryMetadataPredicate with a metadata provider, through
 * createLatestVersionFqidFilter or createExactVersionFqidFilter, so each FQID is first resolved to
 * metadata under the request's moderation parameters and then tested. Several factories return
 * null when the request asks for nothing of that kind, so callers must handle a null filter. A
 * group of static helpers classifies entries by numeric type code against the requested index
 * entry type names; the matching, exclusion and synthetic-inclusion filters all share them. Two
 * public meters are exposed through JMX by the nested MBeans provider.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.AbstractBasicEntryMetadataProvider;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.iter.CheckEntryVisibleToUserFilter;
import core.traction.sdk.iter.RequestContextEntryStatusFilter;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import tsi.config.ConfigurationManager;
import tsi.eval.Evaluator;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

public final class EntryFilters
{
    private static final String METERS_GROUP_NAME = "sdkQueryFilter";

    /**
     * Both meters are static, so every MBeans instance registers these same two objects.
     */
    public static final Meter    sdkQueryFqidFilter  = new Meter(METERS_GROUP_NAME, "fqid", "Evaluating a Predicate for an entry FQID");

    public static final Meter    sdkQueryEntryFilter = new Meter(METERS_GROUP_NAME, "entry", "Evaluating a Predicate for an Entry object");

    /**
     * Registers the two static meters with whatever JmxRegistry it is given; the Configuration
     * passed to the constructor goes only to the superclass.
     */
    public static final class MBeans extends JmxBeanProvider
    {
        public MBeans(final Configuration config)
        {
            super(config);
        }

        @Override
        public final void registerJmxBeans(final JmxRegistry jmxRegistry)
        {
            // Both meters go into the same registry, so after one call they sit side by side under
            // the shared group name.
            sdkQueryFqidFilter.add(jmxRegistry);
            sdkQueryEntryFilter.add(jmxRegistry);
        }
    }


    /**
     * Delegates the whole decision to the security manager taken from the request context when the
     * filter is built; no entry metadata is loaded, so it works on the raw FQID alone.
     */
    private static final class ProjectAccessFilter extends FqidPredicate
    {
        private final TractionSecurityManager_ security;

        private ProjectAccessFilter(final TractionSecurityManager_ security)
        {
            this.security = security;
        }

        @Override
        public final String toString()
        {
            return "project access";
        }

        @Override
        public final boolean test(final long fqid)
        {
            return this.security.checkAccessFQID(fqid);
        }
    }


    /**
     * Accepts an FQID when the project id that AtomUtil.projectIdFromFqid reads from it is in the
     * set. The set is stored by reference, so later changes by the caller show through, and an
     * empty set rejects every FQID.
     */
    private static class EntryProjectFilter extends FqidPredicate
    {
        private final Set<Integer> projectIds;

        private EntryProjectFilter(final Set<Integer> projectIds)
        {
            this.projectIds = projectIds;
        }

        @Override
        public final String toString()
        {
            // Iterables.transform is lazy, so each id is turned into a project through
            // Engine.atoms only while the string is being joined; ids {3, 7} give two project
            // strings separated by a comma.
            return "project(s) " + StringUtil.join(Iterables.transform(this.projectIds, Engine.atoms::getProject), ',');
        }

        @Override
        public final boolean test(final long fqid)
        {
            if (this.projectIds.contains(AtomUtil.projectIdFromFqid(fqid)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * The order of the checks is the rule: a published version always passes, a hidden unpublished
     * entry is dropped unless the moderation parameters include hidden articles, and whatever is
     * left passes only in draft preview mode for that entry's TractionId.
     */
    private static final class RequestedModerationParametersMatchingFilter extends BasicEntryMetadataPredicate
    {
        private final RequestModerationParameters moderationParams;

        private RequestedModerationParametersMatchingFilter(final RequestModerationParameters moderationParams)
        {
            this.moderationParams = moderationParams;
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            // Checked before the hidden test, so a hidden entry that has a published version is
            // accepted even when hidden articles are excluded.
            if (metadata.hasPublishedVersion())
            {
                return true;
            }
            else if (metadata.isHidden() && !this.moderationParams.includeHiddenArticles())
            {
                // bail we don't want 'hidden' stuff
                return false;
            }
            // unpublished entries pass only in draft preview mode
            else if (this.moderationParams.isDraftPreviewMode(metadata.getTractionId()))
            {
                // Reaching this branch means the entry has no published version and is either not
                // hidden or hidden articles were allowed.
                return true;
            }
            else
            {
               return false;
            }
        }
    }


    /**
     * Shared stateless instance used by getPublishedVersionFilter; which version's flag it reads
     * depends on the provider it is wrapped with.
     */
    private static final BasicEntryMetadataPredicate HAS_PUBLISHED_FILTER = new BasicEntryMetadataPredicate()
    {
        @Override
        public final String toString()
        {
            return "require published version";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (metadata.hasPublishedVersion())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    };

    /**
     * Rejects erased metadata. getErasedFilter pairs it with the latest-version provider and
     * getExactErasedFilter with the exact-version provider, so the same test can give different
     * answers for one FQID.
     */
    private static final BasicEntryMetadataPredicate NOT_ERASED_FILTER = new BasicEntryMetadataPredicate()
    {
        @Override
        public final String toString()
        {
            return "not erased";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (metadata.isErased())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    };


    /**
     * Holds the request, so each instance belongs to one request and reflects that request's user
     * and moderation mode.
     */
    private static final class VisibleInModeFilter extends BasicEntryMetadataPredicate
    {
        private final JournalRequest_ jreq;

        private VisibleInModeFilter(final JournalRequest_ jreq)
        {
            this.jreq = jreq;
        }

        @Override
        public final String toString()
        {
            return "visible permissions/mode";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            // The request context runs the visibility check in REQUESTED_MODE and receives the
            // same request back; only the isAllowed outcome is used here.
            return this.jreq.ctx
                    .checkEntryVisibleToUser(metadata, this.jreq, PermissionsTestModerationMode.REQUESTED_MODE)
                    .isAllowed();
        }

    }


    /**
     * Accepts only metadata that is not hidden; getHiddenAndVisibleInModeFilter places it in front
     * of the visibility check when the request excludes hidden articles.
     */
    private static final BasicEntryMetadataPredicate HIDDEN_FILTER = new BasicEntryMetadataPredicate()
    {
        @Override
        public final String toString()
        {
            return "not hidden";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (metadata.isHidden())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    };


    /**
     * Matches on author id rather than on User objects, so two distinct User instances with the
     * same id count as the same author.
     */
    private static final class RequestedAuthorsFilter extends BasicEntryMetadataPredicate
    {
        private final Set<Integer> authorIds;

        private RequestedAuthorsFilter(final JournalRequest_ jreq, final Set<? extends User> authors)
        {
            // The ids are collected into a new set at construction, so duplicates collapse and
            // later changes to the given user set do not affect the filter.
            this.authorIds = authors.stream().map(User::getId).collect(Collectors.toSet());
        }

        @Override
        public final String toString()
        {
            return "author(s) " + StringUtil.join(Iterables.transform(this.authorIds, Engine.atoms::getUser), ',');
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (this.authorIds.contains(metadata.getAuthorId()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * The names are copied into a Guava ImmutableSet, so later changes to the caller's collection
     * do not affect the filter and a null element fails at construction.
     */
    private static final class RequestedIndexEntryTypesFilter extends BasicEntryMetadataPredicate
    {
        private final JournalRequest_ jreq;
        private final Set<String> requestedIndexEntryTypes;

        private RequestedIndexEntryTypesFilter(final JournalRequest_ jreq, final Collection<String> requestedIndexEntryTypes)
        {
            this.jreq = jreq;
            this.requestedIndexEntryTypes = ImmutableSet.copyOf(requestedIndexEntryTypes);
        }

        @Override
        public final String toString()
        {
            return "requested index entry types [" + StringUtil.join(this.requestedIndexEntryTypes, ',') + "]";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            // The request is passed along because type code 1 entries need it to resolve the entry
            // they update before they can be matched.
            if (matchesRequestedIndexEntryTypes(this.jreq, this.requestedIndexEntryTypes, metadata))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Any-of match: an entry whose status mask decodes to two statuses passes if either of them is
     * requested. An empty requested set rejects every entry.
     */
    private static final class RequestedStatusesFilter extends BasicEntryMetadataPredicate
    {
        private final Set<Status> requestedStatuses;

        private RequestedStatusesFilter(final Set<Status> requestedStatuses)
        {
            this.requestedStatuses = requestedStatuses;
        }

        @Override
        public final String toString()
        {
            return "moderation status " + this.requestedStatuses;
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            // The entry is accepted if any of its statuses is one of the requested statuses.
            final Set<Status> entryStatuses = Status.statusMaskToStatuses(metadata.getStatusFlags());
            for (final Status requestedStatus : this.requestedStatuses)
            {
                if (entryStatuses.contains(requestedStatus))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Compares the raw numeric type code; no names or index entry type classification are
     * involved.
     */
    private static final class RequestedEntryTypesFilter extends BasicEntryMetadataPredicate
    {
        private final Set<Integer> requestedTypes;

        private RequestedEntryTypesFilter(final Set<Integer> requestedTypes)
        {
            this.requestedTypes = requestedTypes;
        }

        @Override
        public final String toString()
        {
            // Each code is rendered through Entry.Type::toName only when the string is built.
            return "entry types " + StringUtil.join(Iterables.transform(this.requestedTypes, Entry.Type::toName), ',');
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (this.requestedTypes.contains(metadata.getType()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Rejects every type code that isSynthetic lists and passes all others; getNormalTypeFilter
     * uses it when synthetic entries are not wanted in normal results.
     */
    private static final BasicEntryMetadataPredicate   EXCLUDE_SYNTHETIC_ENTRY_TYPES_FILTER = new BasicEntryMetadataPredicate()
    {
        @Override
        public final String toString()
        {
            return "exclude synthetic entries";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (isSynthetic(metadata))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    };


    /**
     * Used instead of the exclusion filter when synthetic entries are wanted; each synthetic type
     * is then judged by includeEntryIfSyntheticIncluded, which needs the request to resolve the
     * entries it refers to.
     */
    private static final class IncludeSyntheticEntryTypeFilter extends BasicEntryMetadataPredicate
    {
        private final JournalRequest_ jreq;

        private IncludeSyntheticEntryTypeFilter(final JournalRequest_ jreq)
        {
            this.jreq = jreq;
        }

        @Override
        public final String toString()
        {
            return "include synthetic entries per user preference";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            return includeEntryIfSyntheticIncluded(this.jreq, metadata);
        }
    }

    /**
     * Inverts isUnrequestedSpecialIndexEntryType. The set is stored by reference and may be empty,
     * in which case only types that fall to that method's default case pass.
     */
    private static final class UnrequestedSpecialIndexEntryTypeFilter extends BasicEntryMetadataPredicate
    {
        private final JournalRequest_ jreq;
        private final Set<String>  requestedIndexEntryTypes;

        private UnrequestedSpecialIndexEntryTypeFilter(final JournalRequest_ jreq, final Set<String> requestedIndexEntryTypes)
        {
            this.jreq = jreq;
            this.requestedIndexEntryTypes = requestedIndexEntryTypes;
        }

        @Override
        public final String toString()
        {
            return "exclude unrequested special types";
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            if (isUnrequestedSpecialIndexEntryType(this.jreq, this.requestedIndexEntryTypes, metadata))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Tests the date of whichever version the wrapping provider supplies for the FQID.
     */
    private static final class DateRangeFilter extends BasicEntryMetadataPredicate
    {
        private final DateRange dateRange;

        private DateRangeFilter(final DateRange dateRange)
        {
            this.dateRange = dateRange;
        }

        @Override
        public final String toString()
        {
            return "entries in " + this.dateRange;
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            return this.dateRange.contains(metadata.getDate());
        }
    }

    /**
     * Keeps a version unless some other version of the same entry, inside the date range and
     * accepted by the base FQID filter, is met before it while walking the history.
     * reverseChronological only chooses the direction of that walk.
     */
    private static final class NewestOrOldestUpdateInDateRangeFilter extends BasicEntryMetadataPredicate
    {
        private final DateRange     dateRange;
        private final FqidPredicate baseFqidFilter;
        private final boolean       reverseChronological;

        private NewestOrOldestUpdateInDateRangeFilter(final DateRange dateRange, final FqidPredicate baseFqidFilter, final boolean reverseChronological)
        {
            this.dateRange = dateRange;
            this.baseFqidFilter = baseFqidFilter;
            this.reverseChronological = reverseChronological;
        }

        @Override
        public final String toString()
        {
            final StringBuilder ret = new StringBuilder();
            if (this.reverseChronological)
            {
                ret.append("newest update in ");
            }
            else
            {
                ret.append("oldest update in ");
            }
            ret.append(this.dateRange);

            return ret.toString();
        }

        @Override
        public final boolean test(final BasicEntryMetadata metadata)
        {
            // The helper returns true when another version wins, so this version is filtered out.
            if (hasNewerOrOlderUpdateForDateRange(metadata))
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        private final boolean hasNewerOrOlderUpdateForDateRange(final BasicEntryMetadata metadata)
        {
            final List<? extends BasicEntryMetadata> versions = metadata.getHistory();
            // With no history there is no other version to win, so the entry passes.
            if (versions.isEmpty())
            {
                return false;
            }
            else
            {
                // The two modes differ only in walking the history list as returned or through
                // Guava's Lists.reverse view of it.
                if (this.reverseChronological)
                {
                    return hasNewerUpdate(metadata, versions);
                }
                else
                {
                    return hasOlderUpdate(metadata, versions);
                }
            }
        }

        /**
         * Only returns true if there is an update for the given fqid, within the given date range,
         * that matches the FQID filter and is newer than the given fqid. This allows us to determine
         * if the given fqid should match a filter that says "filter out items that have a newer
         * version within this date range that matches the given FQID filter."
         */
        private final boolean hasNewerUpdate(final BasicEntryMetadata metadata, final List<? extends BasicEntryMetadata> versions)
        {
            return hasMatchingUpdateBeforeFqid(metadata, versions);
        }

        /**
         * Only returns true if there is an update for the given fqid, within the given date range,
         * that matches the FQID filter and is older than the given fqid. This allows us to determine
         * if the given fqid should match a filter that says "filter out items that have an older
         * version within this date range that matches the given FQID filter."
         */
        private final boolean hasOlderUpdate(final BasicEntryMetadata metadata, final List<? extends BasicEntryMetadata> versions)
        {
            return hasMatchingUpdateBeforeFqid(metadata, Lists.reverse(versions));
        }

        /**
         * Scans in list order and stops at the first in-range version that is either this one or
         * accepted by the base filter. Example: history [v3, v2, v1], all in range, testing v2: if
         * the base filter accepts v3 the result is true and v2 is dropped; if it rejects v3 the
         * scan reaches v2 and returns false, so v2 is kept.
         */
        private final boolean hasMatchingUpdateBeforeFqid(final BasicEntryMetadata metadata, final List<? extends BasicEntryMetadata> versions)
        {
            for (final BasicEntryMetadata versionMetadata : versions)
            {
                // Out-of-range versions never count, even if the base filter accepts them. If this
                // version itself is out of range, it is skipped too, so a later in-range matching
                // version can still return true.
                if (!this.dateRange.contains(versionMetadata.getDate()))
                {
                    continue;
                }
                else if (versionMetadata.getFqid() == metadata.getFqid())
                {
                    // we've "hit" self before hitting a filter-matching update
                    return false;
                }
                else if (this.baseFqidFilter.test(versionMetadata.getFqid()))
                {
                    // this version in this date range comes before self and matches the filter
                    return true;
                }
            }
            // Reached when the list holds neither this version nor any accepted version inside the
            // range.
            return false;
        }
    }

    /**
     * Rejects Entry objects whose TractionId is in the given set and passes all others; the set is
     * stored by reference.
     */
    private static final class DuplicatedEntryFilter implements Predicate<Entry>
    {
        private final Set<TractionId> entryIds;

        private DuplicatedEntryFilter(final Set<TractionId> entryIds)
        {
            this.entryIds = entryIds;
        }

        @Override
        public final boolean test(final Entry e)
        {
            if (this.entryIds.contains(e.getTractionId()))
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        @Override
        public final String toString()
        {
            return "duplicate check";
        }
    }


    public static final FqidPredicate getProjectAccessFilter(final JournalRequest_ jreq)
    {
        return new ProjectAccessFilter(jreq.ctx.security());
    }


    /**
     * With a read-permission check required, the visibility-in-mode check stands in for project
     * access; otherwise project access is combined with the requested moderation mode filter.
     */
    public static final FqidPredicate getReadFilterForLabelQuery(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final boolean requireReadPermissionCheck)
    {
        if (requireReadPermissionCheck)
        {
            // we'll use the hidden & visible-in-mode filters to check read access
            return getHiddenAndVisibleInModeFilter(journalInfo, jreq);
        }
        else
        {
            return getProjectAccessFilter(jreq).and(getRequestedModeFilter(journalInfo, jreq));
        }
    }


    public static final FqidPredicate getRequestedModeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        // Works on the latest version, so whether an FQID passes depends on the newest version
        // visible under the request's moderation parameters.
        return createLatestVersionFqidFilter(journalInfo, jreq, new RequestedModerationParametersMatchingFilter(jreq.getRequestModerationParameters()));
    }

    public static final FqidPredicate getPublishedVersionFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return createLatestVersionFqidFilter(journalInfo, jreq, HAS_PUBLISHED_FILTER);
    }

    public static final FqidPredicate getErasedFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return createLatestVersionFqidFilter(journalInfo, jreq, NOT_ERASED_FILTER);
    }

    public static final FqidPredicate getExactErasedFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return createExactVersionFqidFilter(journalInfo, jreq, NOT_ERASED_FILTER);
    }

    /**
     * Central factory for latest-version filters: the provider from
     * getLatestBasicEntryMetadataProvider turns each FQID into metadata under the request's
     * moderation parameters, and the given predicate is then applied to that metadata.
     */
    public static final FqidPredicate createLatestVersionFqidFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final BasicEntryMetadataPredicate predicate)
    {
        return FqidPredicate.forBasicEntryMetadataPredicate(predicate,
                AbstractBasicEntryMetadataProvider.getLatestBasicEntryMetadataProvider(journalInfo, jreq.getRequestModerationParameters()));
    }

    /**
     * Same as createLatestVersionFqidFilter but with the provider from
     * getExactBasicEntryMetadataProvider, so the predicate sees the metadata that provider gives
     * for the FQID itself.
     */
    public static final FqidPredicate createExactVersionFqidFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final BasicEntryMetadataPredicate predicate)
    {
        return FqidPredicate.forBasicEntryMetadataPredicate(predicate,
                AbstractBasicEntryMetadataProvider.getExactBasicEntryMetadataProvider(journalInfo, jreq.getRequestModerationParameters()));
    }

    /**
     * When hidden articles are included only visibility is tested; otherwise HIDDEN_FILTER is
     * placed before the visibility check in the combined predicate.
     */
    public static final FqidPredicate getHiddenAndVisibleInModeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        final BasicEntryMetadataPredicate visible = new VisibleInModeFilter(jreq);
        if (jreq.includeHiddenArticles())
        {
            return createLatestVersionFqidFilter(journalInfo, jreq, visible);
        }
        else
        {
            return createLatestVersionFqidFilter(journalInfo, jreq, HIDDEN_FILTER.and(visible));
        }
    }

    /**
     * Same choice as getHiddenAndVisibleInModeFilter but over the exact-version provider.
     */
    public static final FqidPredicate getExactHiddenAndVisibleInModeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        final BasicEntryMetadataPredicate visible = new VisibleInModeFilter(jreq);
        if (jreq.includeHiddenArticles())
        {
            return createExactVersionFqidFilter(journalInfo, jreq, visible);
        }
        else
        {
            return createExactVersionFqidFilter(journalInfo, jreq, HIDDEN_FILTER.and(visible));
        }
    }

    public static final Predicate<Entry> getDuplicateCheckFilter(final JournalRequest_ jreq)
    {
        return getDuplicateCheckFilter(jreq.getEntriesToSkip());
    }

    public static final Predicate<Entry> getDuplicateCheckFilter(final Set<TractionId> entryIds)
    {
        // Returns null rather than a pass-all predicate when there is nothing to skip, so callers
        // must check for null; getDefaultSdkFilter does.
        if (CollectionsUtil.isNullOrEmpty(entryIds))
        {
            return null;
        }
        else
        {
            return new DuplicatedEntryFilter(entryIds);
        }
    }

    /**
     * Combines the request's skip list with its custom filter.
     */
    public static final AbstractEntryPredicate getDefaultSdkFilter(final JournalRequest_ jreq)
    {
        // The duplicate check filter removes the entries the request asks to skip.
        final AbstractEntryPredicate duplicateFilter = AbstractEntryPredicate.fromAbstractEntryPredicate(getDuplicateCheckFilter(jreq));

        final AbstractEntryPredicate customSdkFilter = AbstractEntryPredicate.fromAbstractEntryPredicate(jreq.getCustomFilter());

        // When wrapping the duplicate check gives null, the custom filter is returned on its own;
        // otherwise the duplicate check comes first in the conjunction.
        if (duplicateFilter == null)
        {
            return customSdkFilter;
        }
        else
        {
            return duplicateFilter.and(customSdkFilter);
        }
    }

    public static final FqidPredicate getRequestedEntryTypesFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq, final Set<Integer> requestedTypes)
    {
        return createExactVersionFqidFilter(journalInfo, jreq, new RequestedEntryTypesFilter(requestedTypes));
    }

    /**
     * Project ids are collected into a new set, so duplicates collapse; a request with no projects
     * yields a filter that rejects every FQID.
     */
    public static final FqidPredicate getRequestedProjectsFilter(final JournalRequest_ jreq)
    {
        return new EntryProjectFilter(
                jreq.getProjects().stream().mapToInt(Project::getId).boxed().collect(Collectors.toSet()));
    }

    /**
     * Wraps the single id in an immutable one-element set.
     */
    public static final FqidPredicate getEntryProjectFilter(final int projectId)
    {
        return new EntryProjectFilter(ImmutableSet.of(projectId));
    }

    /**
     * The caller's set is kept as is, so it must not change while the filter is in use.
     */
    public static final FqidPredicate getEntryProjectFilter(final Set<Integer> projectIds)
    {
        return new EntryProjectFilter(projectIds);
    }

    public static final FqidPredicate getRequestedAuthorsFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return getRequestedAuthorsFilter(journalInfo, jreq, jreq.getRequestedAuthors());
    }

    public static final FqidPredicate getRequestedAuthorsFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final Set<? extends User> requestedAuthors)
    {
        // Null or empty authors give a null filter, meaning no author restriction, never a filter
        // that rejects everything.
        if (CollectionsUtil.isNullOrEmpty(requestedAuthors))
        {
            return null;
        }
        else
        {
            return createExactVersionFqidFilter(journalInfo, jreq, new RequestedAuthorsFilter(jreq, requestedAuthors));
        }
    }

    public static final FqidPredicate getRequestedStatusesFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final Set<Status> requestedStatuses)
    {
        // Unlike the author and index-type factories, this one builds a filter even for an empty
        // set, which then rejects every FQID. It uses the latest-version provider, so status flags
        // come from the latest version.
        return createLatestVersionFqidFilter(journalInfo, jreq, new RequestedStatusesFilter(requestedStatuses));
    }

    public static final FqidPredicate getRequestedIndexTypesFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return getRequestedIndexTypesFilter(journalInfo, jreq, jreq.getRequestedIndexEntryTypeNames());
    }

    public static final FqidPredicate getRequestedIndexTypesFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final Collection<String> requestedIndexEntryTypes)
    {
        // No requested names gives a null filter rather than one that rejects everything.
        if (CollectionsUtil.isNullOrEmpty(requestedIndexEntryTypes))
        {
            return null;
        }
        else
        {
            return createExactVersionFqidFilter(journalInfo, jreq, new RequestedIndexEntryTypesFilter(jreq, requestedIndexEntryTypes));
        }
    }

    public static final FqidPredicate getUnrequestedSpecialIndexEntryTypeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        return getUnrequestedSpecialIndexEntryTypeFilter(journalInfo, jreq, jreq.getRequestedIndexEntryTypeNames());
    }

    public static final FqidPredicate getUnrequestedSpecialIndexEntryTypeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final Set<String> requestedIndexEntryTypes)
    {
        // Built even for an empty set. Traced with no names: type codes 1, 2, 8 to 13 and 15 to 17
        // are treated as unrequested and rejected, while all other codes, including 3, 4, 5 and
        // 14, pass.
        return createExactVersionFqidFilter(journalInfo, jreq, new UnrequestedSpecialIndexEntryTypeFilter(jreq, requestedIndexEntryTypes));
    }

    public static final FqidPredicate getNormalTypeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        // The choice depends on the request volume and the user's preference, worked out in
        // shouldIncludeSyntheticForNormalResults.
        if (shouldIncludeSyntheticForNormalResults(jreq))
        {
            return createExactVersionFqidFilter(journalInfo, jreq, new IncludeSyntheticEntryTypeFilter(jreq));
        }
        else
        {
            return createExactVersionFqidFilter(journalInfo, jreq, EXCLUDE_SYNTHETIC_ENTRY_TYPES_FILTER);
        }
    }

    public static final FqidPredicate getRequestedAuthorsAndIndexTypesFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        // Either argument may be null when the request names no authors or no index types.
        return FqidPredicate.and(getRequestedAuthorsFilter(journalInfo, jreq),
                getRequestedIndexTypesFilter(journalInfo, jreq));
    }

    public static final FqidPredicate getRequestedBasicParametersFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq)
    {
        // The projects filter is never null here, but the author and index-type filters may be.
        return FqidPredicate.and(getRequestedProjectsFilter(jreq), getRequestedAuthorsFilter(journalInfo, jreq),
                getRequestedIndexTypesFilter(journalInfo, jreq));
    }

    /**
     * Checks whether the entry, by its entry type code, matches one of the requested index entry
     * type names.
     */
    public static final boolean matchesRequestedIndexEntryTypes(final JournalRequest_ jreq,
            final Set<String> requestedIndexEntryTypes, final BasicEntryMetadata metadata)
    {
        // Each synthetic type code has its own rule; any other code is matched through the
        // configured index entry type names.
        switch (metadata.getType())
        {
            case 1:
                // Example: with {"update"} requested and an updated entry of type 16, the check on
                // the updated entry reports it as unrequested because "proxy" is missing, so this
                // entry does not match.
                if (requestedIndexEntryTypes.contains("system")
                        || requestedIndexEntryTypes.contains("update"))
                {
                    // updates do not match on update parameters, but they do filter based on the
                    // updated article -- we need to make sure the updated article was requested
                    // if we want the system entry
                    final BasicEntryMetadata updated = metadata.getEntryUpdated(jreq.getRequestModerationParameters());
                    if (updated != null)
                    {
                        if (isUnrequestedSpecialIndexEntryType(jreq, requestedIndexEntryTypes, updated))
                        {
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                // Reached when neither name is requested or the updated entry cannot be resolved.
                return false;

            case 2:
                if (includeSingleReclassificationEntry(jreq, requestedIndexEntryTypes, metadata))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            // No target lookup for this type: any of the three names is enough.
            case 3:
                if (requestedIndexEntryTypes.contains("system")
                        || requestedIndexEntryTypes.contains("multireclassification")
                        || requestedIndexEntryTypes.contains("reclassification"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 4:
            // Only the "system" name admits these two codes.
            case 5:
                if (requestedIndexEntryTypes.contains("system"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 8:
            case 9:
                // The three moderation pairs differ only in the reference type code they pass; the
                // name and moderated-entry checks happen in includeModerationEntry.
                if (includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 2048))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 10:
            case 11:
                if (includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 1024))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 12:
            case 13:
                if (includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 4096))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 14:
                if (requestedIndexEntryTypes.contains("system")
                        || requestedIndexEntryTypes.contains("follow"))
                {
                    // TODO; also require that the followed object is visible?
                    return true;
                }
                else
                {
                    return false;
                }

            // These three codes each need their own name; requesting "system" alone does not admit
            // them.
            case 15:
                if (requestedIndexEntryTypes.contains("unfollow"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 16:
                if (requestedIndexEntryTypes.contains("proxy"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            case 17:
                if (requestedIndexEntryTypes.contains("template"))
                {
                    return true;
                }
                else
                {
                    return false;
                }

            default:
                // When the requested names cover the whole set listed in
                // TYPE_NAMES_EQUIVALENT_TO_ALL, the entry matches without its classification being
                // read.
                if (requestedIndexEntryTypes.containsAll(IndexEntryType.TYPE_NAMES_EQUIVALENT_TO_ALL))
                {
                    // the requested types cover everything
                    return true;
                }

                // The entry's classify data is mapped to names through the configuration on every
                // call, and one shared name is enough for a match.
                for (final String typeName : ConfigurationManager.getIndexEntryTypes()
                        .getIndexEntryTypeNames(metadata.getEntryInfo().getIndexEntryTypeClassifyEntryData()))
                {
                    if (requestedIndexEntryTypes.contains(typeName))
                    {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Needs one of three names, and then the first reclassification target must not be a type
     * whose own name is missing. A reclassification with no targets gives the sentinel -2, which
     * is never discarded, so it is included.
     */
    public static final boolean includeSingleReclassificationEntry(final JournalRequest_ jreq,
            final Set<String> requestedIndexEntryTypes, final BasicEntryMetadata metadata)
    {
        if (requestedIndexEntryTypes.contains("system")
                || requestedIndexEntryTypes.contains("singlereclassification")
                || requestedIndexEntryTypes.contains("reclassification"))
        {
            // May throw TractionRuntimeException when the first target's metadata is out of range.
            return !isFirstEntryDiscarded(jreq, requestedIndexEntryTypes, metadata.getReclassificationInfo());
        }
        else
        {
            return false;
        }
    }

    /**
     * Two gates in order: the request must name moderation, system or this entry's type name, and
     * then the moderated entry must exist and not be discarded under the requested names.
     */
    public static final boolean includeModerationEntry(final JournalRequest_ jreq, final Set<String> requestedIndexEntryTypes,
            final BasicEntryMetadata metadata, final int refType)
    {
        if (includeModerationEntry(requestedIndexEntryTypes, metadata))
        {
            return includeModeratedEntry(jreq, requestedIndexEntryTypes, metadata, refType);
        }
        else
        {
            return false;
        }
    }

    /**
     * Every code listed here is dropped by EXCLUDE_SYNTHETIC_ENTRY_TYPES_FILTER and given its own
     * case in includeEntryIfSyntheticIncluded; a code added here needs a matching decision there.
     */
    public static final boolean isSynthetic(final BasicEntryMetadata metadata)
    {
        switch (metadata.getType())
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides, per synthetic type, whether an entry appears when synthetic entries are wanted;
     * mostly by checking whether the entry it refers to is of a type that needs an explicit
     * request.
     */
    public static final boolean includeEntryIfSyntheticIncluded(final JournalRequest_ jreq, final BasicEntryMetadata metadata)
    {
        BasicEntryMetadata updatedMetadata;
        switch (metadata.getType())
        {
            case 1:
                updatedMetadata = metadata.getEntryUpdated(jreq.getRequestModerationParameters());
                // Excluded only when the updated entry exists and is itself discarded by default;
                // a missing updated entry leaves this entry included.
                if (updatedMetadata != null && isDiscardedTypeUnlessExplicitlyRequested(jreq, updatedMetadata))
                {
                    return false;
                }
                else
                {
                    // also included when there is no updated entry
                    return true;
                }

            case 2:
                // Only the first reclassification target's type matters; a reclassification with
                // no targets is included.
                if (isFirstEntryDiscardedTypeUnlessExplicitlyRequested(jreq, metadata.getReclassificationInfo()))
                {
                    return false;
                }
                else
                {
                    return true;
                }

            case 3:
            case 4:
            case 5:
            case 14:
                return true;

            case 8:
            case 9:
                // Cases 8, 9, 12 and 13 enable the self-moderation check, while 10 and 11 do not;
                // all of them look the moderated entry up through the same helper.
                return !isDiscardedModerationTypeUnlessExplicitlyRequested(jreq, metadata, true);

            case 10:
            case 11:
                return !isDiscardedModerationTypeUnlessExplicitlyRequested(jreq, metadata, false);

            case 12:
            case 13:
                return !isDiscardedModerationTypeUnlessExplicitlyRequested(jreq, metadata, true);

            // These are only included when explicitly requested.
            case 15:
            case 16:
            case 17:
                return false;

            default:
                // Include by default.
                return true;
        }
    }

    /**
     * Only the volumes 'c' and 'n' can include synthetic entries, and then only when the user's
     * preferences do not hide system articles; every other volume excludes them.
     */
    public static final boolean shouldIncludeSyntheticForNormalResults(final CJournalRequest jrequest)
    {
        switch (jrequest.getVolume())
        {
            case 'c':
            case 'n':
                return !jrequest.getContext().getPersonal().getPreferences().hideSystemArticles();

            default:
                return false;
        }
    }

    /**
     * Mirrors matchesRequestedIndexEntryTypes for synthetic codes but answers the opposite
     * question. Codes 3, 4, 5 and 14 fall to the default, so they are never reported as
     * unrequested here even though matching them needs a name.
     */
    public static final boolean isUnrequestedSpecialIndexEntryType(final JournalRequest_ jreq, final Set<String> requestedIndexEntryTypes,
            final BasicEntryMetadata metadata)
    {
        switch (metadata.getType())
        {
            case 1:
                if (requestedIndexEntryTypes.contains("system")
                        || requestedIndexEntryTypes.contains("update"))
                {
                    // updates do not match on update parameters, but they do filter based on the
                    // updated article -- we need to make sure the updated article was requested
                    // if we want the system entry
                    final BasicEntryMetadata updated = metadata.getEntryUpdated(jreq.getRequestModerationParameters());
                    if (updated != null)
                    {
                        // Recurses on the updated entry, so a chain of type 1 entries is followed
                        // until an entry of another type or a missing target is reached.
                        return isUnrequestedSpecialIndexEntryType(jreq, requestedIndexEntryTypes, updated);
                    }
                }
                // Reached when neither "system" nor "update" is requested, or when the updated
                // entry cannot be resolved.
                return true;

            case 2:
                if (includeSingleReclassificationEntry(jreq, requestedIndexEntryTypes, metadata))
                {
                    return false;
                }
                else
                {
                    return true;
                }

            case 8:
            case 9:
                return !includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 2048);

            case 10:
            case 11:
                return !includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 1024);

            case 12:
            case 13:
                return !includeModerationEntry(jreq, requestedIndexEntryTypes, metadata, 4096);

            case 15:
                return !requestedIndexEntryTypes.contains("unfollow");

            case 16:
                return !requestedIndexEntryTypes.contains("proxy");

            case 17:
                return !requestedIndexEntryTypes.contains("template");

            default:
                return false;
        }
    }

    /**
     * Follows references from synthetic entries to the entry they concern and applies the default
     * discard rule to that. Example: a type 1 entry updating a type 17 entry recurses once,
     * reaches the default case and returns true.
     */
    public static final boolean isDiscardedTypeUnlessExplicitlyRequested(final JournalRequest_ jreq, final BasicEntryMetadata metadata)
    {
        BasicEntryMetadata updatedMetadata;
        final int entryType = metadata.getType();
        switch (entryType)
        {
            case 1:
                updatedMetadata = metadata.getEntryUpdated(jreq.getRequestModerationParameters());
                if (updatedMetadata != null)
                {
                    return isDiscardedTypeUnlessExplicitlyRequested(jreq, updatedMetadata);
                }
                else
                {
                    // Here a missing target counts as discarded, whereas
                    // includeEntryIfSyntheticIncluded treats a missing updated entry as included.
                    return true;
                }

            case 2:
                return isFirstEntryDiscardedTypeUnlessExplicitlyRequested(jreq, metadata.getReclassificationInfo());

            case 8:
            case 9:
                return isDiscardedModerationTypeUnlessExplicitlyRequested(jreq, metadata, true);

            case 10:
            case 11:
                // Codes 10 and 11 look up the moderated entry with reference code 1024 and codes
                // 12 and 13 with 4096, then recurse; codes 8 and 9 go through the moderation
                // helper, which uses 2048.
                updatedMetadata = metadata.getSingleModerated(jreq.getRequestModerationParameters(), 1024);
                if (updatedMetadata != null)
                {
                    return isDiscardedTypeUnlessExplicitlyRequested(jreq, updatedMetadata);
                }
                else
                {
                    return true;
                }

            case 12:
            case 13:
                updatedMetadata = metadata.getSingleModerated(jreq.getRequestModerationParameters(), 4096);
                if (updatedMetadata != null)
                {
                    return isDiscardedTypeUnlessExplicitlyRequested(jreq, updatedMetadata);
                }
                else
                {
                    return true;
                }


            default:
                // Codes not listed fall through to the plain type-code rule.
                return isDiscardedTypeUnlessExplicitlyRequested(entryType);
        }
    }

    /**
     * Resolves the single moderated entry with reference code 2048 and judges that entry. A
     * missing moderated entry counts as discarded.
     */
    public static final boolean isDiscardedModerationTypeUnlessExplicitlyRequested(final JournalRequest_ jreq, final BasicEntryMetadata metadata,
            final boolean checkForSelfModeration)
    {
        final BasicEntryMetadata moderated = metadata.getSingleModerated(jreq.getRequestModerationParameters(), 2048);
        if (moderated != null)
        {
            // An entry that moderates only itself is logged and treated as discarded, which also
            // ends what would otherwise be endless recursion on the same metadata.
            if (checkForSelfModeration && metadata.getFqid() == moderated.getFqid())
            {
                Debug.logWarning("The only entry moderated by " + metadata + " was itself?");
                return true;
            }
            else
            {
                return isDiscardedTypeUnlessExplicitlyRequested(jreq, moderated);
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Only codes 15, 16 and 17 are discarded unless explicitly requested; every other code,
     * including the sentinel -2, is not.
     */
    public static final boolean isDiscardedTypeUnlessExplicitlyRequested(final int entryType)
    {
        switch (entryType)
        {
            case 15:
            case 16:
            case 17:
                return true;

            default:
                return false;
        }
    }

    // TODO: Could be optimized; currently gets the first target FQID's entry type, but don't we
    // really only need to know if it's discarded?
    public static final int getFirstEntryType(final JournalRequest_ jreq, final Iterable<? extends ReclassificationInfo> recats)
    {
        // Only the first target is looked up; with targets A then B, B's type is never read, and
        // no targets gives the sentinel -2.
        final Iterator<? extends ReclassificationInfo> iter = recats.iterator();
        if (iter.hasNext())
        {
            try
            {
                // NOTE: The article may or may not be in the explicitly requested list, we want to
                // find if it would have been excluded by default in either case...
                return Engine.meta.getBasicEntryMetadata(iter.next().getTargetFqid(), true, jreq.getRequestModerationParameters()).getType();
            }
            catch (final EntryOutOfRangeException eoore)
            {
                // The checked out-of-range exception is rethrown unchecked, so it surfaces from
                // inside predicate evaluation.
                throw new TractionRuntimeException(eoore);
            }
        }
        else
        {
            // The reclassification has no targets.
            return -2;
        }
    }

    public static final boolean isFirstEntryDiscardedTypeUnlessExplicitlyRequested(final JournalRequest_ jreq,
            final Iterable<? extends ReclassificationInfo> recats)
    {
        final int type = getFirstEntryType(jreq, recats);
        // The explicit sentinel check gives the same answer the int overload would, since -2 falls
        // to its default case.
        if (type == -2)
        {
            // no targets: not discarded
            return false;
        }
        else
        {
            return isDiscardedTypeUnlessExplicitlyRequested(type);
        }
    }

    public static final boolean isFirstEntryDiscarded(final JournalRequest_ jreq, final Set<String> requestedIndexEntryTypes,
            final Iterable<? extends ReclassificationInfo> recats)
    {
        // No sentinel check is needed: -2 reaches the default case of isEntryDiscarded and counts
        // as not discarded.
        return isEntryDiscarded(getFirstEntryType(jreq, recats), requestedIndexEntryTypes);
    }

    public static final boolean isEntryDiscarded(final int entryType, final Set<String> requestedIndexEntryTypes)
    {
        // Unlike the default rule, these codes are kept when their own name is requested; "system"
        // does not count for them.
        switch (entryType)
        {
            // Types that require explicit type names to be included.
            case 15:
                return !requestedIndexEntryTypes.contains("unfollow");
            case 16:
                return !requestedIndexEntryTypes.contains("proxy");
            case 17:
                return !requestedIndexEntryTypes.contains("template");

            default:
                return false;
        }
    }

    public static final boolean includeModerationEntry(final Collection<String> requestedEntryTypes, final BasicEntryMetadata metadata)
    {
        // Passes on "moderation", "system" or the entry's own type name; the name comes from
        // metadata.getTypeName, not from the numeric code.
        if (requestedEntryTypes.contains("moderation")
                || requestedEntryTypes.contains("system")
                || requestedEntryTypes.contains(metadata.getTypeName()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Applies the default discard rule to the moderated entry, ignoring the requested names; a
     * missing moderated entry gives false.
     */
    public static final boolean includeModeratedEntry(final JournalRequest_ jreq, final BasicEntryMetadata metadata, final int refType)
    {
        final BasicEntryMetadata moderated = metadata.getSingleModerated(jreq.getRequestModerationParameters(), 2048);
        if (moderated != null)
        {
            return !isDiscardedTypeUnlessExplicitlyRequested(jreq, moderated);
        }
        else
        {
            return false;
        }
    }

    /**
     * Applies the requested names to the moderated entry: for a moderated entry of type 16,
     * {"moderation"} excludes it, while {"moderation", "proxy"} includes it.
     */
    public static final boolean includeModeratedEntry(final JournalRequest_ jreq, final Set<String> requestedIndexEntryTypes, final BasicEntryMetadata metadata,
            final int refType)
    {
        final BasicEntryMetadata moderated = metadata.getSingleModerated(jreq.getRequestModerationParameters(), 2048);
        if (moderated != null)
        {
            return !isEntryDiscarded(moderated.getType(), requestedIndexEntryTypes);
        }
        else
        {
            return false;
        }
    }

    /**
     * @return a {@link Predicate} that returns true if the entry is a hit in the result set, or null
     *         if the request has no evaluator
     */
    public static final Predicate<Entry> getSearchHitFilter(final CJournalRequest jreq)
    {
        // The cast requires the request to be a JournalRequest_; any other CJournalRequest throws
        // ClassCastException.
        if (((JournalRequest_)jreq).evaluator() == null)
        {
            return null;
        }
        else
        {
            // The method reference reads each entry's own search-hit flag; the evaluator itself is
            // not called by this predicate.
            return Entry::isSearchHit;
        }
    }

    /**
     * @return predicate for masking the raw results, or null if not appropriate
     */
    public static final AbstractEntryPredicate getRawSearchResultsFilter(final JournalRequest_ origJreq, final JournalRequest_ modJreq)
    {
        // Equal requests, or requests with the same evaluator, keep the original search-hit
        // filter. If both evaluators are null, Objects.equals treats them as equal and the hit
        // filter comes back null.
        if (modJreq.equals(origJreq))
        {
            return AbstractEntryPredicate.fromAbstractEntryPredicate(getSearchHitFilter(origJreq));
        }
        else if (Objects.equals(modJreq.evaluator(), origJreq.evaluator()))
        {
            // same evaluator, so still filter for search hit
            return AbstractEntryPredicate.fromAbstractEntryPredicate(getSearchHitFilter(origJreq));
        }
        else
        {
            // the evaluator of the modified request does the filtering
            return getEvaluatorFilter(modJreq);
        }
    }

    /**
     * @return predicate of the request's evaluator, or null
     */
    public static final AbstractEntryPredicate getEvaluatorFilter(final JournalRequest_ jreq)
    {
        // A request without an evaluator gives null, so callers must treat null as no filtering.
        final Evaluator eval = jreq.evaluator();
        if (eval == null)
        {
            return null;
        }
        else
        {
            return eval.asPredicate();
        }
    }

    /**
     * Both visibility filters cast the request to JournalRequest_ and differ only in the
     * moderation mode passed to CheckEntryVisibleToUserFilter.
     */
    public static final Predicate<Entry> getVisibilityCheckFilter(final CJournalRequest jrequest)
    {
        return new CheckEntryVisibleToUserFilter((JournalRequest_)jrequest, PermissionsTestModerationMode.REQUESTED_MODE);
    }

    public static final Predicate<Entry> getPermissionCheckFilter(final CJournalRequest jrequest)
    {
        return new CheckEntryVisibleToUserFilter((JournalRequest_)jrequest, PermissionsTestModerationMode.PERMISSION);
    }

    public static final Predicate<Entry> getStatusCheckFilter(final CJournalRequest jrequest)
    {
        return new RequestContextEntryStatusFilter(((JournalRequest_)jrequest).getRequestModerationParameters());
    }

    public static final FqidPredicate getNewestOrOldestUpdateInDateRangeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final DateRange dateRange, final FqidPredicate baseFqidFilter, final boolean reverseChronological)
    {
        // Uses the exact-version provider, so each FQID's own version is tested against its
        // entry's history.
        return createExactVersionFqidFilter(journalInfo, jreq,
                new NewestOrOldestUpdateInDateRangeFilter(dateRange, baseFqidFilter, reverseChronological));
    }

    public static final FqidPredicate getDateRangeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq, final DateRange dateRange)
    {
        // Exact-version provider: each FQID is tested by its own version's date.
        return createExactVersionFqidFilter(journalInfo, jreq, new DateRangeFilter(dateRange));
    }


    public static final FqidPredicate getExactVersionDateRangeFilter(final JournalInfo<?> journalInfo, final JournalRequest_ jreq,
            final DateRange dateRange)
    {
        // Built with createLatestVersionFqidFilter, so the date tested comes from the
        // latest-version provider; getDateRangeFilter is the variant that uses the exact-version
        // provider.
        return createLatestVersionFqidFilter(journalInfo, jreq, new DateRangeFilter(dateRange));
    }
}
