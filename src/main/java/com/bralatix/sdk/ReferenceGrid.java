package com.bralatix.sdk;

import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Date;
import java.util.List;

public interface ReferenceGrid {
	/** A fast preselection */
	ReferenceIterator getReferencesFast(int offset, int length);
	
	ReferenceIterator getReferences(ReferenceType type, int length);
	
	ReferenceIterator getReferences(int offset, int length);
	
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
