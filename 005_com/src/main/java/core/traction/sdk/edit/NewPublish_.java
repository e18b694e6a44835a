/*
 * Publishes entries as a status change. The two factories choose whether each target is replaced
 * by its current draft or used exactly as given. getRealTarget resolves the id to act on, while
 * the permission methods and the notifier tie the shared status-change flow to publish checks and
 * publish events.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewPublish;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.event.EntryNotifier_;

public final class NewPublish_
	extends NewStatusChange_
	implements NewPublish
{
	public static final NewPublish_ createForDraftTargets(Context context, User user, Project proj)
	{ return(new NewPublish_(context,user,proj,NewStatusChange.StatusChangeAction.PUBLISH_DRAFT)); }
	
	public static final NewPublish_ createForExactTargets(Context context, User user, Project proj)
	{ return(new NewPublish_(context,user,proj,NewStatusChange.StatusChangeAction.PUBLISH_EXACT)); }

	private NewPublish_(Context context, User user, Project proj, NewStatusChange.StatusChangeAction action)
		throws IllegalArgumentException
	{
		super(context,user,proj,action);
	}
	@Override protected final Stats.Counter getStatsCounter() { return(Stats.publish); }
	@Override protected final Meter getMeter() { return(Meter.sdkRecordPublish); }
	
	@Override protected final EntryNotifier_ getEntryNotifier() { return(EntryNotifier_.publish); }

	@Override
	public final TractionId getRealTarget(TractionId target)
	{
		TractionId ret;
		switch (action) {
			case PUBLISH_DRAFT:
				// A hidden target is published as it is; otherwise its current draft id is used,
				// which the check below tests for null.
				if (target.isHidden(ctx)) { ret = target; } else { ret = target.getCurrentDraftId(ctx); }
				break;
			default: ret = target;
		}
		// A missing draft or an id that is already published resolves to null, which marks the
		// target as having nothing to publish.
		if ((ret != null) && ret.isPublished(ctx)) { return(null); }
		else { return(ret); }
	}

	/**
	 * Permission is tested against the id passed in; the throwing form checks it here and
	 * hasPermissionQ returns the answer as a boolean.
	 */
	@Override protected final void hasPermission(TractionId id) throws AuthenticationException { getSecurityManager().checkPublishX(id); }
	@Override public final boolean hasPermissionQ(TractionId id) { return(getSecurityManager().checkPublishQ(id)); }
	@Override protected final int getVerbMaskForAssociatedNotificationDocumentIds() { return(2048); }
}
