/*
 * A repository with no storage behind it: every operation shown here throws
 * UnsupportedOperationException, whether it saves an attachment or a link, looks up attachment
 * info, or builds an Attachment or FileInfo. It fits where a FileRepository object is required but
 * no attachment is ever read or written, so callers must not reach these methods on it.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.search.SearchResult;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import tsi.sdk.Context_;

/**
 * Dummy implementation of the {@link FileRepository}.
 *
 */
public final class NoFileRepository extends AbstractFileRepository {
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see FileRepository#saveAttachment
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected final void saveAttachment(final Context_  ctx, final Project_ project, final int itemId, final FileData cur) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void saveAttachmentLink(final TractionId_ docTid, final TractionId_ linkDocTid, final FileData fileData) {
		// Saving a link between documents is refused in the same way as saving an attachment.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected final AttachmentInfo getAttachmentInfoImpl(final Context_ context, final TractionId_ tractionId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see FileRepository#getAttachment
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public final Attachment getAttachment(final CJournalRequest jrequest, final AttachmentInfo ai,
			final Entry entry, final SearchResult<?> find, final boolean searchActive)
			throws AuthenticationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public final FileInfo getFileInfo(final CJournalRequest jrequest, final FileData filedata) {
		// Throws without looking at the request or the file data, so even null arguments get the
		// same exception.
		throw new UnsupportedOperationException();
	}

	
}
