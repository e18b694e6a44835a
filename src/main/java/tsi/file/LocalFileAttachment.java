/*
 * Represents an attachment whose content is a file on local disk. Identity, filename and URLs come
 * from the AttachmentInfo given at construction. The metadata record is looked up by traction id
 * through FileRepositoryUtil on first use and cached, and the disk File is derived from that
 * record and cached in turn. The owning entry may be supplied up front or loaded later with a
 * fresh journal request. Validity is worked out once and then reused.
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
import core.traction.sdk.file.HasLocalFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 * Attachment implementation backed by a local file, located through
 * {@link FileRepositoryUtil} methods.
 */
public final class LocalFileAttachment extends AbstractFileInternal implements Attachment, AttachmentInfoWrapper, HasLocalFile
{
	/**
	 * Source of the traction id, filename and URLs; most other values are derived from its
	 * traction id.
	 */
	private final AttachmentInfo info;
	/**
	 * Read only by getStatus, and only when no entry is held, to set draft preview mode on the
	 * request it builds.
	 */
	private final boolean draftModeRequested;
	/**
	 * May start as null; getOwningEntry fills it on the first successful load, while getStatus
	 * never loads it.
	 */
	private Entry entry;
	/**
	 * Stays null while the metadata lookup finds nothing, so each fileData call repeats the lookup
	 * until it succeeds.
	 */
	private FileDataDotText fileData;
	private File fileOnDisk;
	/**
	 * Null means not yet computed; fillInValid sets it once.
	 */
	private Boolean valid;

	private final UnifiedSearchResult<? extends Attachment> unifiedSearchResult;

	public LocalFileAttachment(Context_ ctx, AttachmentInfo info, Entry entry, boolean draftModeRequested, SearchResult<?> searchResult, boolean searchActive)
	{
		super(ctx, searchResult, searchActive);
		this.info = info;
		this.entry = entry;
		this.draftModeRequested = draftModeRequested;
		// Built last, so info, entry and the draft flag are already set when this object is handed
		// to the factory.
		unifiedSearchResult = DocumentUnifiedSearchResultUtil.createAttachmentResultForCurrentFind(ctx.getDefaultJournalRequest(), this);
	}

	@Override
	public String getIdentifierString()
	{
		// Prefixes the concrete class name, so two attachment types with the same traction id
		// still get different identifiers.
		return getClass().getName() + ":" + getTractionId();
	}

	@Override
	public final Entry getOwningEntryIfAlreadyLoaded()
	{
		return entry;
	}

	@Override
	public final Entry getOwningEntry()
	{
		// A failed load leaves entry null, so a later call tries again instead of caching the
		// failure.
		if (entry == null)
		{
			try
			{
				entry = getOwningEntry(ctx().createCleanJournalRequest());
			}
			catch (AuthenticationException | JournalException | RuntimeException e)
			{
				// Runtime exceptions are caught too, so callers get null rather than an exception.
				Debug.logWarning(Debug.sdk, e, "Failed to load entry for " + this);
			}
		}
		return entry;
	}

	@Override
	public Project getProject()
	{
		// Taken from the traction id, so no entry has to be loaded.
		return getTractionId().getProject();
	}

	@Override
	public final TractionId getTractionId()
	{
		return info.getTractionId();
	}

	/**
	 * Unsupported, returns null.
	 */
	@Override
	public final FileIterator getChildren(FileRequest<com.bralatix.sdk.File> frequest)
	{
		return null;
	}

	/**
	 * Looks up the file at the parent URI of this attachment's URL.
	 * @see com.bralatix.sdk.File#getParent()
	 */
	@Override
	public final com.bralatix.sdk.File getParent()
		throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
	{
		String uri = BasicFileRepositoryUtil.getAttachmentURL(fileData());
		String parentUri = JavaFileUtil.getParentUri(uri);
		// When the URL has no parent, null is returned without asking the journal.
		if (parentUri == null)
		{
			return null;
		}
		Context context = getContext();
		return context.getJournal().getFile(parentUri, context.createCleanJournalRequest());
	}

	@Override
	public final boolean isValid()
	{
		fillInValid();
		return valid.booleanValue();
	}

	/**
	 * @see com.bralatix.sdk.file.AttachmentInfo#getFilename()
	 */
	@Override
	public final String getFilename()
	{
		return info.getFilename();
	}

