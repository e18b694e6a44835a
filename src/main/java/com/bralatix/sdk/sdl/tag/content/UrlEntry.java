package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Condition which returns true if <code>tractionid</code> or <code>fqid</code>
 * request parameter (or else the URL's target id) refers to a valid entry which
 * can be loaded from storage. If true, the scope is modified for this single
 * entry and the type variable is set to <code>single</code> (see view template
 * variable specifications in view reference guide for details).
 */
public final class UrlEntry extends BooleanScopeTag {
    public UrlEntry(Configuration config) {
        super(config);
    }


  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final boolean isTrue(final Scope scope) {
    final TractionId entryId = getEntryId(scope);
    if (entryId == null || !entryId.isValid())
      return false;

    try {
      final List<TractionId> entriesDisplayed = new ArrayList<>();
      // Registered before loading so the single-entry scope records into this same list.
      Entries.setEntriesDisplayed(scope, entriesDisplayed);

      final JournalRequest jreq = getJournalRequest(scope);

      final Entry entry = scope.getContext().getJournal().getEntry(entryId, jreq);
      if (entry == null)
        return false;

      Entries.modifyScopeForSingleEntry(scope, entry, scope.getCurrentUrlGenerator(), entriesDisplayed);
      scope.setVariable("entries.type", "single");

      return true;
    } catch (JournalException | AuthenticationException e) {
      Debug.logError(e, "Failed to load the entry " + entryId);
      return false;
    }
  }

  private final TractionId getEntryId(final Scope scope) {
    final Context context = scope.getContext();
    final CTractionUrl url = context.getUrl();
    // tractionid takes priority; fqid is tried only when it is missing or invalid, and negative
    // fqid means absent.
    final TractionId id = context.getRapidSelector().parseTractionId(SimpleProperties.loadString(url, "tractionid", null));
    if (id != null && id.isValid())
      return id;

    final long fqid = SimpleProperties.loadLong(url, "fqid", -1L);
    if (fqid >= 0)
      return context.getSdkFactory().createTractionId(fqid);

    // Last resort is the URL's target id, which may be null or invalid; isTrue checks both.
    return scope.getContext().getUrl().getTargetId();
  }

  private final JournalRequest getJournalRequest(final Scope scope) {
    final StickyJournalRequestModifications mods = new Tag.TagAttributesStickyJournalRequestModifications(scope,
                                  "document", EntryFormat.class);
    return EntryTag.getNoChunkingTagAttributesJournalRequest(mods, scope, true);

  }
}
