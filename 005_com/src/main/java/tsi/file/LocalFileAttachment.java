/*
 * Presents a stored attachment as a file object, backed by metadata looked up through
 * FileRepositoryUtil and by a file on the local disk. The attachment info given at construction
 * supplies the id, the filename and the generator-based URLs. The metadata fetched by fileData()
 * yields the attachment URL, the size, the description and the local File. The owning entry, the
 * metadata, the local File and the validity flag are filled on first use when not already known
 * and then kept in fields, except that missing metadata is not kept. It is never a directory and
 * has no children.
 */
package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public final class LocalFileAttachment extends AbstractFileInternal implements Attachment, AttachmentInfoWrapper {

	private final AttachmentInfo info;
	
	private final boolean draftModeRequested;
	
	private Entry entry;

	private FileDataDotText fileData;
	private File fileOnDisk;

	/**
	 * Null until isValid first runs; after that the computed answer is reused, even if the file
	 * later appears or disappears on disk.
	 */
	private Boolean valid;
	
	private final UnifiedSearchResult<? extends Attachment> unifiedSearchResult;

	public LocalFileAttachment(final Context_ ctx, final AttachmentInfo info, 
			final Entry entry, final boolean draftModeRequested, 
			final SearchResult<?> find, final boolean searchActive) {
		super(ctx, find, searchActive);
		this.info = info;
		this.entry = entry;
		this.draftModeRequested = draftModeRequested;
		// Built once per instance with the context's default journal request, after every other
		// final field has been assigned, and handed back unchanged by getUnifiedSearchResult.
		unifiedSearchResult = DocumentUnifiedSearchResultUtil.createAttachmentResultForCurrentFind(ctx.getDefaultJournalRequest(), this);
	}

	@Override
	public String getIdentifierString() {
		return getClass().getName() + ":" + getTractionId();
	}
	

	@Override
	public final Entry getOwningEntryIfAlreadyLoaded() {
		return entry;
	}

	@Override
	public final Entry getOwningEntry() {
		// On failure the warning is logged and entry stays null, so this method returns null and
		// the next call tries the load again.
		if (entry == null) {
			try {
				entry = getOwningEntry(ctx().createCleanJournalRequest());
			}
			catch (AuthenticationException | JournalException | RuntimeException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load entry for " + this);
			}
		}
		return entry;
	}
	
	@Override
	public Project getProject() {
		return getTractionId().getProject();
	}

	@Override
	public final TractionId getTractionId() {
		return info.getTractionId();
	}
	
	@Override
	public final boolean isDirectory() {
		return false;
	}

	@Override
	public final FileIterator getChildren(final FileRequest<com.bralatix.sdk.File> request) {
		return null;
	}

	@Override
	public final com.bralatix.sdk.File getParent() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
		final String uri = BasicFileRepositoryUtil.getAttachmentURL(fileData());
		final String parentUri = JavaFileUtil.getParentUri(uri);
		// An attachment URL with no parent part yields null here instead of a journal lookup.
		if (parentUri == null) {
			return null;
		}
		final Context ctx = getContext();
		return ctx.getJournal().getFile(parentUri, ctx.createCleanJournalRequest());
	}

	@Override
	public final boolean isValid() {
		fillInValid();
		return valid;
	}

	@Override
	public final String getFilename() {
		return info.getFilename();
	}

	@Override
	public final String getDescription() {
		final FileDataDotText fd = fileData();
		// The description is given only when the file exists on disk; a blank or whitespace-only
		// description comes back as null, not as an empty string.
		if (fd != null && getLocalFile().exists()) {
			return StringUtils.defaultIfEmpty(StringUtils.trim(fd.getDescription()),
					null);
		}
		else {
			return i18n.core("attachment_unavailable_on_server"); 
		}
	}

	@Override
	public final Date getLastModified() {
		// File.lastModified returns 0 for a file that does not exist, so a missing file reports
		// the epoch as its date.
		return new Date(getLocalFile().lastModified());
	}

	@Override
	public final String getURL(final TractionUrlGenerator urlgen) {
		// Without a URL generator the direct URL is used, built with a null generator.
		if (urlgen == null) {
			return getDirectURL(null);
		}
		return info.getURL(urlgen);
	}

	@Override
	public final String getEmbeddingURL(final TractionUrlGenerator urlgen) {
		// We want to use the direct URL for attachments in email.
		// TODO (SDK): push this logic down into individual implementations of TractionUrlGenerator!
		if (urlgen == null || ctx().getDefaultJournalRequest().getRendererSet().isForEmail()) {
			return getDirectURL(urlgen);
		}
		return info.getEmbeddingURL(urlgen);
	}

	@Override
	public final String getDirectURL(final TractionUrlGenerator urlgen) {
		return TractionUrlGenerator.fullyQualify(urlgen, BasicFileRepositoryUtil.getAttachmentURL(fileData()));
	}
	
	@Override
	public final String getPath() {
		return BasicFileRepositoryUtil.getAttachmentURL(fileData());
	}
	
	@Override
	public final long getByteSize() {
		return FileRepositoryUtil.getSize(fileData());
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		return IOUtil.getBufferedTrackedInputStream(getLocalFile());
	}

	@Override
	public int getStatus() {
		// Reads the field rather than calling getOwningEntry, so no entry is loaded here; the
		// status is computed from a fresh request carrying the draft preview mode chosen at
		// construction.
		if (entry == null) {
			final JournalRequest jreq = ctx().createCleanJournalRequest();
			jreq.setDraftPreviewMode(draftModeRequested);
			return Status.statusesToStatusMask(getCurrentAttachmentStatuses(jreq, getTractionId()));
		}
		return entry.getStatus();
	}

	@Override
	public TractionId getEntryTractionId() {
		return getTractionId().removeItem();
	}

	@Override 
	public AttachmentInfo getAttachmentInfo() {
		return info;
	}
	
	@Override
	public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult() {
		return unifiedSearchResult;
	}
	
	//
	// LocalFile impl
	//
	
	public final File getLocalFile() {
		// TODO: lazy-get is pretty evil!
		if (fileOnDisk == null) {
			// Resolved from the attachment metadata on the first call and kept for every later
			// call.
			fileOnDisk = FileRepositoryUtil.getAttachmentFile(fileData());
		}
		return fileOnDisk;
	}
	
	@Override
	protected final String getLocalUrlImpl() {
		return UrlUtil.getAbsoluteFileUrl(getLocalFile());
	}
	
	//
	// Local utils
	//
	
	final FileDataDotText fileData() {
		if (fileData == null) {
			fileData = FileRepositoryUtil.findAttachmentMetadata((TractionId_)info.getTractionId());
			// When no metadata is found, a default for a missing attachment is returned but not
			// stored, so the next call looks it up again.
			if (fileData == null) {
				return FileDataDotText.createDefaultForMissingAttachment(info);
			}
		}
		return fileData;
	}
	
	private final void fillInValid() {
		if (valid != null) {
			return;
		}
		
		// The checks short-circuit in this order, so the disk is touched only when the metadata
		// and the traction id pass.
		valid = fileData() != null && validateAttachmentInfo() && checkFileExists();
	}
	
	private final boolean validateAttachmentInfo() {
		return info != null && info.getTractionId().isValid();
	}
	
	private final boolean checkFileExists() {
		return getLocalFile() != null && getLocalFile().exists();
	}
	
}
