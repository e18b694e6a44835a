/*
 * Contract for components that build per-entry data of type D from an entry's attachments, decide
 * which entries and attachments they handle, and react to lifecycle and change events.
 */
package com.bralatix.csvattachmentdata;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;

public interface CsvAttachmentDataManager<D> {

	boolean wants(Entry entry);
	
	boolean wants(Entry entry, Attachment attachment);

	void init();
	
	void reInit();
	
	void onEntryCreated(Entry entry);
	
	void onEntryEdited(Entry entry);
	
	void onEntryDeleted(Entry entry);
	
	void onAttachmentEdited(Entry entry, Attachment attachment);
	
	void onAttachmentDeleted(Entry entry, Attachment attachment);
	
	D getData(Entry entry);
	
}
