package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * This tag iterates over the Reference Buckets supplied by
 * {@link #getReferenceBuckets(Scope)}. The variables for each Reference
 * Bucket are set for the body of this tag.
 */
public abstract class ReferenceBuckets extends LoopTag {

  public ReferenceBuckets(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter pw) throws IOException {
    int loopcounter = 0;
    // Children are evaluated in the child scope s, while bucket variables are written into the
    // outer scope, which s is expected to see.
    Scope s = scope.create(this);

    Iterator<? extends ReferenceBucket> iter = getReferenceBuckets(scope);
    // A null iterator is treated as no buckets, so only the none branch runs.
    if (iter != null) {
      applySkipAttribute(scope, iter);
      // Skip is applied before max is read, so max counts the buckets left after skipping.
      final int max = getMaxAttribute(scope);
      while (iter.hasNext()) {
        ReferenceBucketTag.setCurrentReferenceBucket(scope, iter.next());

        // The counter is incremented even when the loop stops, and evalNones receives that count
        // to decide whether the none branch runs.
        if (shouldContinueLoop(loopcounter++, iter, s, max)) {
          evalChildren(s, pw);
        } else {
          break;
        }
      }
    }

    evalNones(loopcounter, s, pw);
  }

  protected abstract Iterator<? extends ReferenceBucket>
      getReferenceBuckets(Scope scope);

}
