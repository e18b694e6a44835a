package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.DateDifferenceDuration;

import java.util.Date;

/**
 * Print the duration between two standard dates for the Entry in the format
 * {@code PnnDTnnHnnMnnS}.
 * 
 * @tractionSDLTagName  entry.standard_date.duration
 * 
 * @hasScopeProvider    Entry
 * 
 * @tractionSDLAttribute      start_date_name
 *                            [Required] The name of the start standard date
 *                            for the entry.
 *                            For a list of standard dates see
 *                            {@link Entry.StandardIntrinsicDateType}.
 * @tractionSDLAttribute      end_date_name
 *                            [Required] The name of the end standard date
 *                            for the entry.
 *                            For a list of standard dates see
 *                            {@link Entry.StandardIntrinsicDateType}.
 * 
 * @see                       DateDifferenceDuration
 */
public class EntryStandardDateDifferenceDuration extends DateDifferenceDuration {
   /** The ATTR_DURATION_START_STANDARD_DATE_NAME, "start_date_name" */
   private static final String ATTR_DURATION_START_STANDARD_DATE_NAME = "start_date_name";
   /** The ATTR_DURATION_END_STANDARD_DATE_NAME, "end_date_name" */
   private static final String ATTR_DURATION_END_STANDARD_DATE_NAME = "end_date_name";
   
   /** @internal */
   public EntryStandardDateDifferenceDuration(Configuration config) {
      super(config);
   }
   
   /** @internal */
   @Override
   protected final Date getDurationStartDate(Scope scope) {
      // Either end may be null when the entry or the named date is missing; the base class
      // receives that null as is.
      return getEntryDate(scope, getDurationStartDateStandardDateName(scope));
   }

   /** @internal */
   @Override
   protected final Date getDurationEndDate(Scope scope) {
      return getEntryDate(scope, getDurationEndDateStandardDateName(scope));
   }

   /**
    * Return the {@code start_date_name} attribute value, the name of the
    * standard date at which the duration starts.
    * @param scope
    * @return              the standard date name
    * @tractionSDLAttribute      start_date_name
    */
   protected String getDurationStartDateStandardDateName(Scope scope) {
      // Read from the template attribute only, with no configuration fallback, unlike the single
      // standard date tags.
      return getAttributeValue(ATTR_DURATION_START_STANDARD_DATE_NAME, scope);
   }
   
   /**
    * Return the {@code end_date_name} attribute value, the name of the
    * standard date at which the duration ends.
    * @param scope
    * @return              the standard date name
    * @tractionSDLAttribute      end_date_name
    */
   protected String getDurationEndDateStandardDateName(Scope scope) {
      return getAttributeValue(ATTR_DURATION_END_STANDARD_DATE_NAME, scope);
   }

   protected final Date getEntryDate(Scope scope, String dateTypeName) {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return null;
      }
      
      // As in the other standard date tags, the name is resolved with the entry, so
      // entry-specific date names are found too.
      UTCDisplayDate date = entry.getStandardDate(Entry.getDateType(entry, dateTypeName));
      if(date == null) {
         return null;
      }
      
      // The adjusted date is passed on, so both ends of the duration are measured on the same
      // adjusted basis.
      return date.getAdjustedDate();
   }
}
