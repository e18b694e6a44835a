/*
 * Rebuild task that, when run with a journal request, calls the tsiDb's test rebuild instead of
 * the full one.
 */
package tsi;

import core.traction.journal.admin.RebuildIndicesException;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

/**
 * 'Test' indices rebuilder.
 */
public final class TestFullRebuildTask
    extends AbstractRebuildTask
{
    @Override
    public final String getId()
    {
        // Registry id for this task.
        return "tsidb-text-index-rebuilder";
    }


    /**
     * Runs the test rebuild of the TsiDb.
     */
    @Override
    protected final void runRebuild(JournalRequest_ jreq)
        throws IOException, RebuildIndicesException
    {
        tsiDb.testRebuild(jreq);
    }


}
