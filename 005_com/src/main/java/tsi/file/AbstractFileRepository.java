package tsi.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.LocalFile;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.file.FileRefImpl;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Servlet;

import tsi.file.webdav.slide.SlideClientFile;
import tsi.file.webdav.slide.SlideContext;
import tsi.file.webdav.slide.SlideFileRef;
import tsi.sdk.Context_;

/**
 * The base class for File Repository implementations. It resolves file references
 * (WebDAV or regular), loads and saves entry attachments, and creates entry share
 * folders for new entries where the entry class asks for them.
 */
public abstract class AbstractFileRepository
		extends FileRepository {
	public static final FileRefImpl getFileRefImpl(final String URI, final Context_ Context)
			throws TractionRuntimeException {
		// Validate the parameters
		Objects.requireNonNull(Context, "Context");
		Objects.requireNonNull(URI, "URI");

		String uri = UrlUtil.stripServer(URI);
		if (!uri.startsWith("/")) throw new MessageException("The requested URI (" + uri +
				") is not valid (must start with /).");

		// Check whether it's a WebDAV file, or a regular file
		if (SlideContext.isSlideFile(uri))
			return SlideFileRef.getInstance(Context, uri); // WebDAV file ref
		return FileRef_.getInstance(Context, uri); // regular file ref
	}

	public static final FileRefImpl getFileRefImpl(final String URI,
			final Context_ Context, final Set<FilePermission> SpecialPermissions)
			throws TractionRuntimeException {
		// Validate the parameters
		Objects.requireNonNull(Context, "Context");
		Objects.requireNonNull(URI, "URI");
		Objects.requireNonNull(SpecialPermissions, "special permissions");

		String uri = UrlUtil.stripServer(URI);
		if (!uri.startsWith("/")) throw new MessageException("The requested URI (" + uri +
				") is not valid (must start with /).");

		// Check whether it's a WebDAV file, or a regular file
		if (SlideContext.isSlideFile(uri))
			return SlideFileRef.getInstance(Context, uri, SpecialPermissions); // WebDAV file ref
		return FileRef_.getInstance(Context, uri, SpecialPermissions); // regular file ref
	}

	private static final boolean shouldSaveNew(final TractionId CurrentEntryId,
			final TractionId OriginalEntryId) {
		// Returns whether we are saving a new entry (as opposed to an update to an existing
		// entry)
		if ((OriginalEntryId == null) || OriginalEntryId.equals(CurrentEntryId)) return true;
		return false;
	}

	private static final boolean shouldAutomaticallyCreateEntryShareFolder(
			final TractionId CurrentEntryId) {
		// A failed entry-info lookup is logged and treated as "do not create a share folder", so
		// saving still completes.
		try {
			// Retrieve the EntryInfo for this entry ID:
			return AbstractFileRepository.shouldAutomaticallyCreateEntryShareFolder(
					Engine.meta.getEntryInfo(CurrentEntryId.getFqid(), true));
		} catch (EntryOutOfRangeException e) {
			Debug.logError(e, "Failed to retrieve entry info for " + CurrentEntryId);
		}
		return false;
	}

	private static final boolean shouldAutomaticallyCreateEntryShareFolder(
			final EntryInfo<?, ?, ?, ?, ?, ?, ?> EntryInfo) {
		// Templates never get a share folder, whatever their entry class asks for.
		if (EntryInfo.isTemplate()) return false;
		if (EntryInfo.getEntryClass().shouldAutomaticallyCreateEntryShareFolder()) return true;
		return false;
	}

	private static final boolean createEntryShareFolder(final Context_ Context,
			final TractionId_ CurrentEntryId) {
		// The file ref is closed by try-with-resources; any failure is logged and reported as
		// false rather than thrown.
		try (FileRefImpl sharefileRef = AbstractFileRepository.getFileRefImpl(
				CurrentEntryId.getShareURL(null), Context);) {
			sharefileRef.mkdirs();
			return true;
		} catch (Exception e) {
			Debug.logError(e, "Failed to automatically create the entry share folder for " +
					CurrentEntryId);
		}
		return false;
	}

	@Override
	public boolean validateConfiguration(final Configuration Configuration,
			final PrintWriter Report) {
		return false;
	}

	@Override
	public Class<? extends Servlet> getServlet() {
		return null;
	}

	@Override
	public boolean isWebDAV() {
		return false;
	}

	@Override
	public final AttachmentInfo getAttachmentInfo(
			final Context AuthenticationContext, final TractionId AttachmentId)
			throws AuthenticationException,
			DocumentLoadFailedException {
		Objects.requireNonNull(AuthenticationContext, "Context");
		Objects.requireNonNull(AttachmentId, "attachment ID");

		final TractionId originalAttachmentId = AttachmentId.getOriginal();
		AttachmentInfo ret;
		// A preview ID is looked up in the preview tracker first; if that fails and the original
		// is the same entry, there is nothing persisted to fall back on.
		if (AttachmentId.isPreview()) {
			ret = PreviewTracker.getAttachmentInfo(AuthenticationContext,
					AttachmentId);
			if (ret != null) return ret;
			// Cannot find a preview attachment that matches the specified Id.
			if (originalAttachmentId.isSameEntry(AttachmentId))
				return null;// The Attachment ID is a preview ID of the current entry, and we cannot
			// find an attached file with this name.
		}
		final Context_ ctx = (Context_)AuthenticationContext;
		// Read permission on the original entry is checked before loading, and only type 2 IDs
		// (attachments) are accepted.
		ctx.security().checkReadX(originalAttachmentId, PermissionsTestModerationMode.PERMISSION);
		if (AttachmentId.getType() != 2)
			throw new IllegalArgumentException();
		ret = AbstractFileRepository.this.getAttachmentInfoImpl(ctx,
				(TractionId_)originalAttachmentId);
		return ret;
	}

	/**
	 * Retrieve an AttachmentInfo object that holds metadata for the specified Attachment ID, 
	 * or {@code null} if no such attachment exists.
	 * 
	 * @param Context The Context under which the attachment
	 * information will be retrieved.
	 * @param AttachmentId The ID of the attachment whose information
	 * will be retrieved.
	 * @return The AttachmentInfo object for the specified attachment. Can return {@code null}.
	 * @throws DocumentLoadFailedException Thrown if the attachment cannot be retrieved.
	 */
	protected abstract AttachmentInfo getAttachmentInfoImpl(Context_ Context, TractionId_ AttachmentId)
			throws DocumentLoadFailedException;

	@Override
	public final List<? extends AttachmentInfo> load(Entry Entry) {
		return ((AbstractEntry)Entry).getEntryInfo().getAttachmentInfos();
	}

	@Override
	public final List<FileData> load(NewEdit Edit) {
		final NewEdit_ newEditImpl = (NewEdit_)Edit;
		return newEditImpl.getUpdateEntryInfo().getAttachmentFileDatas(newEditImpl.getCtx());
	}

	@Override
	public final void save(final Context Ctx, final TractionId CurrentEntryId, 
			final TractionId OriginalEntryId, final List<FileData> NewAttachments) {
		// Attachments are saved only when present, but the share-folder step below still runs for
		// new entries with no attachments.
		if (!CollectionsUtil.isNullOrEmpty(NewAttachments))
			saveImpl((Context_)Ctx, (TractionId_)CurrentEntryId, (TractionId_)OriginalEntryId,
					NewAttachments);
		if (AbstractFileRepository.shouldSaveNew(CurrentEntryId, OriginalEntryId)) {
			if (AbstractFileRepository.shouldAutomaticallyCreateEntryShareFolder(CurrentEntryId))
				AbstractFileRepository.createEntryShareFolder((Context_)Ctx,
						(TractionId_)CurrentEntryId);
		}
	}

	private final void saveImpl(final Context_ Ctx, final TractionId_ CurrentEntryId, 
			final TractionId_ OriginalEntryId, final List<FileData> NewAttachments) {
		// Null entries are only logged here; they are still passed on to the save methods.
		for (FileData f : NewAttachments) {
			if (f == null)
				Debug.logWarning("null FileData object supplied as an attachment to be saved.");
		}
		if (shouldSaveNew(CurrentEntryId, OriginalEntryId))
			saveForNew(Ctx, CurrentEntryId, NewAttachments);
		else
			saveForEdit(Ctx, CurrentEntryId, OriginalEntryId, NewAttachments);
	}

	protected final void saveForNew(final Context_ Ctx, final TractionId_ CurrentEntryId, 
			final List<FileData> NewAttachments) {
		for (FileData f : NewAttachments) {
			saveAttachment(Ctx, CurrentEntryId.project(), CurrentEntryId.getEntry(), f);
		}
	}

	protected final void saveForEdit(final Context_ Ctx, final TractionId_ CurrentEntryId, 
			final TractionId_ OriginalEntryId, final List<FileData> NewAttachments) {
		final int orig = OriginalEntryId.getEntry();
		for (FileData f : NewAttachments) {
			if (f == null) continue;
			// Save the attachment itself unless it is already persisted
			if (!f.isReferenceToPersistedFile())
				saveAttachment(Ctx, CurrentEntryId.project(), orig, f);
			// Link the attachment to the edited entry
			saveAttachmentLink(CurrentEntryId, OriginalEntryId, f);
		}
	}

	/**
	 * Save an Attachment (stored as an uploaded FileData) on behalf of the provided 
	 * Context, for the specified entry.
	 * 
	 * @param Ctx The Context being used for the save.
	 * @param P The Project which owns the Entry that was modified, and to which the
	 * Attachment is being saved.
	 * @param Entry The number of the Entry to which the Attachment is being saved.
	 * @param f The upload FileData for the Attachment being saved.
	 */
	protected abstract void saveAttachment(Context_ Ctx, Project_ P, int Entry, FileData f);

	/**
	 * Update an attachment link originating from the specified entry for the provided
	 * FileData.
	 * 
	 * @param destEntryId The ID of the entry to which the attachment is
	 * attached.
	 * @param sourceEntryId The ID of the entry from which the attachment
	 * originated.
	 * @param attachmentFileData The FileData object that represents the attachment.
	 */
	protected abstract void saveAttachmentLink(TractionId_ destEntryId, TractionId_ sourceEntryId,
			FileData attachmentFileData);

	@Override
	public final File getFile(final CJournalRequest Request, final String URI, 
			final SearchResult<?> SearchResult, final boolean Join)
			throws AuthenticationException,
			DocumentLoadFailedException {
		Objects.requireNonNull(Request, "journal request");

		Context context = Request.getContext();
		String uri = URI;
		if (uri == null) {
			// The read check on a null file runs before the error is thrown, so an unauthenticated
			// caller gets an authentication failure instead.
			context.getSecurityManager().checkFileX(null, Permission.READ);
			throw new TractionRuntimeException("No file URI was specified.");
		}
		uri = UrlUtil.stripServer(uri);

		// Paths naming an attachment are served as attachments; all others go to the
		// non-attachment lookup.
		AttachmentInfo ai = getAttachmentInfo(context, uri);
		if (ai == null)
			// Not an attachment reference
			return getNonAttachmentFile(Request, uri, SearchResult, Join);
		// Is an attachment reference
		return getAttachment(Request, ai, null, SearchResult, Join);
	}

	@Override
	public final FileRef getFileRef(final Context AuthenticationContext, final String Path)
			throws AuthenticationException,
			MessageException {
		Objects.requireNonNull(AuthenticationContext, "Context");
		Objects.requireNonNull(Path, "URI");

		final Context_ Context = (Context_)AuthenticationContext;
		FileRef ret;
		String uri = UrlUtil.stripServer(Path);
		if (!uri.startsWith("/")) {
			throw new MessageException("The requested URI (" + uri +
					") is not valid (must start with /).");
		}
		if (SlideContext.isSlideFile(uri)) {
			ret = SlideFileRef.getWebdavFileRef(Context, uri);
		} else {
			ret = FileRef_.getFileRef(Context, uri);
		}
		return ret;
	}

	public final FileRef getFileRefWithSpecialPermissions(final Context AuthenticationContext, 
			final String Path, final Set<FilePermission> SpecialPermissions)
			throws AuthenticationException,
			MessageException {
		Objects.requireNonNull(AuthenticationContext, "Context");
		Objects.requireNonNull(Path, "URI");

		final Context_ Context = (Context_)AuthenticationContext;
		FileRef ret;
		String uri = UrlUtil.stripServer(Path);
		if (!uri.startsWith("/")) {
			throw new MessageException("The requested URI (" + uri +
					") is not valid (must start with /).");
		}
		if (SlideContext.isSlideFile(uri)) {
			ret = SlideFileRef.getWebdavFileRef(Context, uri, SpecialPermissions);
		} else {
			ret = FileRef_.getFileRef(Context, uri, SpecialPermissions);
		}
		return ret;
	}

	private final AttachmentInfo getAttachmentInfo(final Context Ctx, final String URI)
			throws DocumentLoadFailedException,
			AuthenticationException {
		final StringBuilder remainder = new StringBuilder();
		final TractionId id = AbstractFileInternal.getTractionIdFromFilePath(URI, remainder);
		if ((id != null) && (id.getType() == 2)) {
			// A path that ends in "/" with nothing after the entry ID names the entry's folder,
			// not an attachment.
			if (!remainder.isEmpty() || !URI.endsWith("/")) {
				// A trailing slash with nothing after it names no attachment, so the
				// attachment ID is ignored in that case.
				return getAttachmentInfo(Ctx, id);
			}
		}
		return null;
	}

	protected File getNonAttachmentFile(final CJournalRequest Request, final String URI, 
			final SearchResult<?> SearchResult, final boolean Join)
			throws AuthenticationException {
		final Context_ ctx = (Context_)Request.getContext();
		if (SlideContext.isSlideFile(URI)) {
			final Project P = AbstractFileInternal.getProjectFromFilePath(URI, null);
			final TractionId entryId = AbstractFileInternal.getEntryIdFromFilePath(URI);
			// For WebDAV files the draft preview mode of the request decides which version of the
			// entry's files is read.
			final boolean usePreviewVersion = Request.isDraftPreviewMode(P, entryId);
			return SlideClientFile.createInstance(ctx, URI, usePreviewVersion, 
					SearchResult, Join);
		} else {
			return LocalFile.createInstance(Request, URI, SearchResult, Join);
		}
	}
}
