package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reclassification;

/**
 * An iterator over Reclassifications.
 */
public interface ReclassificationIterator extends ReferenceIterator
{
	/**
	 * The next Reclassification returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next Reclassification returned by this iterator, or {@code null} if all items have been traversed.
	 */
	Reclassification nextReclassification();


	/**
	 * Returns a new copy of this ReclassificationIterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this ReclassificationIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this ReclassificationIterator which iterates over the same sequence. Any changes to the
	 * state (e.g. because a method such as next() is invoked) of this ReclassificationIterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	@Override public ReclassificationIterator copy();
}
