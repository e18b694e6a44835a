package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * Return true or false defining whether the Entry Standard
 * Date is All Day.
 * 
 * @tractionSDLTagName     entry.standard_date.allDay
 * 
 * @hasScopeProvider       Entry
 * 
 * @tractionSDLAttribute   name
 *                         [Optional] The name of the standard date for the
 *                         entry.  If not provided the default standard date
 *                         name is used which is the value returned as
 *                         {@link Entry#getDefaultStandardDateName()}.
 * 
 */
public class EntryStandardDateAllDay extends BooleanTag {
   
   /** @internal */
   public EntryStandardDateAllDay(Configuration config) {
      super(config);
   }
   
   /** {@inheritDoc} */
   @Override
   public final boolean isTrue(Scope scope) {
      UTCDisplayDate date = getStandardEntryDate(scope);
      if(date == null) {
         // A missing entry or a missing date counts as not all day rather than failing.
         return false;
      }
      return date.isAllDay();
   }
   
   /**
    * Overridable so subclasses can take the name from elsewhere; by default the configuration
    * property wins over the name attribute.
    */
   protected String getStandardDateName(Scope scope) {
      return EntryStandardDate.getStandardDateName(this, scope);
   }
   
   protected final UTCDisplayDate getStandardEntryDate(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      // Same lookup as EntryStandardDate, so both tags agree on which date a name refers to.
      return entry.getStandardDate(Entry.getDateType(entry, getStandardDateName(scope)));
   }
}
