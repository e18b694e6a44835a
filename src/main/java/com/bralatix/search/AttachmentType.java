/*
 * Maps attachment files and entry-share files to string document IDs of the attachment document
 * type, and maps those IDs back again. Static builders compose an ID from an entry's FQID, an
 * optional mode suffix, and either "@" plus an attachment number or "/" plus a share-relative
 * path. parseDocumentId reverses this into one of three AttachmentDocumentId objects: an
 * attachment, a share file, or an invalid marker carrying an error message. The public lookups
 * (URL, read check, containing entry, display name, project) each parse first and then dispatch to
 * that object. Loading goes through a journal request whose draft-preview flag is adjusted to
 * match the mode parsed from the ID.
 */
package com.bralatix.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentId;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Strings;

import tsi.sdk.TractionSecurityManager_;

/**
    Document type implementation for attachments.
 */
public final class AttachmentType extends AbstractFileType {

	//
	// Attachment-specific helper methods.
	//

	public static final Set<String> getSearchQueryTypes() {
		// The set holds a single query type, the same string "a" that every ID builder below
		// passes to getDocumentId.
		return ImmutableSet.of("a");
	}

	public static final String getSearchQueryTypesString() {
		// Joins the query types with commas; with the one-element set this yields just "a".
		return StringUtil.join(getSearchQueryTypes(), ',');
	}

	//
	// These generate document IDs in the attachment document ID syntax.
	//

