/*
 * Rebuild task, under a fixed id, that performs the incremental startup rebuild of indices for a
 * journal request and then announces that journal writes are ready.
 */
package tsi;

import core.traction.Engine;
import core.traction.journal.JournalWriteReadyEvent;
import core.traction.journal.admin.RebuildIndicesException;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

public final class IncrementalRebuildTask
    extends AbstractRebuildTask
{

    @Override
    public final String getId()
    {
        return "tsidb-incremental-indices-rebuilder";
    }

    @Override
    protected final void runRebuild(final JournalRequest_ jreq)
        throws IOException
        , RebuildIndicesException
    {
        tsiDb.incrementalRebuildOnStartup(jreq);
        // Posted only if the rebuild returned without throwing.
        Engine.events.post(new JournalWriteReadyEvent());
    }

}
