/*
 * Builds the list of moderation actions for the current entry, but only when its project has draft
 * publishing enabled. Actions are looked up by name through the SDK factory and appended in a
 * fixed order: one publish action, an optional forced unpublish, unpublish or hide actions chosen
 * by the entry's state, a show action, and finally a compare-to-published action. Any name the
 * factory does not resolve is dropped.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.iter.CollectionViewActionDisplayIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.ArrayList;

public class EntryModerationActions extends ViewActionsEntry {

    /**
     * Boolean attribute that adds the unpublish-published action when true; when missing or false,
     * that action is left out.
     */
    public static final String ATTR_FORCE_UNPUBLISH = "forceunpublish";

    public EntryModerationActions(Configuration config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.ViewActionsEntry#getViewActionDisplayIterator(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.view.TractionView, com.bralatix.sdk.Context)
     */
    public ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view, Context context) {
    	Entry entry = scope.getCurrentEntry();
        if (entry == null) 
            return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;

        // A project without draft publishing gets no moderation actions at all.
        if (!entry.getTractionId().getProject().isDraftPublishEnabled()) 
            return ViewActionDisplayIterator.EMPTY_VIEW_ACTION_DISPLAY_ITERATOR;

        ArrayList<ViewActionDisplay> actions = new ArrayList<ViewActionDisplay>();

        // get the publish action
        if (entry.isHistoric()) {
            // A historic entry is offered publishing of that exact version; every other entry is
            // offered publishing of its draft.
            addAction(scope, NewStatusChange.StatusChangeAction.PublishExact.name, actions);
        } else {
            addAction(scope, NewStatusChange.StatusChangeAction.PublishDraft.name, actions);
        }

        // Defaults to false, so the forced unpublish appears only when the attribute is explicitly
        // true.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_UNPUBLISH, scope, null), false)) {
            addAction(scope, NewStatusChange.StatusChangeAction.UnpublishPublished.name, actions);
        }

        // add the unpublish/hide actions
        if (entry.isExact()) {
            // An exact entry gets both unpublish and hide for that version, a draft gets
            // hide-draft, and any other entry gets hide-published.
            addAction(scope, NewStatusChange.StatusChangeAction.UnpublishExact.name, actions);
            addAction(scope, NewStatusChange.StatusChangeAction.HideExact.name, actions);
        } else if (entry.isDraft()) {
            addAction(scope, NewStatusChange.StatusChangeAction.HideDraft.name, actions);
        } else {
            addAction(scope, NewStatusChange.StatusChangeAction.HidePublished.name, actions);
        }
        // Added whatever the entry's state, after the hide actions, so the list order is publish,
        // optional unpublish, state actions, show, compare.
        addAction(scope, NewStatusChange.StatusChangeAction.ShowExact.name, actions);

        // always add a compare to pub action
        addAction(scope, "CompareToPublishedVersion", actions);

        return new CollectionViewActionDisplayIterator(actions);
    }

    private final void addAction(Scope scope, String actionName, ArrayList<ViewActionDisplay> actions) {
        ViewActionDisplay vad = scope.getContext().getSdkFactory().getViewActionDisplay(actionName, scope.getContext());
        // When the factory returns null for an action name, nothing is added, so the list can be
        // shorter than the number of addAction calls.
        if (vad != null)
            actions.add(vad);
    }

}
