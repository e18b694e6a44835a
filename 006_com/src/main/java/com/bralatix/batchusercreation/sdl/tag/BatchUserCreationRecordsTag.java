/*
 * Loops over the batch user creation records in the current scope, puts each record's values into
 * a child scope and evaluates the tag body once per record. When no records object is present, it
 * logs a warning and evaluates only the "none" content.
 */
package com.bralatix.batchusercreation.sdl.tag;

import com.bralatix.batchusercreation.view.BatchUserCreation;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class BatchUserCreationRecordsTag extends LoopTag
{
    @Override
    public final void eval(Scope scope, PrintWriter out)
            throws IOException
    {
        BatchUserCreation.Records records = (BatchUserCreation.Records) scope.getCurrent(BatchUserCreation.Records.class);

        Scope s = scope.create(this);

        if (records == null) {
            logMissingObjectWarning(scope, BatchUserCreation.Records.class);
            evalNones(0, scope, out);
            return;
        }

        Iterator<BatchUserCreation.Record> iter = records.iterator();
        int loopCounter = 0;
        applySkipAttribute(scope, iter);
        int max = getMaxAttribute(scope);
        while (iter.hasNext()) {
            BatchUserCreation.Record record = iter.next();
            // The record fills the child scope before shouldContinueLoop sees it, and the counter
            // passed is its value before incrementing.
            record.modifyScope(s);
            if (!shouldContinueLoop(loopCounter++, iter, s, max)) break;
            evalChildren(s, out);
        }

        // Passes the number of records handed to shouldContinueLoop, which includes a record that
        // ended the loop.
        evalNones(loopCounter, scope, out);
    }



}
