/*
 * Holds, for one entry and one entry-or-attachment id, the entry author's user context and three
 * folder URIs. The URIs are the share URL of the id's original, that URL's parent as the entry
 * folder, and the entry folder's parent as the project folder. Each URI is computed on first
 * request and then cached in its field.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.FileUtil;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import tsi.journal.TsiDbEntryInfo;
import tsi.sdk.UserContext_;

final class AttachmentFolderData {
	
	private final TsiDbEntryInfo entryInfo; 
	private final UserContext_ userContext;
	private final TractionId_ entryOrAttachId;
	
	private String uri_project;
	private String uri_entry;
	private String uri_share;

	/**
	 * Each call builds a new instance, so cached URIs are not shared between callers.
	 */
	public static final AttachmentFolderData get(TsiDbEntryInfo entryInfo, TractionId_ entryOrAttachId) {
		return new AttachmentFolderData(entryInfo, entryOrAttachId);
	}
	
	private AttachmentFolderData(TsiDbEntryInfo entryInfo, TractionId_ entryOrAttachId) {
		this.entryInfo = entryInfo;
		// folders and files are created as the entry's author
		userContext = UserContext_.forUser(Engine.atoms.getUser(entryInfo.getAuthorId()));
		this.entryOrAttachId = entryOrAttachId;
	}
	
	public final UserContext_ getUserContext() {
		return userContext;
	}
	
	public final boolean sameEntry(TractionId_ entryId) {
		return entryInfo.getFqid() == entryId.getFqid();
	}
	
	public final String getUriShare() {
		if (uri_share == null) {
			uri_share = entryOrAttachId.getOriginal().getShareURL(null);
		}
		return uri_share;
	}
	
	public final String getUriEntry() {
		if (uri_entry == null) {
			// parent of the share folder
			uri_entry = FileUtil.getParentUri(getUriShare());
		}
		return uri_entry;
	}
	
	/**
	 * Calling this first also fills uri_entry and uri_share through the chained getters.
	 */
	public final String getUriProject() {
		if (uri_project == null) {
			// parent of the entry folder
			uri_project = FileUtil.getParentUri(getUriEntry());
		}
		return uri_project;
	}
}
