package tsi.file.webdav.slide;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.DocumentType;

import tsi.file.AttachmentInfoWrapper;
import tsi.file.FileManager;

/**
 * Slide file view of an attachment; equality and hashing delegate to the wrapped AttachmentInfo.
 */
public class SlideAttachment extends SlideClientFile implements AttachmentInfoWrapper {

    private final AttachmentInfo info_;
	
	public SlideAttachment(AttachmentInfo info, UserContext context) {
	    // No URI is passed to the parent class; identity comes from the attachment info.
	    super(null, context);
		info_ = info;
	}

	@Override
	public int hashCode() {
		return 1 + (7 * info_.hashCode());
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SlideAttachment)) {
			return false;
		}
		SlideAttachment otherFile = (SlideAttachment)other;
		return info_.equals(otherFile.info_);
	}

	//
	// File methods
	//

	public Project getProject() {
		return getTractionId().getProject();
	}
	
	public final TractionId getTractionId() {
		return info_.getTractionId();
	}

	public final boolean isValid() {
		// The null check comes first because a null info would otherwise throw before the other
		// checks run.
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

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.ATTACHMENT;
    }


    public String webUrl() {
        // The URL is cached on first use.
        if (webUrl == null) {
            webUrl = FileManager.getAttachmentURL(info_);
        }
        
        return webUrl;
    }
}
