package com.bralatix.sdk;

import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

public interface ReferenceSet
{
	// [instance]: *Traction Methods

	public ReferenceIterator getReferences(int referenceTypeMask, int direction);

	/**
	 * The direction parameter holds the Reference direction bits to match, as it does for the
	 * other iterator getters here.
	 */
	public ReclassificationIterator getReclassifications(final int direction);

	public Reclassification getReclassification(final Reference pReference);

	public ReferenceIterator getCommentReferences(int direction);

	public PageNameOperationIterator getPageNameOperations();

	public ReferenceIterator getEntriesEmailed();

	public ReferenceIterator getAllReferences(int direction);

	public ReferenceIterator getAllSignificantReferences(int direction);
	
	/**
	 * Returns a shallow copy of the reference grid for this set
	 */
	public ReferenceGrid getReferenceGrid();
	
	public boolean hasReferences();

	public boolean hasSignificantReferences();
	
	public int getSignificantReferencesCount();
	
	/**
	 * referenceTypeMask holds the ReferenceType bits and direction the Reference direction bits to
	 * match.
	 */
	public boolean hasReferences(int referenceTypeMask, int direction);

	public ReferenceIterator getParents();

	public ReferenceIterator getChildren();

	public ReferenceIterator getReferences(String verb, int direction);
}
