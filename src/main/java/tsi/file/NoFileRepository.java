/*
 * Gives a file repository that stores and returns nothing. Every save, link, info and attachment
 * call throws UnsupportedOperationException at once, so callers that reach it fail instead of
 * getting empty results. Only the constructor does work.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.search.SearchResult;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import tsi.sdk.Context_;

/**
 * FileRepository implementation that supports no operations; every method
 * throws {@link UnsupportedOperationException}.
 */
public final class NoFileRepository extends AbstractFileRepository
{
	public NoFileRepository(Configuration config)
	{
		// The configuration is only passed up to AbstractFileRepository; this class keeps no state
		// of its own.
		super(config);
	}

	@Override
	protected final void saveAttachment(Context_ ctx, Project_ proj, int itemIfEntry, FileData cur)
	{
		// Throws at once, so no attachment data is written anywhere.
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void saveAttachmentLink(TractionId_ toTract, TractionId_ from, FileData cur)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected final AttachmentInfo getAttachmentInfoImpl(Context_ context, TractionId_ fileId)
	{
		// Lookups fail the same way as saves, so no AttachmentInfo can come from this repository.
		throw new UnsupportedOperationException();
	}

	@Override
	public final Attachment getAttachment(CJournalRequest jrequest, AttachmentInfo info, Entry entry, SearchResult<?> searchResult, boolean searchActive)
		throws AuthenticationException
	{
		// No Attachment object is ever built, so none exists to load or serve.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see tsi.file.AbstractFileRepository#getFileInfo(com.bralatix.sdk.CJournalRequest, com.bralatix.sdk.file.FileData)
	 */
	@Override
	public final FileInfo getFileInfo(CJournalRequest jrequest, FileData filedata)
	{
		throw new UnsupportedOperationException();
	}
}
