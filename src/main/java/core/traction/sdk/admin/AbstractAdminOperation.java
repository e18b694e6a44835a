package core.traction.sdk.admin;

import com.bralatix.sdk.admin.AdminOperation;
import com.bralatix.sdk.admin.AdminOperationException;

import core.traction.Engine;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.util.shutdown.OperationTracker;

import tsi.sdk.Context_;

/**
 * Base for admin operations; all of them are counted by the SDK admin shutdown tracker.
 */
public abstract class AbstractAdminOperation<T, R extends RecordProcessor.Result, X extends AdminOperationException>
extends AbstractJournalOperation<T, X>
implements AdminOperation<T, X>
{
    // Operations do not have to set this result field to anything meaningful,
    // but is provided to make some standard operations more concise.
    protected R result = null;

    protected AbstractAdminOperation(Context_ ctx)
    {
        super(ctx);
    }

    @Override
    protected final OperationTracker getOperationTracker()
    {
        // Ties these operations to shutdown tracking so shutdown can account for them.
        return Engine.shutdown.getOperationsTracker().sdkAdmin();
    }

    @Override
    protected abstract X fatalException(Exception e);

}
