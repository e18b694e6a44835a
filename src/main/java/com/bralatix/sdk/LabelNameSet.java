package com.bralatix.sdk;

import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A set of LabelNames, which may or may not exist as actual records on the
 * server.
 * <p>
 * Nominally used to get access to LabelNames for reference purposes, often
 * partitioned into some subsets.
 */
public interface LabelNameSet {
	/**
	 * Get an iterator over ALL known/existing LabelNames.
	 *
	 * @return an iterator which will have ALL known LabelNames
	 */
	public abstract LabelNameIterator getAll();

	/**
	 * Get an iterator over the active/non-retired LabelNames.
	 *
	 * @return an iterator which will have all known/existing LabelNames that are active
	 */
	public abstract LabelNameIterator getActive();

	/**
	 * Get an iterator over inactive/retired LabelNames.
	 *
	 * @return an iterator which will have all known/existing LabelNames that are inactive
	 */
	public abstract LabelNameIterator getInactive();


	/**
	 * Get an iterator over the LabelNames that follows the provided {@link ActiveStatusFilter}.
	 * A null status is treated as {@link ActiveStatusFilter#EITHER}.
	 *
	 * @param status specify which LabelNames you want a collection for
	 * @return an iterator which will have all known/existing LabelNames that follow the status criteria
	 */
	public default LabelNameIterator get(ActiveStatusFilter status)
	{
		// A null filter is treated as EITHER. The switch covers every constant, so adding a new
		// ActiveStatusFilter value breaks compilation here until it is handled.
		return switch (ObjectUtils.getIfNull(status, ActiveStatusFilter.EITHER))
		{
			case ACTIVE -> getActive();
			case INACTIVE -> getInactive();
			case EITHER -> getAll();
		};
	}

	/**
	 * Get a LabelName by its fully-qualified string name.
	 *
	 * @param longName raw string name to resolve
	 * @return the {@link LabelName} for that name
	 */
	public abstract LabelName getLabelName(String longName);

}
