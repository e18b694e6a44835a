package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.util.shutdown.ShutdownUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.config.JournalConfig;
import tsi.config.TsiDbJournalConfig;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

//
// Abstract class JournalEdit.
//
//----------------------------------------------------------------------

public abstract class JournalEdit
    extends AbstractFileTemplateEdit<JournalConfig>
{
        //------------------------------------------------------------------
        //
        // Enum ModeAfterRestart.
        //
        //------------------------------------------------------------------
    /**
     * The startup mode to use after the restart.
     */
    protected static enum ModeAfterRestart
    {
        /**
         * A plain switch to the new journal.
         */
        NORMAL,

        /**
         * A rebuild was indicated.
         */
        REBUILD,

        /**
         * The imported records still need to be finished after the restart.
         */
        FINISH_IMPORT;
    } // enum ModeAfterRestart

        //------------------------------------------------------------------
        //
        // Static constant fields and methods.
        //
        //------------------------------------------------------------------

    /**
     * View configuration property naming the journal template file.
     */
    public static final String VIEW_PROP_TEMPLATE = "template";

    /**
     * URL parameter holding the current stage, e.g. {@link #STAGE_CONFIRMATION}.
     */
    public static final String PARAM_STAGE = "stage";

    /**
     * A stage just indicating the full settings in a final confirmation are
     * going to be saved.
     */
    public static final String STAGE_CONFIRMATION = "confirmation";

    /**
     * Name of the SDL template used to render the journal setup confirmation page.
     */
    public static final String JOURNAL_SETUP_CONFIRMATION_SDL_TEMPLATE =
        "com.bralatix.sdl.admin.journalsetup_confirmation";

    /**
     * This method always throws. The return type only lets callers write "throw
     * customUnexpectedErrorException(...)" so the compiler sees the branch end.
     */
    protected static final TractionRuntimeException customUnexpectedErrorException(Exception e, String message)
    {
        throw new TractionRuntimeException(message, e, 0);
    } // customUnexpectedErrorException

    /**
     * Always throws, like the overload above.
     */
    protected static final TractionRuntimeException customUnexpectedErrorException(String message)
    {
        throw new TractionRuntimeException(message, 0);
    } // customUnexpectedErrorException

        //------------------------------------------------------------------
        //
        // Instance fields.
        //
        //------------------------------------------------------------------

    /**
     * "Confirmation" is special, but other stages depend upon the setting type.
     * See getNextStage/goToNextStage
     */
    protected String currentStage, nextStage;

        //------------------------------------------------------------------
        //
        // Construction and final overrides.
        //
        //------------------------------------------------------------------

        /**
         * Standard non-auth, non-db constructor.
         * @param context The context.  The current source
         * is already added; the "viewconfig" doesn't
         * matter.
         * @param config Initialization parameters,
         * ignored for now.
         */
    public JournalEdit(Context context, Configuration config)
    {
        super(context, config);
        // The constructor calls the abstract getDefaultStage before the subclass constructor has
        // run. Overrides must not depend on subclass instance fields.
        this.currentStage = SimpleProperties.loadString(context.getUrl(), "stage", getDefaultStage());
    } // <init>

    /**
     * At confirmation the operation runs. At any earlier stage the URL is only moved on to the
     * next stage.
     */
    @Override
    public final void notifyApplyChanges(GetProperty values)
    {
        // In the final confirmation stage (or when it is skipped), perform the operation.
        if (STAGE_CONFIRMATION.equals(currentStage) || skipConfirmationStage(values))
        {
            // Runs at confirmation, or at an earlier stage when the subclass chooses to skip
            // confirmation.
            performRequestedOperation(values);
            return;
        } // if (current stage is confirmation)

        // nextStage must be set before goToNextStage, which reads it. Subclasses may also read it
        // in modifyScope.
        this.nextStage = getNextStage(values);
        goToNextStage(values);
    } // notifyApplyChanges

        //------------------------------------------------------------------
        //
        // Final overrides.
        //
        //------------------------------------------------------------------

    @Override
    protected final User getRequiredOwner()
    {
        // null means no specific owner is required.
        return null;
    } // getRequiredOwner

        /**
         * Retrieve the CSA template specified in the view configuration.
         */
    @Override
    protected final void initTemplate()
    {
        String templateName =
            SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), VIEW_PROP_TEMPLATE);

        // A view configuration without "template" cannot start this workflow.
        if (templateName == null)
        {
            throw new TractionRuntimeException(
                "The template file must be specified in the view configuration file.", 0);
        }

        template = factory.getTemplate(
            DbList.JOURNAL_TEMPLATE_DIRECTORY,
            DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH,
            templateName);

        if (template == null)
        {
            throw new TractionRuntimeException(
                "The template '" + templateName + "' specified in the view configuration file could not be found.", 0);
        }

        // This will get a result, load the map, and set the name.
        if (fileName == null)
        { // New before post = no read:
            // There is no saved file yet, so the display name comes only from the "dispname" URL
            // parameter.
            display_name = SimpleProperties.loadString(context.getUrl(), "dispname", null);
        }
        else
        { // operation = 'edit' => just map + result:
            result = getInitSavedFile();
            if (result != null)
            {
                // The map is a copy of the saved values, so edits do not change the loaded result.
                setMap(new HashMap<>(result.getSettingValues()));
                display_name = result.getDisplayName();
            }
            else
            {
                    // The saved file could not be loaded; treat as new.
                fileName = null;
                // The name falls back to the URL, the same as for a new file.
                display_name = SimpleProperties.loadString(context.getUrl(), "dispname", null);
            }
        } // if-then-else( new-file check )
    } // initTemplate

    @Override
    protected final String getNextOutputPath()
    {
        // Each new journal configuration gets the next generated file name in the journal
        // configuration directory.
        return template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
    } // getNextOutputPath

    @Override
    protected final boolean requireUniqueDisplayName()
    {
        return false;
    } // requireUniqueDisplayName

    @Override
    protected final DeletePermissionStatus getDeletePermissionStatus(PropStore templateOperationStore)
    {
        // Template configurations can never be deleted.
        if (isTemplate)
        {
            return DeletePermissionStatus.DENIED_TEMPLATE;
        } // if-then (is template)

        // Compares against the name of the server's current journal configuration. result is
        // expected to be non-null here.
        if (
            !result.getName().equals(
                ServerAdmin
                    .getDbList()
                    .getCurrent()
                    .getJournalConfig()
                    .getName())
            )
        {
            return DeletePermissionStatus.ALLOWED;
        } // if-then (is not currently used in server)

        return DeletePermissionStatus.DENIED_OTHER;
    } // getDeletePermissionStatus

        /**
         * Just sets a default type for the redirect.
         * @throws IOException If the redirect fails.
         */
    @Override
    protected final void completeViewWithRedirect(TractionUrl url) throws IOException
    {
        // The view configuration's "redirect_type" takes priority. Otherwise the page depends on
        // the requested action.
        url.setType(
            SimpleProperties.loadString(
                context.getViewAssembly().getConfiguration(),
                "redirect_type",
                getDefaultRedirectType()));
        // The confirmation page is told which configuration was just saved.
        url.setParameter("journal", savedConfigurationName);
        if ("save".equals(requestedAction))
            url.setParameter("mode", "existing");

        super.completeViewWithRedirect(url);
    } // completeViewWithRedirect

    @Override
    protected final boolean loadAllConfiguredElements()
    {
            // Just doesn't support AllElements yet.
        return false;
    } // loadAllConfiguredElements

        /**
         * Hide some complexity...
         * @return A non-null variable of the full subtype.
         */
    protected final Context_ ctx()
    {
        // The cast assumes every context here is a Context_. Any other context would throw
        // ClassCastException.
        return (Context_)context;
    } // ctx

        //------------------------------------------------------------------
        //
        // Stage handling.
        //
        //------------------------------------------------------------------

    private final void goToNextStage(GetProperty values)
    {
        // The current URL is copied, so the stage change only affects the URL the context now
        // uses.
        TractionUrl url = context.getUrl().copy();
        url.setParameter("stage", nextStage);
        context.setUrl(url);
    } // goToNextStage

    protected abstract String getDefaultStage();

    protected abstract boolean skipConfirmationStage(GetProperty values);

    protected abstract void performRequestedOperation(GetProperty values);

    protected abstract String getNextStage(GetProperty values);

        //------------------------------------------------------------------
        //
        // Protected final methods.
        //
        //------------------------------------------------------------------

        /**
         * Protected for use in the subtypes.
         * @return A copy of the current URL with the requested action as its
         * "operation" parameter.
         */
    protected final TractionUrl getUrlCopyWithAction()
    {
        // Copies the URL so the request's own URL is not changed. The action is stored as
        // "operation".
        TractionUrl url = context.getUrl().copy();
        SimpleProperties.saveString(url, "operation", requestedAction);
        return url;
    } // getUrlCopyWithAction

        /**
         * When the journal is swapped, everything could possibly change....
         * @param ji The journal info of the journal just swapped in.
         * @param url The URL for redirection. This is a copy of the original version
         * provided by the client/SDL.
         * @param mode The startup mode to set for the restart.
         */
    protected final void setCurrentJournalAndRestart(JournalInfo<?> ji,
                                                     TractionUrl url,
                                                     ModeAfterRestart mode)
    {
        // The new current journal and the startup flags are stored in the server properties that
        // are read after restart.
        PropStore serverProps = ServerAdmin
            .getServerDataInterpreter()
            .getPropStoreForReadWrite(((Context_)context).getUserContext());
        // Change the current database, on shutdown.
        SimpleProperties.saveString(serverProps, "curdb", savedConfigurationName);
        // Only REBUILD and FINISH_IMPORT add a startup flag. NORMAL changes only "curdb".
        switch (mode)
        {
            case REBUILD:
                SimpleProperties.saveBoolean(serverProps, "rebuild", true);
                break;

            case FINISH_IMPORT:
                SimpleProperties.saveBoolean(serverProps, "finishrecordimport", true);
                break;

            default:
                break;
        } // switch (mode)

            // Save now!
        int ret = serverProps.commitChanges(AdminRecord_.createInstance());
        // Only a return code of 1 counts as failure. No shutdown is scheduled in that case.
        if (ret == 1)
            throw new TractionRuntimeException("Failed to modify server properties to set current journal (return code was " + ret + ").");

        // Reached only after the properties were committed, so the restart will use the new
        // journal.
        Debug.logImportantInfo("Successfully selected the journal " + ji     +
                               " for this TeamPage server. The server will shut down in "  +
                               "a moment (next startup mode: " + mode + ")."
            );

        // Shut down the server now.
        ShutdownUtil.setupDelayedRestartOrShutdown(false);

        // The restart is already scheduled. A failed redirect is only logged and does not stop the
        // switch.
        try
        {
            completeViewWithRedirect(url);
        }
        catch (IOException e)
        {
            Debug.logWarning(e, "Could not redirect user to journal setup confirmation page");
        }
    } // setCurrentJournalAndRestart

        /**
         * Shows the journal setup confirmation page directly, similar
         * to the redirect done by JournalSetup.java.
         * @throws IOException If the page cannot be written.
         */
    private final void sendConfirmationPage() throws IOException
    {
            // Almost like redirecting...
        TractionUrl url = context.getUrl().copy();
        // Sets the same "type" and "journal" parameters as JournalSetup's redirect, but renders
        // the page in place instead of redirecting.
        url.setParameter("type", "journalsetup_confirmation");
        url.setParameter("journal", savedConfigurationName);
        context.setUrl(url);

        context
            .getSdlFactory()
            .createSdlEvaluator(
                context,
                JOURNAL_SETUP_CONFIRMATION_SDL_TEMPLATE + "#main")
            .eval(context.getOutputStream());
    } // sendConfirmationPage

        //------------------------------------------------------------------
        //
        // Private methods.
        //
        //------------------------------------------------------------------

        /**
         * If the action is not "save", defaults to the confirmation page.
         * @return A non-null type name corresponding to a valid SDL page.
         */
    private final String getDefaultRedirectType()
    {
        // "save" returns to the setup page. Every other action shows the confirmation page.
        if ("save".equals(requestedAction))
            return "journalsetup";

        return "journalsetup_confirmation";
    } // getDefaultRedirectType

    //------------------------------------------------------------------
    //
    // instance methods, protected, final.
    //
    //------------------------------------------------------------------
    protected final JournalConfig<?> createJournalConfig(GetProperty values, TractionUrl url)
        throws IOException
    {
        // The saved configuration's name is in savedConfigurationName after doSave. DbList is
        // reset so the new file is registered before the lookup below.
        doSave(getTemplateOperationStore(), url); // saves Journal Config
        DbList.reset();

        // Now, look up the newly saved configuration.
        return DbList.getInstance().getRegisteredConfiguration(savedConfigurationName);
    } // createJournalConfig

    //------------------------------------------------------------------
    //
    // methods provided for concrete classes.
    //
    //------------------------------------------------------------------
    @Override
    protected String getGeneratedFileDirectoryPath()
    {
        return DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH;
    } // getGeneratedFileDirectoryPath

    @Override
    protected String getCustomTemplateDirectoryPath()
    {
        // Directory path relative to the server's working directory.
        return "config" + File.separator + "journals";
    }


        @Override
        protected final Class<JournalConfig> getElementSuperType()
        {
            return JournalConfig.class;
        } // getElementSuperType

        @Override
        protected final Class<? extends JournalConfig> getElementDefaultType()
        {
            return TsiDbJournalConfig.class;
        } // getElementDefaultType

        @Override
        protected final boolean includeOptionForElement(JournalConfig element)
        {
            // Journal configurations from plugins are never offered as options.
            if (element.isFromPlugin()) {
                return false;
            }
            return super.includeOptionForElement(element);
        }
    } // class JournalEdit
