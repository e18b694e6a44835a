/*
 * Tag that looks up a LabelNameBucket on the current PersonalDraft's EntryClass and returns it
 * from the getLabelNameBucket override of AbstractLabelNameBucketTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.AbstractLabelNameBucketTag;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

/**
 * The bucket is looked up by the tag's "name" attribute.
 * EntryClass.getLabelNameBucket(...)
 */
 public final class PersonalDraft_EntryClass_LabelNameBucket extends AbstractLabelNameBucketTag {

  public PersonalDraft_EntryClass_LabelNameBucket(Configuration config) {
    super(config);
  }

  @Override
  protected final LabelNameBucket getLabelNameBucket(Scope scope) {
    // getAttributeValue is called inside the lambda with this scope and null as its third
    // argument, so the name is read on each evaluation; the outer helper also gets null as its
    // last argument.
    return getObjectWithDefaultErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getLabelNameBucket(getAttributeValue("name", scope, null)), null
    );
  }
}
