package com.bralatix.sdk.token;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.LabelNameBucketTag;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLabelNameBucketEntryField extends EntryField {

    private static final String PROP_NAME_BUCKET_NAME = "label_name_bucket";
    /**
     * The raw value depends on the bucket kind: system buckets use the label name's numeric fqid
     * as a string, the "tags" bucket uses the compact rapid selector format, and every other
     * bucket uses its display text.
     */
    private static final String getRawValue(LabelNameBucket bucket, LabelName labelName, Context context) {
        if(bucket.isSystem())
            return NativeTypeConversion.longToString(labelName.getTractionId().getFqid());
        if(TAGS_FILTER.equals(bucket.getName()))
            return labelName.getCompactRapidSelectorFormat(null);
        return bucket.getLabelNameDisplayText(labelName, context.getDefaultJournalRequest());
    }

    /**
     * @param config configuration
     */
    public AbstractLabelNameBucketEntryField(Configuration config) {
        super(config);
    }

    @Override
    public final String getDisplayName() {
        return getDisplayNameFromConfigurationOrOther(this::getDisplayNameFromLabelNameBucket);
    }

    @Override
    public final String getShortDisplayName() {
        return getShortDisplayNameFromConfigurationOrOther(this::getShortDisplayNameFromLabelNameBucket);
    }

    /**
     * Field supports multiple values if it is configured to. Otherwise, follows the label name bucket.
     */
    public boolean isMultiValued() {
        // An explicit supports_multiple_values setting overrides the bucket's default. Without a
        // bucket, the default is single valued.
        LabelNameBucket bucket = getLabelNameBucket();
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values",
                bucket != null && bucket.supportsMultipleValues());
    }

    @Override
    public final ValueSet<Label> getValues(Entry entry) {
        if(!matchesRequiredType(entry))
            return emptyValues();
        LabelNameBucket bucket = getLabelNameBucket();
        // Without a bucket there is nothing to match labels against, so the field yields no
        // values.
        if(bucket == null)
            return emptyValues();
        // Labels come from the entry's title item; the value set filters them by the bucket only
        // when it is iterated.
        return new LabelNameBucketLabelSetValueSet(entry.getContext(),
                                                   entry.getTitleItem().getLabels(),
                                                   bucket);
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        LabelNameBucket bucket = getLabelNameBucket();
        LabelName singleLabelName
                = getSingleLabelNameForFilterSearchTermValue(context, filterSearchTermValueText, bucket);
        // If the text does not resolve to exactly one label name, it is used as a plain string
        // search value.
        if(singleLabelName == null)
            return createSimpleStringSearchValue(filterSearchTermValueText);
        // The display text is computed once here and captured, so later getDisplayValue calls
        // ignore the context they are given.
        final String displayValue = bucket.getLabelNameDisplayText(singleLabelName,
                                                                   context.getDefaultJournalRequest());
        return new LabelNameValue(singleLabelName) {
            @Override
            public final String getDisplayValue(Context context, GetProperty props) {
                return displayValue;
            }
        };
    }

    /**
     * Returns the label name if the search term value passed to this method can be resolved
     * to exactly one label name. Otherwise, <code>null</code> is returned.
     *
     * @param context request context
     * @param filterSearchTermValueText value text
     * @param bucket label name bucket for search value mapping
     * @return single label name, or <code>null</code>
     */
    private final LabelName getSingleLabelNameForFilterSearchTermValue(Context context,
    		                                                           String filterSearchTermValueText,
                                                                       LabelNameBucket bucket) {
        // Only catch-all and system buckets support filter based lookups.
        if( bucket == null
            || !bucket.isCatchAll() && !bucket.isSystem()
            || StringUtils.isBlank(filterSearchTermValueText))
            return null;
        // The lookup is scoped to the project of the context's default journal request.
        SequencedSet<? extends LabelName> filterLabelNames
                = bucket.getLabelNames(context,
                                       filterSearchTermValueText,
                                       context.getDefaultJournalRequest().getProject());
        // Zero matches and several matches both log a warning and return null, which leads the
        // caller to fall back to plain string search.
        if(filterLabelNames.isEmpty()) {
            Debug.logWarning(this
                             + " received filter search term value '"
                             + filterSearchTermValueText
                             + "' which could not be resolved to valid label names.");
            return null;
        }
        if(filterLabelNames.size() > 1) {
            Debug.logWarning(this
                             + " received filter search term value '"
                             + filterSearchTermValueText
                             + "' which mapped to multiple valid label names (" + StringUtil.join(filterLabelNames, ", ") + ")");
            return null;
        }
        return filterLabelNames.getFirst();
    }

    /**
     * @return comma separated raw label name values, or the given value if there is no bucket
     */
    @Override
    public final String getFilterSearchTermValueFromFormFieldValue(Context context, String filterSearchTermValue) {
        LabelNameBucket bucket = getLabelNameBucket();
        if(bucket == null)
            return filterSearchTermValue;
        // Each matching label name becomes one encoded raw value, and the values are joined with
        // commas, for example "a,b" for two matches.
        return StringUtil.join(getRawLabelNameFilterSearchValues(context, bucket, filterSearchTermValue), ',');
    }

    @Override
    protected final boolean supportsDifference() {
        // Difference output is turned off for label bucket fields; value differences are still
        // worked out below.
        return false;
    }

    @Override
    protected ValueDifferences<Label> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    /**
     * Label name bucket to use to retrieve label names for search and display.
     *
     * @return label name bucket
     */
    public abstract LabelNameBucket getLabelNameBucket();

    /**
     * Get value found in the label name that should be submitted as the filter search value.
     *
     * @param context request context
     * @param bucket label name bucket
     * @param filterSearchTermValue value to use for lookup
     * @return raw label name filter search values
     */
    public final Iterable<String> getRawLabelNameFilterSearchValues(final Context context,
                                                                    final LabelNameBucket bucket,
                                                                    String filterSearchTermValue) {
        // The label names are looked up once, eagerly; each iterator then streams them again,
        // mapping through getRawValue and encoding each result for the search filter.
        final SequencedSet<? extends LabelName> labelNames =
                bucket.getLabelNames(context,
                                     filterSearchTermValue,
                                     context.getDefaultJournalRequest().getProject());
        return new Iterable<>() {

            @Override
            public final String toString() {
                return "Raw label name filter search values Iterable for " + AbstractLabelNameBucketEntryField.this;
            }

            @Override
            public final Iterator<String> iterator() {
                return labelNames.stream()
                                 .map(ln -> getRawValue(bucket, ln, context))
                                 .map(SearchFilter::getEncodingValue)
                                 .iterator();
            }
        };
    }

    private final String getDisplayNameFromLabelNameBucket() {
        LabelNameBucket bucket = getLabelNameBucket();
        if(bucket == null)
            return null;
        return bucket.getDisplayName();
    }

    private final String getShortDisplayNameFromLabelNameBucket() {
        LabelNameBucket bucket = getLabelNameBucket();
        if(bucket == null)
            return null;
        return bucket.getShortDisplayName();
    }

    /**
     * Value set that contains Label values found in a {@link LabelSet} via the field's
     * {@link LabelNameBucket}.
     */
    private final class LabelNameBucketLabelSetValueSet extends AbstractValueSet<Label> {

        private final Context context;
        private final LabelSet labelSet;
        private final LabelNameBucket bucket;

        private LabelNameBucketLabelSetValueSet(Context context, LabelSet labelSet, LabelNameBucket bucket) {
            this.context = context;
            this.labelSet = labelSet;
            this.bucket = bucket;
        }

        /**
         * Links to all label names of the set, restricted to their project when they all share one.
         *
         * @param urlgen generator
         * @return label names url, or <code>null</code> if there are no labels
         */
        @Override
        public final String getNormalUrl(TractionUrlGenerator urlgen) {
            // A LinkedHashSet drops duplicate label names and keeps iteration order for the
            // generated URL.
            Set<LabelName> allLabelNames
                    = getLabelIterator()
                        .stream()
                        .map(Label::getLabelName)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            if(allLabelNames.isEmpty())
                return null;
            Set<Project> projects
                    = allLabelNames.stream()
                                   .map(LabelName::getProject)
                                   .collect(Collectors.toSet());
            Project singleProject = null;
            // The URL is restricted to a project only when every label shares one; with mixed
            // projects it is passed null.
            if(projects.size() == 1)
                singleProject = projects.iterator().next();
            return urlgen.labels(singleProject, allLabelNames);
        }

        /**
         * Each value is a label.
         *
         * @return label values
         */
        @Override
        public final Iterable<? extends Value<Label>> get() {
            return new Iterable<>() {
                @Override
                public final String toString() {
                    return "LabelNameBucketLabelSetValueSet Iterable for " + AbstractLabelNameBucketEntryField.this;
                }
                @Override
                public final Iterator<Value<Label>> iterator() {
                    // Iteration is lazy: each call asks the label set for matching labels again,
                    // so it reflects the set as it is at that moment.
                    return Iterators.transform(getLabelIterator(),
                                               LabelNameBucketLabelSetValueSet.this::createLabelValue);
                }
            };
        }

        /**
         * @return iterator over the labels of the set that match the bucket
         */
        private final LabelIterator getLabelIterator() {
            // Only labels matching the bucket are returned, so the values, URL and iterator all
            // see the same subset.
            return labelSet.getMatching(bucket);
        }

        /**
         * Creates a value for the given label.
         *
         * @param label label
         * @return label value
         */
        private final Value<Label> createLabelValue(Label label) {
            return new SimpleStaticValue<>(label) {

                @Override
                public final String getDisplayValue(Context context, GetProperty props) {
                    return value.getDisplayName();
                }

                @Override
                public final String getRawValue() {
                    // This calls the outer static helper; the explicit class qualifier is needed
                    // because this method's own name hides it.
                    return AbstractLabelNameBucketEntryField.getRawValue(getBucket(),
                                                                         value.getLabelName(),
                                                                         LabelNameBucketLabelSetValueSet.this.context);
                }

                /**
                 * Links to the label.
                 *
                 * @param urlgen generator
                 * @return label url
                 */
                @Override
                public final String getNormalUrl(TractionUrlGenerator urlgen) {
                    return urlgen.label(value);
                }

                @Override
                public final void modifyScope(Scope scope) {
                    // Modify the scope so that it represents the current label.
                    scope.setCurrentLabel(value);
                }

                private final LabelNameBucket getBucket() {
                    return LabelNameBucketLabelSetValueSet.this.bucket;
                }
            };
        }

        @Override
        public final void modifyScope(Scope scope) {
            // The whole label set is exposed, not just the labels matched by the bucket.
            scope.setVariable(VAR_LABEL_ITERATOR, labelSet);
            // The bucket is fetched again from the field rather than taken from the captured one;
            // both come from getLabelNameBucket.
            LabelNameBucketTag.setCurrentLabelNameBucket(scope, AbstractLabelNameBucketEntryField.this.getLabelNameBucket());
        }
    }

    private static final String TAGS_FILTER = "tags";
    private static final String VAR_LABEL_ITERATOR = "entry.field.labels";
}
