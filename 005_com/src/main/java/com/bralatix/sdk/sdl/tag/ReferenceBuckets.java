/*
 * Renders the child tags once per reference bucket from a subclass-supplied iterator. eval applies
 * the skip attribute, publishes each bucket through ReferenceBucketTag, asks shouldContinueLoop
 * whether to go on, then evaluates the children in a child scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public abstract class ReferenceBuckets extends LoopTag {
    protected ReferenceBuckets(Configuration config) {
        super(config);
    }

    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;

        Scope s = scope.create(this);

        Iterator<? extends ReferenceBucket> iter = getReferenceBuckets(scope);
        if (iter != null) {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);

            while (iter.hasNext()) {
                ReferenceBucket bkt = iter.next();

                // Set before the continue check, so the bucket that stops the loop remains
                // current.
                ReferenceBucketTag.setCurrentReferenceBucket(scope, bkt);

                if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
                    break;
                }

                evalChildren(s, out);
            }
        }

        // Runs even when the iterator is null, then with a count of zero.
        evalNones(loopcounter, s, out);
        return;
    }

    protected abstract Iterator<? extends ReferenceBucket> getReferenceBuckets(Scope scope);
}
