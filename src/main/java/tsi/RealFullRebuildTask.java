package tsi;

import core.traction.journal.admin.RebuildIndicesException;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

/**
 * Full tsi indices rebuilder.
 */
public final class RealFullRebuildTask
    extends AbstractRebuildTask
{
    @Override
    public final String getId()
    {
        return "tsidb-real-indices-rebuilder";
    }


    /**
     * Runs the full rebuild of the TsiDb.
     */
    @Override
    protected final void runRebuild(JournalRequest_ jreq)
        throws IOException, RebuildIndicesException
    {
        // Unlike TestFullRebuildTask, this runs the full rebuild.
        tsiDb.fullRebuild(jreq);
    }

}
