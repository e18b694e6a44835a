package com.bralatix.whatsnew.sdl.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * The DocumentNew tag checks to see if the current Entry or File is new.
 * <p>
 * The maximum age is read from the journal property
 * named <code>whatsnew_time_elapse</code>.
 * <p>
 * The <code>mode</code> attribute determines the date used for "new" determination:
 * <code>file</code> uses the current File's last modified date, anything else
 * uses the current Entry's date.
 *
 */
public final class DocumentNew extends BooleanTag {


    /** The tag attribute selecting whether the File or the Entry date is checked. */
    private static final String ATTR_MODE = "mode";

    /**
     * The name of a journal property specifying the maximum age, in seconds,
     * that a document may be, in order to be considered "new".
     * The default value is 86400 (1 day).
     */
    private static final String PROP_NAME_NEW_MAX_AGE_SECONDS = "whatsnew_time_elapse";


    /**
     * An entry is new while its age is strictly below the limit; with the default 86400 seconds, a
     * timestamp exactly one day old is no longer new. A future timestamp gives a negative age and
     * so always counts as new.
     */
    public static final boolean isNew(Context context, Date timestamp) {
        long age = context.getTodaysDate().getTime() - timestamp.getTime();
        return age < getNewMaxAgeMillis(context);
    }

    /**
     * The property is stored in seconds and scaled here to milliseconds, so 86400 becomes
     * 86,400,000.
     */
    public static final long getNewMaxAgeMillis(Context context) {
        return 1000L * context.getJournal()
                              .getJournalProperties()
                              .getLongProperty(
                                  PROP_NAME_NEW_MAX_AGE_SECONDS,
                                  86400L
                              );
    }

    //======================================================================================

    public final boolean isTrue(Scope scope) {
        // The mode value is lower-cased before matching, so "FILE" and "File" also select the File
        // date; a missing attribute yields "" and falls through to the Entry case.
        switch (getAttributeValue(ATTR_MODE, scope, "").toLowerCase()) {
            case "file": {
                File file = scope.getCurrentFile();
                // Without a current File the tag evaluates to false rather than failing the page.
                if (file == null) {
                    logMissingObjectWarning(scope, File.class);
                    return false;
                }
                return isNew(scope.getContext(), file.getLastModified());
            }
            case "entry":
            default: {
                Entry entry = scope.getCurrentEntry();
                if (entry == null) {
                    logMissingObjectWarning(scope, Entry.class);
                    return false;
                }
                return isNew(scope.getContext(), entry.getDate());
            }
        }
    }

}
