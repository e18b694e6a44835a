/*
 * Contract for relabelling one entry. Labels are added or removed at an index, or removed
 * everywhere, and the added and removed labels can be read back as arrays.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

@SuppressWarnings("javadoc")
public interface NewSingleReclassify extends NewRecord {

	public TractionId getEntryId();

	public void add(int ix, LabelName label) throws AuthenticationException;

	public void remove(int ix, LabelName label) throws AuthenticationException;

	public void removeAll(LabelName label) throws AuthenticationException;

	/**
	 * Both readers take a removeLastCount argument, which is handed to the implementation.
	 */
	public LabelName[] getAddedLabels(int removeLastCount);

	public LabelName[] getRemovedLabels(int removeLastCount);

	public boolean hasChangesToPerform();
}
