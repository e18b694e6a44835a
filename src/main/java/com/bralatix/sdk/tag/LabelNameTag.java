/*
 * Resolves a label name from the tag attributes, trying the name attribute against the current
 * journal request's project first and the id attribute second; it yields null when neither
 * resolves to a valid label name.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

public final class LabelNameTag extends AbstractLabelNameTag {
  static public final String ATTR_NAME = "name";
  static public final String ATTR_ID   = "id";

  static final LabelName getLabelNameFromNameSpec(Context context, String labelNameSpec, Project project) {
    // Null and empty specs resolve to nothing, as does a lone colon; a leading colon is stripped,
    // so ":urgent" and "urgent" name the same label.
    if (labelNameSpec == null || labelNameSpec.isEmpty()) return null;
    // If it starts with : strip it
    if (labelNameSpec.charAt(0) == ':') {
      if (labelNameSpec.length() == 1) return null;
      labelNameSpec = labelNameSpec.substring(1);
    }
    return validLabelNameOrNull(context.getSdkFactory().createLabelName(project, labelNameSpec));
  }

  static final LabelName getLabelNameFromId(Context context, long labelNameId) {
    return validLabelNameOrNull(context.getSdkFactory().createLabelName(labelNameId));
  }

  /**
   * Each factory result is checked for validity, so callers get null rather than an invalid label
   * name.
   */
  static final LabelName validLabelNameOrNull(LabelName labelName) {
    if (labelName.isValid()) {
      return labelName;
    }
    return null;
  }

  @Override
  final protected LabelName getLabelName(Scope scope) {
    return getLabelNameFromAttributes(scope);
  }

  public LabelNameTag(Configuration config) {
    super(config);
  }

  private final LabelName getLabelNameFromAttributes(Scope scope) {
    LabelName fromAttr;
    // First look for the name attribute.
    fromAttr = getLabelNameFromNameAttr(scope);
    if (fromAttr != null) return fromAttr;

    // Then look for the id attribute.
    fromAttr = getLabelNameFromIdAttr(scope);
    if (fromAttr != null) return fromAttr;

    return null;
  }

  private final LabelName getLabelNameFromNameAttr(Scope scope) {
    return getLabelNameFromNameSpec(scope.getContext(), getAttributeValue(ATTR_NAME, scope), scope
        .getCurrentJournalRequest().getProject());
  }

  private final LabelName getLabelNameFromIdAttr(Scope scope) {
    // A missing or unparsable id becomes Long.MIN_VALUE, which then goes through the same validity
    // check.
    return getLabelNameFromId(scope.getContext(), NativeTypeConversion.stringToLong(getAttributeValue(ATTR_ID, scope),
        Long.MIN_VALUE));
  }
}
