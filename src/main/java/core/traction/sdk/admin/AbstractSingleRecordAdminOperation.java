/*
 * Runs an admin operation built around one admin record. performOperation obtains the record from
 * getInitAdminRecord, lets setupRecord fill it in and then hands it to processRecord. The result
 * is stored, and a fatal exception in it is converted by fatalException and thrown. Subclasses
 * supply those three hooks.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.AdminOperationException;

import core.traction.journal.record.AdminRecord;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.sdk.OtherUserContext;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

public abstract class AbstractSingleRecordAdminOperation<T,A extends AdminRecord,R extends RecordProcessor.Result,X extends AdminOperationException>
        extends AbstractAdminOperation<T, R, X>
{
    protected AbstractSingleRecordAdminOperation(Context_ ctx) {
        super(ctx);
    }

    @Override
    protected final void performOperation() throws X {
        initAdminRecord();
        // setupRecord may throw the operation's exception type, in which case the record is never
        // processed.
        setupRecord(record);
        result = processRecord(record);
        // result is stored before the check, so it is set even when a fatal exception is then
        // thrown.
        if (result.getFatalException() != null) {
            throw fatalException(result.getFatalException());
        }
    }
    
    protected final TractionSecurityManager_ security() {
        if (ctx == null) {
            // With no context, the operation runs under a visitor's security manager.
            return OtherUserContext.forVisitor().getSecurityManager();
        }
        return ctx.security();
    }
    
    protected abstract A getInitAdminRecord();
    protected abstract void setupRecord(A record) throws X;
    protected abstract R processRecord(A record);

    private final void initAdminRecord() {
        record = getInitAdminRecord();
    }

    private A record = null;
} /* class AbstractSingleRecordAdminOperation */
