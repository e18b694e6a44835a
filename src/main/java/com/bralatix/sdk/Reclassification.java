package com.bralatix.sdk;

import java.util.List;

/**
 * A log entry which puts a reference into a collection. When found it is parsed
 * for the label names it adds and/or removes. It contains no information about
 * the label name position other than the order, which is not bound to way it is
 * displayed in the collection.
 */
public interface Reclassification extends Reference {	
	/**
	 * The char forms must stay equal to their String forms. The add sign is the same character as
	 * the create prefix of RapidSelector.
	 */
	String OPERATION_LABEL_ADD = "+";	
	char OPERATION_LABEL_ADD_CHAR = '+';
	String OPERATION_LABEL_REMOVE = "-";
	char OPERATION_LABEL_REMOVE_CHAR = '-';
	
	List<? extends LabelName> getAdded();
	
	List<? extends LabelName> getRemoved();

	/**
	 * False only when nothing is added and nothing is removed.
	 */
	default boolean hasVisibleLabels() {
		if (getAdded().isEmpty() && getRemoved().isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
}
