package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

/**
 * A tag which exposes the (server-calculated) standard date fields of the
 * current entry.
 * 
 * <p>The name of the standard date is taken from the
 * <code>standard_date_name</code> configuration property if set, otherwise
 * from the optional <code>name</code> attribute.
 * 
 * <p> This tag extends the {@link AbstractDateTag} in order to expose
 * a set of date related utility methods.
 */
@Beta
public final class EntryStandardDate extends AbstractDateTag {

   private final class EntryStandardDateFormatOptions extends DefaultSDLTagUTCDisplayDateFormatOptions {

      private EntryStandardDateFormatOptions(Scope scope) {
         super(scope);
      }

      /**
       * Standard date fields can be all-day, so an all-day value is formatted as a date without a
       * time.
       */
      @Override
      public final boolean skipTimeFormatWithDateFormatForAllDayDate() {
         /* We know that all date fields declared as a StandardDate on an entry
          * class will be of the appropriate type to have all day events. As a
          * result, if the date value is marked as all day we will get just the
          * date (and no time) included in any of the 'long' formatted values
          * produced. Basically, this function returns TRUE
          */
         return true;
      }

   }
   
   static final String getStandardDateName(Tag tag, Scope scope) {
      // The configuration property takes precedence; the name attribute is read only when it is
      // unset.
      String fromConfig = tag.getConfiguration().getProperty("standard_date_name");
      if (fromConfig != null) {
         return fromConfig;
      }
      
   
      return tag.getAttributeValue("name", scope);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
      Entry currentEntry = scope.getCurrentEntry();
      if (currentEntry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
   
      // The date type is resolved by name against the entry; the name may be null if neither
      // source sets it.
      return currentEntry.getStandardDate(Entry.getDateType(currentEntry, 
            getStandardDateName(scope)));
   }

   @Override
   protected final UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
      return new EntryStandardDateFormatOptions(scope);
   }

   
   private final String getStandardDateName(Scope scope) {
      return getStandardDateName(this, scope);
   }


}
