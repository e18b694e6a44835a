package com.bralatix.sdk;

/**
 * Implemented by the things that have a set of {@link CustomLabelAction}s.
 */
public interface CustomLabelActionSet {
	
	/**
	 * Return a {@link CustomLabelAction} whose {@link CustomLabelAction#getUniqueId()} equals the specified value.
	 * @param uniqueId
	 */
	CustomLabelAction findCustomLabelAction(final String uniqueId);
	
	/**
	 * Counterpart of findCustomLabelAction that looks up by name instead of unique id.
	 */
	CustomLabelAction findCustomLabelActionByName(final String name);
	
	/**
	 * @return all of the {@link CustomLabelAction}s in this set.
	 */
	CustomLabelAction[] getCustomLabelActions();
	
	public static final String ACTION_TODO = "To Do";
	public static final String ACTION_DONE = "Done";
	
	/**
	 * Dedicated accessors for the to-do and done actions.
	 */
	public CustomLabelAction getTodoAction();
	
	public CustomLabelAction getDoneAction();
	
}
