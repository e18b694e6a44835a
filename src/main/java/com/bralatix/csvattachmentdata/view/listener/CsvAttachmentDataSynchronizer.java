/*
 * Event listener that routes platform events to a set of data managers supplied by the subclass.
 * On init it runs either first-time setup or reInit on every manager, depending on a stored flag.
 * Entry events load the target entry; file events load the attachment and its owning entry. Each
 * manager that wants them then gets the matching callback. Loading uses a fresh journal request
 * with a single-entry format, and load failures are logged and the event is dropped.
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
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.SingleEntryFormat;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class CsvAttachmentDataSynchronizer extends SimpleEventListener {

	public CsvAttachmentDataSynchronizer(ViewAssembly assembly) {
		super(assembly);
	}

	public final void init(InitEvent event) {
		// The "first" flag is read from properties at the listener context's URL and defaults to
		// false, so a missing setting takes the reInit path; onBeforeFirstInit runs before any
		// manager's init.
		if(SimpleProperties.loadBoolean(context.getUrl(), "first", false)) {
			onBeforeFirstInit();
			for(CsvAttachmentDataManager<?> manager : getManagers()) {
				manager.init();
			}
		} else {
			for(CsvAttachmentDataManager<?> manager : getManagers()) {
				manager.reInit();
			}
		}
	}
	
	public final void entryPosted(PostEvent event) {
		// The function binds the callback to each manager in turn; here every manager that wants
		// the posted entry gets onEntryCreated(entry).
		loadAndHandleEntryTarget(event, manager -> manager::onEntryCreated);
	}
	
	public final void entryEdited(EditEvent event) {
		loadAndHandleEntryTarget(event, manager -> manager::onEntryEdited);
	}
	
	public final void entryAboutToBeErased(BeforeEraseEvent event) {
		loadAndHandleEntryTarget(event, manager -> manager::onEntryDeleted);
	}
	 
	public final void fileEdited(FileEditEvent event) {
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentEdited);
	}
	
	public final void fileDeleted(FileDeleteEvent event) {
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentDeleted);
	}
	
	public final void fileMove(FileMoveEvent event) {
		// A moved attachment is reported to managers as deleted from its entry.
		loadAndHandleFileTarget(event, manager -> manager::onAttachmentDeleted);
	}
	
	protected abstract void onBeforeFirstInit();
	
	/**
	 * Called on every event and iterated afresh each time.
	 */
	protected abstract Iterable<? extends CsvAttachmentDataManager<?>> getManagers();
	
	private final void loadAndHandleEntryTarget(
			EntryEvent event, 
			Function<CsvAttachmentDataManager<?>,Consumer<Entry>> consumer) 
	{
		CJournalRequest jrequest = getJournalRequestForLoad();
		try {
			Entry entry = event.tryToGetTarget(jrequest);
			// A missing or already erased entry is ignored without a log message.
			if(entry == null || entry.wasErased()) return;
			for(CsvAttachmentDataManager<?> manager : getManagers()) {
				if(manager.wants(entry)) {
					consumer.apply(manager).accept(entry);	
				}
			}
		} catch(AuthenticationException | JournalException e) {
			Debug.logWarning(e, getClass().getName() + " failed to load an entry");
		}
	}
	
	private final void loadAndHandleFileTarget(
			FileEvent event, 
			Function<CsvAttachmentDataManager<?>,BiConsumer<Entry,Attachment>> consumer) 
	{
		CJournalRequest jrequest = getJournalRequestForLoad();
		try {
			File file = event.tryToGetTarget(jrequest);
			// Only attachments are handled; any other file is skipped.
			if(!(file instanceof Attachment)) return;
			Attachment attachment = (Attachment)file;
			Entry entry = attachment.getOwningEntry(jrequest);
			if(entry == null || entry.wasErased()) return;
			for(CsvAttachmentDataManager<?> manager : getManagers()) {
				// Unlike entry events, the two-argument wants is used, so the attachment's
				// extension also decides.
				if(manager.wants(entry, attachment)) {
					consumer.apply(manager).accept(entry, attachment);
				}
			}
		} catch(AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
			Debug.logWarning(e, getClass().getName() + " failed to load an entry or attachment");
		}
	}
	
	private final CJournalRequest getJournalRequestForLoad() {
		JournalRequest jrequest = context.createCleanJournalRequest();
		jrequest.setEntryFormat(new SingleEntryFormat());
		return jrequest;
	}

}
