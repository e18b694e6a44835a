package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.UserUrl;

/**
* Output the URL of the {@link User} who is the
* {@link Entry#getUpdateAuthor() author of the latest update} on an {@link Entry}.
* 
 * @tractionSDLTagName           entry.update_author.url
 * 
 * @hasScopeProvider             Entry
 * 
 * @see                          UserUrl
 * @see                          com.bralatix.sdk.sdl.tag.content.EntryUpdateAuthor
 */
public class EntryUpdateAuthorUrl extends UserUrl {
   
   /**
    * @internal
    */
   public EntryUpdateAuthorUrl(Configuration config) {
      super(config);
   }
   
   
   /**
    * @internal
    */
   @Override
   public final User getUser(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         // A missing entry gives a null user, so the base URL tag decides what to print.
         return null;
      }
      
      // Same user as the entry.update_author tag, so the name and the URL refer to the same
      // author.
      return entry.getUpdateAuthor();
   }
}
