package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewHide;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

/**
 * Records a hide status change for some number of entries in the same
 * journal.
 */
public class NewHide_ extends NewStatusChange_ implements NewHide
{
    /**
     * Expression for the hidden flag that a hide applies.
     */
    protected static final String RS_EXPR = "set hidden true"; 
    
    /**
     * Creates an instance that will hide only draft targets, published targets 
     * are ignored.
     */
    public static final NewHide_ createForDraftTargets(Context_ ctx, Project_ proj)
    {
        return new NewHide_(ctx, proj, NewStatusChange.StatusChangeAction.HIDE_DRAFT);
    }
    
    /**
     * Creates an instance that will hide only published targets, draft targets 
     * are ignored.
     */
    public static final NewHide_ createForPublishedTargets(Context_ ctx, Project_ proj)
    {
        return new NewHide_(ctx, proj, NewStatusChange.StatusChangeAction.HIDE_PUBLISHED);
    }
    
    /**
     * Creates an instance that will not interpret the target. On apply time
     * exactly the specified targets will become hidden. 
     */
    public static final NewHide_ createForExactTargets(Context_ context, Project_ proj)
    {
        return new NewHide_(context, proj, NewStatusChange.StatusChangeAction.HIDE_EXACT);
    }
    
    /**
     * Must not be used in application code, use one of the factory methods
     * of this class instead.
     */
    protected NewHide_(Context_ ctx, Project_ proj, NewStatusChange.StatusChangeAction action)
    {
        super(ctx, proj, action);
    }

    @Override
    protected final Stats.Counter getStatsCounter()
    {
        return Stats.hide;
    }

    @Override
    protected final Meter getMeter()
    {
        return Meter.sdkRecordHide;
    }

    @Override
    protected final EntryEventDispatcher getEntryEventDispatcher()
    {
        return EntryEventDispatcher.HIDE;
    }

    /**
     * Returns the target resolved according to the action if it is not
     * hidden already, otherwise null. 
     */
    @Override
    public final TractionId getRealTarget(TractionId target)
    {
        final TractionId currentPublishedId;
        // HIDE_PUBLISHED and HIDE_DRAFT resolve the target to its current published or draft
        // revision, which may be null; any other action keeps the target exactly as given.
        switch (action)
        {
            case HIDE_PUBLISHED:
                currentPublishedId = target.getCurrentPublishedId(ctx);
                break;
            case HIDE_DRAFT:
                currentPublishedId = target.getCurrentDraftId(ctx);
                break;
            default:
                currentPublishedId = target;
                break;
        }
        
        // A null result, such as a target with no draft or no published revision, is passed
        // through unchanged.
        final TractionId ret = currentPublishedId;
        
        // already hidden targets are skipped
        return ((ret != null) && ret.isHidden(ctx)) ? null : ret;
    }

    @Override
    protected final void hasPermission(TractionId id) throws AuthenticationException
    {
        // Throws AuthenticationException when the check fails; hasPermissionQ performs the same
        // check but answers with a boolean.
        getSecurityManager().checkHideX(id);
    }

    @Override
    public final boolean hasPermissionQ(TractionId id)
    {
        return getSecurityManager().checkHideQ(id);
    }

    @Override
    protected final int getVerbMaskForAssociatedNotificationDocumentIds()
    {
        // Verb mask used by the superclass for notification document IDs; the lock change uses
        // 1024 instead.
        return 4096;
    }
}
