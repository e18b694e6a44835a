/*
 * Maps attachments and entry-share files to string document IDs and back, so the search layer can
 * load, name, link and permission-check them. The static builders write an entry's fqid, an
 * optional request-mode marker, and then either "@" plus an attachment number or "/" plus a
 * share-relative path, and pass that text to getDocumentId with the query type "a". The lookup
 * methods run parseDocumentId on the ID string. It returns an attachment, share-file or invalid
 * DocumentIdParseResult, and the lookup then delegates to that result. The ID is parsed again on
 * every call, and the class keeps no fields of its own.
 */
package com.bralatix.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
import com.bralatix.sdk.search.Document.RequestMode;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.TractionSecurityManager_;

/**
 * Document type for files addressed by ID: the public statics build IDs from attachments or share
 * files, and the overrides at the end turn an ID string back into a loadable document, a display
 * name or a project.
 */
public final class AttachmentType
extends AbstractFileType
{
	//
	// parsing of the embedded TractionId
	//
	
	private static interface DocumentIdParseResult
	{
		//
		// ID info
		//
		
		String getDocumentId();
		
		/**
		 * Only the invalid-ID result answers false; the attachment and share results inherit true.
		 */
		boolean isValid();
		
		/**
		 * Returns the owning entry with no permission check; getProjectId uses this raw form,
		 * while the Context overload below filters it through checkReadQ.
		 */
		TractionId getContainingEntryId();
		
		/**
		 * Casts the context's security manager, so the context must carry a
		 * TractionSecurityManager_; an unreadable file yields null rather than the entry.
		 */
		default TractionId getContainingEntryId(final Context context)
		{
			final TractionSecurityManager_ security = ( TractionSecurityManager_ ) context.getSecurityManager();
			if ( checkReadQ ( security ) ) {
				return getContainingEntryId();
			}
			return null;
		}
		
		/**
		 * The attachment's own ID for attachment results; share and invalid results return null.
		 */
		TractionId getAttachmentId();
		
		boolean isShare(); // true -> share file. getAttachmentId is null
		
		//
		// document fetching
		//
		
		File getDocument ( final CJournalRequest jrequest, final SearchResult<?> searchResult )
		throws AuthenticationException, DocumentLoadFailedException;
		
		/**
		 * Share results fall back to getDirectUrl, attachment results build a link only when
		 * readable, and invalid results return null.
		 */
		String getUrl ( final Context context, final TractionUrlGenerator urlgen );
		
		/**
		 * Loads the file through a fresh journal request with no search result only to ask it for
		 * its direct URL; any exception, including an access or load failure, is logged against
		 * the document ID and becomes null.
		 */
		default String getDirectUrl (final Context context, final TractionUrlGenerator urlgen )
		{
			try {
				return getDocument( context.createCleanJournalRequest(), null ).getDirectURL ( urlgen );
			}
			catch ( final Exception x ) {
				Debug.logWarning(Debug.sdk, x, "Can't get URL for "+getDocumentId());
				return null;
			}
		}
		
		/**
		 * The rule differs per kind: attachments test read access on the containing entry, share
		 * files test READ on the full share path, and invalid IDs always fail.
		 */
		boolean checkReadQ ( final TractionSecurityManager_ security );
		
		//
		// user-facing strings
		//
		
		String getDisplayName ( final Context context );
	}
	
	/**
	 * Holds the state shared by the three parse results and the draft/published correction of
	 * journal requests; what id refers to depends on the subclass.
	 */
	private static abstract class AbstractEntryScopedFileIdParseResult
	implements DocumentIdParseResult
	{
		/**
		 * Mode decoded from the ID's marker, or PUBLISHED when none was recognized; it sets both
		 * the draft-preview flag used for loading and the label in display names.
		 */
		protected final RequestMode mode;
		/**
		 * The raw ID as parsed, shown as the display name whenever the file may not be read.
		 */
		protected final String documentId;
		/**
		 * Attachment ID for attachment results, owning entry ID for share results, and null or the
		 * rejected attachment ID for invalid ones.
		 */
		protected final TractionId id;
		
		protected AbstractEntryScopedFileIdParseResult ( final RequestMode mode, final String documentId, final TractionId id )
		{
			this.mode = mode;
			this.documentId = documentId;
			this.id = id;
		}
		
		@Override
		public final String getDocumentId()
		{
			return this.documentId;
		}
		
		@Override
		public boolean isValid()
		{
			return true;
		}
		
		/**
		 * Makes the request's draft-preview flag agree with the ID's mode, so a draft ID loads the
		 * draft and a published ID the published copy, whatever the caller asked for. The flag is
		 * set on the request returned by copy(), not on jrequest; when the flag already agrees, or
		 * the mode is neither DRAFT nor PUBLISHED, jrequest is returned unchanged.
		 */
		protected final CJournalRequest getCorrectedJournalRequest ( final CJournalRequest jrequest )
		{
			if ( this.mode == RequestMode.DRAFT ) {
				if ( !jrequest.isDraftPreviewMode() ) {
					final JournalRequest jreq = jrequest.copy();
					jreq.setDraftPreviewMode ( true );
					return jreq;
				}
			}
			else if ( this.mode == RequestMode.PUBLISHED ) {
				if ( jrequest.isDraftPreviewMode() ) {
					final JournalRequest jreq = jrequest.copy();
					jreq.setDraftPreviewMode ( false );
					return jreq;
				}
			}
			return jrequest;
		}
	}
	
	private static final class AttachmentIdParseResult
	extends AbstractEntryScopedFileIdParseResult
	{
		private AttachmentIdParseResult ( final RequestMode mode, final String documentId, final TractionId attachmentId )
		{
			super ( mode, documentId, attachmentId );
		}
		
		@Override
		public final TractionId getContainingEntryId()
		{
			// Gets the owning entry by dropping the item part of the attachment ID; the read check
			// is made against this entry.
			return this.id.removeItem();
		}
		
		@Override
		public final TractionId getAttachmentId()
		{
			return this.id;
		}
		
		@Override
		public final boolean isShare()
		{
			return false;
		}
		
		@Override
		public final File getDocument ( final CJournalRequest jrequest, final SearchResult<?> result )
		throws AuthenticationException, DocumentLoadFailedException
		{
			// Loads through the context's journal with the mode-corrected request; the search
			// result is passed straight on.
			return jrequest.getContext().getJournal().getAttachment ( this.id, getCorrectedJournalRequest ( jrequest ), result );
		}
		
		@Override
		public final String getDisplayName ( final Context context )
		{
			// When readable, shows the attachment name plus the lowercased mode: report.pdf with a
			// mode printing as DRAFT gives "report.pdf (draft)". Otherwise only the raw document
			// ID is shown, so the name is not exposed.
			final TractionSecurityManager_ security = ( TractionSecurityManager_ ) context.getSecurityManager();
			if ( checkReadQ ( security ) ) {
				final StringBuilder display = new StringBuilder ( getAttachmentId().getName() );
				display.append ( " (" );
				display.append ( this.mode.toString().toLowerCase() );
				display.append ( ")" );
				return display.toString();
			}
			else {
				return this.documentId;
			}
		}

		@Override
		public final String getUrl ( final Context context, final TractionUrlGenerator urlgen )
		{
			// No URL is handed out for an attachment the caller cannot read.
			final TractionSecurityManager_ security = ( TractionSecurityManager_ ) context.getSecurityManager();
			if ( checkReadQ ( security ) ) {
				return urlgen.attachment ( getAttachmentId() );
			}
			else {
				return null;
			}
		}

		@Override
		public final boolean checkReadQ ( final TractionSecurityManager_ security )
		{
			// Read access is judged on the containing entry, not on the attachment itself, using
			// the PERMISSION moderation test mode.
			return security.checkReadQ ( getContainingEntryId(), PermissionsTestModerationMode.PERMISSION );
		}
	}

	/**
	 * Result for IDs of the form fqid[marker]/relative-path, naming a file inside an entry's share
	 * folder; it carries no attachment ID.
	 */
	private static final class EntryShareFileIdParseResult
	extends AbstractEntryScopedFileIdParseResult
	{
		/**
		 * Text after the slash that follows the fqid, kept as written in the ID; used in display
		 * names and to rebuild canonical IDs.
		 */
		private final String relativePath;
		
		/**
		 * URL-decoded share URL of the entry followed by relativePath; file loading and the READ
		 * check both use this path.
		 */
		private final String fullPath;

		private EntryShareFileIdParseResult ( final RequestMode mode, final String documentId, final TractionId entryId, final String relativePath, final String fullPath )
		{
			super ( mode, documentId, entryId );
			this.relativePath = relativePath;
			this.fullPath = fullPath;
		}
		
		@Override
		public final TractionId getContainingEntryId()
		{
			return this.id;
		}
		
		@Override
		public final TractionId getAttachmentId()
		{
			return null;
		}
		
		@Override
		public final boolean isShare()
		{
			return true;
		}
		
		@Override
		public final File getDocument ( final CJournalRequest jrequest, final SearchResult<?> result )
		throws AuthenticationException, DocumentLoadFailedException
		{
			// Fetched by path rather than by ID, through the journal's getFile with the
			// mode-corrected request.
			return jrequest.getContext().getJournal().getFile ( this.fullPath, getCorrectedJournalRequest ( jrequest ), result );
		}
		
		@Override
		public final String getDisplayName ( final Context context )
		{
			final TractionSecurityManager_ security = ( TractionSecurityManager_ ) context.getSecurityManager();
			if ( checkReadQ ( security ) ) {
				// Entry name Plans, relative path docs/a.txt and a mode printing as PUBLISHED give
				// "Plans:share:/docs/a.txt (published)"; unreadable files show the raw ID instead.
				final StringBuilder display = new StringBuilder ( this.id.getName() );
				display.append ( ":share:/" ).append ( this.relativePath );
				display.append ( " (" );
				display.append ( this.mode.toString().toLowerCase() );
				display.append ( ")" );
				return display.toString();
			}
			else {
				return this.documentId;
			}
		}

		@Override
		public final String getUrl ( final Context context, final TractionUrlGenerator urlgen )
		{
			// Uses the loaded file's direct URL, so each call loads the document, and any failure
			// while loading gives null.
			return getDirectUrl ( context, urlgen );
		}

		@Override
		public final boolean checkReadQ ( final TractionSecurityManager_ security )
		{
			// Checked against the full path, so access follows file permissions on the share path
			// rather than the entry read rule used for attachments.
			return security.checkFileQ ( this.fullPath, Permission.READ );
		}
		
		/**
		 * Used by getCanonicalAttachmentId to rebuild the ID without a mode marker.
		 */
		public final String getRelativePath()
		{
			return this.relativePath;
		}
		
		public final String getFullPath()
		{
			return this.fullPath;
		}
	}
	
	/**
	 * Result for text that does not parse or resolve; each query answers null or false, and
	 * loading throws with the stored message.
	 */
	private static final class InvalidDocumentIdParseResult
	extends AbstractEntryScopedFileIdParseResult
	{
		/**
		 * Reason parsing failed; it reaches callers only through the exception from getDocument.
		 */
		private final String errorMessage;
		
		private InvalidDocumentIdParseResult ( final RequestMode mode, final String documentId, final TractionId id, final String errorMessage )
		{
			super ( mode, documentId, id );
			this.errorMessage = errorMessage;
		}
		
		@Override
		public final File getDocument ( final CJournalRequest jrequest, final SearchResult<?> searchResult )
		throws AuthenticationException, DocumentLoadFailedException
		{
			// Throws rather than returning null, so callers of getDocument learn why the ID was
			// rejected.
			throw new UnrecognizedDocumentIdException ( this.errorMessage );
		}
		
		@Override
		public final boolean isValid()
		{
			return false;
		}
		
		@Override
		public final TractionId getContainingEntryId()
		{
			return null;
		}
		
		@Override
		public final TractionId getAttachmentId()
		{
			return null;
		}
		
		@Override
		public final boolean isShare()
		{
			return false;
		}
		
		@Override
		public final String getDisplayName ( final Context context )
		{
			// Has no resolved name to offer, so it echoes the raw ID, which is null when the ID
			// was null.
			return this.documentId;
		}
		
		@Override
		public final String getUrl ( final Context context, final TractionUrlGenerator urlgen )
		{
			return null;
		}
		
		@Override
		public final String getDirectUrl ( final Context context, final TractionUrlGenerator urlgen )
		{
			// Overrides the default so that no document load is tried for an ID already known to
			// be bad.
			return null;
		}
		
		@Override
		public final boolean checkReadQ ( final TractionSecurityManager_ security )
		{
			return false;
		}
	}
	
	/**
	 * The single search query type "a", which every ID built here is given through getDocumentId.
	 */
	public static final Set<String> getSearchQueryTypes()
	{
		return ImmutableSet.of ( "a" );
	}
	
	public static final String getSearchQueryTypesString()
	{
		// With the one type, this yields "a".
		return StringUtil.join ( getSearchQueryTypes(), ',' );
	}
	
	/**
	 * Turns a storage path under /db/attachments/ into a document ID, or INVALID. The helper reads
	 * an ID from the rest of the path and appends to remainder whatever it leaves. Type 2 gives
	 * fqid@id with no mode marker, type 0 gives a share ID, and any other type is INVALID.
	 */
	public static final FileDocumentId tryToGetAttachmentTypeDocumentIdForFilePath ( final String path )
	{
		if ( !checkLooksLikePathQ ( path ) ) {
			return FileDocumentId.INVALID;
		}
		if ( !path.startsWith ( "/db/attachments/" ) ) {
			return FileDocumentId.INVALID;
		}
		final StringBuilder remainder = new StringBuilder();
		TractionId id = AbstractFileInternal.getTractionId ( path.substring ( "/db/attachments/".length() ), remainder );
		if ( id == null ) {
			return FileDocumentId.INVALID;
		}
		// Reduced to the original ID before its type and numbers are read.
		id = id.getOriginal();
		if ( id.getType() == 2 ) {
			// An empty remainder or one containing a slash is rejected, since fqid@id names only a
			// single attachment.
			if ( remainder.isEmpty() || ( remainder.indexOf ( "/" ) != -1 ) ) {
				return FileDocumentId.INVALID;
			}
			else {
				return new FileDocumentId ( getDocumentId ( "a", id.getFqid() + "@" + id.getId() ), attachmentType() );
			}
		}
		if ( id.getType() == 0 ) {
			// Only paths that lie under the entry's share URL map to a share-file ID.
			if ( path.startsWith ( id.getShareURL( null ) ) ) {
				String shareRelativePath = remainder.toString();
				// Forces a leading slash so the ID reads fqid/path: for fqid 1234, remainder
				// "docs/a.txt" gives "1234/docs/a.txt", and an empty remainder gives "1234/".
				if ( shareRelativePath.isEmpty() || ( shareRelativePath.charAt ( 0 ) != '/' ) ) {
					shareRelativePath = "/" + shareRelativePath;
				}
				return new FileDocumentId ( getDocumentId ( "a", id.getFqid() + shareRelativePath ), attachmentType() );
			}
			else {
				return FileDocumentId.INVALID;
			}
		}
		return FileDocumentId.INVALID;
	}
	
	/**
	 * Notification IDs reuse the search-index form, with the draft flag taken from the attachment
	 * itself.
	 */
	public static final FileDocumentId getAttachmentDocumentIdForNotification ( final Attachment attachment )
	{
		return getAttachmentDocumentIdForSearchIndex ( attachment, attachment.isDraft() );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForNotification ( final File file, final TractionId owningEntryId )
	{
		return getEntryShareDocumentIdForSearchIndex ( file, owningEntryId, file.isDraft() );
	}

	/**
	 * Request IDs take their mode from the attachment's own draft state.
	 */
	public static final FileDocumentId getAttachmentDocumentIdForRequest ( final Attachment attachment )
	{
		return getAttachmentDocumentIdForRequest ( attachment, attachment.isDraft() );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForRequest ( final File file, final TractionId owningEntryId )
	{
		return getEntryShareDocumentIdForRequest ( file, owningEntryId, file.isDraft() );
	}
	
	/**
	 * Maps the draft flag to a RequestMode through getForSearch before building.
	 */
	public static final FileDocumentId getAttachmentDocumentIdForRequest ( final Attachment attachment, final boolean requestDraftMode )
	{
		return getAttachmentDocumentIdForRequest ( attachment, RequestMode.getForSearch ( requestDraftMode ) );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForRequest ( final File file, final TractionId owningEntry, final boolean requestDraftMode )
	{
		return getEntryShareDocumentIdForRequest ( file, owningEntry, RequestMode.getForSearch ( requestDraftMode ) );
	}
	
	/**
	 * Unlike the search-index form, always appends the mode's idSuffix, with a null mode treated
	 * as PUBLISHED, then "@" and the attachment number; the ID is first reduced with
	 * getOriginal().
	 */
	public static final FileDocumentId getAttachmentDocumentIdForRequest ( final Attachment attachment, RequestMode mode )
	{
		final StringBuilder id = new StringBuilder ( 50 );
		final TractionId attachmentId = attachment.getTractionId().getOriginal();
		id.append ( attachmentId.getFqid() );
		if ( mode == null ) {
			mode = RequestMode.PUBLISHED;
		}
		id.append ( mode.idSuffix() );
		id.append ( "@" ).append ( attachmentId.getId() );
		return new FileDocumentId ( getDocumentId ( "a", id.toString() ), attachmentType() );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForRequest ( final File file, final TractionId owningEntryId, RequestMode mode )
	{
		// The relative path is the file path with the entry's share URL removed from the front; if
		// the path does not start with it, removeStart leaves the path whole.
		return getEntryShareDocumentIdForRequest ( owningEntryId, StringUtils.removeStart ( file.getPath(), owningEntryId.getShareURL( null ) ), mode );
	}
	
	public static final FileDocumentId getAttachmentDocumentIdForSearchIndex ( final Attachment attachment )
	{
		return getAttachmentDocumentIdForSearchIndex ( attachment, attachment.isDraft() );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForSearchIndex ( final File file, final TractionId owningEntryId )
	{
		return getEntryShareDocumentIdForSearchIndex ( file, owningEntryId, file.isDraft() );
	}

	/**
	 * Appends the DRAFT marker only for drafts, so fqid 1234 and attachment 5 build on "1234@5"
	 * when published.
	 */
	public static final FileDocumentId getAttachmentDocumentIdForSearchIndex ( final Attachment attachment, final boolean draftMode )
	{
		final StringBuilder id = new StringBuilder ( 50 );
		final TractionId attachmentId = attachment.getTractionId().getOriginal();
		id.append ( attachmentId.getFqid() );
		if ( draftMode ) {
			id.append ( RequestMode.DRAFT.idSuffix() );
		}
		id.append ( "@" ).append ( attachmentId.getId() );
		return new FileDocumentId ( getDocumentId ( "a", id.toString() ), attachmentType() );
	}
	
	public static final FileDocumentId getEntryShareDocumentIdForSearchIndex ( final File file, final TractionId owningEntryId, final boolean requestDraftMode )
	{
		return getEntryShareDocumentId ( owningEntryId, StringUtils.removeStart ( file.getPath(), owningEntryId.getShareURL( null ) ), requestDraftMode );
	}
	
	/**
	 * Always the non-draft form, even for a draft attachment.
	 */
	public static final FileDocumentId getAttachmentDocumentId ( final Attachment attachment )
	{
		final TractionId attachmentId = attachment.getTractionId().getOriginal();
		return getAttachmentDocumentId ( attachmentId.getFqid(), attachmentId.getId(), false );
	}
	
	public static final FileDocumentId getAttachmentDocumentId ( final long fqid, final int attachmentId, final boolean requestDraftMode )
	{
		final StringBuilder id = new StringBuilder ( 50 );
		id.append ( fqid );
		if ( requestDraftMode ) {
			id.append ( RequestMode.DRAFT.idSuffix() );
		}
		id.append ( "@" ).append ( attachmentId );
		return new FileDocumentId ( getDocumentId ( "a", id.toString() ), attachmentType() );
	}
	
	/**
	 * Reparses an ID and rebuilds it without any mode marker, so the draft and published IDs of
	 * the same file collapse to one; invalid IDs give null.
	 */
	public static final FileDocumentId getCanonicalAttachmentId ( final String documentId )
	{
		final DocumentIdParseResult result = parseDocumentId ( documentId );
		if ( result instanceof AttachmentIdParseResult ) {
			final AttachmentIdParseResult attachmentResult = ( AttachmentIdParseResult ) result;
			final TractionId attachmentId = attachmentResult.getAttachmentId();
			return getAttachmentDocumentId ( attachmentId.getFqid(), attachmentId.getId(), false );
		}
		if ( result instanceof EntryShareFileIdParseResult ) {
			final EntryShareFileIdParseResult entryShareResult = ( EntryShareFileIdParseResult ) result;
			return getEntryShareDocumentId ( entryShareResult.getContainingEntryId(), entryShareResult.getRelativePath(), false );
		}
		return null;
	}
	
	/**
	 * Draft state comes from the file; the relative path is derived as in the request variants.
	 */
	public static final FileDocumentId getEntryShareDocumentId ( final File file, final TractionId owningEntryId )
	{
		return getEntryShareDocumentId ( owningEntryId, StringUtils.removeStart ( file.getPath(), owningEntryId.getShareURL ( null ) ), file.isDraft() );
	}
	
	/**
	 * Returns null both for unreadable files and for invalid IDs.
	 */
	public static final TractionId getContainingEntryId ( final Context context, final String documentId )
	{
		return parseDocumentId ( documentId ).getContainingEntryId ( context );
	}
	
	/**
	 * Returns the attachment ID without a read check; null for share and invalid IDs.
	 */
	public static final TractionId getAttachmentId ( final Context context, final String documentId )
	{
		return parseDocumentId ( documentId ).getAttachmentId();
	}
	
	public static final boolean checkReadQ ( final TractionSecurityManager_ security, final String documentId )
	{
		return parseDocumentId ( documentId ).checkReadQ ( security );
	}
	
	public static final String getUrl ( final Context context, final TractionUrlGenerator urlgen, final String documentId )
	{
		return parseDocumentId ( documentId ).getUrl ( context, urlgen );
	}
	
	public static final String getDirectUrl ( final Context context, final TractionUrlGenerator urlgen, final String documentId )
	{
		return parseDocumentId ( documentId ).getDirectUrl ( context, urlgen );
	}
	
	/**
	 * Reads the text after the first colon. If an '@' comes before any slash, the text is an
	 * attachment ID: fqid plus optional mode marker before the '@', attachment number after it.
	 * Otherwise, if a slash follows, it is a share-file ID whose path is everything after that
	 * slash. Both kinds need the fqid to resolve to a valid entry.
	 */
	private static final DocumentIdParseResult parseDocumentId ( final String documentId )
	{
		if ( documentId == null ) {
			return new InvalidDocumentIdParseResult ( RequestMode.PUBLISHED, null, null, "No document ID specified." );
		}

		//
		// get FQID and remaining text.
		//
		
		final int colon = documentId.indexOf ( ':' );
		if ( colon == -1 ) {
			return new InvalidDocumentIdParseResult ( RequestMode.PUBLISHED, documentId, null, "The ID '" + documentId + "' is missing the document ID field delimiter." );
		}

		//
		// try and parse the text as an attachment ...
		//
		
		final int firstSlash = documentId.indexOf ( '/', colon + 1 );
		final int at = documentId.indexOf ( '@', colon + 1 );
		// For "t:1234@5", fqidSpec is "1234" and numSpec "5"; "t:1234/x@y" goes to the share
		// branch because the slash comes first.
		if ( ( at != -1 ) && ( ( firstSlash == -1 ) || ( at < firstSlash ) ) ) {
			String fqidSpec = documentId.substring ( colon + 1, at );
			final String numSpec = documentId.substring ( at + 1 );
			// When RequestMode.get recognizes fqidSpec, its last character is dropped before the
			// number is parsed; without a recognized marker the ID counts as published.
			RequestMode mode = RequestMode.get ( fqidSpec );
			if ( mode == null ) {
				mode = RequestMode.PUBLISHED;
			}
			else {
				fqidSpec = fqidSpec.substring ( 0, fqidSpec.length() - 1 );
			}
			// Text that does not parse as a number becomes -1.
			final long fqid = NativeTypeConversion.string2long ( fqidSpec, -1 );
			final TractionId entryId = Engine.atoms.getEntryId ( fqid );
			if ( !entryId.isValid() ) {
				return new InvalidDocumentIdParseResult ( mode, documentId, null, "The ID '" + documentId + "' could not be resolved as an attachment ID." );
			}
			else {
				final int num = NativeTypeConversion.string2int ( numSpec, -1 );
				final TractionId attachmentId = entryId.getAttachmentId( num);
				// Negative numbers, including the -1 for text that does not parse, give an invalid
				// result that still holds the attachment ID built from them.
				if ( num >= 0 ) {
					return new AttachmentIdParseResult ( mode, documentId, attachmentId );
				}
				else {
					return new InvalidDocumentIdParseResult ( RequestMode.PUBLISHED, documentId, attachmentId, "The ID '" + documentId + "' refers to invalid attachment number " + num + "." );
				}
			}
		}
		
		//
		// ... try and parse the text as a share file ref.
		//
		
		final int slash = documentId.indexOf ( '/', colon + 1 );
		// Reached only when no '@' comes before the first slash; this slash search repeats
		// firstSlash.
		if ( slash != -1 ) {
			String fqidSpec = documentId.substring ( colon + 1, slash );
			RequestMode mode = RequestMode.get ( fqidSpec );
			if ( mode == null ) {
				mode = RequestMode.PUBLISHED;
			}
			else {
				fqidSpec = fqidSpec.substring ( 0, fqidSpec.length() - 1 );
			}
			final long fqid = NativeTypeConversion.string2long ( fqidSpec, -1 );
			// A fqid that does not parse is rejected here, before the entry lookup.
			if ( fqid == -1 ) {
				return new InvalidDocumentIdParseResult ( mode, documentId, null, "The ID '" + documentId + "' could not be resolved to an entry share folder." );
			}
			final TractionId entryId = Engine.atoms.getEntryId ( fqid );
			if ( !entryId.isValid() ) {
				return new InvalidDocumentIdParseResult ( mode, documentId, null, "The ID '" + documentId + "' could not be resolved as an entry, attachment or share file ID." );
			}
			// "t:1234/docs/a.txt" gives relativePath "docs/a.txt", and fullPath becomes the
			// decoded share URL of the entry resolved from 1234 followed by "docs/a.txt".
			final String relativePath = documentId.substring ( slash + 1 );
			// Only the share URL is decoded; relativePath is appended as it stands.
			final String fullPath = UrlUtil.getUrlDecoded ( entryId.getShareURL( null ) ) + relativePath;
			return new EntryShareFileIdParseResult ( mode, documentId, entryId, relativePath, fullPath );
		}
		
		//
		// ... it's invalid.
		//
		
		return new InvalidDocumentIdParseResult ( RequestMode.PUBLISHED, documentId, null, "The ID '" + documentId + "' could not be resolved as an attachment ID or entry share folder or file." );
	}
	
	/**
	 * Search-index share form: fqid, the DRAFT marker only for drafts, then '/' and the relative
	 * path; the entry ID is first reduced with getOriginal().
	 */
	private static final FileDocumentId getEntryShareDocumentId ( final TractionId containingEntryId, final String relativePath, final boolean requestDraftMode )
	{
		final long fqid = containingEntryId.getOriginal().getFqid();
		final StringBuilder id = new StringBuilder ( 50 );
		id.append ( fqid );
		if ( requestDraftMode ) {
			id.append ( RequestMode.DRAFT.idSuffix() );
		}
		id.append ( '/' ).append ( relativePath );
		return new FileDocumentId ( getDocumentId ( "a", id.toString() ), attachmentType() );
	}
	
	/**
	 * Request share form: always appends the mode's suffix, with a null mode treated as PUBLISHED.
	 */
	private static final FileDocumentId getEntryShareDocumentIdForRequest ( final TractionId containingEntryId, final String relativePath, RequestMode mode )
	{
		final long fqid = containingEntryId.getOriginal().getFqid();
		final StringBuilder id = new StringBuilder ( 50 );
		id.append ( fqid );
		if ( mode == null ) {
			mode = RequestMode.PUBLISHED;
		}
		id.append ( mode.idSuffix() );
		id.append ( '/' ).append ( relativePath );
		return new FileDocumentId ( getDocumentId ( "a", id.toString() ), attachmentType() );
	}
	
	//
	// Document interface
	//

	@Override
	public final Document getDocument ( final CJournalRequest jrequest, final String documentId, final SearchResult<?> searchResult )
	throws DocumentLoadFailedException, AuthenticationException
	{
		// Unlike the other lookups, a null ID fails here with an exception instead of becoming an
		// invalid result.
		Objects.requireNonNull ( documentId, "document ID" );
		// Loading is left to the parse result; invalid IDs throw UnrecognizedDocumentIdException.
		return parseDocumentId ( documentId ).getDocument ( jrequest, searchResult );
	}
	
	//
	// ObjectType interface
	//
	
	@Override
	public String getDocumentDisplayName ( final Context context, final String documentId )
	{
		// Unreadable or bad IDs yield their raw text as the name, which is null for a null ID.
		return parseDocumentId ( documentId ).getDisplayName ( context );
	}
	
	@Override
	public int getProjectId ( final String documentId )
	{
		// Uses the unchecked entry lookup, so no context or permission is involved; invalid IDs
		// give -1.
		final TractionId containingEntryId = parseDocumentId ( documentId ).getContainingEntryId();
		if ( containingEntryId != null ) {
			return containingEntryId.getProject().getId();
		}
		return -1;
	}
}
