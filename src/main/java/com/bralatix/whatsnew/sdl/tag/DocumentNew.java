package com.bralatix.whatsnew.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Date;

/**
 *  Defines a tag which tests if documents 
 *  (files or blog entries) are "new".
 *  <p>
 *  By default, this tag tests if the current blog entry is "fairly new". 
 *  <p>
 *  You may also apply this tag to the current file, in which case it will 
 *  test if the current file is "fairly new". For this, 
 *  the "mode" attribute has to be set to "file".
 */

public final class DocumentNew extends BooleanTag
{
    /** 
     *  @directive whatsnew_time_elapse
     *  @default 86400
     *  @description Determines for how many seconds documents are listed 
     *               as "new" in the WhatsNew extensions. 
     */
    private static final String   PROP_NAME_NEW_MAX_AGE_SECONDS = "whatsnew_time_elapse";
    private static final String   ATTR_MODE                     = "mode";

    /**
     *  Tests if this document is "new". A document is new if it was 
     *  modified less than <code>getNewMaxAgeMillis()</code> milliseconds ago.
     * 
     *  @param   documentDate  Timestamp to test against
     */
    public static final boolean isNew(Context context, Date documentDate)
    {
        // A document dated in the future gives a negative age and so always counts as new.
        long howOldMillis = context.getTodaysDate().getTime() 
            - documentDate.getTime();
        // Strict comparison: a document exactly the maximum age old is no longer new.
        return howOldMillis < getNewMaxAgeMillis(context);
    }
    

    public static final long getNewMaxAgeMillis(Context context)
    {
        long maxAgeSeconds = 
            context.getJournal().getJournalProperties().getLongProperty(
                PROP_NAME_NEW_MAX_AGE_SECONDS, 86400);
        // The property is in seconds; with the default 86400 this yields 86,400,000 ms, one day.
        return maxAgeSeconds * 1000;
    }



    public DocumentNew(Configuration config)
    {
        super(config);
    }


    @Override
    public final boolean isTrue(Scope scope)
    {
        // An absent mode attribute defaults to the empty string and falls through to entry mode;
        // matching ignores case, so "FILE" selects file mode.
        switch (getAttributeValue(ATTR_MODE, scope, "").toLowerCase())
        {
        case "file":
        {
            File file = scope.getCurrentFile();
            if (file == null)
            {
                logMissingObjectWarning(scope, File.class);
                // Without a current file the tag evaluates to false instead of failing.
                return false;
            }
            return isNew(scope.getContext(), file.getLastModified());
        }
        case "entry":
        // Any unrecognised mode value is treated as "entry" rather than rejected.
        default:
        {
            Entry entry = scope.getCurrentEntry();
            if (entry == null)
            {
                logMissingObjectWarning(scope, Entry.class);
                return false;
            }
            return isNew(scope.getContext(), entry.getDate());
        }
        
        }
        
    }
}
