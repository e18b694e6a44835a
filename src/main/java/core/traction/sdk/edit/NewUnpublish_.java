/*
 * Builds an unpublish edit on top of the shared status-change base class. Two factories fix
 * whether each target is first resolved to its current published id or used as given. The class
 * returns the unpublish stats counter, meter and event dispatcher, and its permission checks use
 * the publish checks.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.NewUnpublish;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

public final class NewUnpublish_
 extends NewStatusChange_
 implements NewUnpublish
 {

	public static final NewUnpublish_ createForPublishedTargets(Context_ ctx, Project_ proj)
	 { return new NewUnpublish_(ctx, proj, NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED); }

	public static final NewUnpublish_ createForExactTargets(Context_ ctx, Project_ proj)
	 { return new NewUnpublish_(ctx, proj, NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT); }

	private NewUnpublish_(Context_ ctx, Project_ proj, NewStatusChange.StatusChangeAction action)
			throws IllegalArgumentException {
		super(ctx, proj, action);
	}

	protected final Stats.Counter   getStatsCounter()         { return Stats.unpublish; }
	protected final Meter           getMeter()                { return Meter.sdkRecordUnpublish; }
	protected final EntryEventDispatcher getEntryEventDispatcher()        { return EntryEventDispatcher.UNPUBLISH; }



	/**
	 * Under UNPUBLISH_PUBLISHED the target is replaced by its current published id. Any other
	 * action keeps the target as given. A null or draft result comes back as null.
	 */
	public final TractionId  getRealTarget(final TractionId target) {
		TractionId ret;
		switch (action) {
			case UNPUBLISH_PUBLISHED :
				ret = target.getCurrentPublishedId(ctx);
				break;

			case UNPUBLISH_EXACT :
			default :
				ret = target;
		}

		// The null test must come first so that isDraft is never called on a target with no
		// published id.
		if (ret != null && ret.isDraft(ctx))
			ret = null;

		return ret;
	}

	/**
	 * The throwing and boolean variants both use the publish check, so unpublishing needs publish
	 * rights.
	 */
	protected final void hasPermission(TractionId t)
	  throws AuthenticationException
	 { getSecurityManager().checkPublishX(t); }

	public final boolean hasPermissionQ(TractionId t)
	 { return getSecurityManager().checkPublishQ(t); }



	protected final int getVerbMaskForAssociatedNotificationDocumentIds()
	{ return 2048; }
}
