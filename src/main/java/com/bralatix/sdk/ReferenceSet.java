package com.bralatix.sdk;

import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

public interface ReferenceSet
{
	// [instance]: *Traction Methods

	public ReferenceIterator getReferences(int pStartIndex, int pForward);

	/**
	 * The length parameter limits how many items are returned, as it does for the other iterator
	 * getters here.
	 */
	public ReclassificationIterator getReclassifications(final int prLength);

	public Reclassification getReclassification(final Reference pReference);

	public ReferenceIterator getCommentReferences(int pLength);

	public PageNameOperationIterator getPageNameOperations();

	public ReferenceIterator getEntriesEmailed();

	public ReferenceIterator getAllReferences(int pLength);

	public ReferenceIterator getAllSignificantReferences(int pLength);
	
	/**
	 * Returns a shallow copy of the reference grid for this set
	 */
	public ReferenceGrid getReferenceGrid();
	
	public boolean hasReferences();

	public boolean hasSignificantReferences();
	
	public int getSignificantReferencesCount();
	
	/**
	 * pType and pRelation are plain ints, so they are read as codes or flags such as the Reference
	 * direction constants.
	 */
	public boolean hasReferences(int pType, int pRelation);

	public ReferenceIterator getParents();

	public ReferenceIterator getChildren();

	public ReferenceIterator getReferences(String pTypeName, int pReferenceType);
}
