package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;

import java.util.List;

/**
 * Keeps track of comments, organized by depth, and keeps track of the root entry
 * of the thread.
 */
public interface CommentThread {

    /**
     * Returns the current entry of this comment thread.
     */
	public Entry getEntry();
	
	/**
	 * Returns the count of all comments in this thread.
	 */
	public int getCount();

	/**
	 * Returns the depth of this thread.
	 */
	public int getDepth();
	
	/**
	 * Returns a list of the entry ids leading up to this entry.
	 */
	public List<TractionId> getPathToThread();
	
	/**
	 * Returns the root entry of this thread.
	 */
	public Entry getRoot();
	
	/**
	 * Returns whether this thread is empty.
	 */
	public boolean isEmpty();
	
	/**
	 * Returns whether this thread is empty at the given depth.
	 */
	public boolean isEmpty(int idepth);
	
	/**
	 * Returns all the comments in a depth-first tree.
	 * @param sortRule the sort rule to apply
	 */
	public EntryIterator getComments(int sortRule);
	
	/**
	 * Returns all the comments in a depth-first tree.
	 */
	public EntryIterator getComments();

	/**
	 * Returns the newest comment in this thread.
	 */
	public Entry getNewestComment();
	
}
