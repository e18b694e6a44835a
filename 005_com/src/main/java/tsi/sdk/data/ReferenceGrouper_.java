/*
 * Sorts new relationships and existing references into an ordered list of reference buckets, one
 * of which is always a catch-all. The constructor passes the caller's buckets through
 * getEffectiveBucketList, which adds a catch-all bucket if none is present and then sorts the
 * list. separateReferences and getMatchingBucket place each reference in the first bucket that
 * matches it. getNewRelationships merges submitted edit-form data with the existing relationships
 * of buckets that have no field data. addRelationships has each bucket write its share of the
 * relationships into its own namespace of a store.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * Class to handle grouping reference relationships into the appropriate listed
 * <code>ReferenceBucket</code> instance. Always constructed with a catch-all bucket as well.
 */
public final class ReferenceGrouper_ extends AbstractGrouper<NewRelationship, ReferenceBucket> implements ReferenceGrouper {
    
    /**
     * Works on a copy, so the caller's list is never changed. For example, [A, B] with no
     * catch-all becomes [A, B, catch-all] and is then sorted. A list that already has a catch-all
     * gets no second one.
     */
    protected static final List<ReferenceBucket> getEffectiveBucketList(List<? extends ReferenceBucket> buckets) {
        final List<ReferenceBucket> useBuckets = new ArrayList<ReferenceBucket>(buckets);
        boolean any = false;
        for (ReferenceBucket bucket : useBuckets) {
            if (bucket.isCatchAll()) {
                any = true;
                break;
            }
        }
        if (!any) {
            useBuckets.add(ConfigurationManager.getDataFactory().getCatchAllReferenceBucket());
        }
        // A null comparator sorts by the buckets' natural ordering. Because getMatchingBucket
        // returns the first match, this order decides which bucket wins when several match,
        // including where the catch-all falls.
        useBuckets.sort(null);
        return useBuckets;
    }

    public ReferenceGrouper_(Context_ ctx,
                             final List<? extends ReferenceBucket> buckets,
                             Project contextProject) {
        // The bucket list is built in a static helper because no statement can run before the
        // super call.
        super(ctx, getEffectiveBucketList(buckets), contextProject);
    }
    
    @Override
    protected final void propertiesToString(StringBuilder ret) {
    }

    /**
     * @see com.bralatix.sdk.data.ReferenceGrouper#addRelationships(com.bralatix.sdk.iter.ReferenceIterator, com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public final void addRelationships(ReferenceIterator references, GetPutProperty store) {
    }

    /**
     * @see com.bralatix.sdk.data.ReferenceGrouper#addRelationships(java.util.List, com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public final void addRelationships(List<? extends NewRelationship> newRelationships, GetPutProperty store) {
        // With no buckets there is no namespace to write into, so the call does nothing.
        if (buckets.isEmpty()) {
            return;
        }
        
        // Each bucket saves its group into the store namespace named after that bucket's name.
        for (Map.Entry<ReferenceBucket,? extends Collection<NewRelationship>> entry : separate(newRelationships).entrySet()) {
            ReferenceBucket group = entry.getKey();
            group.saveToFieldValue(ctx, entry.getValue(), store.getNamespace(group.getName()));
        }
    }

	@Override
	public final List<? extends NewRelationship> getNewRelationships(GetProperty values,
			                                                         Function<ReferenceBucket,String> bucketToFieldName, 
			                                                         Collection<? extends NewRelationship> existingFromEntry, 
			                                                         Collection<? extends NewRelationship> fromEditFormData) {
        // A linked set keeps first-insertion order, so edit-form input comes first. It also drops
        // duplicates that show up both in the form data and in the kept existing relationships.
        final Set<NewRelationship> ret = new LinkedHashSet<NewRelationship>();

        // we copy in all the input from the edit form data
        CollectionsUtil.copy(fromEditFormData, ret);

        final Map<ReferenceBucket,? extends Collection<NewRelationship>> existing = separate(existingFromEntry);

        for (ReferenceBucket bucket : buckets) {
            final GetProperty bucketSpace = values.getNamespace(bucketToFieldName.apply(bucket));
            // A bucket counts as submitted if its namespace has a value of its own (the null key)
            // or any sub-property. In that case the parsed field data replaces that bucket's
            // existing relationships, so a present but empty field can clear them.
            if (bucketSpace.hasProperty(null) || !ArrayUtils.isEmpty(bucketSpace.getPropertyNames())) {
                ret.addAll(bucket.parseNewRelationships(ctx, bucketSpace));
                // handles when someone deletes all existing relationships
            } else {
                // no field data for this bucket: keep the existing relationships
                CollectionsUtil.copy(existing.get(bucket), ret);
            }
        }
        // Returns a list in the set's insertion order.
        return new ArrayList<NewRelationship>(ret);
	}

	@Override
	public final Map<ReferenceBucket, ? extends Collection<Reference>> separateReferences(
			Iterable<? extends Reference> references) {
        // Every bucket is given an empty list first, so the map has a key for each bucket in
        // bucket order, even a bucket that gets no match. References that match no bucket are left
        // out of the result.
        final Map<ReferenceBucket,Collection<Reference>> ret = new LinkedHashMap<ReferenceBucket,Collection<Reference>>();
        
        for (ReferenceBucket g : buckets) {
            ret.put(g, new ArrayList<Reference>());
        }

        for (Reference ref : references) {
            final ReferenceBucket g = getMatchingBucket(ref);
            if (g != null) {
                ret.get(g).add(ref);
            }
        }
        
        return ret;
	}

    /**
     * Scans in list order and returns the first bucket whose matches accepts the reference, or
     * null if none does.
     */
    private final ReferenceBucket getMatchingBucket(Reference reference) {
        for (ReferenceBucket bucket : buckets) {
            if (bucket.matches(reference)) {
                return bucket;
            }
        }
        return null;
    }
}
