package com.bralatix.gwt.view.client.liveblog;

import com.bralatix.gwt.view.client.controls.StatusFormController;
import com.bralatix.gwt.view.client.rpc.NewEntry;

/**
 * Makes the new entry for a post from the current content of the status form (entry type,
 * project and context of the live blog).
 */
public interface NewLiveBlogPostParameters {

	NewEntry createNewEntry(StatusFormController<?> controller);
}
