package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

/**
 * Prints the {@link com.bralatix.sdk.Entry} created date
 * in the "time" date format by default.
 * 
 * @tractionSDLTagName        entry.time
 * 
 * @hasScopeProvider          Entry
 *
 */
public final class EntryTime extends AbstractDateTag {  
   /** @internal */
   public EntryTime(Configuration config) {
      super(config);
   }
   
   /** @internal */
   @Override
   protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      // Always the created date, whatever standard date names the entry defines.
      return entry.getStandardDate(Entry.StandardIntrinsicDateType.CREATED);
   }
   
   /** @internal */
   @Override
   protected final String getDefaultDateFormat(Scope scope) {
      // Used unless the template asks for another format.
      return "time";
   }
}