	public static final AbstractFileType.FileDocumentId tryToGetAttachmentTypeDocumentIdForFilePath(String path) {
		// Inputs that fail the inherited path check return the INVALID marker before the prefix
		// test and substring steps are reached.
		if(!checkLooksLikePathQ(path)) {
			return AbstractFileType.FileDocumentId.INVALID;
		}
		if(!path.startsWith("/db/attachments/")) {
			return AbstractFileType.FileDocumentId.INVALID;
		}
		var remainder = new StringBuilder();
		// Parses the part after the attachments prefix into an ID; the call also fills remainder,
		// which the branches below inspect to choose between an attachment file and a share file.
		TractionId id = AbstractFileInternal.getTractionId(path.substring("/db/attachments/".length()), remainder);
		// Could not parse this into an ID.
		if(id == null) {
			return AbstractFileType.FileDocumentId.INVALID;
		}
		// Uses the original form of the ID, as the other builders here do, so path-derived IDs
		// match those built from Attachment objects.
		id = id.getOriginal();
		if(id.getType() == TractionId.ATTACHMENT) {
			// Nested files are not supported.
			if(!remainder.isEmpty() && remainder.indexOf("/") == -1) {
				// Always generate published document IDs from file paths.
				return new AbstractFileType.FileDocumentId(getDocumentId("a", id.getFqid() + "@" + id.getId()),
						attachmentType());
			} else {
				return AbstractFileType.FileDocumentId.INVALID;
			}
		} else if(id.getType() == TractionId.ENTRY) {
			// Only accept paths that lie within the share folder of the corresponding entry.
			if(path.startsWith(id.getShareURL(null))) {
				// The remainder is the path relative to the entry's share folder, and it becomes
				// the part after the slash in the ID.
				String shareRelativePath = remainder.toString();
				// Make sure the relative path starts with a "/".
				if(shareRelativePath.isEmpty() || shareRelativePath.charAt(0) != '/') {
					// Prefixing a slash gives the share form fqid/relative; e.g. remainder
					// "docs/a.txt" becomes "/docs/a.txt", and an empty remainder becomes a lone
					// "/".
					shareRelativePath = "/" + shareRelativePath;
				}
				return new AbstractFileType.FileDocumentId(getDocumentId("a", id.getFqid() + shareRelativePath),
						attachmentType());
			}
		}
		// Entry IDs whose path lies outside the share URL, and IDs of any other type, fall through
		// to INVALID.
		return AbstractFileType.FileDocumentId.INVALID;
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForNotification(Attachment attachment)
	{
		// Notification IDs use the search-index form, so a notification names the same ID that
		// indexing produced, with a draft suffix only when the attachment is a draft.
		return getAttachmentDocumentIdForSearchIndex(attachment, attachment.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForNotification(File file, TractionId owningEntryId)
	{
		// Same search-index form as above, with the draft state taken from the file itself.
		return getEntryShareDocumentIdForSearchIndex(file, owningEntryId, file.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForRequest(Attachment attachment)
	{
		// Takes the request mode from the attachment's own draft state.
		return getAttachmentDocumentIdForRequest(attachment, attachment.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForRequest(File file, TractionId owningEntryId)
	{
		return getEntryShareDocumentIdForRequest(file, owningEntryId, file.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForRequest(Attachment attachment,
			boolean requestDraftMode)
	{
		// Converts the draft flag to a request mode through RequestMode.getForSearch before
		// building the mode-suffixed ID.
		return getAttachmentDocumentIdForRequest(attachment,
				Document.RequestMode.getForSearch(requestDraftMode));
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForRequest(File file, TractionId owningEntry,
			boolean requestDraftMode)
	{
		return getEntryShareDocumentIdForRequest(file, owningEntry,
				Document.RequestMode.getForSearch(requestDraftMode));
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForRequest(Attachment attachment,
			Document.RequestMode mode)
	{
		var id = new StringBuilder(50);
		var attachmentId = attachment.getTractionId().getOriginal();
		id.append(attachmentId.getFqid());
		// A null mode defaults to published; unlike the search-index builders, which append a
		// suffix only for drafts, this builder always appends the mode's suffix.
		if(mode == null) {
			mode = Document.RequestMode.PUBLISHED;
		}
		id.append(mode.idSuffix());
		// The attachment number follows "@", which is what parseDocumentId uses to tell this form
		// from the share form.
		id.append("@").append(attachmentId.getId());
		return new AbstractFileType.FileDocumentId(getDocumentId("a", id.toString()),
				attachmentType());
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForRequest(File file, TractionId owningEntryId,
			Document.RequestMode mode)
	{
		// Strips the entry's share URL from the file path, case-sensitively, to get the relative
		// part; a path that does not start with that URL is kept whole.
		return getEntryShareDocumentIdForRequest(owningEntryId,
				Strings.CS.removeStart(file.getPath(), owningEntryId.getShareURL(null)),
				mode);
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForSearchIndex(Attachment attachment)
	{
		return getAttachmentDocumentIdForSearchIndex(attachment, attachment.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForSearchIndex(File file, TractionId owningEntryId)
	{
		return getEntryShareDocumentIdForSearchIndex(file, owningEntryId, file.isDraft());
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentIdForSearchIndex(Attachment attachment,
			boolean draftMode)
	{
		var id = new StringBuilder(50);
		var attachmentId = attachment.getTractionId().getOriginal();
		id.append(attachmentId.getFqid());
		// Only drafts get a suffix here, so a published attachment's ID is just the FQID, "@" and
		// its number.
		if(draftMode) {
			id.append(Document.RequestMode.DRAFT.idSuffix());
		}
		id.append("@").append(attachmentId.getId());
		return new AbstractFileType.FileDocumentId(getDocumentId("a", id.toString()),
				attachmentType());
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentIdForSearchIndex(File file, TractionId owningEntryId,
			boolean requestDraftMode)
	{
		// Same relative-path stripping as the request variant, then the private builder that adds
		// a suffix only for drafts.
		return getEntryShareDocumentId(owningEntryId,
				Strings.CS.removeStart(file.getPath(), owningEntryId.getShareURL(null)),
				requestDraftMode);
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentId(Attachment attachment)
	{
		var attachmentId = attachment.getTractionId().getOriginal();
		// Always builds the published form, whatever the attachment's own draft state.
		return getAttachmentDocumentId(attachmentId.getFqid(), attachmentId.getId(), false);
	}

	public static final AbstractFileType.FileDocumentId getAttachmentDocumentId(long fqid, int attachmentId, boolean requestDraftMode)
	{
		var id = new StringBuilder(50);
		// With requestDraftMode false the ID is FQID, "@" and number; true inserts the draft
		// suffix between the FQID and "@".
		id.append(fqid);
		if(requestDraftMode) {
			id.append(Document.RequestMode.DRAFT.idSuffix());
		}
		id.append("@").append(attachmentId);
		return new AbstractFileType.FileDocumentId(getDocumentId("a", id.toString()),
				attachmentType());
	}

	/*
		Return a new document ID that represents the same file as specified by the given input ID, but using the ID
		model that is canonical for this file document type.

		The result is null if the input ID was invalid, or could otherwise not be transformed.
	 */
	public static final AbstractFileType.FileDocumentId getCanonicalAttachmentId(String documentId)
	{
		// Because the ID is parsed first, the canonical ID is rebuilt from resolved parts,
		// dropping any draft or published suffix the input carried.
		var result = parseDocumentId(documentId);
		if(result instanceof AttachmentId attachmentResult) {
			var attachmentId = attachmentResult.getAttachmentId();
			return getAttachmentDocumentId(attachmentId.getFqid(), attachmentId.getId(), false);
		} else if(result instanceof EntryShareFileId entryShareResult) {
			return getEntryShareDocumentId(entryShareResult.getContainingEntryId(), entryShareResult.getRelativePath(),
					false);
		} else {
			// Invalid inputs yield null, since only the two valid forms can be rebuilt.
			return null;
		}
	}

	public static final AbstractFileType.FileDocumentId getEntryShareDocumentId(File file, TractionId owningEntryId)
	{
		// Draft state comes from the file, so unlike getCanonicalAttachmentId this can produce a
		// draft ID.
		return getEntryShareDocumentId(owningEntryId,
				Strings.CS.removeStart(file.getPath(), owningEntryId.getShareURL(null)),
				file.isDraft());
	}

	//
	// AttachmentId pattern matching function, which reverses the above process and extracts useful parts from the ID.
	//

	public static final TractionId getContainingEntryId(Context context, String documentId)
	{
		// Goes through the context-aware default method, so the result is null when the caller
		// cannot read the document, and for invalid IDs.
		return parseDocumentId(documentId).getContainingEntryId(context);
	}

	public static final TractionId getAttachmentId(Context context, String documentId)
	{
		// The context is not consulted: the attachment part is returned without a permission
		// check, and share or invalid IDs give null.
		return parseDocumentId(documentId).getAttachmentId();
	}

	public static final boolean checkReadQ(TractionSecurityManager_ security, String documentId)
	{
		// Invalid IDs always answer false.
		return parseDocumentId(documentId).checkReadQ(security);
	}

	public static final String getUrl(Context context, TractionUrlGenerator urlgen, String documentId)
	{
		// Attachment IDs check read access before building a URL, share IDs fall back to the
		// direct URL, and invalid IDs give null.
		return parseDocumentId(documentId).getUrl(context, urlgen);
	}

	public static final String getDirectUrl(Context context, TractionUrlGenerator urlgen, String documentId)
	{
		// Loads the document to ask for its direct URL, except for invalid IDs, which answer null
		// without loading.
		return parseDocumentId(documentId).getDirectUrl(context, urlgen);
	}

	//
	// Internal ID generation/processing
	//

	public interface AttachmentDocumentId extends DocumentId
	{

		/**
		 * Fixed to the attachment type for every implementation, including the invalid one.
		 */
		@Override
		default DocumentType getType() {
			// Valid IDs can only be generated for the attachment type.
			return DocumentType.attachmentType();
		}

		TractionId getContainingEntryId();

		/**
		 * Gates the raw containing entry on checkReadQ using the context's security manager, which
		 * must be a TractionSecurityManager_ for the cast to succeed.
		 */
		default TractionId getContainingEntryId(Context context) {
			final var security = (TractionSecurityManager_) context.getSecurityManager();
			if(checkReadQ(security)) {
				return getContainingEntryId();
			}
			return null;
		}

		TractionId getAttachmentId();

		boolean isShare();

		String getShareFilePath(Context context);

		File getDocument(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException;

		String getUrl(Context context, TractionUrlGenerator urlgen);

		default String getDirectUrl(Context context, TractionUrlGenerator urlgen) {
			try {
				// Uses a clean journal request from the context; any failure while loading or
				// building the URL is logged with the original ID and turned into null rather than
				// thrown.
				return getDocument(context.createCleanJournalRequest()).getDirectURL(urlgen);
			} catch(Exception e) {
				Debug.logWarning(Debug.sdk, e, "Can't get URL for " + getOriginalId());
				return null;
			}
		}

		boolean checkReadQ(TractionSecurityManager_ security);

		String getDisplayName(Context context);
	}

	/**
	 * Holds the parsed mode, the original ID string and the resolved TractionId; what id means
	 * differs by subclass: an attachment ID, an entry ID, or possibly null for invalid IDs.
	 */
	private static abstract class AbstractEntryScopedFileId implements AttachmentDocumentId {

		protected final Document.RequestMode mode;

		protected final String documentId;

		protected final TractionId id;

		protected AbstractEntryScopedFileId(Document.RequestMode mode, String documentId, TractionId id) {
			this.mode = mode;
			this.documentId = documentId;
			this.id = id;
		}

		@Override
		public final String getOriginalId() {
			return documentId;
		}

		@Override
		public boolean isValid() {
			// Valid by default; only the invalid subclass overrides this to false and supplies an
			// error message.
			return true;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		protected final CJournalRequest getCorrectedJournalRequest(CJournalRequest jrequest) {
			// Returns a copy only when the request's draft-preview flag disagrees with the mode,
			// so the caller's request object is not modified here; e.g. a DRAFT ID with a
			// non-preview request gets a copy with preview on. Any other mode passes the request
			// through unchanged.
			if(mode == Document.RequestMode.DRAFT) {
				if(jrequest.isDraftPreviewMode() == false) {
					JournalRequest jreq = jrequest.copy();
					jreq.setDraftPreviewMode(true);
					return jreq;
				}
			} else if(mode == Document.RequestMode.PUBLISHED) {
				if(jrequest.isDraftPreviewMode() == true) {
					JournalRequest jreq = jrequest.copy();
					jreq.setDraftPreviewMode(false);
					return jreq;
				}
			}
			return jrequest;
		}
	}

	private static final class AttachmentId extends AbstractEntryScopedFileId {

		private AttachmentId(Document.RequestMode mode, String documentId, TractionId attachmentId) {
			super(mode, documentId, attachmentId);
		}

		@Override
		public final TractionId getContainingEntryId() {
			// The entry is derived by removing the item part of the attachment ID.
			return id.removeItem();
		}

		@Override
		public final TractionId getAttachmentId() {
			return id;
		}

		@Override
		public final boolean isShare() {
			return false;
		}

		@Override
		public final String getShareFilePath(Context context) {
			return null;
		}

		@Override
		public final File getDocument(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException {
			// Loads through the journal with the request corrected to this ID's mode, so the load
			// follows the ID's mode rather than the caller's preview setting.
			return jrequest.getContext().getJournal().getAttachment(id, getCorrectedJournalRequest(jrequest));
		}

		@Override
		public final String getDisplayName(Context context) {
			final var security = (TractionSecurityManager_) context.getSecurityManager();
			if(checkReadQ(security)) {
				// Readers see the attachment name followed by the lowercased mode in parentheses;
				// others see only the raw document ID.
				final StringBuilder display = new StringBuilder(getAttachmentId().getName());
				display.append(" (");
				display.append(mode.toString().toLowerCase());
				display.append(")");
				return display.toString();
			} else {
				return documentId;
			}
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			final var security = (TractionSecurityManager_) context.getSecurityManager();
			if(checkReadQ(security)) {
				// Users without read access get null instead of a URL.
				return urlgen.attachment(getAttachmentId());
			} else {
				return null;
			}
		}

		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security)
		{
			// Attachment access follows read permission on the containing entry, tested in
			// permission moderation mode.
			return security.checkReadQ(getContainingEntryId(), PermissionsTestModerationMode.PERMISSION);
		}
	}

	private static final class EntryShareFileId extends AbstractEntryScopedFileId {

		/**
		 * The part of the ID after the first slash following the colon, kept exactly as written.
		 */
		private final String relativePath;

		/**
		 * Decoded share URL of the entry joined with relativePath; it is used both for loading and
		 * for the READ check.
		 */
		private final String fullPath;

		private EntryShareFileId(Document.RequestMode mode, String documentId, TractionId entryId, String relativePath,
				String fullPath) {
			super(mode, documentId, entryId);
			this.relativePath = relativePath;
			this.fullPath = fullPath;
		}

		@Override
		public final TractionId getContainingEntryId() {
			return id;
		}

		@Override
		public final TractionId getAttachmentId() {
			return null;
		}

		@Override
		public final boolean isShare() {
			return true;
		}

		@Override
		public final String getShareFilePath(Context context) {
			// Returns the entry's share folder URL, not this file's own path.
			return id.getShareURL(null);
		}

		@Override
		public final File getDocument(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException {
			// Loads by full path rather than by entry ID, again with the mode-corrected request.
			return jrequest.getContext().getJournal().getFile(fullPath, getCorrectedJournalRequest(jrequest));
		}

		@Override
		public final String getDisplayName(Context context) {
			final var security = (TractionSecurityManager_) context.getSecurityManager();
			if(checkReadQ(security)) {
				final StringBuilder display = new StringBuilder(id.getName());
				// For relative path "docs/a.txt" this reads as the entry name,
				// ":share:/docs/a.txt", then the lowercased mode in parentheses.
				display.append(":share:/").append(relativePath);
				display.append(" (");
				display.append(mode.toString().toLowerCase());
				display.append(")");
				return display.toString();
			} else {
				return documentId;
			}
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			// Delegates to the direct URL, which loads the file and returns null on any failure.
			return getDirectUrl(context, urlgen);
		}

		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security)
		{
			// Access is checked on the decoded full path with READ permission, not on the entry.
			return security.checkFileQ(fullPath, Permission.READ);
		}

		public final String getRelativePath()
		{
			return relativePath;
		}

		public final String getFullPath()
		{
			return fullPath;
		}

	}

	private static final class InvalidAttachmentId extends AbstractEntryScopedFileId {

		private final String errorMessage;

		/**
		 * Only getOriginalId and getDisplayName use the stored ID string; every other accessor
		 * below answers null or false, or throws, whatever mode and id were passed.
		 */
		private InvalidAttachmentId(Document.RequestMode mode, String documentId, TractionId id, String errorMessage) {
			super(mode, documentId, id);
			this.errorMessage = errorMessage;
		}

		@Override
		public final boolean isValid() {
			return false;
		}

		@Override
		public final File getDocument(CJournalRequest jrequest) throws DocumentLoadFailedException {
			// Loading an invalid ID throws with the parser's error message instead of returning
			// null.
			throw new UnrecognizedDocumentIdException(errorMessage);
		}

		@Override
		public final String getShareFilePath(Context context) {
			return null;
		}

		@Override
		public final String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public final TractionId getContainingEntryId() {
			return null;
		}

		@Override
		public final TractionId getAttachmentId() {
			return null;
		}

		@Override
		public final boolean isShare() {
			return false;
		}

		@Override
		public final String getDisplayName(Context context) {
			return documentId;
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			return null;
		}

		@Override
		public final String getDirectUrl(Context context, TractionUrlGenerator urlgen)
		{
			// Overrides the default so no journal request is created and no load is attempted.
			return null;
		}

		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security) {
			return false;
		}
	}

	public static final AttachmentDocumentId parseDocumentId(String documentId) {
		if(documentId == null) {
			// A null ID becomes an invalid object with a null ID string, so the static lookups
			// above can call methods on the result without a null check.
			return new InvalidAttachmentId(Document.RequestMode.PUBLISHED, null, null, "No document ID specified.");
		}

		// The colon separates the type prefix from the rest; everything the parser reads lies
		// after the first colon.
		final int colon = documentId.indexOf(':');
		if(colon == -1) {
			return new InvalidAttachmentId(Document.RequestMode.PUBLISHED, documentId, null,
					"The ID '" + documentId + "' is missing the document ID field delimiter."
			);
		}

		// The '@' is only searched after the colon, so an '@' in the type prefix is ignored. An
		// '@' after the colon selects the attachment form only when it comes before any '/'.
		final int firstSlash = documentId.indexOf('/', colon + 1);
		final int at = documentId.indexOf('@', colon + 1);
		// E.g. "a:123@4" takes this branch, while "a:123/x@y" does not, because its slash comes
		// first.
		if(at != -1 && (firstSlash == -1 || at < firstSlash)) {
			String fqidSpec = documentId.substring(colon + 1, at);
			String numSpec = documentId.substring(at + 1);
			// Check the mode - if the spec uses an FQID reference, a mode-suffix character is allowed.
			Document.RequestMode mode = Document.RequestMode.get(fqidSpec);
			// When RequestMode.get recognizes the spec, its last character is taken as the mode
			// suffix and dropped before the FQID is parsed; otherwise the whole spec is the FQID
			// and the mode is published.
			if(mode == null) {
				mode = Document.RequestMode.PUBLISHED;
			} else {
				fqidSpec = fqidSpec.substring(0, fqidSpec.length() - 1);
			}

			// It is an attachment reference. Entry has to resolve and attachment number has to be non-negative.
			final long fqid = NativeTypeConversion.string2long(fqidSpec, -1);
			// An unparseable FQID becomes -1 and is left to the entry lookup, whose validity
			// decides acceptance.
			final TractionId entryId = Engine.atoms.getEntryId(fqid);
			if(entryId.isValid() == false) {
				return new InvalidAttachmentId(mode, documentId, null,
						"The ID '" + documentId + "' could not be resolved as an attachment ID."
				);
			}

			final int num = NativeTypeConversion.string2int(numSpec, -1);
			final TractionId attachmentId = entryId.getAttachmentId(num);
			// An unparseable number defaults to -1, so it fails this test just like a negative
			// one; the invalid result keeps the derived attachment ID but resets the mode to
			// published.
			if(num >= 0) {
				return new AttachmentId(mode, documentId, attachmentId);
			} else {
				return new InvalidAttachmentId(Document.RequestMode.PUBLISHED, documentId, attachmentId,
						"The ID '" + documentId + "' refers to invalid attachment number " + num + ".");
			}
		} else {
			final int slash = documentId.indexOf('/', colon + 1);
			// Without a qualifying "@", a slash after the colon selects the share-file form; e.g.
			// "a:123/docs/a.txt" gives FQID 123 and relative path "docs/a.txt".
			if(slash != -1) {
				// It is a file reference. Entry folder/file has to resolve.
				String fqidSpec = documentId.substring(colon + 1, slash);
				// Check the mode - if the spec uses an FQID reference, a mode-suffix character is allowed.
				Document.RequestMode mode = Document.RequestMode.get(fqidSpec);
				if(mode == null) {
					mode = Document.RequestMode.PUBLISHED;
				} else {
					fqidSpec = fqidSpec.substring(0, fqidSpec.length() - 1);
				}

				final long fqid = NativeTypeConversion.string2long(fqidSpec, -1);
				// Unlike the attachment branch, an unparseable FQID is rejected here before any
				// lookup.
				if(fqid == -1) {
					return new InvalidAttachmentId(mode, documentId, null,
							"The ID '" + documentId + "' could not be resolved to an entry share folder."
					);
				}
				final TractionId entryId = Engine.atoms.getEntryId(fqid);
				if(entryId.isValid() == false) {
					return new InvalidAttachmentId(mode, documentId, null,
							"The ID '" + documentId + "' could not be resolved as an entry, attachment or share file ID."
					);
				}
				final String relativePath = documentId.substring(slash + 1);
				// The share URL is URL-decoded and the relative path is appended as written,
				// giving the form passed to the journal and to the file permission check.
				final String fullPath = UrlUtil.getUrlDecoded(entryId.getShareURL(null)) + relativePath;
				return new EntryShareFileId(mode, documentId, entryId, relativePath, fullPath);
			} else {
				// IDs with neither a qualifying "@" nor a slash after the colon are invalid.
				return new InvalidAttachmentId(Document.RequestMode.PUBLISHED, documentId, null,
						"The ID '" + documentId + "' could not be resolved as an attachment ID or entry share folder or file."
				);
			}
		}
	}

	/**
	 * Builds FQID, an optional draft suffix, "/" and the relative path; the parser takes
	 * everything after that slash as the relative path, so a relative path that begins with "/"
	 * keeps that slash when parsed back.
	 */
	private static final FileDocumentId getEntryShareDocumentId(TractionId containingEntryId, String relativePath,
			boolean requestDraftMode)
	{
		final long fqid = containingEntryId.getOriginal().getFqid();
		var id = new StringBuilder(50);
		id.append(fqid);
		if(requestDraftMode) {
			id.append(Document.RequestMode.DRAFT.idSuffix());
		}
		id.append('/').append(relativePath);
		return new AbstractFileType.FileDocumentId(getDocumentId("a", id.toString()),
				attachmentType());
	}

	private static final FileDocumentId getEntryShareDocumentIdForRequest(TractionId containingEntryId, String relativePath,
			Document.RequestMode mode)
	{
		// Same layout as above, but a null mode becomes published and the mode suffix is always
		// appended.
		final long fqid = containingEntryId.getOriginal().getFqid();
		var id = new StringBuilder(50);
		id.append(fqid);
		if(mode == null) {
			mode = Document.RequestMode.PUBLISHED;
		}
		id.append(mode.idSuffix());
		id.append('/').append(relativePath);
		return new AbstractFileType.FileDocumentId(getDocumentId("a", id.toString()),
				attachmentType());
	}

	//
	// Document type implementation
	//

	public AttachmentType(Configuration config) {
		super(config);
	}

	@Override
	public final AttachmentDocumentId getIdObject(String documentId) {
		// Returns the parsed object even for invalid IDs; callers test isValid rather than null.
		return parseDocumentId(documentId);
	}

	@Override
	public final File getDocument(CJournalRequest jrequest,
			String documentId) throws DocumentLoadFailedException, AuthenticationException {
		// Null arguments fail fast here instead of being parsed into an invalid ID.
		Objects.requireNonNull(jrequest, "journal request");
		Objects.requireNonNull(documentId, "document ID");
		return parseDocumentId(documentId).getDocument(jrequest);
	}

	@Override
	public final File getDocument(CJournalRequest jrequest,
			SearchResult<?> searchResult) throws DocumentLoadFailedException, AuthenticationException {
		Objects.requireNonNull(jrequest, "journal request");
		Objects.requireNonNull(searchResult, "document ID");
		AttachmentDocumentId parseResult = parseDocumentId(searchResult.getTractionDocumentId());
		// The ID is parsed only to choose between share-file and attachment loading; the load
		// itself uses the search result and the caller's request unchanged, so no mode correction
		// happens. Invalid IDs are not shares and go to attachment loading.
		if(parseResult.isShare()) {
			return jrequest.getContext().getJournal().getFile(searchResult, jrequest);
		} else {
			return jrequest.getContext().getJournal().getAttachment(searchResult, jrequest);
		}
	}

	@Override
	public String getDocumentDisplayName(Context context, String documentId) {
		// Falls back to the raw ID for invalid IDs and for callers lacking read access.
		return parseDocumentId(documentId).getDisplayName(context);
	}

	@Override
	public int getProjectId(String documentId) {
		// Uses the unchecked containing entry, so no permission is tested; invalid IDs have no
		// entry and yield -1.
		var containingEntryId = parseDocumentId(documentId).getContainingEntryId();
		if(containingEntryId != null) {
			return containingEntryId.getProject().getId();
		} else {
			return -1;
		}
	}

}
