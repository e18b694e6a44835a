package com.bralatix.sdk.iter;

import com.bralatix.sdk.RemovePageName;

/**
 * An iterator over RemovePageNames.
 */
public interface RemovePageNameIterator extends PageNameOperationIterator
{
	/**
	 * The next RemovePageName returned by this iterator, or {@code null} if all items have been traversed.
	 * <P>
	 * The return value of this method should be identical to next(), but may be strongly-typed.
	 * Callers should ensure that hasNext() returns true before invoking this method, as outlined in
	 * the {@link #next()} documentation.
	 * <P>
	 * @return the next RemovePageName returned by this iterator, or {@code null} if all items have been traversed.
	 */
	public abstract RemovePageName nextRemovePageName();
}
