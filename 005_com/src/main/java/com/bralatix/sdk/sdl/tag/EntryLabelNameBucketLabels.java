/*
 * Label loop tag over the labels of the current entry's title item that match the label name
 * bucket currently set in scope. getLabels takes the item and the bucket and filters the base
 * iterator through the bucket. It wraps the result so that each label's bucket-specific display
 * text is put into scope before that label's children run. systemAndNormal also returns true for
 * system or catch-all buckets.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.sdl.Scope;

public class EntryLabelNameBucketLabels extends AbstractItemLabels {
    public EntryLabelNameBucketLabels(Configuration config) {
        super(config);
    }

    
    /**
     * Scope variable that holds the current label's display text while its children are evaluated.
     */
    private static final String VAR_DISPLAY_NAME = "label.displayname";
    
    /**
     * Keeps the bucket so that each label's display name comes from the bucket, not from the label
     * alone.
     */
    private static final class RequestedBucketLabels 
    extends LabelsTag.AbstractSimpleLabels<LabelIterator> {

        private final LabelNameBucket bucket;

        public RequestedBucketLabels(LabelNameBucket bucket, LabelIterator iter) {
            super(iter);
            this.bucket = bucket;
        }
        
        public final void onBeforeEvalChildren(Scope scope, Label label) {
            scope.setVariable(VAR_DISPLAY_NAME, getDisplayName(label.getLabelName(), 
                    scope.getCurrentJournalRequest()));
        }
        
        private final String getDisplayName(LabelName labelName, CJournalRequest jrequest) {
            return this.bucket.getLabelNameDisplayText(labelName, jrequest);
        }

    }

    protected final LabelsTag.Labels getLabels(Scope scope) {
        Item item = getItem(scope);
        if (item == null)
            return null;

        LabelNameBucket bucket = 
            LabelNameBucketTag.getCurrentLabelNameBucket(scope);
        if (bucket == null)
            return null;
        
        // Matching is done against the item's entry, and the parent's base iterator supplies the
        // candidate labels.
        LabelIterator labels = bucket.getMatchingLabels(item.getEntry(), 
                getBaseIterator(scope));
        return new RequestedBucketLabels(bucket, labels);
    }
    
    protected boolean systemAndNormal(Scope scope) {
        if (super.systemAndNormal(scope))
            return true;
        
        LabelNameBucket bucket = 
            LabelNameBucketTag.getCurrentLabelNameBucket(scope);
        if (bucket == null)
            return false;
        // If the parent check fails, a system or catch-all bucket still counts; when no bucket is
        // set in scope this stays false.
        return bucket.isSystem() || bucket.isCatchAll();
    }

    /**
     * Gets the title item of the current entry
     */
    protected final Item getItem(Scope scope) {
        // Returns null when there is no current entry, which makes getLabels return null as well.
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
            return null;
        return entry.getTitleItem();
    }

}