	@Override
	public final String getDescription()
	{
		FileDataDotText fd = fileData();
		// Missing metadata or a missing disk file yields the localized unavailable text instead of
		// a description.
		if (fd == null || !getLocalFile().exists())
		{
			return i18n.core("attachment_unavailable_on_server");
		}
		// The description is trimmed, and an empty result becomes null, so a whitespace-only
		// description is reported as null.
		return StringUtils.defaultIfEmpty(StringUtils.trim(fd.getDescription()), null);
	}

	@Override
	public final Date getLastModified()
	{
		// File.lastModified gives 0 for a missing file, so the date is then the epoch.
		return new Date(getLocalFile().lastModified());
	}

	@Override
	public final String getURL(TractionUrlGenerator urlgen)
	{
		// Without a URL generator, fall back to the direct URL.
		if (urlgen == null)
		{
			return getDirectURL(null);
		}
		return info.getURL(urlgen);
	}

	@Override
	public final String getEmbeddingURL(TractionUrlGenerator urlgen)
	{
		// Without a URL generator, or when rendering for email, use the fully qualified direct URL.
		if (urlgen == null || ctx().getDefaultJournalRequest().getRendererSet().isForEmail())
		{
			return getDirectURL(urlgen); // fully qualified
		}
		return info.getEmbeddingURL(urlgen);
	}

	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen)
	{
		// Uses the same attachment URL that getPath returns, qualified through urlgen; getURL
		// passes null here.
		return TractionUrlGenerator.fullyQualify(urlgen, BasicFileRepositoryUtil.getAttachmentURL(fileData()));
	}

	@Override
	public final String getPath()
	{
		return BasicFileRepositoryUtil.getAttachmentURL(fileData());
	}

	@Override
	public final long getByteSize()
	{
		return FileRepositoryUtil.getSize(fileData());
	}

	@Override
	public final InputStream getInputStream()
		throws IOException
	{
		return IOUtil.getBufferedTrackedInputStream(getLocalFile());
	}

	@Override
	public int getStatus()
	{
		if (entry == null)
		{
			JournalRequest jreq = ctx().createCleanJournalRequest();
			jreq.setDraftPreviewMode(draftModeRequested);
			// Status comes from the attachment's own statuses, folded into a mask, under a clean
			// request that keeps the draft mode this object was created with.
			return Status.statusesToStatusMask(getCurrentAttachmentStatuses(jreq, getTractionId()));
		}
		return entry.getStatus();
	}

	@Override
	public TractionId getEntryTractionId()
	{
		// The entry id is the attachment id with its item part removed.
		return getTractionId().removeItem();
	}

	@Override
	public AttachmentInfo getAttachmentInfo()
	{
		return info;
	}

	@Override
	public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult()
	{
		return unifiedSearchResult;
	}

	@Override
	public final File getLocalFile()
	{
		if (fileOnDisk == null)
		{
			// Cached only once a non-null File comes back; a null result is looked up again next
			// time.
			fileOnDisk = FileRepositoryUtil.getAttachmentFile(fileData());
		}
		return fileOnDisk;
	}

	/**
	 * @see core.traction.sdk.AbstractFileInternal#getLocalUrlImpl()
	 */
	@Override
	protected final String getLocalUrlImpl()
	{
		return UrlUtil.getAbsoluteFileUrl(getLocalFile());
	}

	final FileDataDotText fileData()
	{
		if (fileData == null)
		{
			// The cast needs the info's traction id to be a TractionId_, or it throws
			// ClassCastException.
			fileData = FileRepositoryUtil.findAttachmentMetadata((TractionId_) info.getTractionId());

			// The placeholder is not cached, so metadata saved later is still found on a later
			// call.
			if (fileData == null)
			{
				// No metadata found: return an uncached placeholder built from the attachment info.
				return FileDataDotText.createDefaultForMissingAttachment(info);
			}
		}
		return fileData;
	}

	private final void fillInValid()
	{
		// Once computed, the answer stays fixed, even if the file appears or disappears
		// afterwards.
		if (valid != null) return;

		// The checks short-circuit left to right, so the disk is checked only when metadata exists
		// and the traction id is valid.
		valid = Boolean.valueOf(
			fileData() != null &&
			validateAttachmentInfo() &&
			checkFileExists());
	}

	private final boolean validateAttachmentInfo()
	{
		return info != null && info.getTractionId().isValid();
	}

	private final boolean checkFileExists()
	{
		// The second getLocalFile call reuses the cached File rather than repeating the lookup.
		return getLocalFile() != null && getLocalFile().exists();
	}
}
