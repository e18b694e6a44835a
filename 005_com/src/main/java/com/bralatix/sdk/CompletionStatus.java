package com.bralatix.sdk;

import com.bralatix.sdk.iter.LabelIterator;

/**
 * Try to model the completion status of an entry based on the labels.
 * 
 *
 */
public enum CompletionStatus {
	OPEN, CLOSED, MIXED, NONE;
	
	/**
	 * Given two boolean values representing whether an entry's Project has
	 * the "todo" and "done" apply labels, return the corresponding (applied)
	 * CompletionStatus.
	 * 
	 * @param entryProjTodo Whether the entry's Project has the "todo" apply label
	 * @param entryProjDone Whether the entry's Project has the "done" apply label
	 */
	public static final CompletionStatus fromEntryProjTodoDoneStatus(final boolean entryProjTodo, final boolean entryProjDone) {
		if (entryProjTodo) {
			// Both labels present gives MIXED, whatever order they were seen in.
			if (entryProjDone) return MIXED;
			return OPEN;
		} else {
			if (entryProjDone) return CLOSED;
			return NONE;
		}
	}

	public static final CompletionStatus getLabeledStatus(final Entry entry) {
		final Project entryProject = entry.getTractionId().getProject();
		final LabelIterator labels = entry.getTitleItem().getLabels().getNormal();
		boolean hasEntryProjTodo = false, hasEntryProjDone = false;
		while (labels.hasNext()) {
			Label curLabel = labels.nextLabel();
			int status = curLabel.getStatus();
			// only label statuses 0, 1 and 101 count as applied
			if ((status == 0) || (status == 1) || (status == 101)) {
				LabelName currentLabelName = curLabel.getLabelName();
				if (entryProject.equals(currentLabelName.getProject())) { // Only labels of the entry's own Project count
					if (currentLabelName.isToDo()) hasEntryProjTodo = true;
					else if (currentLabelName.isDone()) hasEntryProjDone = true;					
				}
			}
		}
		return fromEntryProjTodoDoneStatus(hasEntryProjTodo, hasEntryProjDone);
	} 
}
