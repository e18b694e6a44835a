package com.bralatix.sdk;

import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Date;
import java.util.List;

public interface ReferenceGrid {
	/** A fast preselection */
	ReferenceIterator getReferencesFast(int typeIndex, int direction);
	
	ReferenceIterator getReferences(ReferenceType type, int direction);
	
	ReferenceIterator getReferences(int referenceTypeMask, int direction);
	
	List<Date> getDates();	
	List<? extends ReferenceType> getTypes();
	
	/**
	 * @return a matrix of references. Null elements represent elements which
	 * are empty.
	 */
	Reference[][] getReferences();
	
	/**
	 * An index into the columns of getReferences.
	 */
	int getCenterColumnIndex();
}
