package com.bralatix.sdk.iter;

import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * <P>
 * The default Traction SDK implementation of java.util.Iterator.
 * <BR><BR><BLOCKQUOTE><EM>
 * An iterator over a collection. Iterator takes the place of Enumeration in the Java collections framework. Iterators
 * differ from enumerations in two ways:
 * <BR><BR>
 * <LI> Iterators allow the caller to remove elements from the underlying collection during the iteration with well-defined semantics.
 * <LI> Method names have been improved.
 * <BR><BR>
 * This interface is a member of the Java Collections Framework.
 * </EM></BLOCKQUOTE>
 * <BR>
 * <B>All of the SDK custom collection iterators extend this interface.</B>
 * The method hasNext() requires any service requests to be performed in order to establish whether there is another
 * element to return, while the method next() performs any work to return the element itself. If service requests are
 * required for either method, it is the caller's responsibility to handle Traction Exceptions appropriately.
 * <BR><BR>
 * Since the Traction SDK can potentially return large lists of data that may not fit into a single page or request by default,
 * extending this interface allows the Traction SDK iterator to return data without having to load the entire collection completely
 * in one pass.
 *
 * @see GenericTractionIterator for a generic implementation of this interface.
 */
public interface TractionIterator<E> extends Iterator<E>
{
	/**
	 * Attempts to reset the given iterator state to its initial state so that future invocations of next() return the
	 * same entries that would have been returned had it just been created.
	 * <P>
	 * If reset() isn't supported by the given instance and throws an UnsupportedOperationException, logs a warning
	 * and returns false.
	 * <P>
	 * @param iter the iterator to reset.
	 * @return true if and only if reset() was executable and returned successfully, false otherwise
	 * (including when iter is null).
	 */
	static boolean reset(TractionIterator<?> iter)
	{
		// A null iterator is reported as not reset instead of throwing.
		if (iter == null) return false;
		try {
			iter.reset();
			return true;
		} catch (UnsupportedOperationException e) {
			Debug.logWarning(Debug.sdltag, e, "Failed to reset " + iter);
			return false;
		}
	}


	/**
	 * Removes the element being returned by this iterator from the underlying collection.
	 * If this isn't possible, throws an UnsupportedOperatonException.
	 * <P>
	 * @throws UnsupportedOperationException if this operation isn't possible.
	 */
	@Override
    public void remove();


	/**
	 * Tells if there is another element in this iterator that can be fetched with next().
	 * <P>
	 * @return true if there is another element in this iterator that can be fetched with next(),
	 * returns false if there are no further elements.
	 */
	@Override
    public boolean hasNext();


	/**
	 * Returns the next element in this iterator, or null if there are no further elements. Callers should
	 * call hasNext() to determine if there is an element to return.
	 * <P>
	 * @return the next element in this iterator, or null if there are no further elements.
	 */
	@Override
    public E next();


	/**
	 * Resets the state of this iterator to its initial state so future calls to next() iterate over the same
	 * data last iterated over.
	 * <P>
	 * Implementing classes are free to throw UnsupportedOperationException if this iterator doesn't support
	 * resetting but must be consistent in their behavior; an implementation that supports resetting should
	 * support it in all cases to ensure a consistent contract for resetting; i.e. the same set of entries
	 * should be returned on subsequent iterations. However, note that future invocations of next() may not
	 * return the yet-unreturned elements in the same order when this or other methods have been previously
	 * called on the iterator.
	 * <P>
	 * @throws UnsupportedOperationException if this iterator doesn't support reset operations.
	 */
	void reset();


	/**
	 * Returns the number of unique items in this iterator.
	 * Implementing classes may strive to return the same value across invocations, but aren't guaranteed to.
	 * <P>
	 * @return See above.
	 */
	int size();


	/**
	 * Returns whether this iterator is empty or not, based on {@link #size()}.
	 * Implementing classes may strive to return the same value across invocations, but aren't guaranteed to.
	 * <P>
	 * @return true if the iterator is empty, false if it's not (i.e. has unique elements to return).
	 */
	default boolean isEmpty()
	{
		// Defaults to size(), which can be costly; implementations that know emptiness cheaply
		// override it, as the empty iterators do.
		if (size() == 0) return true; else return false;
	}


	/**
	 * Returns a sequential Stream of the remaining elements on this iterator.
	 * <P>
	 * @return a stream representing the elements of this iterator that have yet to be iterated over.
	 */
	default Stream<E> stream()
	{
		// The stream consumes this iterator itself, so elements it reads are gone from later
		// next() calls. Its size is unknown to the stream and the order is preserved.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
	}


	/**
	 * Returns a new copy of this iterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this iterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice versa.
	 * <P>
	 * @return a new copy of this iterator which iterates over the same sequence. Any changes to the state
	 * (e.g. because a method such as next() is invoked) of this iterator starting after the copy() is
	 * called aren't reflected in the returned iterator or vice-versa.
	 */
	TractionIterator<E> copy();
}
