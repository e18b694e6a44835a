/*
 * Switches the server to an existing journal configuration. A "shutdown=true" URL parameter only
 * shuts the server down. Otherwise the "curdb" value is resolved to a journal in inspection mode.
 * A delayed restart is then scheduled, asking for a rebuild when that journal requires one on
 * switch. Finally the user is redirected to the confirmation page with operation=choose.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.admin.JournalInfo;
import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;

import tsi.admin.ServerAdmin;

public final class JournalSetup extends TractionDotProperties
{
  /**
   * Set in notifyApplyChanges before completeViewWithRedirect, which reads its configuration name.
   */
  private JournalInfo<?> newJournalInfo;

  @Override
  public final void notifyApplyChanges(GetProperty values)
  {
    if (SimpleProperties.loadBoolean(context.getUrl(),
      "shutdown", false)) {
      shutDown(context);
      return;
    }
    final String configName = values.getProperty("curdb");
    if (configName == null) {
      throw new TractionRuntimeException(
        "There was an unexpected error retrieving the journal configuration name.", 0);
    }
    // Inspection mode is used only to identify the journal and check its rebuild requirement
    // before the restart.
    newJournalInfo = ServerAdmin.getDbList()
      .getJournalInfoByConfigurationName(configName, JournalInfo.Mode.INSPECTION);
    if (newJournalInfo == null) {
      throw new TractionRuntimeException(
        "There was an unexpected error retrieving the journal for configuration name '"
        + configName + ".", 0);
    }
    Debug.logImportantInfo("Successfully selected the journal " + newJournalInfo
      + " for this TeamPage server. The server will shut down in a moment.");
    ShutdownUtil.setupDelayedRestartOrShutdown(newJournalInfo.requiresRebuildOnSwitch());
    try {
      completeViewWithRedirect();
    } catch (IOException e) {
      Debug.logError(e, "Could not redirect user to journal setup confirmation page");
    }
  }
  /**
   * Sends the redirect and then throws ViewCompleteException to end the view. An IOException from
   * sending is logged by the caller.
   */
  private final void completeViewWithRedirect()
  throws IOException, ViewCompleteException
  {
    final TractionResponse res = context.getResponse();
    final TractionUrl url = context.getUrl().copy();
    url.setParameter("type",
      "journalsetup_confirmation");
    url.setParameter("journal", newJournalInfo
      .getJournalConfig().getName());
    url.setParameter("operation",
      "choose");
    res.sendRedirect(url.toString());
    throw new ViewCompleteException();
  }
}
