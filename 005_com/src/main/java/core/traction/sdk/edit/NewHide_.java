package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewHide;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.event.EntryNotifier_;

/**
 * Implementation of the Hide operator.
 */
public class NewHide_ extends NewStatusChange_ implements NewHide {

	/**
	 * Static builder method -- Create a new Hide operator that targets exactly the given targets.
	 */
	public static final NewHide_ createForExactTargets(Context ctx, User user, Project proj) {
		return new NewHide_(ctx, user, proj, NewStatusChange.StatusChangeAction.HIDE_EXACT);
	}

	/**
	 * Static builder method -- Create a new Hide operator that hides draft records/attachments if possible. The current draft
	 * record/attachment is the target. If the target is already hidden then no hide is performed.
	 */
	public static final NewHide_ createForDraftTargets(Context ctx, User user, Project proj) {
		return new NewHide_(ctx, user, proj, NewStatusChange.StatusChangeAction.HIDE_DRAFT);
	}

	/**
	 * Static builder method -- Create a new Hide operator that hides published records/attachments if possible. The current published 
	 * record/attachment is the target. If a published record/attachment exists but is already hidden then no hide is performed.
	 */
	public static final NewHide_ createForPublishedTargets(Context ctx, User user, Project proj) {
		return new NewHide_(ctx, user, proj, NewStatusChange.StatusChangeAction.HIDE_PUBLISHED);
	}

	/* -------------------------------------------------- Static Content -------------------------------------------------- */

	protected static final String RS_EXPR = "set hidden true";
	
	/* -------------------------------------------------- Constructors -------------------------------------------------- */

	protected NewHide_(Context ctx, User user, Project proj, NewStatusChange.StatusChangeAction action) {
		super(ctx, user, proj, action);
	}
	
	/* -------------------------------------------------- Implementation Feedback -------------------------------------------------- */

	@Override
	protected final Stats.Counter getStatsCounter() { return Stats.hide; }

	@Override
	protected final Meter getMeter() { return Meter.sdkRecordHide; }

	@Override
	protected final EntryNotifier_ getEntryNotifier() { return EntryNotifier_.hide; }
	
	/* -------------------------------------------------- i/Impl -------------------------------------------------- */

	@Override
	public final TractionId getRealTarget(TractionId in) {
		// The action picks which version of the entry is hidden: the current published one, the
		// current draft one, or exactly the ID given.
		TractionId t;
		switch(action) {
		case HIDE_PUBLISHED: t = in.getCurrentPublishedId(ctx); break;
		case HIDE_DRAFT: t = in.getCurrentDraftId(ctx); break;
		default: t = in; break;
		}
		// A null return means nothing to hide, either because no draft or published version exists
		// or because it is already hidden; a hidden target is never hidden twice.
		return (t != null && t.isHidden(ctx)) ? null : t;
	}

	@Override
	protected final void hasPermission(TractionId id) throws AuthenticationException { getSecurityManager().checkHideX(id); }
	
	@Override
	public final boolean hasPermissionQ(TractionId id) { return getSecurityManager().checkHideQ(id); }
	
	@Override
	protected final int getVerbMaskForAssociatedNotificationDocumentIds() { return 4096; }
}
