package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class for SDL tags that use {@link com.bralatix.sdk.UTCDisplayDate} and
 * which delegate their parsing/formatting options to
 * {@link com.bralatix.sdk.util.UTCDisplayDateFormats}
 */
public abstract class AbstractDateTag extends Tag {

   /**
    * Format options implementation.
    */
   public class DateTagDisplayDateFormatOptions extends DefaultSDLTagUTCDisplayDateFormatOptions {

      private final Scope scope;

      /**
       * @param scope current scope
       */
      public DateTagDisplayDateFormatOptions(Scope scope) {
         super(scope);
         // The scope is kept because the default-spec callbacks take no arguments and still need
         // it for tag-specific lookups.
         this.scope = scope;
      }


      @Override
      protected String getDefaultDateFormatSpec() {
         return AbstractDateTag.this.getDefaultDateFormat(scope);
      }

      @Override
      protected String getDefaultTimeFormatSpec() {
         return AbstractDateTag.this.getDefaultTimeFormat(scope);
      }
   }

   /**
    * The default constructor.
    * 
    * @param config the Traction configuration reference
    */
   public AbstractDateTag(Configuration config) {
      super(config);
   }

   /**
    * This method is final, so subclasses change output only through the date supplier, the default
    * print value, and the format defaults.
    */
   @Override
   public final void eval(Scope scope, PrintWriter out) throws IOException {
      UTCDisplayDate date = getUTCDisplayDate(scope);
      if (date != null) {
         String formatted = 
            UTCDisplayDateFormats.getFormattedDate(date, 
                  getUTCDisplayDateFormattingOptions(scope));
         out.print(formatted);
      } else {
         // When there is no date and the default value is null, nothing is printed at all, not
         // even an empty string.
         String value = getDefaultPrintValue(scope);
         if (value != null) {
            out.print(value);
         }
      }
   }

   /**
    * A fresh options object is built per evaluation because it holds the current scope.
    */
   @Override
   protected UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
      return new DateTagDisplayDateFormatOptions(scope);
   }
   
   /**
    * Get the display date object to be rendered by this tag.
    * @param scope the current scope
    * @return a date to be rendered, or <code>null</code> when no date available
    */
   protected abstract UTCDisplayDate getUTCDisplayDate(Scope scope);
   
   /**
    * Gets the "default" value to print when no {@link UTCDisplayDate} 
    * can be found in the current scope.
    * @param scope current scope
    * @return the default value to print
    */
   protected String getDefaultPrintValue(Scope scope) {
      return null;
   }
   
   /**
    * @return the default date format spec, when the tag
    * does not specify one
    */
   protected String getDefaultDateFormat(Scope scope) {
      return null;
   }
   
   /**
    * @return the default time format spec, when the tag
    * does not specify one
    */
   protected String getDefaultTimeFormat(Scope scope) {
      return null;
   }

}
