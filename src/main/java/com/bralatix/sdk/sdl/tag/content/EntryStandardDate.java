package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

/**
* Prints the given standard date of the {@link com.bralatix.sdk.Entry}.
* 
* @tractionSDLTagName        entry.standard_date
* 
* @hasScopeProvider          Entry
*
* @tractionSDLAttribute      name
*                            [Required] The name of the standard date for the
*                            entry.
*                            For a list of standard dates see
*                            {@link Entry.StandardIntrinsicDateType}.
* @tractionSDLAttribute      display
*                            [Optional] If standard date is a date range,
*                            a display value must be provided to determine
*                            which day of the date range is displayed.
*                            Recognized display values are <b>start</b> or
*                            <b>end</b>. If standard date is NOT a date range,
*                            this attribute is optional.
*/
@Beta
public final class EntryStandardDate extends AbstractDateTag {
   
   private final class EntryStandardDateFormatOptions extends DefaultSDLTagUTCDisplayDateFormatOptions {
      
      private EntryStandardDateFormatOptions(Scope scope) {
         super(scope);
      }
      
      @Override
      public final boolean skipTimeFormatWithDateFormatForAllDayDate() {
         // All-day standard dates skip the time format when a date format is present, so only the
         // day prints for them.
         return true;
      }
   }
   
   /**
    * Gets the standard date name to use for the given tag.
    * <p>
    * The "standard_date_name" configuration property is used if set,
    * otherwise the "name" attribute.
    * 
    * @param tag The tag from which the configuration and the "name" attribute will
    *            be retrieved. Usually this will be {@code this}.
    * @param scope The scope to use with {@link Tag#getAttributeValue(String, Scope)}.
    *              Not used if a non-null value is found in the tag's configuration.
    * @return the standard date name
    */
   static final String getStandardDateName(Tag tag, Scope scope) {
      // The configured property wins over the attribute, so a tag configured with
      // standard_date_name ignores whatever name the template passes.
      String config = tag.getConfiguration().getProperty("standard_date_name");
      if(config != null) {
         return config;
      }
      
      // Reached only when no configuration value exists; the result may be null if the attribute
      // is absent.
      return tag.getAttributeValue("name", scope);
   }
   
   /**
    * @internal
    */
   public EntryStandardDate(Configuration config) {
      super(config);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         // With no entry in scope there is no date to print; the null return lets the base date
         // tag handle the empty case.
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      // The name is resolved against this entry, so the same name can map to a different date type
      // depending on the entry.
      return entry.getStandardDate(Entry.getDateType(entry, getStandardDateName(scope)));
   }

   /**
    * @internal
    */
   @Override
   protected final UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
      // A new options object is built per evaluation because it is bound to the current scope.
      return new EntryStandardDateFormatOptions(scope);
   }
   
   private final String getStandardDateName(Scope scope) {
      return getStandardDateName(this, scope);
   }
}
