/*
 * Page-name operation that reports both the old and new name of a rename.
 */
package com.bralatix.sdk;

public interface RenamePageName extends PageNameOperation {

	public PageName getOldName();
	
	public PageName getNewName();
	
}
