/*
 * Sorts references and new relationships into an ordered list of reference buckets.
 * getEffectiveBucketList prepares that list for the superclass: it makes sure a catch-all bucket
 * is present and sorts the list. addRelationships splits relationships with the inherited separate
 * method and saves each bucket's share into the store namespace named after that bucket.
 * getNewRelationships merges the edit-form relationships with each bucket's parsed form values or
 * existing relationships. separateReferences places each reference in the first bucket that
 * matches it.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

public final class ReferenceGrouper_
extends AbstractGrouper<NewRelationship, ReferenceBucket>
implements ReferenceGrouper
{
    
    /**
     * Works on a copy, so the caller's list is left as it was. The data factory's catch-all bucket
     * is added only when none of the given buckets reports isCatchAll. For example, [A, B] with no
     * catch-all becomes [A, B, catch-all] before the sort.
     */
    protected static final List<ReferenceBucket> getEffectiveBucketList(List<? extends ReferenceBucket> buckets)
    {
        List<ReferenceBucket> useBuckets = new ArrayList<>(buckets);
        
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
        
        // sort the buckets into their natural order
        useBuckets.sort(null);
        
        return useBuckets;
    }
    
    public ReferenceGrouper_(Context_ ctx, List<? extends ReferenceBucket> buckets, Project contextProject)
    {
        super(ctx, getEffectiveBucketList(buckets), contextProject);
    }
    
    @Override
    protected final void propertiesToString(StringBuilder ret)
    {
        // nothing currently
    }

    @Override
    public final void addRelationships(ReferenceIterator references, GetPutProperty store)
    {
        // not implemented
    }

    @Override
    public final void addRelationships(List<? extends NewRelationship> newRelationships, GetPutProperty store)
    {
        
        if (buckets.isEmpty()) {
            return;
        }
        
        // Each bucket's relationships are written into the store namespace named after that
        // bucket.
        for (Map.Entry<ReferenceBucket, ? extends Collection<NewRelationship>> entry : separate(newRelationships).entrySet()) {
            ReferenceBucket group = entry.getKey();
            
            group.saveToFieldValue(ctx, entry.getValue(), store.getNamespace(group.getName()));
        }
        
    }

    @Override
    public final List<? extends NewRelationship> getNewRelationships(GetProperty values,
            Function<ReferenceBucket, String> bucketToFieldName,
            Collection<? extends NewRelationship> existingFromEntry,
            Collection<? extends NewRelationship> fromEditFormData)
    {
        
        // start with the relationships from the edit form data
        Set<NewRelationship> ret = new LinkedHashSet<>();
        CollectionsUtil.copy(fromEditFormData, ret);
        
        Map<ReferenceBucket, ? extends Collection<NewRelationship>> existing = separate(existingFromEntry);
        
        for (Iterator<? extends ReferenceBucket> bi = buckets.iterator(); bi.hasNext();) {
            ReferenceBucket bucket = bi.next();
            
            GetProperty bucketSpace = values.getNamespace(bucketToFieldName.apply(bucket));
            
            // A bucket counts as absent from the form only when its namespace has neither a root
            // value nor any children. In that case the existing relationships for that bucket are
            // kept. Otherwise the parsed form values replace them, even if they are fewer.
            if (!bucketSpace.hasProperty(null) && bucketSpace.isEmpty()) {
                // no values for this bucket in the form, so keep the existing relationships
                CollectionsUtil.copy(existing.get(bucket), ret);
            } else {
                ret.addAll(bucket.parseNewRelationships(ctx, bucketSpace));
            }
            
        }
        
        // The set is returned as a new list in insertion order.
        return new ArrayList<>(ret);
    }


    @Override
    public final Map<ReferenceBucket, ? extends Collection<Reference>>
            separateReferences(Iterable<? extends Reference> references)
    {
        // Every bucket gets an entry, even an empty one, and the LinkedHashMap keeps the bucket
        // order.
        Map<ReferenceBucket, Collection<Reference>> ret = new LinkedHashMap<>();
        for (ReferenceBucket bucket : buckets) {
            ret.put(bucket, new ArrayList<>());
        }
        
        for (Reference ref : references) {
            ReferenceBucket bucket = getMatchingBucket(ref);
            // A reference that matches no bucket is left out of the result.
            if (bucket != null) {
                ret.get(bucket).add(ref);
            }
        }
        
        return ret;
    }
    
    /**
     * Linear scan in sorted bucket order; the first match wins and null means no bucket matched.
     */
    private final ReferenceBucket getMatchingBucket(Reference reference)
    {
        for (ReferenceBucket bucket : buckets) {
            if (bucket.matches(reference)) {
                return bucket;
            }
        }
        
        return null;
    }

}
