/*
 * Page-name operation that reports the single name it removed.
 */
package com.bralatix.sdk;

public interface RemovePageName extends PageNameOperation {

	public PageName getNameRemoved();
	
}
