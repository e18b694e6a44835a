package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.EntrySort;

import java.util.Comparator;

/**
 * An attachment is a unique file associated with an entry.
 * 
 */
@SDL(tag="attachment")
public interface Attachment extends File {

	/**
	 * Returns the parent entry of this attachment. 
	 * 
	 * @return the parent entry of this attachment
	 */
    @SDL(ignore=true)
    @Beta
    public Entry getOwningEntryIfAlreadyLoaded();
    
    /**
	 * Returns the parent entry of this attachment. 
	 * 
	 * @return the parent entry of this attachment
	 */
    @SDL(ignore=true)
    @Beta
    public Entry getOwningEntry();
    
    /**
     * Don't use this, better to use {@link File#getTractionId()}. Should eventually have a deprecation annotation
     * 
     */
	@Override
	public TractionId getTractionId();
    
    /**
     * Returns {@code attachment} for this type of entry.
     */
	@Override
    public default DocumentType getDocumentType() {
        return DocumentType.attachmentType();
    }
    
    /**
     * Returns attachment entry name.
     */
	@Override
    public default String getDocumentDisplayId() {
        // The display id is the name part of the id, not the full id.
        return getTractionId().getName();
    }
    
	/**
	 * Indicates true if the passed file is either 
	 * the same Attachment, or a version of the 
	 * same Attachment.
	 * 
	 * @param other
	 * @return Whether the passed file is this attachment 
	 * in its current or historic version
	 */
	@SDL(ignore=true)
	@Override
    public default boolean isVersionOfSameFile(final File other) {
        // Another attachment matches only when equal, so a version of this attachment is
        // recognised only from the historic side.
        if (other instanceof Attachment) {
            return equals(other);
        }
        // For a historic file the check is delegated back to that file with this as the argument;
        // if both sides delegate to each other the calls never end.
        if (other.isHistoric()) {
            return other.isVersionOfSameFile(this);
        }
        return false;
    }

	@Override
    @SDL(ignore=true)
    @Beta
    public UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult();
	
    /**
     * Overrides the {@link File#send} method to register this file as being
     * sent out. This causes the file to be included in the response to the
     * client.
     * 
     * @see com.bralatix.sdk.IncludeManager#registerFileInResponse
     */
	@Override
	@SDL(tag="send")
    public default void send() {
		// Sending does not stream anything here; it registers the file with the include manager so
		// it goes out with the response.
		getContext().getIncludeManager().registerFileInResponse(this);
    }
	
    @SDL(recurse=false)
    public default File getFile() {
    	// An attachment is its own file, so callers that unwrap a file get this same object back.
    	return this;
    }
    
    /**
     * Sorts Attachments by the Entry to which they belong in
     * newest-first order (i.e., reverse chronological order).  For more information,
     * see {@link EntrySort#NEWEST_FIRST_COMPARATOR}.
     */
    public final static Comparator<Attachment> COMPARATOR_ATTACHMENT_ENTRY_NEWEST_FIRST = Comparator.comparing(Attachment::getOwningEntry, EntrySort.NEWEST_FIRST_COMPARATOR);
}
