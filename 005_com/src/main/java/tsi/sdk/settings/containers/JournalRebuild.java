/*
 * Wizard for rebuilding the server's journal. It runs a location stage and then a confirmation
 * stage, never skipping confirmation. On confirmation it refuses to proceed when the server has no
 * current journal. Otherwise it takes the journal from initRebuildJournal and passes it to
 * setCurrentJournalAndRestart in REBUILD mode, which sets the "rebuild" startup flag.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

public class JournalRebuild<J extends JournalInfo<J>> extends JournalEdit
{
  /**
   * Holds the journal produced by the last performRequestedOperation call.
   */
  private J rebuildJournal;

  @Override
  protected final String getDefaultStage() {
    return "location";
  }

  @Override
  protected final boolean skipConfirmationStage(GetProperty values) {
    return false;
  }

  @Override
  protected final String getNextStage(GetProperty values) {
    return STAGE_CONFIRMATION;
  }

  @Override
  protected final void performRequestedOperation(GetProperty values) {
    if (!ServerAdmin.hasCurrentJournal()) {
      throw new TractionRuntimeException("Cannot rebuild -- this server doesn't currently have a journal.");
    }
    rebuildJournal = initRebuildJournal(values);
    setCurrentJournalAndRestart(rebuildJournal, getUrlCopyWithAction(),
      ModeAfterRestart.REBUILD);
  }

  protected final J initRebuildJournal(GetProperty values)
  {
    throw new NotQuiteImplementedException();
  }
}
