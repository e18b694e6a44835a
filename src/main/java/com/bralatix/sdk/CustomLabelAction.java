package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag="customlabelaction")
public interface CustomLabelAction {
	
	/**
	 * The display name of this action.
	 */
	String getName();
	
	/**
	 * The unique id of this action.
	 */
	String getUniqueId();
	
	Icon getIcon();
	
	/**
	 * Whether this action requires confirmation.
	 */
	boolean requiresConfirmation();

	/**
	 * Runs the action on the item. Failures surface as the checked
	 * CustomLabelActionExecuteException.
	 */
	@SDL(ignore = true)
	TractionId execute(Entry itemEntry, Item item)
			throws CustomLabelActionExecuteException;
	
	/**
	 * Convenience overload that takes the entry from the item; implementers do not have to
	 * provide this.
	 * @param item
	 */
	@SDL(ignore = true)
	default NewSingleReclassify getReclassification(final Item item)
			throws CustomLabelActionExecuteException {
		// Uses the item's own entry, so implementers only need the two-argument form.
		return getReclassification(item.getEntry(), item);
	}
	
	/**
	 * Returns the reclassify information for the item.
	 * @param itemEntry
	 * @param item
	 */
	@SDL(ignore = true)
	NewSingleReclassify getReclassification(final Entry itemEntry, final Item item)
			throws CustomLabelActionExecuteException;

	/**
	 * Adds this action's label changes for the item to the given reclassification.
	 */
	@SDL(ignore = true)
	void applyToReclassification(Entry itemEntry, Item item, NewSingleReclassify reclassification)
			throws AuthenticationException;

}
