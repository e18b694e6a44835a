/*
 * Forwards content and file change events to a DocumentTrackerUpdater, one search engine at a
 * time. Only engines that pass SearchConfig.SHOULD_TRACK_CHANGES_ENGINES_ONLY are handled. Each
 * handler resolves event targets through jreq, which init replaces with a draft-preview-mode
 * request, and creates a fresh updater for the call. When the first init event arrives, the engine
 * retries its pending document tracker changes.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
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

import java.util.function.Predicate;

/**
 * An application event listener that maintains search engine indexes.
 */
public final class SearchEventListener extends ForEachSearchEngineSimpleEventListener {
	
	public static final String CONFIG_SEARCH_ENGINE = "searchengine";

	@Override
	protected void init(Context context) {
		// super.init runs first because the jreq read on the next line must be in place.
		super.init(context);
		
		final var modjreq = jreq.copy();
		modjreq.setDraftPreviewMode(true);
		// Replaced only after draft preview mode is set, so every handler below resolves event
		// targets in that mode.
		this.jreq = modjreq;
	}
	
	@Override
	protected final Predicate<? super SearchEngine<?, ?>> getFilter() {
		return SearchConfig.SHOULD_TRACK_CHANGES_ENGINES_ONLY;
	}
	
	/**
	 * Handles an init event for a single engine, retrying pending document
	 * tracker changes on the first init.
	 * 
	 * @param event the init event
	 * @param searchEngine the engine
	 * @throws AuthenticationException if a required authentication check fails
	 */
	@Override
	protected void init(InitEvent event, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// Only an init request whose URL has the boolean property "first" triggers the retry.
		if (context.getUrl().getBooleanProperty("first")) {
			try {
				searchEngine.getSearchConnector().retryPending(context);
			} catch (AuthenticationException | SearchEngineDocumentTrackerModificationException ex) {
				// Retry failures are logged and swallowed, so the init event itself does not fail.
				Debug.logError(ex, "Failed to save document tracker changes");
			}
		}
	}
	
	@Override
	protected final void entryPosted(PostEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).add(e.getTarget(jreq));
	}
	
	@Override
	protected final void entryEdited(EditEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// The updater receives both the target and the exact entry as edited.
		getUpdater(searchEngine).update(e.getTarget(jreq), e.getExactEntry(jreq));
	}
	
	@Override
	protected final void entriesErased(EraseEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
        Debug.extsearch.println("SearchEventListener.entryErased ", e.getTargetId());
		getUpdater(searchEngine).erase(e.getTarget(jreq));
	}
	
	@Override
	protected final void entriesEmailed(EmailEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).email(e.getTarget(jreq));
	}
	
	@Override
	protected final void entriesReclassified(ReclassifyEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// Reclassification passes every reclassified entry from the event, not just a single
		// target.
		getUpdater(searchEngine).reclassify(e.getReclassifiedEntries(jreq));
	}
	
	@Override
	protected final void entriesPublished(PublishEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).publish(e.getPublishEntry(jreq));
	}
	
	@Override
	protected final void entriesUnpublished(UnpublishEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).unpublish(e.getUnpublishEntry(jreq));
	}
	
	@Override
	protected final void entriesLocked(LockEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// Lock and unlock events both call toggleLockedStatus with the target entries; the updater
		// is not told which direction applies.
		getUpdater(searchEngine).toggleLockedStatus(e.getTargetEntries(jreq));
	}
	
	@Override
	protected final void entriesUnlocked(UnlockEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).toggleLockedStatus(e.getTargetEntries(jreq));
	}
	
	@Override
	protected final void entriesHidden(HideEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).hide(e.getHideEntry(jreq));
	}
	
	@Override
	protected final void entriesShown(ShowEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).show(e.getShowEntry(jreq));
	}
	
	@Override
	protected final void fileCreated(FileCreateEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// File events pass paths rather than entries resolved through jreq.
		getUpdater(searchEngine).addFile(e.getPath());
	}
	
	@Override
	protected final void fileEdited(FileEditEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).updateFile(e.getPath());
	}

	@Override
	protected void fileMoved(FileMoveEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		// Both the source and the destination path are passed, so the updater can handle the old
		// and the new location.
		getUpdater(searchEngine).moveFile(e.getPath(), e.getDestinationPath());
	}

	@Override
	protected final void fileDeleted(FileDeleteEvent e, SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		getUpdater(searchEngine).deleteFile(e.getPath());
	}
	
	/**
	 * Creates a new updater for each event and engine; none is kept between calls. Every handler
	 * declares AuthenticationException because this call can throw it.
	 */
	private final DocumentTrackerUpdater getUpdater(SearchEngine<?, ?> searchEngine) throws AuthenticationException {
		return DocumentTrackerUpdater.createInstance(context, searchEngine);
	}

}
