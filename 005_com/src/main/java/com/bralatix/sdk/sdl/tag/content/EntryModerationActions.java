/*
 * Builds the moderation view actions for the current Entry, but only when its project has draft
 * publishing enabled. The publish action depends on whether the entry is historic, an
 * unpublish-published action is added on request, and the hide or unpublish actions follow its
 * exact, draft or published state. Show-exact and compare-to-published are then always appended.
 * Actions go through addAction in this fixed order, which becomes the iteration order. With no
 * Entry, or with draft publishing off, null is returned.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.tag.ViewActionsEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts the operations to moderate an entry, such as
 * "Publish", "Unpublish", "Hide" &amp; "Show".
 *
 * @see ViewActionDisplay
 */
public class EntryModerationActions extends ViewActionsEntry
{
    /**
     * Attribute read as a boolean; when absent it defaults to false, so unpublish-published is
     * added only when it is set true.
     */
    public static final String ATTR_FORCE_UNPUBLISH = "forceunpublish";
    
    @Override
    protected final ViewActionDisplayIterator getViewActionDisplayIterator(
            final Scope scope, final TractionView view)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // With draft publishing off no moderation actions apply, so null is returned just as for a
        // missing Entry.
        if (!entry.getTractionId().getProject().isDraftPublishEnabled())
        {
            return null;
        }
        
        List<ViewActionDisplay> actions = new ArrayList<>();
        
        if (entry.isHistoric())
        {
            addAction(scope, NewStatusChange.StatusChangeAction.PUBLISH_EXACT.getActionName(), actions);
        }
        else
        {
            addAction(scope, NewStatusChange.StatusChangeAction.PUBLISH_DRAFT.getActionName(), actions);
        }
        
        // Unpublish the published version only when requested
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_UNPUBLISH, scope, null), false))
        {
            addAction(scope, NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED.getActionName(), actions);
        }
        
        // Exactly one branch runs: an exact version gets unpublish and hide for that version, a
        // draft gets hide-draft, and anything else is treated as the published version.
        if (entry.isExact())
        {
            addAction(scope, NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT.getActionName(), actions);
            addAction(scope, NewStatusChange.StatusChangeAction.HIDE_EXACT.getActionName(), actions);
        }
        else if (entry.isDraft())
        {
       		addAction(scope, NewStatusChange.StatusChangeAction.HIDE_DRAFT.getActionName(), actions);
        }
        else // Published!
        {
        	addAction(scope, NewStatusChange.StatusChangeAction.HIDE_PUBLISHED.getActionName(), actions);
        }
        
        addAction(scope, NewStatusChange.StatusChangeAction.SHOW_EXACT.getActionName(), actions);
        
        addAction(scope, "CompareToPublishedVersion", actions);
        
        return new CollectionViewActionDisplayIterator(actions);
    }

}
