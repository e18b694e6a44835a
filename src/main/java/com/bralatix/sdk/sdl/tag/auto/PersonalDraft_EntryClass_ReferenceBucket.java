/*
 * Tag that finds a ReferenceBucket on the current PersonalDraft's EntryClass and returns it from
 * the getReferenceBucket override of AbstractReferenceBucketTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.AbstractReferenceBucketTag;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

/**
 * The bucket is looked up by the tag's "name" attribute.
 * EntryClass.getReferenceBucket(...)
 */
 public final class PersonalDraft_EntryClass_ReferenceBucket extends AbstractReferenceBucketTag {

  public PersonalDraft_EntryClass_ReferenceBucket(Configuration config) {
    super(config);
  }

  @Override
  protected final ReferenceBucket getReferenceBucket(Scope scope) {
    // The name is resolved through getAttributeValue against this scope with null as its third
    // argument, then passed to getReferenceBucket; null is also the last argument to
    // getObjectWithDefaultErrorHandling.
    return getObjectWithDefaultErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getReferenceBucket(getAttributeValue("name", scope, null)), null
    );
  }
}
