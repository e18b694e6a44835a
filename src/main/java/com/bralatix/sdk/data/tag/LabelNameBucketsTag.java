/*
 * Loop tag over label name buckets supplied by a subclass, which receives a predicate built from
 * the include attribute. Each bucket is made current in turn through the shared publisher
 * inherited from AbstractLabelNameBucketTag.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.function.Predicate;

public abstract class LabelNameBucketsTag
    extends SimpleIteratorLoopTag<LabelNameBucket> {

  /**
   * Keeps a bucket only when its system flag matches the mode, so true selects system buckets and
   * false selects normal ones.
   */
  private static final class LabelNameBucketsTypeFilter
      implements Predicate<LabelNameBucket> {

    private final boolean systemIncludeMode;

    private LabelNameBucketsTypeFilter(boolean systemIncludeMode) {
      this.systemIncludeMode = systemIncludeMode;
    }

    @Override
    public final boolean test(LabelNameBucket input) {
      if (systemIncludeMode == input.isSystem()) {
        return true;
      } else {
        return false;
      }
    }
  }

  public LabelNameBucketsTag(Configuration config) {
    super(config);
  }

  @Override
  protected final Iterable<? extends LabelNameBucket> getValues(Scope scope,
      Scope outerScope) {
    Predicate<LabelNameBucket> filter = getFilter(scope);
    return getLabelNameBuckets(scope, filter);
  }

  protected abstract Iterable<? extends LabelNameBucket>
      getLabelNameBuckets(Scope scope, Predicate<LabelNameBucket> filter);

  @Override
  protected void modifyScope(Scope scope,
      Iterable<? extends LabelNameBucket> buckets, LabelNameBucket bucket,
      int loopCounter) {
    // Sets the same current bucket and name variables as the single bucket tag does.
    LabelNameBucketTag.setCurrentLabelNameBucket(scope, bucket);
  }

  private final Predicate<LabelNameBucket> getFilter(Scope scope) {
    String type = getAttributeValue("include", scope, //$NON-NLS-1$
        "normal"); //$NON-NLS-1$

    // a null filter includes both system and normal buckets
    Predicate<LabelNameBucket> filter;
    // Matching is exact and case sensitive. include="both" gives null, "system" keeps system
    // buckets only, and any other value, such as the default "normal" or "System", keeps normal
    // buckets only.
    switch (type) {
    case "both": //$NON-NLS-1$
      filter = null;
      break;
    case "system": //$NON-NLS-1$
      filter = new LabelNameBucketsTypeFilter(true);
      break;
    default:
      filter = new LabelNameBucketsTypeFilter(false);
      break;
    }

    return filter;
  }

}
