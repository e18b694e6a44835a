/*
 * Page-name operation that exposes the name it added.
 */
package com.bralatix.sdk;

public interface AddPageName extends PageNameOperation {
	public PageName getNameAdded();
}
