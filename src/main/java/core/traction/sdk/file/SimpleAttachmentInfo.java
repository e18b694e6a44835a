/*
 * Attachment info that holds only an id and a file name, and loads the real attachment through the
 * server's file repository. Validity depends entirely on the id.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.AbstractAttachmentInfo;

import tsi.admin.ServerAdmin;

/**
 * A minimal {@link AbstractAttachmentInfo} implementation holding an id and
 * a file name.
 * 
 * @see AbstractAttachmentInfo
 */
public final class SimpleAttachmentInfo extends AbstractAttachmentInfo {
	private final TractionId id;
	private final String filename;
	
	public SimpleAttachmentInfo(TractionId id, String fileName) {
		this.id = id;
		this.filename = fileName;
	}
	
	@Override
	public final boolean isValid() {
		// A missing id counts as invalid instead of causing a NullPointerException.
		if (id == null) {
			return false;
		} else {
			return id.isValid();
		}
	}
	
	@Override
	public final String getFilename() {
		return filename;
	}
	
	@Override
	public final TractionId getTractionId() {
		return id;
	}
	
	@Override
	public final Attachment getAttachment(CJournalRequest jrequest)
		throws AuthenticationException, DocumentLoadFailedException
	{
		// Passes this object as the attachment reference, together with two null arguments and
		// false, so the repository resolves the attachment from its id and file name.
		return ServerAdmin.getJournalInfo().
			getFileRepository().getAttachment(
				jrequest, this, null, null, false);
	}
}
