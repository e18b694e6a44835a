/*
 * Forwards journal events to a set of CSV attachment data managers supplied by a subclass. Entry
 * post, edit and erase events and file edit, delete and move events each load their target with a
 * fresh single-entry-format journal request and skip erased entries. They then pass the entry,
 * plus the attachment for file events, to every manager whose wants check accepts it.
 * Initialization calls either init or reInit on each manager, depending on the stored "first"
 * flag, and load failures are logged as warnings rather than rethrown.
 */
package com.bralatix.csvattachmentdata.view.listener;

import com.bralatix.csvattachmentdata.CsvAttachmentDataManager;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.event.BeforeEraseEvent;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.EntryEvent;
import com.bralatix.sdk.event.FileDeleteEvent;
import com.bralatix.sdk.event.FileEditEvent;
import com.bralatix.sdk.event.FileEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.SingleEntryFormat;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class CsvAttachmentDataSynchronizer extends SimpleEventListener {

	@Override
	public final void init(InitEvent event) {
		
		// first initialization ?
		if (SimpleProperties.loadBoolean(context.getUrl(), "first", false)) {
			
			// allow sub classes to do stuff before the managers are initialized
			onBeforeFirstInit();

			// initialize each manager
			for (CsvAttachmentDataManager<?> manager : getManagers()) {
				manager.init();
			}
		} else {
			// otherwise re-initialize each manager
			for (CsvAttachmentDataManager<?> manager : getManagers()) {
				manager.reInit();
			}
		}
	}

	@Override
	public final void entryPosted(PostEvent event) {
		// Each handler passes a function that maps a manager to its bound method reference, so one
		// loading routine serves every event kind; the function is applied only to managers that
		// want the entry.
		loadAndHandleEntryTarget(event, manager -> manager::onEntryCreated);
	}

	@Override
	public final void entryEdited(EditEvent event) {
		loadAndHandleEntryTarget(event, manager -> manager::onEntryEdited);
	}

	@Override
	public final void entryAboutToBeErased(BeforeEraseEvent event) {
		loadAndHandleEntryTarget(event, manager -> manager::onEntryDeleted);
	}

	@Override
	public final void fileEdited(FileEditEvent event) {
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentEdited);
	}

	@Override
	public final void fileDeleted(FileDeleteEvent event) {
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentDeleted);
	}

	@Override
	public final void fileMove(FileMoveEvent event) {
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentDeleted);
	}

	protected abstract void onBeforeFirstInit();
	
	/**
	 * This is called again on every event and iterated each time, so the returned iterable must
	 * support repeated iteration.
	 */
	protected abstract Iterable<? extends CsvAttachmentDataManager<?>> getManagers();
	
	private final void loadAndHandleEntryTarget(
			EntryEvent event,
			Function<CsvAttachmentDataManager<?>, Consumer<Entry>> consumer) {
		
		CJournalRequest jrequest = getJournalRequestForLoad();

		try {
			Entry entry = event.tryToGetTarget(jrequest);
			// A null target, or one already erased, ends handling without notifying any manager.
			if (entry == null || entry.wasErased())
				return;

			// let each manager handle it if needed
			for (CsvAttachmentDataManager<?> manager : getManagers()) {
				if (manager.wants(entry))
					consumer.apply(manager).accept(entry);
			}
			
		} catch (AuthenticationException | JournalException e) {
			// Only these load failures are caught; exceptions thrown by a manager's handler
			// propagate to the caller.
			Debug.logWarning(e, getClass().getName() + " failed to load an entry");
		}
	}

	private final void loadAndHandleFileTarget(
			FileEvent event,
			Function<CsvAttachmentDataManager<?>, BiConsumer<Entry,Attachment>> consumer) {
		
		CJournalRequest jrequest = getJournalRequestForLoad();

		try {
			File file = event.tryToGetTarget(jrequest);
			// Targets that are plain files rather than attachments are ignored, and so is null,
			// since instanceof is false for null.
			if (!(file instanceof Attachment))
				return;
			Attachment attachment = (Attachment)file;
			
			// The same request loads the owning entry, so that load also uses the single-entry
			// format.
			Entry entry = attachment.getEntry(jrequest);
			if (entry == null || entry.wasErased())
				return;
			
			// let each manager handle it if needed
			for (CsvAttachmentDataManager<?> manager : getManagers()) {
				if (manager.wants(entry, attachment))
					consumer.apply(manager).accept(entry, attachment);
			}
			
		} catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
			Debug.logWarning(e, getClass().getName() + " failed to load an entry or attachment");
		}
	}

	private final CJournalRequest getJournalRequestForLoad() {
		// A new clean request is built for each event instead of being shared.
		JournalRequest jrequest = context.createCleanJournalRequest();
		jrequest.setEntryFormat(new SingleEntryFormat());
		return jrequest;
	}
}
