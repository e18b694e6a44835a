/*
 * Entry field whose values are the references an entry has in a named reference bucket. The bucket
 * is looked up by name from the server configuration on every use rather than stored. A missing
 * bucket gives empty values, and display names then fall back to the field name. Values are
 * produced lazily: each iteration asks the bucket for the entry's matching references. modifyScope
 * exposes the bucket, the references and deferred entry iterators to the template scope, capping
 * the entries at one when the field is single-valued. Filter search text resolves to a target ID
 * only when the bucket maps it to exactly one ID.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.ReferenceBucketTag;
import com.bralatix.sdk.iter.CapEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ForwardingEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.List;

public final class ReferenceBucketEntryField extends EntryField {

    private static final String PROP_NAME_BUCKET_NAME = "reference_bucket";

    /**
     * Scope variable that receives the entry's reference iterator in modifyScope.
     */
    private static final String VAR_REFERENCE_ITERATOR = "entry.field.references";
    private final String bucketName;

    public ReferenceBucketEntryField(Configuration config) {
        super(config);
        this.bucketName = getRequiredNonBlankProperty(config, PROP_NAME_BUCKET_NAME);
    }

    @Override
    public final String getDisplayName() {
        // Falls back to getDisplayNameFromReferenceBucket, which gives the bucket's display name,
        // or the field name when the bucket is missing.
        return getDisplayNameFromConfigurationOrOther(this::getDisplayNameFromReferenceBucket);
    }
    
    @Override
    public final String getShortDisplayName() {
        return getShortDisplayNameFromConfigurationOrOther(this::getShortDisplayNameFromReferenceBucket);
    }

    @Override
    public boolean supportsMultipleValues() {
        // A configured "supports_multiple_values" overrides the bucket's own setting; an absent
        // bucket counts as not supporting multiple values.
        final ReferenceBucket bucket = getReferenceBucket();
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values",
                bucket != null && bucket.supportsMultipleValues());
    }

    @Override
    public final ValueSet<Reference> getValues(Entry entry) {
        // The type check runs before the bucket lookup, so entries of the wrong type never reach
        // the configuration.
        if (!matchesRequiredType(entry)) {
            return emptyValues();
        }
        final ReferenceBucket bucket = getReferenceBucket();
        if (bucket == null) {
            return emptyValues();
        }
        // The value set holds only the entry; references are fetched each time it is iterated.
        return new ReferenceBucketReferenceSetValueSet(entry);
    }

    @Override
    protected ValueDifferences<Reference> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    @Override
    public SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        final ReferenceBucket bucket = getReferenceBucket();
        // bucket may be null; the helper then returns null and a plain string search is used.
        final TractionId id = getSingleTractionIdForFilterSearchTermValue(context, filterSearchTermValueText, bucket);
        if (id == null) {
            return createSimpleStringSearchValue(filterSearchTermValueText);
        }
        // Wraps the id so that an entry id can display with its entry title.
        return new TractionIdValue(id, true) {
            @Override
            public final String getDisplayValue(Context context, GetProperty props) {
                // only entry ids get the entry title appended
                if (value.getType() == TractionId.ENTRY &&
                        props.getBooleanProperty("include_title", true)) {
                    try {
                        final JournalRequest jrequest = context.createCleanJournalRequest();
                        jrequest.setVolume('t');
                        return value.getName() + ": " + context.getJournal().getEntry(value, jrequest).getTitleHtmlText();
                    } catch (AuthenticationException | JournalException e) {
                        Debug.logWarning("Invalid or invisbile reference target " + value + "?");
                    }
                }
                return super.getDisplayValue(context, props);
            }
        };
    }

    /**
     * Zero IDs or several IDs both give null with a warning; for example, a term that matches two
     * entries logs both IDs joined by ", ".
     */
    private final TractionId getSingleTractionIdForFilterSearchTermValue(Context context, String filterSearchTermValueText,
            final ReferenceBucket bucket) {
        if (bucket == null) {
            return null;
        }
        final List<? extends TractionId> ids = bucket.getTargetIds(context, filterSearchTermValueText);
        if (ids.isEmpty()) {
            Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText
                    + "' which could not be resolved to any entry FQID or entry labels.");
            return null;
        }
        if (ids.size() > 1) {
            Debug.logWarning(this + " received filter search term value '" + filterSearchTermValueText
                    + "' which mapped to multiple valid IDs (" + StringUtil.join(ids, ", ") + ")");
            return null;
        }
        return ids.getFirst();
    }

    public final ReferenceBucket getReferenceBucket() {
        return ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(bucketName);
    }

    private final String getDisplayNameFromReferenceBucket() {
        final ReferenceBucket bucket = getReferenceBucket();
        return bucket == null ? getName() : bucket.getDisplayName();
    }
    
    private final String getShortDisplayNameFromReferenceBucket() {
        final ReferenceBucket bucket = getReferenceBucket();
        return bucket == null ? getName() : bucket.getShortDisplayName();
    }

    private final class ReferenceBucketReferenceSetValueSet extends AbstractValueSet<Reference> {

        private final Entry entry;

        private ReferenceBucketReferenceSetValueSet(Entry entry) {
            this.entry = entry;
        }

        @Override
        public final Iterable<? extends Value<Reference>> get() {
            return new Iterable<Value<Reference>>() {
                @Override
                public final String toString() {
                    return "ReferenceBucketReferenceSetValueSet Iterable for " + ReferenceBucketEntryField.this;
                }

                @Override
                public final Iterator<Value<Reference>> iterator() {
                    // Each call to iterator asks the bucket again, so every pass reflects the
                    // bucket's current references for the entry.
                    return Iterators.transform(getReferenceIterator(), reference -> new ReferenceValue(reference));
                }
            };
        }

        private final ReferenceIterator getReferenceIterator() {
            // Relies on the bucket being present, which getValues checked when it created this
            // set.
            return referenceBucket().getMatchingReferences(entry);
        }

        private final ReferenceBucket referenceBucket() {
            return ReferenceBucketEntryField.this.getReferenceBucket();
        }

        @Override
        public final void modifyScope(Scope scope) {

            // special handling for reference buckets
            final ReferenceBucket bucket = referenceBucket();
            ReferenceBucketTag.setCurrentReferenceBucket(scope, bucket);
            // Each scope variable gets its own iterator, so template code that consumes one does
            // not exhaust another.
            scope.setVariable(VAR_REFERENCE_ITERATOR, getReferenceIterator());
            final EntryIterator associatedEntries = createDeferredEntryIterator();
            scope.setVariable("entry.field.associatedentries", associatedEntries);
            if (!ReferenceBucketEntryField.this.supportsMultipleValues()) {
                // Both deferred iterators come from createEntryIterator, so when the field is
                // single-valued the associatedentries iterator is also capped at one entry.
                scope.setVariable("entry.field.associatedentry", createDeferredEntryIterator()); // <- this one is capped
            }

        }

        // entries are only looked up once the iterator is first used
        private final EntryIterator createDeferredEntryIterator() {
            // No entries are looked up until the returned iterator is first used.
            return ForwardingEntryIterator.createDeferredInstance(this::createEntryIterator);
        }

        private final EntryIterator createEntryIterator() {
            // Entries are resolved with a fresh clean request from the entry's context, and the
            // cap receives its own copy of that request.
            final CJournalRequest jrequest = entry.getContext().createCleanJournalRequest();
            EntryIterator iter = getReferenceIterator().toEntryIterator(jrequest);
            if (!ReferenceBucketEntryField.this.supportsMultipleValues()) {
                iter = new CapEntryIterator(iter, 1, jrequest.copy());
            }
            return iter;
        }

    }
}
