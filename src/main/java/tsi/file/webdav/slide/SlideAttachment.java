/*
 * Presents a stored attachment as a Slide file. createInstance looks up the attachment's URL, and
 * the constructor passes it to SlideClientFile with a deferred WebDAV resource wrapper. The
 * AttachmentInfo is kept for the id, name, number and link. The owning entry may be supplied up
 * front or loaded on demand. Validity combines the attachment id's own check with the superclass
 * file check, and an invalid attachment describes itself with a localized unavailable message.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.log.Debug;

import tsi.file.AttachmentInfoWrapper;
import tsi.file.FileManager;
import tsi.sdk.Context_;

/**
 * Slide file view of an attachment, at the attachment's URL in the local repository.
 */
public class SlideAttachment extends SlideClientFile implements Attachment, AttachmentInfoWrapper {

    /**
     * Returns the attachment's file; the security manager is NOT consulted.
     *
     * @param entry the owning entry if it is already loaded, or null
     */
    public static final SlideAttachment createInstance(Context_ ctx, AttachmentInfo info, Entry entry,
            boolean draftModeRequested, SearchResult<?> searchResult, boolean searchActive) {
        // FileManager derives the URL from the info, and that same URL goes to both the superclass
        // and the deferred resource wrapper.
        String url = FileManager.getAttachmentURL(info);
        return new SlideAttachment(ctx, url, info, entry, draftModeRequested, searchResult, searchActive);
    }

    private final AttachmentInfo info_;
    /** Loaded lazily by getOwningEntry and stays null if that load fails. */
    private Entry entry;
    private final UnifiedSearchResult<? extends Attachment> unifiedSearchResult;
	
	private SlideAttachment(Context_ ctx, String url, AttachmentInfo info, Entry entry, boolean draftModeRequested,
	        SearchResult<?> searchResult, boolean searchActive) {
	    super(ctx, url, null, DeferredWebdavResourceWrapper.createInstance((String) null, url), null,
	            draftModeRequested, searchResult, searchActive);
		info_ = info;
		this.entry = entry;
		// Runs last, after info_ and entry are set, because this object is handed to the search
		// utility.
		unifiedSearchResult = DocumentUnifiedSearchResultUtil.createAttachmentResultForCurrentFind(ctx.getDefaultJournalRequest(), this);
	}

	@Override
	public final Entry getOwningEntryIfAlreadyLoaded() {
		return entry;
	}

	@Override
	public final Entry getOwningEntry() {
		if (entry == null) {
			try {
				// A failed load is only logged; the next call retries.
				entry = getOwningEntry(ctx().createCleanJournalRequest());
			} catch (AuthenticationException | JournalException | RuntimeException e) {
				// Authentication, journal and runtime failures all land here, so callers get null
				// rather than an exception.
				Debug.logWarning(Debug.sdk, e, "Failed to load entry for " + this);
			}
		}
		return entry;
	}

	@Override
	public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult() {
		return unifiedSearchResult;
	}

	//
	// File methods
	//

	public Project getProject() {
		// Taken from the attachment's own id, so no entry load is needed.
		return getTractionId().getProject();
	}
	
	public final TractionId getTractionId() {
		return info_.getTractionId();
	}

	public final boolean isValid() {
		// An invalid id short-circuits before the superclass file check runs.
		return info_ != null && info_.getTractionId().isValid() && super.isValid();
	}
	
	public final String getFilename() {
		return info_.getFilename();
	}
	
	public final String getURL(TractionUrlGenerator urlgen) {
		return info_.getURL(urlgen);
	}
	
    public boolean isDirectory() {
        return false;
    }
	
	public String getDescription() {
		// An invalid attachment gets a localized message instead of the superclass description.
		if (!isValid()) {
			return i18n.core("attachment_unavailable_on_server");
		}
		return super.getDescription();
	}

	//
	// Attachment methods
	//
	
	public int getNumber() {
		return info_.getNumber();
	}

	public AttachmentInfo getAttachmentInfo() {
		return info_;
	}
}
