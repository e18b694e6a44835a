package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Entry records that carry content, attachments and email headers.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ContentEntryRecord extends EntryRecord {
	public int entryType;
	/**
	 * Attachment number to hand out next.
	 */
	public int nextAttachmentNumber;
	public ArrayList<AttachmentField> attachments;
	public ArrayList<EmailHeaderField> emailHeaders;
	
	// Entry display date.
	public Date				displayDate;
	
	/**
	 * The custom entry type name to be displayed in Traction.
	 */
	public String customEntryType;
	
	/**
	 * Adds the headers found in {@code headerFields} to the end of {@code this.emailHeaders}, creating it if needed.
	 * If {@code headerFields} is {@code null}, returns immediately.
	 * @param headerFields an object containing zero or more structured headers to add.
	 */
	public void addEmailHeaders (Iterable<EmailHeaderField> headerFields) {
		if (headerFields == null)
			return;
		
		Iterator<EmailHeaderField> iter = headerFields.iterator();
		// An empty iterable leaves a null emailHeaders null instead of making an empty list.
		if (iter.hasNext()) {
			if (this.emailHeaders == null) this.emailHeaders = new ArrayList<EmailHeaderField>();
			
			// Appends in iteration order without removing duplicates.
			iter.forEachRemaining(this.emailHeaders::add);
		}
	}
}
