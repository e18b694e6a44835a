/*
 * Builds the moderation actions for the current entry as an ordered list: a publish action, an
 * optional forced unpublish, unpublish or hide steps chosen from the entry's state, then show and
 * compare actions. Each action is added by name through addAction from the ViewActionsEntry base,
 * and the ArrayList keeps that insertion order for display.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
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

public class EntryModerationActions extends ViewActionsEntry {

	public static final String ATTR_FORCE_UNPUBLISH = "forceunpublish";

	public EntryModerationActions(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, TractionView view) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		// Moderation applies only to projects with draft publishing enabled; otherwise, as with a
		// missing entry, null is returned rather than an empty iterator.
		final Project targetProject = entry.getTractionId().getProject();
		if (!targetProject.isDraftPublishEnabled()) {
			return null;
		}

		final List<ViewActionDisplay> actions = new ArrayList<>();
		// A historic entry gets PUBLISH_EXACT; any other entry gets PUBLISH_DRAFT.
		if (entry.isHistoric()) {
			addAction(scope, NewStatusChange.StatusChangeAction.PUBLISH_EXACT.getActionName(), actions);
		} else {
			addAction(scope, NewStatusChange.StatusChangeAction.PUBLISH_DRAFT.getActionName(), actions);
		}

		// The forceunpublish attribute is read as a boolean defaulting to false, so
		// UNPUBLISH_PUBLISHED appears only on explicit request.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_UNPUBLISH,scope, null), false)) {
			addAction(scope, NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED.getActionName(), actions);
		}

		// Exactly one branch runs: an exact entry gets UNPUBLISH_EXACT and HIDE_EXACT, a draft
		// gets HIDE_DRAFT, anything else HIDE_PUBLISHED. For example a non-historic, non-exact
		// draft without force ends with PUBLISH_DRAFT, HIDE_DRAFT, SHOW_EXACT,
		// CompareToPublishedVersion.
		if (entry.isExact()) {
			addAction(scope, NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT.getActionName(), actions);
			addAction(scope, NewStatusChange.StatusChangeAction.HIDE_EXACT.getActionName(), actions);
		} else if (entry.isDraft()) {
			addAction(scope, NewStatusChange.StatusChangeAction.HIDE_DRAFT.getActionName(), actions);
		} else {
			addAction(scope, NewStatusChange.StatusChangeAction.HIDE_PUBLISHED.getActionName(), actions);
		}

		// These two are added for every entry that gets this far.
		addAction(scope, NewStatusChange.StatusChangeAction.SHOW_EXACT.getActionName(), actions);
		addAction(scope, "CompareToPublishedVersion", actions);
			
		return new CollectionViewActionDisplayIterator(actions);
	}

}
