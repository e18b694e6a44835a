package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.EntrySort;

import java.util.Comparator;

@SDL(tag="attachment")
public interface Attachment extends File
{
	/**
	 * Comparator sorting Attachments by the creation date of their owning entry, newest first.
	 */
	Comparator<Attachment> COMPARATOR_ATTACHMENT_ENTRY_NEWEST_FIRST =
		Comparator.comparing( Attachment::getOwningEntry, EntrySort.CREATION_DATE_DESCENDING_ORDER );

	/**
	 * @return  The owning entry if it has already been loaded; possibly null
	 *
	 * @see  #getOwningEntry()
	 */
	@SDL(ignore=true)
	@Beta
	Entry getOwningEntryIfAlreadyLoaded();

	@SDL(ignore=true)
	@Beta
	Entry getOwningEntry();

	@Override
	TractionId getTractionId();

	@Override
	default DocumentType getDocumentType()
	{
		return DocumentType.attachmentType();
	}

	@Override
	default String getDocumentDisplayId()
	{
		return getTractionId().getName();
	}

	/**
	 * @return  True if the other file is this attachment, or if the other file is historic and considers this a
	 *          version of the same file; otherwise false
	 */
	@Override
	@SDL(ignore = true)
	default boolean isVersionOfSameFile( File other )
	{
		// Two attachments are the same file only if they are equal. Historic files are asked to
		// decide from their side, because this attachment cannot recognise their versions.
		if( other instanceof Attachment )
			return this.equals( other );
		else if( other.isHistoric() )
		{
			//	Let the historic version decide
			return other.isVersionOfSameFile( this );
		}
		else
			return false;
	}

	/**
	 * Gets the searchable version of the {@link Attachment} document.
	 *
	 * @return A UnifiedSearchResult for the file or a subclass of UnifiedSearchResult
	 */
	@Override
	@SDL(ignore = true)
	@Beta
	UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult();

	@Override
	@SDL(tag = "send")
	default void send()
	{
		// This registers the attachment with the context's include manager and writes nothing
		// directly.
		this.getContext().getIncludeManager().registerFileInResponse( this );
	}

	@SDL(recurse=false)
	default File getFile()
	{
		return this;
	}
}
