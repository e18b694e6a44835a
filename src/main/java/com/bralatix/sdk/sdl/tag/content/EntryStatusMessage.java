package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints a status message for the current entry.
 * <p>
 * The message displayed is determined by the sub-classes. For
 * implementation-specific descriptions of the messages displayed for this tag,
 * refer to the sub-classes.
 * <p>
 * The output of this tag will be empty if:
 * <ul>
 *    <li>There is no current entry.</li>
 *    <li>The entry does not have a status message.</li>
 * </ul>
 * 
 * @tractionSDLTagName  entry.status_message
 * 
 * @hasScopeProvider    Entry
 */
public abstract class EntryStatusMessage extends Tag {
   /** @internal */
   public EntryStatusMessage(Configuration config) {
      super(config);
   }

   @Override
   public final void eval(Scope scope, PrintWriter out) throws IOException {
      Entry entry = scope.getCurrentEntry();
      if(entry == null) {
         // No entry means no output at all, not even an empty status message.
         logMissingObjectWarning(scope, Entry.class);
         return;
      }
      
      String msg = getStatusMessage(scope, entry);
      // Subclasses return null to mean no message, and nothing is printed then.
      if(msg != null) {
         out.print(msg);
      }
   }

   /**
    * @param scope The context of the template.
    * @param entry The current entry.
    * @return the status message, or null if there is none
    */
   protected abstract String getStatusMessage(Scope scope, Entry entry);
   
   /**
    * Gets a status message.
    * <p>
    * If the given configuration property has a value, it is returned.
    * Otherwise the message from the given default resource will be returned,
    * passing the entry type via a single argument.
    * 
    * @param entry the entry whose type is passed to the default message
    * @param propName the name of the configuration property
    * @param defaultI18nResourceName the name of the default message resource
    * @return the status message
    */
   protected final String getMessage(Entry entry, String propName, String defaultI18nResourceName) {
      // A configured message replaces the default resource entirely, so no entry type argument is
      // substituted into it.
      String msg = SimpleProperties.loadString(getConfiguration(), propName);
      if(msg != null) {
         return msg;
      }
      
      // Find the entry type to use for the configurable content key argument
      return i18n.core(defaultI18nResourceName, new String[]{entry.getContentEntryTypeDisplayText(Entry.ContentEntryTypeDisplayTextMode.SINGULAR)});
   }
}
