package com.bralatix.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

/**
 * An action for a view.
 */
public abstract class ViewAction extends ConfiguredElement {

	/**
	 * Create a view action display for this action.
	 */
	public abstract ViewActionDisplay createActionDisplay();
	
	/**
	 * Create a view action handler for this action.
	 */
	public abstract ViewActionHandler createActionHandler();

	/**
	 * Get the "standard" URL targets when one normally can be assumed.
	 */
	public static final TractionId[] getStandardUrlTargets(Context context) {
		// The current item, else the current entry, else the selected entries.
		final CTractionUrl url = context.getUrl();
		// The current item takes precedence over the current entry, and either one takes
		// precedence over any selection. The selection is returned only when the URL has neither,
		// exactly as the URL gives it.
		TractionId curentry = url.getCurrentItem();
		if (curentry == null) {
			curentry = url.getCurrentEntry();
		}
		if (curentry != null) {
			return new TractionId[]{ curentry };
		}
		return url.getEntriesSelected();
	}
}
