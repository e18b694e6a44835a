package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Entry groupers provide grouping metadata based on entries they have
 * previously encountered in the current {@link GroupedEntryIterator}. Entry
 * groupers may involve complex logic towards establishing groups and
 * therefore manipulate inner-class state.
 * 
 * <p>
 * Implementations intended to be published should implement
 * {@link EntryGrouperProvider} for public access/control.
 * 
 * @see EntryGroup
 */
public interface EntryGrouper {
  
  /**
   * Given the supplied current entry, returns the entry group that this entry
   * belongs to. If the return type is {@code null}, the entry does not belong
   * to any group.
   * 
   * @param entry the current entry to group, not {@code null}
   * @param iter the grouped iterator that is currently being processed
   * 
   * @return the group for the supplied entry (may be {@code null} to indicate
   *   the supplied entry is not part of any group)
   */
  public EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter);
  
  /**
   * Allows grouped iterators to provide custom information to the scope for
   * use during the current iteration of the group.
   * <p>
   * Ex: the default day-group implementation injects a boolean field
   * indicating whether or not the supplied grouped entry is the first in its
   * date group.
   * 
   * @param scope the current scope, not {@code null}
   * @param groupedEntry the current entry being iterated on, not {@code null}
   */
  public void modifyScopeForCurrentIteration(Scope scope,
      GroupedEntry groupedEntry);
  
  /**
   * Returns the initial starting entry group that should be assigned to each
   * iteration of the inner loop.
   * 
   * @return the initial last used group
   */
  public EntryGroup getInitialLastUsedEntryGroup();
  
  /**
   * Returns the special 'no entry group' that indicates a group does not
   * apply to this current entry.
   * 
   * @return the no entry group indicator (ex: {@code null})
   */
  public EntryGroup getNoEntryGroup();

  /**
   * Gives this entry grouper a chance to access the grouped entry iterator
   * before it is used.
   * 
   * @param groupedEntryIter
   *          the iterator that will act as the grouped iterator over which the
   *          {@link #getEntryGroup(Entry, GroupedEntryIterator)} will be
   *          invoked.
   */
  public void onInit(GroupedEntryIterator groupedEntryIter);

}
