package com.bralatix.sdk.token;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LabelNameBucketTag;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This entry field's values are the labels on the entry's title item that match a LabelNameBucket.
 */
public abstract class AbstractLabelNameBucketEntryField
    extends EntryField {
    
    /**
     * The name of the property to load the LabelNameBucket.
     */
    private static final String PROP_NAME_BUCKET_NAME = "label_name_bucket";
            
    /**
     * Filter value for the tags bucket.
     */
    private static final String TAGS_FILTER = "tags";
    
    /**
     * Scope variable that references the filtered {@link LabelIterator} of labels.
     */
    private static final String VAR_LABEL_ITERATOR    = "entry.field.labels";
    
    /**
     * This value set is built from a label set and a bucket. Matching is run again on every call
     * to getLabelIterator rather than stored.
     */
    private final class LabelNameBucketLabelSetValueSet
        extends AbstractValueSet<Label> {
        
        private final Context context;
        private final LabelSet labelSet;
        private final LabelNameBucket bucket;
        
        private LabelNameBucketLabelSetValueSet(Context context, LabelSet labelSet, LabelNameBucket bucket) {
            this.context     = context;
            this.labelSet    = labelSet;
            this.bucket      = bucket;
        }
        
        /**
         * Returns null when nothing matches. When labels come from more than one project, the
         * project argument is null.
         */
        @Override
        public final String getNormalUrl(TractionUrlGenerator urlgen) {
            Set<LabelName> allLabelNames = getLabelIterator().stream().
                map(Label::getLabelName).
                collect(Collectors.toSet());
            
            if (allLabelNames.isEmpty())
                return null;
            
            Set<Project> projects = allLabelNames.stream().
                map(LabelName::getProject).
                collect(Collectors.toSet());
            
            Project singleProject = null;
            
            // only pass a project when all label names belong to the same one
            if (projects.size() == 1)
                singleProject = projects.iterator().next();
            
            return urlgen.labels(singleProject, allLabelNames.toArray(new LabelName[] { }));
        }
        
        @Override
        public final Iterable<? extends Value<Label>> get() {
            // Each call to iterator() re-runs the match, so the iterable can be walked more than
            // once.
            return new Iterable<Value<Label>>() {
                @Override
                public final String toString() {
                    return "LabelNameBucketLabelSetValueSet Iterable for " + AbstractLabelNameBucketEntryField.this;
                }
                @Override
                public final Iterator<Value<Label>> iterator() {
                    return Iterators.transform(getLabelIterator(), LabelNameBucketLabelSetValueSet.this::createLabelValue);
                }
            };
        }
        
        private final LabelIterator getLabelIterator() {
            return labelSet.getMatching(bucket);
        }
        
        private final Value<Label> createLabelValue(Label label) {
            return new SimpleStaticValue<Label>(label) {
                @Override
                public final String getDisplayValue(Context context, GetProperty props) {
                    return value.getDisplayName();
                }
                @Override
                public final String getRawValue() {
                    // Uses the same raw encoding as the search filter values, so raw values and
                    // filters line up.
                    return AbstractLabelNameBucketEntryField.getRawValue(getBucket(), value.getLabelName(), LabelNameBucketLabelSetValueSet.this.context);
                }
                @Override
                public final String getNormalUrl(TractionUrlGenerator urlgen) {
                    return urlgen.label(value);
                }
                
                @Override
                public final void modifyScope(Scope scope) {
                    scope.setCurrentLabel(value);
                }
                
                private final LabelNameBucket getBucket() {
                    return LabelNameBucketLabelSetValueSet.this.bucket;
                }
            };
        }
        
        /**
         * The full label set is exposed, not the filtered iterator, even though the variable name
         * suggests otherwise.
         */
        @Override
        public final void modifyScope(Scope scope) {
            scope.setVariable(VAR_LABEL_ITERATOR, labelSet);
            LabelNameBucketTag.setCurrentLabelNameBucket(scope, getLabelNameBucket());
        }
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
     * The configuration's "supports_multiple_values" overrides the bucket's own setting.
     * Without a bucket, the default is single valued.
     */
    public boolean isMultiValued() {
        LabelNameBucket bucket = getLabelNameBucket();
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values", bucket != null && bucket.supportsMultipleValues());
    }
    
    /**
     * A missing bucket returns an empty set instead of failing.
     */
    @Override
    public final ValueSet<Label> getValues(Entry entry) {
        if (!matchesRequiredType(entry))
            return emptyValues();
        
        LabelNameBucket bucket = getLabelNameBucket();
        if (bucket == null)
            return emptyValues();
        
        return new LabelNameBucketLabelSetValueSet(entry.getContext(), entry.getTitleItem().getLabels(), bucket);
    }
    
    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        LabelNameBucket bucket = getLabelNameBucket();
        
        LabelName singleLabelName = getSingleLabelNameForFilterSearchTermValue(
            context,
            filterSearchTermValueText,
            bucket);
        // When text does not resolve to exactly one label name, the search value falls back to a
        // plain string.
        if (singleLabelName == null)
            return createSimpleStringSearchValue(filterSearchTermValueText);
        
        // create a label name value representing the search filter term value (only a label name as we aren't a label!)
        String displayValue = bucket.getLabelNameDisplayText(singleLabelName, context.getDefaultJournalRequest());
        return new LabelNameValue(singleLabelName) {
            @Override
            public final String getDisplayValue(Context context, GetProperty props) {
                return displayValue;
            }
        };
    }
    
    /**
     * Only catch-all or system buckets with non-blank text are resolved; every other case returns
     * null. Zero matches or more than one match also return null and log a warning.
     */
    private final LabelName getSingleLabelNameForFilterSearchTermValue(Context context, String filterSearchTermValueText, LabelNameBucket bucket) {
        // if this bucket isn't one of the special any bucket or system bucket, then it is a user supplied
        // label name bucket which means we will not find matching label names for this filter value.
        // Don't even try!
        if (bucket != null && (bucket.isCatchAll() || bucket.isSystem()) && !StringUtils.isBlank(filterSearchTermValueText)) {
            // it is either the system bucket or the any bucket, so try matching this text!
            List<? extends LabelName> filterLabelNames = bucket.getLabelNames(context, filterSearchTermValueText, context.getDefaultJournalRequest().getProject());
            if (filterLabelNames.isEmpty()) {
                // this in-theory shouldn't happen as the field, from the UI, should only allow values that match - so log a warning
                Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which could not be resolved to valid label names.");
                // the caller falls back to the string value
                return null;
            }
            
            if (filterLabelNames.size() > 1) {
                // a filter may contain multiple label names, but we don't know how to represent that value,
                // so treat it as anything else and fallback at the string value.
                Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText + "' which mapped to multiple valid label names (" + FormUtil.join(filterLabelNames, ", ") + ")");
                return null;
            }
            
            return filterLabelNames.get(0);
        }
        return null;
    }
    
    /**
     * Without a bucket the text passes through unchanged. Otherwise each matching label name's raw
     * value is comma-joined, and no matches gives an empty string.
     */
    @Override
    public final String getFilterSearchTermValueFromFormFieldValue(Context context, String filterSearchTermValue) {
        LabelNameBucket bucket = getLabelNameBucket();
        if (bucket == null)
            return filterSearchTermValue; // simple string value that *could* be set as actual
        return FormUtil.join(getRawLabelNameFilterSearchValues(context, bucket, filterSearchTermValue), ',');
    }

    @Override
    protected final boolean supportsDifference() {
        return false;
    }
    
    @Override
    protected ValueDifferences<Label> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }
    
    /**
     * Gets the {@link LabelNameBucket} to use.
     * 
     * @return the {@code LabelNameBucket} to use.
     */
    public abstract LabelNameBucket getLabelNameBucket();
    
    /**
     * Gets a value which could be used to filter entries which have LabelNames relevant to the bucket.
     * 
     * @param context
     * @param bucket
     * @param filterSearchTermValue
     * @return an object which could be used to filter entries which have LabelNames relevant to the bucket.
     */
    public final Iterable<String> getRawLabelNameFilterSearchValues(Context context, LabelNameBucket bucket, String filterSearchTermValue) {
        // Label names are resolved once, here, and each iteration re-encodes that same list.
        List<? extends LabelName> labelNames = bucket.getLabelNames(context, filterSearchTermValue, context.getDefaultJournalRequest().getProject());
        return new Iterable<String>() {
            @Override
            public final String toString() {
                return "Raw label name filter search values Iterable for " + AbstractLabelNameBucketEntryField.this;
            }
            @Override
            public final Iterator<String> iterator() {
                return labelNames.stream().
                    map(ln -> getRawValue(bucket, ln, context)).
                    map(EntryField::getValueForSearchFilter).
                    iterator();
            }
        };
    }
    
    /**
     * Gets the raw JSON value (really a string) that represents the {@link LabelName}.
     * 
     * @param bucket
     * @param labelName
     * @param context
     * @return the raw value of the label name within the specified bucket.
     */
    private static final String getRawValue(LabelNameBucket bucket, LabelName labelName, Context context) {
        // we should ask the bucket for it's display string to make this behave properly, but it breaks
        // assumptions about search filter encoding on many levels - decision time!
        
        if (bucket.isSystem()) {
            // System buckets encode a label name as its numeric fqid written as a string.
            return NativeTypeConversion.longToString(labelName.getTractionId().getFqid());
        }
        
        // The "tags" bucket uses the compact rapid-selector form. All other buckets use the
        // bucket's display text.
        if (TAGS_FILTER.equals(bucket.getName())) {
            return labelName.getCompactRapidSelectorFormat(null);
        }
        
        return bucket.getLabelNameDisplayText(labelName, context.getDefaultJournalRequest());
    }
    
    /**
     * Null when there is no bucket, so the display-name lookup can fall back to the configuration.
     */
    private final String getDisplayNameFromLabelNameBucket() {
        LabelNameBucket bucket = getLabelNameBucket();
        if (bucket == null)
            return null;
        return bucket.getDisplayName();
    }
    
    private final String getShortDisplayNameFromLabelNameBucket() {
        LabelNameBucket bucket = getLabelNameBucket();
        if (bucket == null)
            return null;
        return bucket.getShortDisplayName();
    }
}
