package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Entries variant that lists templates, reading them in draft preview mode and with defaults
 * suited to template listings.
 */
public final class Templates extends Entries {

  public Templates() {
  }

  @Override
  protected final EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq,
      CJournalRequest localJreq) {
    Context context = scope.getContext();

    // builder uses the unmodified localJreq
    SimpleEntrySet.Builder builder = SimpleEntrySet.builder(localJreq);

    localJreq = getModifiedJournalRequest(localJreq);

    // Draft preview is enabled only around the fetch; the finally block restores the previous mode
    // even if the fetch throws.
    boolean oldDraftPreviewMode = context.setDraftPreviewMode(true);
    try {
      builder.add(context.getJournal().getTemplates(localJreq, getCreatesEntryClass(scope)));
    } finally {
      context.setDraftPreviewMode(oldDraftPreviewMode);
    }

    return builder.build();
  }


  /*
   * TAG ATTRIBUTE METHODS These methods define defaults for Entries tag attributes for the Templates
   * tag.
   */

  // no type by default.
  @Override
  protected final String getType(Scope scope) {
    return null;
  }
  
  @Override
  protected final String getAuthorId(Scope scope) {
    return Objects.toString(super.getAuthorId(scope), null);
  }
  
  @Override
  protected final String getProj(Scope scope) {
    // With no project given, templates from all projects are included.
    return Objects.toString(super.getProj(scope), "*");
  }

  // all-inclusive slice, unless a date range is provided
  @Override
  protected final String getSlice(Scope scope) {
    // The "all" slice default applies only when neither a start nor an end date is given, so an
    // explicit date range still narrows the result.
    if (StringUtils.isBlank(getSdate(scope)) && StringUtils.isBlank(getEdate(scope))) {
      return Objects.toString(super.getSlice(scope), "all");
    }
    return super.getSlice(scope);
  }
  
  // entry body only by default.
  @Override
  protected final String getVolume(Scope scope) {
    return Objects.toString(super.getVolume(scope), String.valueOf('t'));
  }
  
  // last modified by default.
  @Override
  protected final String getCommentVolume(Scope scope) {
    return Objects.toString(super.getCommentVolume(scope), String.valueOf('h'));
  }

  // last modified by default.
  @Override
  protected final int getSort(Scope scope) {
    final int sortOrder = super.getSort(scope);
    if (sortOrder == -1) {
      // A sort of -1 means unset, so it is replaced by 3.
      return 3;
    } else {
      return sortOrder;
    }
  }
  
  // no search string by default, unless a find string is specified.
  @Override
  protected final String getSearch(Scope scope) {
    // Without a find string, a missing search becomes the empty string; with one, the inherited
    // search value is kept unchanged.
    if (StringUtils.isBlank(getFind(scope))) {
      return StringUtils.defaultString(super.getSearch(scope)); // default to empty string for search expression
    }
    return super.getSearch(scope);
  }
  
  /*
   * PRIVATE HELPERS
   */

  private final CJournalRequest getModifiedJournalRequest(CJournalRequest jrequest) {
    JournalRequest jreq = jrequest.copy();
    jreq.setDraftPreviewMode(true);
    return jreq;
  }

  private final EntryClass getCreatesEntryClass(Scope scope) {
    return ServerConfiguration.getInstance().getEntryClassFactory()
        .getEntryClass(getAttributeValue("entryClass", scope));
  }

}
