/*
 * Loops over label name buckets and stores each one as the current bucket in the scope for the
 * loop body. The "include" attribute chooses the predicate passed to the subclass, which supplies
 * the buckets: "both" gives null, "system" keeps system buckets, and anything else keeps
 * non-system ones.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.function.Predicate;

public abstract class LabelNameBucketsTag extends SimpleIteratorLoopTag<LabelNameBucket> {

  private static final class LabelNameBucketsTypeFilter implements Predicate<LabelNameBucket> {
    private final boolean systemIncludeMode;
    private LabelNameBucketsTypeFilter(boolean systemIncludeMode) {
      this.systemIncludeMode = systemIncludeMode;
    }
    @Override
    public final boolean test(LabelNameBucket bucket) {
      // Keeps a bucket when its system flag equals the mode, so mode false passes only non-system
      // buckets.
      if(systemIncludeMode == bucket.isSystem()) {
        return true;
      }
      return false;
    }
  }

  @Override
  protected final Iterable<? extends LabelNameBucket> getValues(Scope scope) {
    return getLabelNameBuckets(scope, getFilter(scope));
  }

  @Override
  protected void modifyScope(Scope scope, Iterable<? extends LabelNameBucket> values, LabelNameBucket bucket, int loopCounter) {
    LabelNameBucketTag.setCurrentLabelNameBucket(scope, bucket);
  }

  protected abstract Iterable<? extends LabelNameBucket> getLabelNameBuckets(Scope scope, Predicate<LabelNameBucket> filter);

  /**
   * @return null for no filtering; or a non-null filter instance for filtering
   */
  private final Predicate<LabelNameBucket> getFilter(Scope scope) {
    String include = getAttributeValue("include", scope, "normal");
    switch(include) {
      case "both":
        // A null filter means no filtering, so getLabelNameBuckets must accept null.
        return null;
      case "system":
        return new LabelNameBucketsTypeFilter(true);
      case "normal":
      // Unrecognised values, such as "all", fall through to the default and keep only non-system
      // buckets.
      default:
        return new LabelNameBucketsTypeFilter(false);
    }
  }
}
