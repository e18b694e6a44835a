/*
 * Writes a status message for the scope's current entry, as chosen by a subclass through
 * getStatusMessage; getMessage lets subclasses prefer a configured property text over a localized
 * default.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class EntryStatusMessage extends Tag {

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        // With no current entry, a warning is logged and nothing is printed.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }
        String msg = getStatusMessage(scope, entry);
        // A null message from the subclass prints nothing.
        if (msg != null) {
            out.print(msg);
        }
    }

    protected abstract String getStatusMessage(Scope scope, Entry entry);

    /**
     * The configured property, when present, wins outright. Otherwise the i18n core resource is
     * filled with the entry's singular type display text as its one argument.
     */
    protected final String getMessage(Entry entry, String propName, String defaultI18nResourceName) {
        //First check the properties.
        String fromConfig = SimpleProperties.loadString(getConfiguration(), propName);
        if (fromConfig != null) {
            return fromConfig;
        }
        //No message defined in the properties; use the default.
        return i18n.core(defaultI18nResourceName,
                new String[]{entry.getContentEntryTypeDisplayText(Entry.ContentEntryTypeDisplayTextMode.SINGULAR)});
    }

}
