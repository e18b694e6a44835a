/*
 * Publishes entries as a status change, with the two factories choosing between publishing a
 * target's current draft and publishing the exact target given. For each requested item,
 * getRealTarget resolves the item that should actually be published, or null when there is nothing
 * left to publish. Permission checks, stats counter, meter and event dispatcher are all the
 * publish variants.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewPublish;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

public final class NewPublish_ extends NewStatusChange_ implements NewPublish {
	
	/////////////////////
	// Static members //
	///////////////////
	
	public static final NewPublish_ 
			createForDraftTargets ( final Context_ ctx, final Project_ proj ) {
		return new NewPublish_ ( ctx, proj, NewStatusChange.StatusChangeAction.PUBLISH_DRAFT );
	}
	
	public static final NewPublish_ 
			createForExactTargets ( final Context_ ctx, final Project_ proj ) {
		return new NewPublish_ ( ctx, proj, NewStatusChange.StatusChangeAction.PUBLISH_EXACT );
	}
	
	private NewPublish_ ( final Context_ ctx, final Project_ proj, 
			final NewStatusChange.StatusChangeAction action ) throws IllegalArgumentException {
		super ( ctx, proj, action );
	}
	
	////////////////////////
	// Protected methods //
	//////////////////////
	
	@Override
	protected final Stats.Counter getStatsCounter (  ) {
		return Stats.publish;
	}
	
	@Override
	protected final Meter getMeter (  ) {
		return Meter.sdkRecordPublish;
	}
	
	@Override
	protected final EntryEventDispatcher getEntryEventDispatcher (  ) {
		return EntryEventDispatcher.PUBLISH;
	}
	
	@Override
	public final TractionId getRealTarget ( final TractionId target ) {
		// Under PUBLISH_DRAFT a hidden target is used as is and any other target is replaced by
		// its current draft id; every other action keeps the target. For example, a visible entry
		// whose draft is already published resolves to null.
		TractionId ret;
		switch ( this.action ) {
			case PUBLISH_DRAFT :
				if ( target.isHidden ( this.ctx ) ) {
					ret = target;
				} else {
					ret = target.getCurrentDraftId ( this.ctx );
				}
				break;
			default :
				ret = target;
		}
		
		//
		// Make sure we can actually publish this item:
		//
		return ret != null && ret.isPublished ( this.ctx ) ? null : ret;
	}
	
	@Override
	protected final void hasPermission ( final TractionId id ) throws AuthenticationException {
		// This form goes through the throwing publish check, while hasPermissionQ below returns
		// the boolean result of the same kind of check.
		this.getSecurityManager (  ).checkPublishX ( id );
	}
	
	@Override
	public final boolean hasPermissionQ ( final TractionId id ) {
		return this.getSecurityManager (  ).checkPublishQ ( id );
	}
	
	@Override
	protected final int getVerbMaskForAssociatedNotificationDocumentIds (  ) {
		return 2048;
	}
	
}
