package com.bralatix.removedivs;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.ContentTransformerEntryFilter;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * This entry filter removes all &lt;div&gt; tags from the submission content,
 * keeping their contents
 */
public final class RemoveDivsEntryFilter extends EntryFilter {

    /*-------------------------------------------------------------------------
    constants
    -------------------------------------------------------------------------*/

    /** which new entries to apply the filter to */
    private static final String BEHAVIOR_APPLY_TO_NEW = "removedivs_apply_to_new";
 
    /** which comments to apply the filter to */
    private static final String BEHAVIOR_APPLY_TO_COMMENT = "removedivs_apply_to_comment";
 
    /** which edits to apply the filter to */
    private static final String BEHAVIOR_APPLY_TO_EDIT = "removedivs_apply_to_edit";
    
    /*-------------------------------------------------------------------------
    members
    -------------------------------------------------------------------------*/

    /** delegate filter */
    private final ContentTransformerEntryFilter filter;

    /*-------------------------------------------------------------------------
    construction
    -------------------------------------------------------------------------*/

    /**
     * Create a new RemoveDivsEntryFilter and its delegate ContentTransformerEntryFilter
     * @param config server configuration
     */
    public RemoveDivsEntryFilter(Configuration config) {
        super(config);
        // The delegate is built from the same configuration, so both filters see one set of
        // settings.
        filter = new ContentTransformerEntryFilter(config);
    }

    /*-------------------------------------------------------------------------
    delegated methods
    -------------------------------------------------------------------------*/

    /**
     * Pass on to the delegate's {@link ContentTransformerEntryFilter#process(Context, NewContentEntry)}
     * method, but only if the {@link #shouldApply} flag is true for the entry.
     * @param context current execution context
     * @param newEntry target entry
     * @throws SubmitException aborts the entry submission
     */
    public final void process(Context context, NewContentEntry newEntry)
            throws SubmitException {
        // Entries whose setting is off pass through untouched; the delegate is never called for
        // them.
        if (shouldApply(newEntry)) {
            // Any SubmitException from the delegate propagates and aborts the submission.
            filter.process(context, newEntry);
        }
    }
    
    /*-------------------------------------------------------------------------
    methods
    -------------------------------------------------------------------------*/

    /**
     * Returns whether this filter should be applied to the incoming entry. It
     * reads the {@link #BEHAVIOR_APPLY_TO_NEW},
     * {@link #BEHAVIOR_APPLY_TO_COMMENT},
     * or {@link #BEHAVIOR_APPLY_TO_EDIT} setting, as appropriate, from 
     * the server configuration.
     * @param entry target entry
     * @return true if the filter should be run, false if not
     * @see #BEHAVIOR_APPLY_TO_NEW
     * @see #BEHAVIOR_APPLY_TO_COMMENT
     * @see #BEHAVIOR_APPLY_TO_EDIT
     */
    private final boolean shouldApply(NewContentEntry entry) {
        
        // if it's an edit
        if (entry instanceof NewEdit) {
            // The settings are read again on every submission, so a change to the server settings
            // applies to the next entry without rebuilding this filter.
            return SimpleProperties.loadBoolean(
                    ServerConfiguration.getInstance().getServer().getSettings(),
                    BEHAVIOR_APPLY_TO_EDIT);
        }
        
        // else if it's a mail reply or comment
        if (entry instanceof MailReply || (entry instanceof NewEntry && ((NewEntry)entry).isComment())) {
            // A mail reply counts as a comment even when it is not a NewEntry, so both share the
            // comment setting.
            return SimpleProperties.loadBoolean(
                    ServerConfiguration.getInstance().getServer().getSettings(),
                    BEHAVIOR_APPLY_TO_COMMENT);
        }
        
        // else it's probably a regular new entry
        return SimpleProperties.loadBoolean(
                ServerConfiguration.getInstance().getServer().getSettings(),
                BEHAVIOR_APPLY_TO_NEW);
    }
}
