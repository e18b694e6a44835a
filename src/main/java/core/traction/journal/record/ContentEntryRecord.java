/*
 * Adds entry-level data shared by content entries to EntryRecord: type codes, attachment metadata,
 * email headers and a display date, bound to XML by field.
 */
package core.traction.journal.record;

import com.tractionsoftware.commons.util.CollectionsUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ContentEntryRecord extends EntryRecord {
    public int entryType;
    public int nextAttachmentNumber;
    public ArrayList<AttachmentField> attachments;
    /**
     * Stays null until addEmailHeaders receives a non-empty collection.
     */
    public ArrayList<EmailHeaderField> emailHeaders;
    public Date displayDate;
    
    public String customEntryType;
    
    public void addEmailHeaders(Collection<EmailHeaderField> headerFields) {
        // Null or empty input is skipped, so no empty list is created just for it.
        if (!CollectionsUtil.isNullOrEmpty(headerFields)) {
            emailHeaders().addAll(headerFields);
        }
    }
    
    // Lazily creates the header list
    private final ArrayList<EmailHeaderField> emailHeaders() {
        if (emailHeaders == null) {
            emailHeaders = new ArrayList<>();
        }
        return emailHeaders;
    }
}
