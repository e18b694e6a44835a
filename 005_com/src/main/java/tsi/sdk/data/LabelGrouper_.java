package tsi.sdk.data;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * An implementation of {@link LabelGrouper}.
 */
public final class LabelGrouper_ extends AbstractGrouper<LabelName, LabelNameBucket>
						implements LabelGrouper {
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // construction

    /**
     * Return a sorted list of LabelNameBuckets built from the given buckets, adding catch-all
     * system and unadorned buckets if they are not provided.
     */
    @VisibleForTesting
    static final List<LabelNameBucket> getEffectiveBucketList(List<? extends LabelNameBucket> buckets) {
        // Works on a copy, so the caller's list is not changed by the catch-all buckets added
        // below.
        List<LabelNameBucket> useBuckets = new ArrayList<>(buckets);
        
        // check whether the catch-all buckets are already present
        boolean any = false;
        // A system catch-all and a non-system catch-all are tracked separately, so each is added
        // only when its own kind is missing.
        boolean anySystem = false;
        for (LabelNameBucket bucket : useBuckets) {
            if (bucket.isCatchAll()) {
                if (bucket.isSystem()) {
                    anySystem = true;
                } else {
                    any = true;
                }
            }
        }
        
        if (!anySystem) {
            useBuckets.add(ConfigurationManager.getDataFactory().getSystemCatchAllLabelNameBucket());
        }
        
        if (!any) {
            useBuckets.add(ConfigurationManager.getDataFactory().getCatchAllLabelNameBucket());
        }
        
        // sort the list to make sure that the separate() algorithm works correctly
        useBuckets.sort(null);
        
        // The result always holds at least the two catch-all buckets, so it is never empty.
        return useBuckets;
    }
	
	public LabelGrouper_(Context_ ctx, List<? extends LabelNameBucket> buckets, Project contextProject) {
		super(ctx, getEffectiveBucketList(buckets), contextProject);
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // common methods
	
    @Override
    protected final void propertiesToString(StringBuilder ret) {
        ret.append(',');
        if (this.contextProject == null) {
            ret.append("::*");
        } else {
            ret.append("::");
            ret.append(this.contextProject.getName());
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // public API
    
    @Override
    public void addLabels(Collection<LabelName> labels, GetPutProperty values,
    					Function<LabelNameBucket, String> bucketToFieldNamespace) {
    	// Nothing is written for an empty bucket list, not even empty form fields.
    	if (this.buckets.isEmpty()) {
    		return;
    	}
    
    	Map<LabelNameBucket, ? extends Collection<LabelName>> separated = separate(labels);
    	for (Map.Entry<LabelNameBucket, ? extends Collection<LabelName>> entry : separated.entrySet()) {
    		LabelNameBucket bucket = entry.getKey();
    		bucket.saveToFormField(ctx, entry.getValue(),
    							values.getNamespace(bucketToFieldNamespace.apply(bucket)));
    	}
    }
    
    @Override
    public Map<LabelNameBucket, ? extends Collection<Label>> separateLabels(
    					Iterable<? extends Label> labels) {
        // Every bucket gets an entry, possibly empty, in bucket order; labels that match no bucket
        // are dropped.
        Map<LabelNameBucket, Collection<Label>> ret = new LinkedHashMap<>();
        for (LabelNameBucket g : this.buckets) {
            ret.put(g, new ArrayList<>());
        }
        for (Label label : labels) {
            LabelNameBucket g = getMatchingBucket(label.getLabelName());
            if (g != null) {
                ret.get(g).add(label);
            }
        }
        return ret;
    }

    @Override
    public final Map<LabelNameBucket, ? extends Collection<LabelName>> separateLabelNames(
    						Iterable<? extends LabelName> labelNames) {
        Map<LabelNameBucket, Collection<LabelName>> ret = new LinkedHashMap<>();
        for (LabelNameBucket g : this.buckets) {
            ret.put(g, new ArrayList<>());
        }
        for (LabelName labelName : labelNames) {
            LabelNameBucket g = getMatchingBucket(labelName);
            if (g != null) {
                ret.get(g).add(labelName);
            }
        }
        return ret;
    }
    
	@Override
	public void computeReclassify(Collection<LabelName> startLabels, GetProperty values,
			Function<LabelNameBucket, String> bucketToFieldNamespace, 
			Collection<LabelName> removes, Collection<LabelName> adds) {
        // Removes are labels in startLabels missing from the new list, and adds are the reverse;
        // both are appended to the collections passed in, which are not cleared.
        List<LabelName> newLabels = getLabelsFromValues(values, bucketToFieldNamespace, startLabels);
        computeReclassify(startLabels, newLabels, removes, adds);
	}

    /** Collect the LabelNames to remove and to add. */
    private void computeReclassify(Collection<LabelName> startLabels,
                    Collection<LabelName> newLabels,
                    Collection<LabelName> removes, Collection<LabelName> adds) {
        // start label items not in new list
        collectLabelsUniqueToFirstList(startLabels, newLabels, removes);
        // new items not in start list
        collectLabelsUniqueToFirstList(newLabels, startLabels, adds);
    }

    /** 
     * Add items from <code>list</code> that are not in <code>other</code> to <code>store</code>.
     */
    private void collectLabelsUniqueToFirstList(Collection<LabelName> list,
                    Collection<LabelName> other, Collection<LabelName> store) {
        // Membership is tested with contains(), so this runs in time proportional to the product
        // of the two sizes for list-based collections.
        for (LabelName label : list) {
            if (!other.contains(label)) {
                store.add(label);
            }
        }
    }

	@Override
	public final List<LabelName> getLabelsFromValues(GetProperty values,
					Function<LabelNameBucket, String> bucketToFieldName,
					Collection<LabelName> existingFromEntry) {
        List<LabelName> ret = new ArrayList<>();

        // get the LabelNames in each bucket
        Map<LabelNameBucket, ? extends Collection<LabelName>> existing = separate(existingFromEntry);
        // Buckets are visited in sorted order, so the returned labels are grouped by bucket in
        // that order.
        for (LabelNameBucket bucket : this.buckets) {
            // get the properties in the context of this bucket
            GetProperty bucketSpace = values.getNamespace(bucketToFieldName.apply(bucket));

            // if the values for this field are not on the form, use what is on the entry for this bucket
            if (!bucketSpace.hasProperty(null) && ArrayUtils.isEmpty(bucketSpace.getPropertyNames())) {
                // A bucket's field counts as absent only when it has neither a value of its own
                // nor any sub-properties; in that case the entry's current labels for the bucket
                // are kept, so omitted fields never remove labels.
                CollectionsUtil.copy(existing.get(bucket), ret);
                continue;
            }
        
            // otherwise, use the existing algorithm to find the label names in this field
            ret.addAll(bucket.loadFromFormField(ctx, bucketSpace, this.contextProject));
        }
        return ret;
	}

    @Override
    public List<LabelName> getLabelsFromEntry(Entry entry, DataSource source) {
        // get the existing matching labels
        Item title = entry.getTitleItem();
        
        List<LabelName> labelNames = new ArrayList<>();
        addMatchingLabels(title.getLabels(),
                        labelNames, 
                        EntryFormUtil.getTodoFieldName(source) != null);
        return labelNames;
    }
	
    @Override
    public List<LabelName> getLabelsFromEntries(EntryIterator entries, DataSource source) {
        // Labels from every entry are concatenated, so a label on several entries appears several
        // times.
        List<LabelName> ret = new ArrayList<>();
        while (entries.hasNext()) {
            ret.addAll(getLabelsFromEntry(entries.next(), source));
        }
        return ret;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // private utilities

    /**
     * Internal utility to add the label names from a LabelSet that match a bucket (or are todo
     * or done labels, if there is a todo field) to the given list. This contains most of the
     * logic of {@link #getLabelsFromEntry(Entry, DataSource)}
     */
    private void addMatchingLabels(LabelSet labels, List<LabelName> labelNames, boolean hasTodoKey) {
        LabelIterator all = labels.getAll(LabelSet.StandardSortOrder.NONE);
        while (all.hasNext()) {
            Label label = all.nextLabel();
            LabelName labelName = label.getLabelName();
            LabelNameBucket g = getMatchingBucket(labelName);
            if (g != null || (hasTodoKey && EntryFormUtil.isTodoOrDone(labelName))) {
                labelNames.add(labelName);
            }
        }
    }

	public Project getContextProject() {
		return this.contextProject;
	}
	
}
