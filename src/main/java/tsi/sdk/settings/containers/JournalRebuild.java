/*
 * Rebuilds the server's current journal through the same two-request stage flow as the other
 * JournalEdit subclasses. The first apply moves from "location" to the confirmation stage. The
 * second apply calls performRequestedOperation, which requires a current journal. It takes the
 * journal returned by initRebuildJournal and passes it to setCurrentJournalAndRestart in REBUILD
 * mode, which saves the "rebuild" server flag alongside "curdb".
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

//
// Class JournalRebuild.
//
//----------------------------------------------------------------------
/**
 * JournalEdit that restarts the server to rebuild the current journal.
 */
public class JournalRebuild<J extends JournalInfo<J>>
    extends JournalEdit
{
    private J rebuildJournal;

    public JournalRebuild(Context context, Configuration config)
    {
        super(context, config);
    } // <init>

    @Override
    protected final String getDefaultStage()
    {
        return "location";
    } // getDefaultStage

    @Override
    protected final boolean skipConfirmationStage(GetProperty values)
    {
        return false;
    } // skipConfirmationStage

    @Override
    protected final String getNextStage(GetProperty values)
    {
        return STAGE_CONFIRMATION;
    }

    @Override
    protected final void performRequestedOperation(GetProperty values)
    {
        // This check comes before any server property is written, so a server without a journal is
        // left unchanged.
        if (!ServerAdmin.hasCurrentJournal())
            throw new TractionRuntimeException("Cannot rebuild -- this server doesn't currently have a journal.");

        rebuildJournal = initRebuildJournal(values);

        // The URL copy carries the requested action as "operation" and is used for the redirect
        // after the restart is scheduled.
        setCurrentJournalAndRestart(rebuildJournal, getUrlCopyWithAction(), ModeAfterRestart.REBUILD);
    } // performRequestedOperation

    protected final J initRebuildJournal(GetProperty values)
    {
        throw new NotQuiteImplementedException();
    } // initRebuildJournal
} // class JournalRebuild
