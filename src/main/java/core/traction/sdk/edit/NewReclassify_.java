package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReclassificationIterator;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.EntryRecord;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.edit.ReclassifyOperation;

/**
 * Base NewReclassify implementation.
 *
 * see also {@link NewRecord_}
 */
public abstract class NewReclassify_<R extends EntryRecord>
    extends NewRecord_<R>
{
    /**
     * Rejects a null or preview target and returns its original id; read access is only checked
     * when the entry number is not 0.
     */
    protected static final TractionId_ getValidatedOriginalTargetId( Context_ ctx, TractionId_ o )
        throws AuthenticationException
    {
        if( o == null ) {
            throw SecurityExceptionUtil.genericNoTargetException();
        }
    
        // Reclassifying preview items is not allowed.
        if( o.isPreview() ) {
            throw new MessageException( "Can't change tags on a preview entry." );
        }
        o = o.original();
        
        // Require read access to the original entry.
        if( o.getEntry() != 0 ) {
            ctx.security().checkReadX( o );
        }
        
        return o;
    }    
    
    protected static final Set<TractionId> getValidatedTargetIds( Context_ ctx, Collection<? extends TractionId> targetIds )
        throws AuthenticationException
    {
        // A LinkedHashSet keeps the targets in the order in which they were given.
        Set<TractionId> useTargetIds = new LinkedHashSet<TractionId>( targetIds.size() );
        for( TractionId targetId : targetIds ) {
            useTargetIds.add( getValidatedOriginalTargetId( ctx, (TractionId_)targetId ) );
        }
        return useTargetIds;
    }
    
    protected NewReclassify_( Context_ ctx, Project_ proj )
    {
        super( ctx, proj );
    }
    
    /**
     * Left empty on purpose; subclasses drop unneeded operations in removeNoOps instead.
     */
    @Override
    protected final void preProcess() 
    {
        // None; use removeNoOps instead.
    }
  
    @Override
    protected final void postProcess()
    {
        // none
    }
    
    @Override
    protected final void cleanup()
    {
        // None.
    }
    
    @Override
    public final void checkPermissions()
        throws AuthenticationException, LicenseException, ConfigurationException, MessageException
    {
        // none.
    }
    
    /**
     * Reclassify operations come from getReclassifyOperations, not from record operations added
     * here.
     */
    @Override
    protected final void setupOperations()
        throws SubmitException
    {
        // do not add any record operations in this method!
    }
    
    @Override
    protected final boolean publishOnSubmit() // Always true for reclassify...  So non-overridable
    {
        return true;
    }
    
    /**
     * Removes no-op operations and fails if no label changes remain.
     */
    @Override
    protected final void onBeforeStartProcessing()
        throws SubmitException
    {
        super.onBeforeStartProcessing();
        // No-ops are removed before the emptiness check, so a request that would change nothing
        // fails with NoLabelChangesException.
        removeNoOps();
        if( getReclassifyOperations().isEmpty() ) {
            throw new NoLabelChangesException( i18n.core( "reclassify_error_message_no_label_changes" ) );
        }
    }
    
    /**
     * @return {@link EntryEventDispatcher#RECLASSIFY} always.
     */
    @Override
    protected final EntryEventDispatcher getEntryEventDispatcher()
    {
        return EntryEventDispatcher.RECLASSIFY;
    }    
        
    /**
     * Hook for subclasses to drop operations that would change nothing.
     */
    protected void removeNoOps()
    {
        // none
    }  
    
    protected abstract List<? extends ReclassifyOperation> getReclassifyOperations();

    /**
     * @return the notification document ids of the entries reclassified by the posted entry.
     */    
    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds( Entry justPosted )
    { 
        Set<String> ret = new HashSet<String>();
        ReclassificationIterator refs = justPosted.getReferences().getReclassifications( 2 );
        while( refs.hasNext() ) {
            // Each reference is reduced to its entry with the item part removed before the entry's
            // notification document ids are collected.
            ret.addAll( getDocumentIdsForEntry( getEntry( refs.next().getTractionId().removeItem() ) ) );
        }
        return ret;
    }    
}
