package com.bralatix.sdk;

import java.util.Collection;
import java.util.SequencedSet;
import java.util.stream.Stream;

/**
 * Acts as a "request" to the server to find entries/journal
 * sections with the requested labels.
 */
public interface LabelsQuery
{

	/**
	 * The set is ordered, so requested names keep a defined sequence.
	 */
	public abstract SequencedSet<? extends LabelName> getRequestedLabelNames();

	public default boolean isEmpty()
	{
		return getRequestedLabelNames().isEmpty();
	}


	/**
	 * Get the status level for the label(s) described by this query.
	 * @return the status of the matching labels.
	 */
	public abstract Label.Status getLabelStatus();

	public static interface Builder
	{

	    Builder add(LabelName name);
	    Builder addAll(Collection<? extends LabelName> names);
	    Builder addAll(Stream<? extends LabelName> names);

	    LabelsQuery build();
	}
}
