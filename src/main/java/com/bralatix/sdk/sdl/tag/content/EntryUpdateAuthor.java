package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
* Prints the {@link Entry#getUpdateAuthor() author of the latest update}
* on the given {@link com.bralatix.sdk.Entry}.
* 
 * @tractionSDLTagName  entry.update_author
 * 
 * @hasScopeProvider    Entry
 */
public final class EntryUpdateAuthor extends AbstractUserTag {
   
   /**
    * @internal
    */
   public EntryUpdateAuthor(Configuration config) {
      super(config);
   }
   
   
   /**
    * @internal
    */
   @Override
   protected final User getUser(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         // Null lets the base user tag handle the missing user case.
         return null;
      }
      
      // The author of the latest update, not the creator of the entry.
      return entry.getUpdateAuthor();
   }
}
