package tsi;

import core.traction.journal.JournalWriteReadyEvent;
import core.traction.journal.admin.RebuildIndicesException;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

/**
 * Rebuilds the incremental indices on startup, then signals that the journal is ready for writes.
 *
 */
public final class IncrementalRebuildTask extends AbstractRebuildTask {

    @Override
    public final String getId() {
        return "tsidb-incremental-indices-rebuilder";
    }

    @Override
    protected final void runRebuild(JournalRequest_ jreq) throws IOException, RebuildIndicesException {
        // The write-ready event is posted only after the rebuild returns; if the rebuild throws,
        // the event is never posted.
        tsiDb.incrementalRebuildOnStartup(jreq);
        ServerAdmin.events.post(new JournalWriteReadyEvent());
    }

}
