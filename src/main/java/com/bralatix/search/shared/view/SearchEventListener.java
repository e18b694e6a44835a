/*
 * Receives journal entry and file events, each paired with a search engine, and forwards the
 * change to a DocumentTrackerUpdater created for that engine. getFilter gives the predicate that
 * selects engines that track changes. The constructor switches the request to draft preview mode,
 * and every handler resolves its event targets through that request. On init with the "first" URL
 * flag, the engine's connector retries pending work.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.EmailEvent;
import com.bralatix.sdk.event.EraseEvent;
import com.bralatix.sdk.event.FileCreateEvent;
import com.bralatix.sdk.event.FileDeleteEvent;
import com.bralatix.sdk.event.FileEditEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.event.HideEvent;
import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.LockEvent;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.PublishEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.event.ShowEvent;
import com.bralatix.sdk.event.UnlockEvent;
import com.bralatix.sdk.event.UnpublishEvent;
import com.bralatix.sdk.search.DocumentTrackerUpdater;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Predicate;

public final class SearchEventListener extends ForEachSearchEngineSimpleEventListener {

  public static final String CONFIG_SEARCH_ENGINE = "searchengine";


  public SearchEventListener(ViewAssembly assembly) {
    super(assembly);
    // When the request is not already in draft preview mode, a modified copy replaces jreq and the
    // original request object is left unchanged. All later getTarget, getExactEntry and similar
    // calls resolve entries through this copy.
    if (!jreq.isDraftPreviewMode()) {
      JournalRequest modjreq = jreq.copy();
      modjreq.setDraftPreviewMode(true);
      jreq = modjreq;
    }
  }


  @Override
  protected final Predicate<? super SearchEngine> getFilter() {
    // The predicate handed back to the superclass for choosing engines.
    return SearchConfig.SHOULD_TRACK_CHANGES_ENGINES_ONLY;
  }

  
  @Override
  protected void init(InitEvent event, SearchEngine engine) throws AuthenticationException {
    // Retries only when the URL's "first" property is true. Failures are logged and swallowed so
    // init completes, and an AuthenticationException from retryPending is caught here instead of
    // propagating.
    if (context.getUrl().getBooleanProperty("first")) {
      try {
        engine.getSearchConnector().retryPending(context);
      } catch (AuthenticationException | SearchEngineDocumentTrackerModificationException e) {
        Debug.logError(e, "Failed to save document tracker changes");
      }
    }
  }


  @Override
  protected final void entryPosted(PostEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).add(e.getTarget(jreq));
  }


  @Override
  protected final void entryEdited(EditEvent e, SearchEngine engine) throws AuthenticationException {
    // The updater gets both the resolved target and the exact edited entry.
    getUpdater(engine).update(e.getTarget(jreq), e.getExactEntry(jreq));
  }


  @Override
  protected final void entriesErased(EraseEvent e, SearchEngine engine) throws AuthenticationException {
    // Logs the erased target id on the extsearch debug channel before handing the erase to the
    // updater.
    Debug.extsearch.println("SearchEventListener.entryErased ", e.getTargetId());
    getUpdater(engine).erase(e.getTarget(jreq));
  }


  @Override
  protected final void entriesEmailed(EmailEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).email(e.getTarget(jreq));
  }


  @Override
  protected final void entriesReclassified(ReclassifyEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).reclassify(e.getReclassifiedEntries(jreq));
  }


  @Override
  protected final void entriesPublished(PublishEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).publish(e.getPublishEntry(jreq));
  }


  @Override
  protected final void entriesUnpublished(UnpublishEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).unpublish(e.getUnpublishEntry(jreq));
  }


  @Override
  protected final void entriesLocked(LockEvent e, SearchEngine engine) throws AuthenticationException {
    // Lock and unlock make the same toggleLockedStatus call with the target entries, and no flag
    // says which one happened.
    getUpdater(engine).toggleLockedStatus(e.getTargetEntries(jreq));
  }


  @Override
  protected final void entriesUnlocked(UnlockEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).toggleLockedStatus(e.getTargetEntries(jreq));
  }


  @Override
  protected final void entriesHidden(HideEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).hide(e.getHideEntry(jreq));
  }


  @Override
  protected final void entriesShown(ShowEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).show(e.getShowEntry(jreq));
  }


  @Override
  protected final void fileCreated(FileCreateEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).addFile(e.getPath());
  }


  @Override
  protected final void fileEdited(FileEditEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).updateFile(e.getPath());
  }


  @Override
  protected void fileMoved(FileMoveEvent event, SearchEngine engine) throws AuthenticationException {
    // Passes both the source and destination paths so the updater can relate the old and new
    // locations.
    getUpdater(engine).moveFile(event.getPath(), event.getDestinationPath());
  }


  @Override
  protected final void fileDeleted(FileDeleteEvent e, SearchEngine engine) throws AuthenticationException {
    getUpdater(engine).deleteFile(e.getPath());
  }


  private final DocumentTrackerUpdater getUpdater(SearchEngine engine) throws AuthenticationException {
    // A new updater is created on each event call, and this class keeps none between calls.
    return DocumentTrackerUpdater.createInstance(context, engine);
  }
}
