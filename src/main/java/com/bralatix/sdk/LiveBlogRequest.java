package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewEntry;

/**
 * A request for a live blog, which can query its entries and create new
 * entries and comments.
 */
public interface LiveBlogRequest {

    /**
     * Identifies the {@link LiveBlogRequest#getRequestMode() mode} of the
     * {@link LiveBlogRequest}.
     */
    public static enum Mode {

        /**
         * The initial request.
         */
        INITIAL,

        /**
         * A request for more entries.
         */
        MORE,

        /**
         * A request to refresh the entries.
         */
        REFRESH;
    }

    public Context getContext();

    /**
     * INITIAL, MORE or REFRESH, telling which entries to load.
     */
    public Mode getRequestMode();

    public boolean isPreviewRefresh();

    public String getBaseUrl();

    public JournalRequest createJournalRequestForQuery();

    public Entry getOwningEntry();

    public User getOwningUser();

    public String getPromptText();

    public String getSaveNewEntryText();

    public EntryClass getEntryClass();

    public Project getOnlyProject();

    public Project getDefaultPostProject();

    /**
     * Check this before createNewEntry, which can throw AuthenticationException.
     */
    public boolean checkCreateNewEntryQ();

    /**
     * Checks whether a comment may be made on the given item.
     */
    public boolean checkCreateNewCommentQ(TractionId commentableId);

    public NewEntry createNewEntry() throws AuthenticationException;

    public NewEntry createNewComment(TractionId commentableId) throws AuthenticationException;
}
