package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.sdl.Scope;

/**
 * A tag which evaluates to {@code true} if the "todo" label name is contained
 * in the list of added or changedTo label names on the current entry's 
 * reclassification summary (if present).
 */
public final class EntryReclassificationTodo extends EntryReclassificationHasLabelName {

   /**
    * {@inheritDoc}
    */
   @Override
   protected final String getNameToMatch(Scope scope) {
      // Matched by short name only, and only against labels of the entry's own project.
      return "todo";
   }

}
