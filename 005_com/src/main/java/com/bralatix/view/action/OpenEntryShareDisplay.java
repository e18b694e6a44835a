/*
 * Decides whether the action that opens an entry's share folder is offered, and supplies its
 * labels. show() combines three lazily cached checks: whether attachments use the WebDAV store,
 * whether the user can read the view's main entry, and whether that entry's share folder exists.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

import tsi.file.webdav.slide.SlideContext;

class OpenEntryShareDisplay extends ViewActionDisplay {

	/**
	 * Tri-state cache where 0 means not yet computed, 1 true and -1 false; being static, it is
	 * shared by every instance.
	 */
	private static int isWebdavStore_ = 0;
	public static boolean isWebdavStore() {
		if (isWebdavStore_ == 0)
			isWebdavStore_ = SlideContext.isSlideAttachmentStore() ? 1 : -1;
		return isWebdavStore_ == 1;
	}
	
	
	/**
	 * Same tri-state cache, but per instance.
	 */
	private int hasPermission_ = 0;
	public boolean hasPermission() {
		if (hasPermission_ == 0) {
			boolean ret = false;
			Entry main = context.getTractionView().getMainEntry();
			// With no main entry the result is cached as false.
			if (main != null) {
				TractionId id = main.getTractionId();
				ret = context.getSecurityManager().checkReadQ(id);
			}
			hasPermission_ = ret ? 1 : -1;
		}
		return hasPermission_ == 1;
	}


	private int folderExists_ = 0;
	public boolean folderExists() {
		if (folderExists_ == 0) {
			Entry main = context.getTractionView().getMainEntry();
			// A null main entry is not checked here; show() reaches this only after
			// hasPermission() has found a non-null main entry.
			TractionId id = main.getTractionId();
			String url = id.getShareURL(null);
			try {
				SdkFactory sdk = context.getSdkFactory();
				FileRef ref = sdk.getFileRef(url, context);
				folderExists_ = ref.exists() ? 1 : -1; 
			} catch (AuthenticationException e) { // Treat an authentication failure as an existing folder.
				folderExists_ = 1;
			}
		}
		return folderExists_ == 1;
	}
	
	public boolean show() {
		// The order matters: && short-circuits, so the folder lookup runs only when the store and
		// permission checks pass.
		return isWebdavStore() && hasPermission() && folderExists();
	}

	
	
	public boolean showForItems() { return false; }

	public boolean showForEntries() { return show(); }

	public boolean showForView() { return show(); }

	/**
	 * Returns 1 when the action is shown and 0 otherwise.
	 */
	public int showToolMode() { return show()
		 ? 1 
		 : 0; }

	public String getItemDisplayName() { return i18n.core("action_Open_Entry_Share"); }

	public String getEntryDisplayName() { return i18n.core("action_Open_Entry_Share"); }

	public String getViewDisplayName() { return i18n.core("action_Open_Entry_Share"); }

	public String getToolDisplayName() { return i18n.core("action_Open_Entry_Share"); }

	
	public String getFormTarget() {
		return "_blank";
	}

}
