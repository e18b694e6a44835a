package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the number of updates on the current Entry.
 *
 * @tractionSDLTagName       entry.update_count
 * 
 * @internal
 */
public class EntryUpdateCount extends Tag {
   /**
    * Get the number of update references on the entry.
    * 
    * @internal
    * @param entry The entry to get counts for
    * @return the number of updates
    */
   public static final int getUpdateCount(Entry entry) {
      // Counts only the UPDATES references, in either direction; other reference
      // kinds are left out.
      return entry.getReferences().getReferences(ReferenceType.UPDATES, Reference.DIRECTION_BOTH).size();
   }
   
   /** @internal */
   public EntryUpdateCount(Configuration config) {
      super(config);
   }
   
   /**
    * @internal
    */
   @Override
   public void eval(Scope scope, PrintWriter out) throws IOException {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         // No entry prints nothing, not zero.
         return;
      }
      
      out.print(getUpdateCount(entry));
   }
}
