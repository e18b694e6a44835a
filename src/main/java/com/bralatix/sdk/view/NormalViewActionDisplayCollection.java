/*
 * Holds four action lists for view, entry, item and tool actions. Each getter wraps one list in a
 * filtered iterator that keeps only the actions whose matching showFor method returns true. Tool
 * actions are filtered against the page flags passed in by the caller.
 */
package com.bralatix.sdk.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;

import java.util.List;
import java.util.Objects;

public final class NormalViewActionDisplayCollection 
   implements ViewActionDisplayCollection 
{
   private final List<ViewActionDisplay> allViewActions;
   private final List<ViewActionDisplay> allEntryActions;
   private final List<ViewActionDisplay> allItemActions;
   private final List<ViewActionDisplay> allToolActions;
   
   public NormalViewActionDisplayCollection(
      final List<ViewActionDisplay> allViewActions,
      final List<ViewActionDisplay> allEntryActions,
      final List<ViewActionDisplay> allItemActions,
      final List<ViewActionDisplay> allToolActions)
   {
      // The lists are stored as given rather than copied, and Iterables.filter gives a lazy view,
      // so later changes to a list show up in iterators made afterwards.
      this.allViewActions = Objects.requireNonNull(allViewActions, "view actions");
      this.allEntryActions = Objects.requireNonNull(allEntryActions, "entry actions");
      this.allItemActions = Objects.requireNonNull(allItemActions, "item actions");
      this.allToolActions = Objects.requireNonNull(allToolActions, "tool actions");
   }
   
   /**
    * Each call builds a new filtered iterator over the stored list, so callers can iterate more
    * than once.
    */
   @Override
   public final ViewActionDisplayIterator getViewActions() 
   {
      return new CollectionViewActionDisplayIterator(
         Iterables.filter(this.allViewActions, ViewActionDisplay::showForView));
   }

   @Override
   public final ViewActionDisplayIterator getEntryActions() 
   {
      return new CollectionViewActionDisplayIterator(
         Iterables.filter(this.allEntryActions, ViewActionDisplay::showForEntries));
   }
   
   @Override
   public final ViewActionDisplayIterator getItemActions() 
   {
      return new CollectionViewActionDisplayIterator(
         Iterables.filter(this.allItemActions, ViewActionDisplay::showForItems));
   }
   
   /**
    * Unlike the other getters, the tool filter depends on the three flags, so a new predicate is
    * built for each call.
    */
   @Override
   public final ViewActionDisplayIterator getToolActions(
      final boolean hasMainEntry, final boolean hasMainFile, final boolean hasMultipleEntries) 
   {
      return new CollectionViewActionDisplayIterator(
         Iterables.filter(
            this.allToolActions, 
            getToolActionPredicate(hasMainEntry, hasMainFile, hasMultipleEntries)));
   }

   /**
    * The lambda captures the three flags and passes them unchanged to each action's showForTool.
    */
   private static final Predicate<ViewActionDisplay> getToolActionPredicate(
      final boolean hasMainEntry, final boolean hasMainFile, final boolean hasMultipleEntries)
   { 
      return action -> action.showForTool(hasMainEntry, hasMainFile, hasMultipleEntries); 
   }
   
}
