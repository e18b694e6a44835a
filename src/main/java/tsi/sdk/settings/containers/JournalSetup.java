/*
 * Switches the server to an existing journal configuration. The configuration name is read from
 * the submitted "curdb" value and resolved to a JournalInfo in INSPECTION mode. A delayed restart
 * is then scheduled, and the user is redirected to the journal setup confirmation page with
 * "journal" and "operation=choose" parameters. When the URL has a true "shutdown" flag, the
 * request only shuts down and none of this runs.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.admin.JournalInfo;
import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;

import tsi.admin.ServerAdmin;

//
// Class JournalSetup.
//
//----------------------------------------------------------------------
/**
 * Selects an existing journal configuration as the server's current journal
 * and restarts the server.
 */
public final class JournalSetup
    extends TractionDotProperties
{
    /**
     * This field is assigned in notifyApplyChanges before completeViewWithRedirect reads the
     * configuration name from it, so that order must be kept.
     */
    private JournalInfo<?> newJournalInfo;

        //------------------------------------------------------------------
        //
        // Construction.
        //
        //------------------------------------------------------------------

        /**
         * Standard constructor.
         * @param context The context.  The current source
         * is already added; the "viewconfig" doesn't
         * matter.
         * @param config Initialization parameters,
         * ignored for now.
         */
    public JournalSetup(Context context, Configuration config)
    {
        super(context, config);
    } // <init>

    @Override
    public final void notifyApplyChanges(GetProperty values)
    {
        // If the shutdown flag is set, just shut down.
        if (SimpleProperties.loadBoolean(context.getUrl(), "shutdown", false))
        {
            shutDown(context);
            // Returning here skips the journal lookup, so a shutdown request needs no "curdb"
            // value.
            return;
        } // if-then (shutdown requested)

            // First, get the current db:
        String configName = values.getProperty("curdb");
        if (configName == null)
            throw new TractionRuntimeException(
                "There was an unexpected error retrieving the journal configuration name.", 0);

        // A null result means no journal is registered under that configuration name.
        newJournalInfo = ServerAdmin
            .getDbList()
            .getJournalInfoByConfigurationName(configName, JournalInfo.Mode.INSPECTION);

        if (newJournalInfo == null)
        {
            throw new TractionRuntimeException(
                "There was an unexpected error retrieving the journal for configuration name '" + configName + ".", 0);
        }

        Debug.logImportantInfo(
            "Successfully selected the journal " +
                newJournalInfo +
                " for this TeamPage server. The server will shut down in a moment."
            );

        // The argument passed is whether the chosen journal needs a rebuild when it is switched
        // in.
        ShutdownUtil.setupDelayedRestartOrShutdown(newJournalInfo.requiresRebuildOnSwitch());
        try
        {
            completeViewWithRedirect();
        }
        catch (IOException e)
        {
            // The restart is already scheduled at this point, so a failed redirect is only logged.
            Debug.logError(e, "Could not redirect user to journal setup confirmation page");
        }
    } // notifyApplyChanges

    private final void completeViewWithRedirect() throws IOException, ViewCompleteException
    {
        TractionResponse res = context.getResponse();
        TractionUrl url = context.getUrl().copy();
        url.setParameter("type", "journalsetup_confirmation");
        url.setParameter("journal", newJournalInfo.getJournalConfig().getName());
        url.setParameter("operation", "choose");

        res.sendRedirect(url.toString());
        // ViewCompleteException is not caught in notifyApplyChanges, so after the redirect is sent
        // it ends that method and the rest of the view processing.
        throw new ViewCompleteException();
    } // completeViewWithRedirect
} // class JournalSetup
