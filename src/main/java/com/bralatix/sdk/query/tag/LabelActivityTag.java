/*
 * Builds the label activity loop: for each label name it gives the number of entries plus the
 * added and removed counts, optionally sorted by up to four keys. getValues picks the labels in
 * this order: the labels attribute, then the current LabelGroup, then everything the current
 * journal request covers. It turns the sort1 to sort4 attributes into SORT_ codes through
 * parseSortAttribute, then lets getSortedLabelActivity build a composite comparator from those
 * codes through the two getComparator overloads. modifyScope then publishes each item's label name
 * and counts as scope properties.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.CollectionLabelActivityIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.tag.LabelNameTag;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LabelActivityTag
    extends IteratorLoopTag<LabelActivity,LabelActivityTag.Results> {

    /**
     * Holds one iterator and returns that same object from every iterator() call, without
     * resetting it, unlike the provider in LabelUsageTag, which resets on repeat calls.
     */
    public final static class Results
        implements Iterable<LabelActivity> {

        private final LabelActivityIterator labelActivity;

        private Results(final LabelActivityIterator labelActivity) {
            this.labelActivity = labelActivity;
        }

        @Override
        public final LabelActivityIterator iterator() {
            return labelActivity;
        }
    }

    /**
     * Internal sort codes produced by parseSortAttribute. SORT_NONE, and any value outside 1 to 8,
     * makes getComparator(int) return null, so that key is dropped.
     */
    public static final int SORT_NONE          = 0;
    public static final int SORT_LABEL_ASC     = 1;
    public static final int SORT_LABEL_DESC    = 2;
    public static final int SORT_TOTAL_ASC     = 3;
    public static final int SORT_TOTAL_DESC    = 4;
    public static final int SORT_ADDED_ASC     = 5;
    public static final int SORT_ADDED_DESC    = 6;
    public static final int SORT_REMOVED_ASC   = 7;
    public static final int SORT_REMOVED_DESC  = 8;

    public static final String ATTR_LABELS = "labels";
    public static final String ATTR_INCLUDE_ZEROS = "includezeros";

    /**
     * Attribute names for the sort keys. Their comparators are added to the comparator list in the
     * order sort1, sort2, sort3, sort4.
     */
    public static final String ATTR_SORT1 = "sort1";
    public static final String ATTR_SORT2 = "sort2";
    public static final String ATTR_SORT3 = "sort3";
    public static final String ATTR_SORT4 = "sort4";

    /**
     * Accepted attribute values, matched case-sensitively by the String switch in
     * parseSortAttribute. For example, "+Total" or "total" falls through to SORT_NONE.
     */
    public static final String ATTR_SORT_LABEL_ASC = "+label";
    public static final String ATTR_SORT_LABEL_DESC = "-label";
    public static final String ATTR_SORT_TOTAL_ASC = "+total";
    public static final String ATTR_SORT_TOTAL_DESC = "-total";
    public static final String ATTR_SORT_ADDED_ASC = "+added";
    public static final String ATTR_SORT_ADDED_DESC = "-added";
    public static final String ATTR_SORT_REMOVED_ASC = "+removed";
    public static final String ATTR_SORT_REMOVED_DESC = "-removed";

    /**
     * Returns the input iterator untouched when no key gives a comparator. Otherwise it drains the
     * input into a sorted list and returns an iterator over that list. Example:
     * sort1=SORT_TOTAL_DESC and sort2=SORT_LABEL_ASC give the highest entry counts first, with
     * ties ordered by project and then label name.
     */
    public static final LabelActivityIterator getSortedLabelActivity(final LabelActivityIterator iter,
                                                                     final int sort1,
                                                                     final int sort2,
                                                                     final int sort3,
                                                                     final int sort4) {

        final Comparator<LabelActivity> comp = getComparator(sort1, sort2, sort3, sort4);
        if (comp != null) {
            // Sorting needs every item, so the whole input is drained into memory first. List.sort
            // is stable, so items that compare equal on all keys keep the order the journal
            // returned them in.
            final List<LabelActivity> sorted = new ArrayList<LabelActivity>();
            iter.forEachRemaining(sorted::add);
            sorted.sort(comp);

            // The input iterator is exhausted at this point, so only the new iterator over the
            // sorted list carries the results.
            return new CollectionLabelActivityIterator(sorted);
        }
        // no sorting needed
        return iter;
    }

    private static final Comparator<LabelActivity> getComparator(final int sort1,
                                                                 final int sort2,
                                                                 final int sort3,
                                                                 final int sort4) {
        // Blank and unknown keys give null and are skipped by addIfNotNull. A repeated key, such
        // as sort1 and sort2 both set to SORT_TOTAL_DESC, adds a second comparator that can never
        // change the order.
        final List<Comparator<LabelActivity>> list = new ArrayList<Comparator<LabelActivity>>();
        CollectionsUtil.addIfNotNull(getComparator(sort1), list);
        CollectionsUtil.addIfNotNull(getComparator(sort2), list);
        CollectionsUtil.addIfNotNull(getComparator(sort3), list);
        CollectionsUtil.addIfNotNull(getComparator(sort4), list);

        return ComparatorsUtil.createCompositeComparator(list);
    }

    private static final Comparator<LabelActivity> projectComparator() {
        return Comparator.comparing(result -> result.getLabelName().getProject());
    }

    /**
     * When reversed, both parts are reversed: descending order lists projects in reverse natural
     * order, and label names within each project in reverse natural order of LabelName.
     */
    private static final Comparator<LabelActivity> projectAndLabelNameComparator(final boolean reversed) {
        Comparator<LabelActivity> proj = projectComparator();
        if (reversed) proj = proj.reversed();
        Comparator<LabelActivity> labelName = Comparator.comparing(LabelActivity::getLabelName);
        if (reversed) labelName = labelName.reversed();

        return proj.thenComparing(labelName);
    }

    /**
     * Maps one SORT_ code to a comparator. The count codes compare the boxed count values in
     * natural order, and each _DESC code is its _ASC comparator reversed. SORT_NONE and unknown
     * codes give null.
     */
    private static final Comparator<LabelActivity> getComparator(final int sort) {
        final Comparator<LabelActivity> comparator;
        switch (sort) {
            case SORT_LABEL_ASC:
                comparator = projectAndLabelNameComparator(false);
                break;
            case SORT_LABEL_DESC:
                comparator = projectAndLabelNameComparator(true);
                break;
            case SORT_TOTAL_ASC:
                comparator = Comparator.comparing(LabelActivity::getEntryCount);
                break;
            case SORT_TOTAL_DESC:
                comparator = Comparator.comparing(LabelActivity::getEntryCount).reversed();
                break;
            case SORT_ADDED_ASC:
                comparator = Comparator.comparing(LabelActivity::getAddedCount);
                break;
            case SORT_ADDED_DESC:
                comparator = Comparator.comparing(LabelActivity::getAddedCount).reversed();
                break;
            case SORT_REMOVED_ASC:
                comparator = Comparator.comparing(LabelActivity::getRemovedCount);
                break;
            case SORT_REMOVED_DESC:
                comparator = Comparator.comparing(LabelActivity::getRemovedCount).reversed();
                break;
            default:
                comparator = null;
        }
        return comparator;
    }

    private static final int parseSortAttribute(final String sort) {
        // The blank check comes first because a switch on a null String throws
        // NullPointerException. Missing, empty and whitespace-only values all mean no sorting.
        if (StringUtils.isBlank(sort)) return SORT_NONE;
        final int i;
        switch (sort) {
            case ATTR_SORT_LABEL_ASC:
                i = SORT_LABEL_ASC;
                break;
            case ATTR_SORT_LABEL_DESC:
                i = SORT_LABEL_DESC;
                break;
            case ATTR_SORT_TOTAL_ASC:
                i = SORT_TOTAL_ASC;
                break;
            case ATTR_SORT_TOTAL_DESC:
                i = SORT_TOTAL_DESC;
                break;
            case ATTR_SORT_ADDED_ASC:
                i = SORT_ADDED_ASC;
                break;
            case ATTR_SORT_ADDED_DESC:
                i = SORT_ADDED_DESC;
                break;
            case ATTR_SORT_REMOVED_ASC:
                i = SORT_REMOVED_ASC;
                break;
            case ATTR_SORT_REMOVED_DESC:
                i = SORT_REMOVED_DESC;
                break;
            // Unrecognized values quietly become SORT_NONE, with no warning logged.
            default:
                i = SORT_NONE;
                break;
        }
        return i;
    }

    public LabelActivityTag(final Configuration config) {
        super(config);
    }

    @Override
    protected Results getValues(final Scope scope,
                                final Scope localScope) {
        // The journal request scopes every label activity query below, and it supplies the project
        // used to resolve the labels attribute.
        final CJournalRequest jreq = scope.getCurrentJournalRequest();
        final Context context = scope.getContext();
        final Journal journal = context.getJournal();

        final int sort1 = parseSortAttribute(getAttributeValue(ATTR_SORT1,
                                                               scope));
        final int sort2 = parseSortAttribute(getAttributeValue(ATTR_SORT2,
                                                               scope));
        final int sort3 = parseSortAttribute(getAttributeValue(ATTR_SORT3,
                                                               scope));
        final int sort4 = parseSortAttribute(getAttributeValue(ATTR_SORT4,
                                                               scope));

        // includezeros defaults to false. When it is true, the INCLUDE_ZERO_ACTIVITY option is
        // added to the query options.
        final boolean includeZeros = NativeTypeConversion.stringToBoolean(
            getAttributeValue(ATTR_INCLUDE_ZEROS, scope),
            false);

        final EnumSet<UsageQueryOption> options = EnumSet.noneOf(UsageQueryOption.class);
        if (includeZeros) {
            options.add(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
        }
        final String labels = getAttributeValue(ATTR_LABELS,
                                                scope);
        // Only null selects the fallbacks. A labels attribute that is present but empty still goes
        // through parseLabelNames.
        if (labels != null) {
            final Set<? extends LabelName> labelNames;
            try {
                labelNames = context.getRapidSelector().parseLabelNames(labels,
                                                                        jreq.getProject());
            } catch (UnrecognizedLabelException e) {
                logWarning(scope,
                           e,
                           "Failed to identify label names for labelactivity tag");
                // An unparseable labels attribute gives null instead of a Results object, after a
                // warning has been logged. No query runs.
                return null;
            }

            return new Results(getSortedLabelActivity(journal.getLabelActivity(labelNames,
                                                                               jreq,
                                                                               options),
                                                      sort1,
                                                      sort2,
                                                      sort3,
                                                      sort4));
        } else {
            // With no labels attribute, the current LabelGroup in scope limits the query. When
            // there is no group either, the query covers everything the request covers.
            final LabelGroup group = scope.getCurrent(LabelGroup.class);
            if (group != null) {
                return new Results(getSortedLabelActivity(journal.getLabelActivity(group,
                                                                                   jreq,
                                                                                   options),
                                                          sort1,
                                                          sort2,
                                                          sort3,
                                                          sort4));
            } else {
                return new Results(getSortedLabelActivity(journal.getLabelActivity(jreq,
                                                                                   options),
                                                          sort1,
                                                          sort2,
                                                          sort3,
                                                          sort4));
            }
        }
    }

    @Override
    protected void modifyScope(final Scope scope,
                               final Results values,
                               final LabelActivity current,
                               final int loopCounter) {
        // The entry count is written under both labelname.count and labelname.count.current, so
        // the two properties always hold the same value.
        final int count = current.getEntryCount();

        // Makes the item's label name current through LabelNameTag, so nested tags that read the
        // current label name see this item.
        LabelNameTag.setCurrentLabelName(scope,
                                         current.getLabelName());
        scope.putIntProperty("labelname.count",
                             count);
        scope.putIntProperty("labelname.count.current",
                             count);
        scope.putIntProperty("labelname.count.added",
                             current.getAddedCount());
        scope.putIntProperty("labelname.count.removed",
                             current.getRemovedCount());
    }
}
