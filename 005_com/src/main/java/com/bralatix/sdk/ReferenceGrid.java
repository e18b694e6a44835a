/*
 * Declares read access to references arranged as a two-dimensional grid, fetched by start position
 * and count, by reference type and column, or by row and column, alongside the grid's dates, types
 * and center column index.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.Date;

public interface ReferenceGrid
{
	// [instance]: *Traction Methods

	public ReferenceIterator getReferencesFast(final int pStartIndex, final int pForward);

	public ReferenceIterator getReferences(final ReferenceType pReferenceType, final int pColIndex);

	public ReferenceIterator getReferences(final int pRowIndex, final int pColIndex);

	// [instance]: User-level Methods

	public Date[] getDates();

	public ReferenceType[] getTypes();

	public Reference[][] getReferences();

	public int getCenterColumnIndex();
}
