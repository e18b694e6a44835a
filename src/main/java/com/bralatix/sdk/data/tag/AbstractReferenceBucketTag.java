/*
 * Boolean tag that asks a subclass for a reference bucket and, if one is found, makes it the
 * scope's current ReferenceBucket and sets its name and display name variables.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractReferenceBucketTag extends BooleanScopeTag {

  private static final String VAR_CURRENT_REFERENCE_BUCKET_NAME =
      "referencebucket.name"; //$NON-NLS-1$

  private static final String VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME =
      "referencebucket.displayname"; //$NON-NLS-1$

  /**
   * Static so that a loop over reference buckets can publish each bucket the same way, and a null
   * bucket would fail when its name is read.
   */
  public static final void
      setCurrentReferenceBucket(Scope scope, ReferenceBucket bucket) {
    scope.setCurrent(ReferenceBucket.class, bucket);
    scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_NAME, bucket.getName());
    scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME,
        bucket.getDisplayName());
  }

  public AbstractReferenceBucketTag(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    ReferenceBucket bucket = getReferenceBucket(scope);
    // When no bucket is found, the scope is left untouched and the tag yields false.
    if (bucket == null) {
      return false;
    }
    setCurrentReferenceBucket(scope, bucket);
    return true;
  }

  protected abstract ReferenceBucket getReferenceBucket(Scope scope);

}
