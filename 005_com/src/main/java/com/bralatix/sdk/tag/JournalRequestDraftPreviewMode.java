/*
 * Boolean tag that reports whether the current journal request is in draft preview mode. isTrue
 * resolves a project with getProject and passes it, with the entry id from getEntryId, to the
 * request's isDraftPreviewMode.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

public class JournalRequestDraftPreviewMode
        extends
        BooleanTag {
  public static final String ATTR_PROJ_NAME = "proj";
  public static final String ATTR_PROJ_ID = "id";
  public static final String ATTR_CURRENT = "current";

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isTrue(final Scope scope) {
    return scope.getCurrentJournalRequest()
        .isDraftPreviewMode(
            getProject(scope),
            getEntryId(scope));
  }

  /**
   * Resolution order: a true "current" attribute picks the request's own project; otherwise a
   * non-blank "proj" name that yields a valid project; otherwise the "id" attribute, parsed as -1
   * when absent or unparsable; null if that project is invalid too.
   */
  protected Project getProject(final Scope scope) {
    final String current = getAttributeValue(ATTR_CURRENT,
        scope);
    if (current != null
        && NativeTypeConversion.string2boolean(current, false)) {
      return scope.getCurrentJournalRequest().getProject();
    }
    final Context context = scope.getContext();
    String temp;
    temp = getAttributeValue(ATTR_PROJ_NAME,
        scope);
    if (StringUtils.isNotBlank(temp)) {
      final Project proj = context.getSdkFactory().createProject(context,
          temp);
      if (proj.isValid()) {
        return proj;
      }
    }
    final int id = NativeTypeConversion.stringToInt(getAttributeValue(
        ATTR_PROJ_ID, scope), -1);
    final Project proj = context.getSdkFactory().createProject(context, id);
    if (proj.isValid()) {
      return proj;
    } else {
      return null;
    }
  }

  /**
   * Returns null here; because it is protected and not final, a subclass can override it to supply
   * a specific entry.
   */
  protected TractionId getEntryId(@SuppressWarnings("unused") final Scope scope) {
    return null;
  }
}
