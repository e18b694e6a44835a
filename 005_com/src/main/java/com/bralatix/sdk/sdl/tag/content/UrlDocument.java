package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Condition which returns true if <code>docid</code> request parameter refers
 * to a valid document which can be loaded from storage. If true, the scope
 * is modified to use a journal iterator over this document and the type
 * variable is set to <code>extsearchresult</code> (see view template variable
 * specifications in view reference guide for details).
 *
 */
public final class UrlDocument extends BooleanScopeTag {
  private final static String ATTR_NAME_PARAM = "param";

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final boolean isTrue(final Scope scope) {
    // The param attribute names the URL parameter holding the document id, defaulting to docid.
    final String documentId = SimpleProperties.loadString(scope.getContext().getUrl(), getAttributeValue(ATTR_NAME_PARAM,
                                 scope, "docid"));
    if (StringUtils.isBlank(documentId))
      return false;

    try {
      // The displayed-entries list is registered on the scope before loading so
      // modifyScopeForDocument fills the same list.
      final List<TractionId> entriesDisplayed = new ArrayList<>();
      Entries.setEntriesDisplayed(scope, entriesDisplayed);

      final Document doc = scope.getContext().getJournal().getDocument(documentId, getJournalRequest(scope));
      if (doc == null)
        return false;

      Entries.modifyScopeForDocument(scope, doc, entriesDisplayed, true);
      scope.setVariable("entries.type", "extsearchresult");

      // Runs only after the scope is switched to the document, and only on success.
      UrlProxy.getOrSetSelectedEngine(this, scope);

      return true;
    } catch (AuthenticationException | DocumentLoadFailedException e) {
      Debug.logInfo(Debug.sdltag, e, "Failed to load the document with document ID " + documentId, scope);
      return false;
    }
  }

  private final CJournalRequest getJournalRequest(final Scope scope) {
    final StickyJournalRequestModifications mods = new Tag.TagAttributesStickyJournalRequestModifications(scope,
                                  "document", EntryFormat.class);

    // load the document with no chunking
    return EntryTag.getNoChunkingTagAttributesJournalRequest(mods, scope, true);
  }
}
