/*
 * Loops over label name buckets that a subclass supplies, choosing which ones by the "include"
 * attribute. eval builds a type filter from that attribute and asks getLabelNameBuckets for an
 * iterator. It applies the skip attribute, then makes each bucket current in a child scope and
 * evaluates the children until shouldContinueLoop stops it. evalNones runs afterwards with the
 * final count.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.function.Predicate;
import com.bralatix.sdk.data.tag.LabelNameBucketTag;

public abstract class LabelNameBuckets extends LoopTag {
    protected LabelNameBuckets(Configuration config) {
        super(config);
    }

    
    /**
     * Selects buckets by their system flag: true keeps only system buckets, and false keeps only
     * non-system ones.
     */
    private static final class LabelNameBucketsTypeFilter implements Predicate<LabelNameBucket> {

        private final boolean systemIncludeMode;
    
        private LabelNameBucketsTypeFilter(boolean systemIncludeMode) {
            this.systemIncludeMode = systemIncludeMode;
        }
        
        @Override
        public final boolean test(LabelNameBucket bucket) {
            // Passes a bucket only when its system flag matches systemIncludeMode.
            return systemIncludeMode == bucket.isSystem();
        }
    }
    
    /**
     * Receives the parent scope and the filter from getFilter, which is null when include is
     * "both".
     */
    protected abstract Iterator<? extends LabelNameBucket> getLabelNameBuckets(Scope scope, Predicate<LabelNameBucket> filter);

    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope s = scope.create(this);
        Iterator<? extends LabelNameBucket> iter = getLabelNameBuckets(scope, getFilter(scope));
        if (iter != null) {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while (iter.hasNext()) {
                LabelNameBucket bucket = iter.next();
                // The bucket is written into the child scope s, where the children are evaluated.
                LabelNameBucketTag.setCurrentLabelNameBucket(s, bucket);
                // loopcounter is incremented even when this returns false, so with three buckets
                // and a stop at index 2 the count passed to evalNones is 3.
                if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                    evalChildren(s, out);
                } else {
                    break;
                }
            }
        }
        evalNones(loopcounter, s, out);
    }
    
    private final Predicate<LabelNameBucket> getFilter(Scope scope) {
        // Any value other than "both" or "system", including the default "normal", selects only
        // non-system buckets.
        String includeType = getAttributeValue("include", scope, "normal");
        if ("both".equals(includeType)) {
            return null; 
        } else if ("system".equals(includeType)) {
            return new LabelNameBucketsTypeFilter(true); 
        } else {
            return new LabelNameBucketsTypeFilter(false); 
        }
    }
 
    
}
