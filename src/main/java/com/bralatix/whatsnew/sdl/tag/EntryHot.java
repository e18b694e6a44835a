package com.bralatix.whatsnew.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.log.Debug;

/**
 *  Defines a tag which tests if 
 *  the current blog post or first-class thread has seen recent 
 *  comments. 
 */
public final class EntryHot extends BooleanTag
{
    /**
     *  @directive whatsnew_hot_time_elapse
     *  @default 86400
     *  @description Lists a blog entry or first-class thread as 
     *               "hot" if a comment was posted less than 
     *               this many seconds ago.
     */
    private static final String PROP_NAME_HOT_MAX_AGE_SECONDS = 
        "whatsnew_hot_time_elapse";

    /**
     *  Tests if the blog post or first-class thread represented by 
     *  currentEntry has seen new comments in the recent past. 
     * 
     *  @param currentEntry     Blog post or first-class thread to test
     */
    public static final boolean isCurrentEntryHot(Entry currentEntry)
    {
        // Comments are never hot themselves; only blog posts and first-class threads are tested.
        if (currentEntry.isComment())
            return false;
        Context context = currentEntry.getContext();
        // A clean request is used so that filters from the page request do not narrow the thread
        // query.
        JournalRequest jreq = context.createCleanJournalRequest();
        // newest entry first
        jreq.setSortOrder(2);
        // Only the newest thread entry matters, so one result with the sort order above is enough.
        jreq.setMaxResults(1);

        EntryIterator threadEntries;
        try
        {
            threadEntries = 
                context.getJournal().getThreadEntries(
                    currentEntry.getTractionId(), jreq, false);
        }
        catch (AuthenticationException | JournalException ex)
        {
            // Load failures are logged and treated as "not hot" so the page still renders.
            Debug.logWarning(Debug.sdl, ex, 
                "Failed to load comment thread entries for " + currentEntry);
            return false;
        }
        // A thread with no entries has no recent comment and is never hot.
        if (threadEntries.hasNext() == false)
            return false;

        Entry latestComment = threadEntries.next();
        return EntryHot.isNewestThreadCommentHot(latestComment);
    }

    /**
     *  Tests if newestComment was posted in the "hot" interval of the whatsnew
     *  extensions. 
     * 
     *  @param newestComment        Newest entry of the current blog post. 
     */
    public static final boolean isNewestThreadCommentHot(Entry newestComment)
    {
        Context context = newestComment.getContext();
        // Age is taken from the entry itself, unlike DocumentNew which measures against the
        // context's current date.
        long howOld = newestComment.getAge();
        // Strict comparison: a comment exactly the maximum age old no longer makes the thread hot.
        return howOld < EntryHot.getHotMaxAgeMillis(context);
    }

    /**
     * Read on every call, so changes to the journal property apply without restart; default 86400
     * seconds gives 86,400,000 ms.
     */
    public static final long getHotMaxAgeMillis(Context context)
    {
        long publishedMaxAgeSeconds = 
            context.getJournal().getJournalProperties().getLongProperty(
               PROP_NAME_HOT_MAX_AGE_SECONDS, 86400);
        return publishedMaxAgeSeconds * 1000;
    }


    public EntryHot(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        Entry currentEntry = scope.getCurrentEntry();
        // Without a current entry the tag evaluates to false instead of failing.
        if (currentEntry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }

        return EntryHot.isCurrentEntryHot(currentEntry);
    }
}
