/*
 * Resolves a label name from tag attributes for AbstractLabelNameTag. The "name" attribute is
 * looked up within the journal request's project first, then the "id" attribute. The
 * package-visible static helpers return only valid label names and null otherwise.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

public final class LabelNameTag
    extends
    AbstractLabelNameTag {

  public static final String ATTR_NAME = "name";
  public static final String ATTR_ID = "id";

  static final LabelName getLabelNameFromNameSpec(final Context context,
                                                  final String labelNameSpec,
                                                  final Project project) {
    if (labelNameSpec == null) {
      return null;
    }

    // labelNameSpec may have a colon-prefix - if so get rid of it
    String spec;
    // A leading colon is stripped, so ":urgent" and "urgent" resolve the same way; a bare ":"
    // returns null.
    if (labelNameSpec.charAt(0) == ':') {
      if (labelNameSpec.length() == 1) {
        return null;
      }
      spec = labelNameSpec.substring(1);
    } else {
      spec = labelNameSpec;
    }

    final LabelName labelName = context.getSdkFactory()
        .createLabelName(
            context,
            project,
            spec);
    return validLabelNameOrNull(labelName);
  }

  static final LabelName getLabelNameFromId(final Context context,
                                            final long labelNameId) {
    final LabelName labelName = context.getSdkFactory().createLabelName(context,
        labelNameId);
    return validLabelNameOrNull(labelName);
  }

  /**
   * Expects a non-null label name and maps an invalid one to null, so callers test a single
   * condition.
   */
  static final LabelName validLabelNameOrNull(final LabelName labelName) {
    if (labelName.isValid()) {
      return labelName;
    }
    return null;
  }

  @Override
  protected final LabelName getLabelName(final Scope scope) {
    return getLabelNameFromAttributes(scope);
  }

  /**
   * Name wins over id; the id is tried only when the name attribute is absent or does not resolve.
   */
  private final LabelName getLabelNameFromAttributes(final Scope scope) {
    // first try by name
    LabelName fromAttr = getLabelNameFromNameAttr(scope);
    if (fromAttr != null) {
      return fromAttr;
    }

    // next, by id
    fromAttr = getLabelNameFromIdAttr(scope);
    if (fromAttr != null) {
      return fromAttr;
    }

    return null;
  }

  private final LabelName getLabelNameFromNameAttr(final Scope scope) {
    return getLabelNameFromNameSpec(scope.getContext(),
        getAttributeValue(ATTR_NAME,
            scope),
        scope.getCurrentJournalRequest()
            .getProject());
  }

  private final LabelName getLabelNameFromIdAttr(final Scope scope) {
    // A missing or unparsable id is passed on as Long.MIN_VALUE. The result is null unless the
    // factory returns a valid label name for that value.
    return getLabelNameFromId(scope.getContext(),
        NativeTypeConversion.stringToLong(getAttributeValue(ATTR_ID,
            scope),
            Long.MIN_VALUE));
  }
}
