package com.bralatix.whatsnew.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * The EntryHot tag returns true if the current Entry is not a comment and
 * the newest comment in its thread is recent enough to make it "hot".
 * <p>
 * The maximum age is read from the journal property
 * named <code>whatsnew_hot_time_elapse</code>.
 *
 */
public final class EntryHot extends BooleanTag {


    /**
     * The name of a journal property specifying the maximum age, in seconds,
     * that the newest comment of an Entry's thread may be for the Entry
     * to be considered "hot".
     * The default value is 86400 (1 day).
     */
    private static final String PROP_NAME_HOT_MAX_AGE_SECONDS = "whatsnew_hot_time_elapse";


    /**
     * Determines if an Entry is "hot".
     * <p>
     * Comments are never hot. For other entries the newest comment of the
     * thread is loaded and its age checked.
     * 
     * @param currentComment   - an Entry to be evaluated
     * 
     * @return true if the Entry is hot, false otherwise or if the thread could not be loaded.
     */
    public static final boolean isCurrentEntryHot(Entry currentComment) {

        // Comments are rejected before any thread query, so a comment never costs a journal
        // lookup.
        if (currentComment.isComment()) {
            //  Comments themselves are never hot
            return false;
        }

        Context context = currentComment.getContext();
        JournalRequest jreq = context.createCleanJournalRequest();
        // Together with a single result, this sort order is what lets the first entry returned be
        // treated as the newest comment of the thread.
        jreq.setSortOrder(2);
        jreq.setMaxResults(1);
        EntryIterator commentsOfTopic;
        try {
            commentsOfTopic = context.getJournal().getThreadEntries(
                currentComment.getTractionId(),
                jreq, false
            );
        } catch (AuthenticationException | JournalException e) {
            Debug.logWarning(
                Debug.sdl, e,
                "Failed to load comment thread entries for " + currentComment
            );
            // A failed thread load is logged and treated as not hot, so one bad thread cannot
            // abort rendering.
            return false;
        }
        // A thread with no comments is never hot.
        if (commentsOfTopic.hasNext() == false) {
            return false;
        }
        Entry newestCommentOfTopic = commentsOfTopic.next();
        return isNewestThreadCommentHot(newestCommentOfTopic);
    }

    //======================================================================================

    /**
     * Determines if the newest comment of a thread makes the topic "hot".
     * <p>
     * The comment Entry's age must be less than a setting. Otherwise
     * it is considered older and the topic is not hot.
     * 
     * @param newestCommentOfTopic   - an Entry to be evaluated
     * 
     * @return true if the comment is younger than the configured maximum age.
     */
    public static final boolean isNewestThreadCommentHot(Entry newestCommentOfTopic) {

        Context context = newestCommentOfTopic.getContext();
        long commentAge = newestCommentOfTopic.getAge(context);
        // Strictly less than the limit; a comment exactly 86400 seconds old under the default does
        // not make the topic hot.
        boolean ret = commentAge < getHotMaxAgeMillis(context);
        return ret;

    }

    public static final long getHotMaxAgeMillis(Context context) {
        // Seconds from the journal property are scaled to milliseconds to match the entry age.
        return 1000L * context.getJournal()
                              .getJournalProperties()
                              .getLongProperty(
                                  PROP_NAME_HOT_MAX_AGE_SECONDS,
                                  86400L
                              );
    }

    //======================================================================================

    public final boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }
        return isCurrentEntryHot(entry);
    }

}
