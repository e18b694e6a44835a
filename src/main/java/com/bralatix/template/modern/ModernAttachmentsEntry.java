/*
 * Gathers the attachments of every entry passed to it and prints them as one list sorted by
 * filename, instead of printing entries as they arrive. printEntry only collects each attachment
 * together with its source entry and bumps the inherited counters. printAfterEntries then sorts
 * the collected list, writes the attachment view with one row per attachment, and hands over to
 * the parent class. Calls to printEntry must therefore come before printAfterEntries, or their
 * attachments are left out.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Modern Attachment EntryPrinter
 * 
 * @deprecated No longer supported
 */
@Deprecated
public class ModernAttachmentsEntry extends ModernEntry {
	
	/**
	 * Holds the collected rows for the life of this printer; it is never cleared, so it grows with
	 * each printEntry call.
	 */
	private final ArrayList<AttachData> attachments = new ArrayList<AttachData>();

	public ModernAttachmentsEntry(ViewAssembly va) {
		super(va);
	}
	
	@Override
	public void printEntry(Entry msg) throws IOException {
		// The entry count rises once per entry and the item count once per attachment, so an entry
		// with three attachments adds 1 and 3.
		numentries++;
		
		AttachmentIterator iter = msg.getAttachments();
		while (iter.hasNext()) {
			AttachData data = new AttachData();
			data.attachment = iter.next();
			data.msg = msg;
			
			attachments.add(data);
			numitems++;
		}
	}
	
	@Override
	public void printAfterEntries() throws IOException {
		se.writeBeginAttachmentView(out);
		
		// sort in filename order
		attachments.sort(new AttachComparator());
		
		// Rows are ordered case-insensitively by filename, so readme.txt comes before Summary.pdf;
		// equal names keep their collection order because the list sort is stable.
		for(AttachData attachment : attachments) {
			printAttachment(attachment);
		}
		
		se.writeEndAttachmentsView(out);
		
		super.printAfterEntries();
	}
	
	/**
	 * Print a single attachment row
	 * 
	 * @param data The AttachData describing the attachment and its source
	 * @throws IOException If something goes wrong with the output
	 */
	final void printAttachment(AttachData data)
		throws IOException
	{
		Attachment attachment = data.attachment;
		Entry msg = data.msg;
		
		Icon icon = attachment.getIcon(
			context.getDefaultJournalRequest());
		
		se.writeBeginAttachmentRow(out);
					
		String attachurl = attachment.getDirectURL(urlgen);					
					
					
		// Without an icon, a separate no-icon cell is written instead.
		if (icon != null) {
			se.writeAttachmentIcon(out, attachurl, icon.getImageURL(urlgen),
				icon.getWidthHTML(), icon.getHeightHTML());
		}
		else {
			se.writeNoAttachmentIcon(out);
		}
		
		se.writeAfterAttachmentIconNoNumber(out, attachurl);
	
		
		se.writeAttachmentFilename(out, attachment.getFilename());  	
		se.writeAttachmentSize(out, attachment.getFormattedSize());       				
						
		if (attachment.getDescription() != null)
			se.writeAttachmentDesc(out, attachment.getDescription());
						      											
		// The source cell points back to the entry the attachment came from, using its title URL,
		// id and title text.
		se.writeAttachmentSource(out, msg.getTitleURL(urlgen),
			msg.getTractionId().toString(),
			msg.getTitleItem().getContent());
		      											
		se.writeEndAttachmentRow(out);
	}
}
