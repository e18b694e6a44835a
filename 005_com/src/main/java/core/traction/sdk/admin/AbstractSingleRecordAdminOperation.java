package core.traction.sdk.admin;

import com.bralatix.sdk.admin.AdminOperationException;

import core.traction.Engine;
import core.traction.journal.record.AdminRecord;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.sdk.OtherUserContext;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * Template for operations that build one admin record, fill it in, then hand it to the record
 * processor.
 */
public abstract class AbstractSingleRecordAdminOperation<T, A extends AdminRecord, R extends RecordProcessor.Result, X extends AdminOperationException>
extends AbstractAdminOperation<T, R, X>
{

    private A record = null;

    protected AbstractSingleRecordAdminOperation(Context_ ctx)
    {
        super(ctx);
    }

    @Override
    protected final void performOperation() throws X
    {
        // Must run first so setupRecord gets the freshly created record.
        initAdminRecord(); // Concrete impl abstract method.

        setupRecord(record); // Concrete impl abstract method.
        // result must be non-null, or the next check throws NullPointerException.
        result = processRecord(record);

        // A processor failure is raised as the subclass's exception type rather than returned.
        if (result.getFatalException() != null)
        {
            throw fatalException(result.getFatalException());
        }
    }

    protected final TractionSecurityManager_ security()
    {
        if (ctx == null)
        {
            // Without a context, fall back to the visitor user's security manager.
            return OtherUserContext.forUser(Engine.atoms.getVisitorUser()).getSecurityManager();
        }

        return ctx.security();
    }

    // ****************************************************************
    //
    //  RecordProcessor helper.         
    //
    //  Implement setupRecord() and getInitAdminRecord().
    //
    // ----------------------------------------------------------------

    /**
     * Called by performOperation() before setupRecord() is
     * called and the record is sent to the RecordProcessor.
     */
    protected abstract A getInitAdminRecord();

    /**
     * Called by performOperation(). See processRecord().
     * @throws X This is just to reduce boilerplate by making it easy to 
     *   verify pre-conditions and quickly throw exceptions when needed.
     */
    protected abstract void setupRecord(A record) throws X;

    /**
     * Called by performOperation() after setupRecord().
     */
    protected abstract R processRecord(A record);

    // ------------------------------------------------------------
    // PRIVATE 

    private final void initAdminRecord()
    {
        record = getInitAdminRecord();
    }
    
}
