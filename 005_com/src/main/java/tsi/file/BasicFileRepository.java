/*
 * Looks up attachment metadata and builds attachment objects for journal entries. Attachment data
 * is stored in per-entry attachment directories. getAttachmentInfoImpl tries the stored metadata
 * first, then the attachment list in the cached entry info, and throws if neither finds the id.
 * getAttachment first checks the preview tracker. It then goes through getUnwrappedAttachment,
 * which checks read permission on the owning entry and builds a LocalFileAttachment, and wraps the
 * result unless a subclass turns wrapping off. Saving hands the metadata and links to the
 * repository utility classes.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.Objects;

import tsi.sdk.Context_;

public class BasicFileRepository extends AbstractFileRepository {
	public static final String FILE_DATA_FILE_NAME = "filedata.txt";

	@Override
	protected AttachmentInfo getAttachmentInfoImpl(Context_ ctx, TractionId_ id) throws DocumentLoadFailedException {
		// A null result means no stored metadata exists for this id, so the cached entry info is
		// searched next.
		FileDataDotText fileData = FileRepositoryUtil.findAttachmentMetadata(id);
		if (fileData != null) {
			return new SimpleAttachmentInfo(id, fileData.getFilename());
		}

		// Fall back to the AttachmentInfo held in the cached entry info.
		try {
			// The iterator is raw, so each element is cast at the next step. The match is by
			// equals on the full attachment id.
			Iterator iterator = Engine.meta.getEntryInfo(id.getFqid(), true).getAttachmentInfos().iterator();
			while (iterator.hasNext()) {
				AttachmentInfo att = (AttachmentInfo) iterator.next();
				if (att.getTractionId().equals(id)) {
					Debug.file.println("Found AttachmentInfo for ", id, " in EntryInfo instead since ",
							FILE_DATA_FILE_NAME, " lookup failed");
					return att;
				}
			}
		} catch (EntryOutOfRangeException e) {
			// We'll swallow the error and indicate in the FileLoadFailedException that the attachment data could not be found.
			Debug.logWarning(Debug.file, e, "Failed to load EntryInfo for " + id + " to retrieve attachment info");
		}

		// Reached both when the entry info lists no matching attachment and when loading the entry
		// info failed.
		throw new FileLoadFailedException("The attachment " + id + " could not be located (no metadata could be loaded).");
	}

	@Override
	public final Attachment getAttachment(CJournalRequest jrequest, AttachmentInfo attachment, Entry entry,
			SearchResult<?> searchResult, boolean searchActive)
					throws AuthenticationException, DocumentLoadFailedException {
		Objects.requireNonNull(jrequest, "journal request");
		Objects.requireNonNull(attachment, "attachment info");
		final Context_ ctx = (Context_) jrequest.getContext();

		/* Check the preview tracker for a matching Attachment */
		final TractionId attId = attachment.getTractionId();
		// For a preview id, an attachment held by the preview tracker wins. If the tracker has
		// none and the id is its own original, null is returned without touching the repository.
		// Any other preview id falls through to a normal load.
		if (attId.isPreview()) {
			final Attachment previewAtt = PreviewTracker.getAttachment(ctx, attId);
			if (previewAtt != null) {
				return previewAtt;
			} else {
				if (attId.getOriginal().equals(attId)) {
					return null;
				}
			}
		}

		final Attachment unwrapped = getUnwrappedAttachment(jrequest, attachment, entry, searchResult, searchActive);
		// Subclasses can override requiresWrappedAttachment to get the bare LocalFileAttachment
		// back.
		if (requiresWrappedAttachment()) {
			return wrapAttachment(jrequest, unwrapped, searchResult, searchActive);
		} else {
			// If wrapping is not required, return the unwrapped attachment instead
			return unwrapped;
		}
	}

	@Override
	protected void saveAttachment(Context_ ctx, Project_ project, int entry, FileData cur) {
		// Try-with-resources closes the timer, so the save time is metered even when the save
		// throws.
		try (Resource runningTimer = Meter.sdkAttachmentSave.getTimer().start()) {
			BasicFileRepositoryUtil.saveAttachment(project, entry, FileDataDotText.createInstance(cur));
		}
	}

	@Override
	protected void saveAttachmentLink(TractionId_ entryId, TractionId_ originalId, FileData file) {
		// Records the link under the new entry using the file's number, the original entry number
		// and the filename.
		FileRepositoryUtil.saveAttachmentLink(entryId.project(), entryId.getEntry(), file.getNumber(),
				originalId.getEntry(), file.getFilename());
	}

	@Override
	public FileInfo getFileInfo(CJournalRequest context, FileData filedata)
			throws AuthenticationException, DocumentLoadFailedException {
		return FileDataDotText.createInstance(filedata).asFileInfo();
	}

	public final Attachment getUnwrappedAttachment(CJournalRequest jrequest, AttachmentInfo attachment, Entry entry,
			SearchResult<?> searchResult, boolean searchActive)
					throws AuthenticationException, DocumentLoadFailedException {
		// A null attachment returns null before any permission check is made.
		if (attachment == null) return null;
		final Context_ ctx = (Context_) jrequest.getContext();

		// Stripping the item from the attachment id gives the owning entry's id. That id is used
		// for both the permission check and the draft-preview test.
		TractionId parent = attachment.getTractionId().removeItem();

		// Check read permission on the owning entry.
		ctx.security().checkReadX(parent, PermissionsTestModerationMode.PERMISSION);
		// Draft preview mode is decided for the parent entry, not the attachment itself.
		return createAttachment(ctx, attachment, entry, jrequest.isDraftPreviewMode(null, parent),
				searchResult, searchActive);
	}

	protected Attachment wrapAttachment(CJournalRequest jrequest, Attachment ret, SearchResult<?> searchResult,
			boolean searchActive) {
		return new JournalOrFileDataAttachment(jrequest, ret, searchResult, searchActive);
	}

	protected boolean requiresWrappedAttachment() {
		return true;
	}

	/**
	 * Subclasses can override this to build a different Attachment type for the same inputs.
	 */
	protected Attachment createAttachment(Context_ ctx, AttachmentInfo attachment, Entry entry, boolean draftMode,
			SearchResult<?> searchResult, boolean searchActive) throws DocumentLoadFailedException {
		return new LocalFileAttachment(ctx, attachment, entry, draftMode, searchResult, searchActive);
	}

}
