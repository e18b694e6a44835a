package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.JournalCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.NewJournalRecordBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import tsi.admin.DbList;
import tsi.config.ConfigurationManager;
import tsi.config.JournalConfig;

/**
 * JournalCreate is SettingContainer that implements the "journal creation"
 * workflow, creating a new journal (including a journal configuration name),
 * and making this journal the server's new current journal, after which the
 * server restarts (in "rebuild" mode if the new journal requires it).
 */
public final class JournalCreate
    extends JournalEdit
{
        //------------------------------------------------------------------
        //
        // Static constant fields and methods.
        //
        //------------------------------------------------------------------

    private static final String[] UNNECESSARY_PROPERTY_NAMES = {
        "first_user_name",
        "first_user_password",
        "first_user_password_encrypted",
        "first_user_email",
        "first_user_first_name",
        "first_user_last_name",
        "attachment_store",
        "user_directory"
    };

    /**
     * Journal configuration name used only to build the fixed test file path in
     * getFakeJournalConfigFilePath.
     */
    private static final String FAKE_JOURNAL_CONFIG_NAME = "test";

        /**
         * This is a property value taken from a journal-specific XML template.
         */
    private static final String PROP_STAGE_SKIP_CONFIRMATION = "stage_skip_confirmation";

    /**
     * Stage values travel in the "stage" URL parameter. JournalCreate's default stage is
     * STAGE_LOCATION, then STAGE_FIRSTUSER (unless skipped), then STAGE_CONFIRMATION.
     */
    public static final String STAGE_FIRSTUSER = "firstuser";
    public static final String STAGE_LOCATION = "location";

        /**
         * Attempt to switch the current thread's locale to the one specified
         * by the "locale" property, or do nothing if there is no such
         * property or we don't understand it. If anything was done successfully,
         * the previous locale is returned.
         *
         * <p>Note: "def-val-" prefix will be stripped.</p>
         * @param values Property values from which we read
         * @return The locale that was setup previously, or <code>null</code> if
         * there was no locale specified or it could not be found.
         */
    private static final TractionLocale setJournalCreationLocale(GetProperty values)
    {
        String creationLocaleName = SimpleProperties.loadString(values, "locale", null);
        if (
             // We skip if there's nothing specified..
            creationLocaleName == null
            )
            return null;

        // Removes the eight-character "def-val-" prefix, so "def-val-fr" is looked up as "fr".
        if (creationLocaleName.startsWith("def-val-"))
            creationLocaleName = creationLocaleName.substring(8);

        // If we cannot find the specified locale, also skip.
        TractionLocale creationLocale = ServerConfiguration
            .getInstance()
            .getI18nFactory()
            .getLocale(creationLocaleName, false);
        // An unknown locale name leaves the thread locale untouched and returns null, so
        // restoreUserLocale will do nothing.
        if (creationLocale == null)
            return null;

        // Okay, set the locale on the current thread and return original one.
        TractionLocale currentLocale = ThreadLocalData.getLocale();
        // This changes thread-local state. Callers must pair this call with restoreUserLocale in a
        // finally block, or later requests on a pooled thread keep the creation locale.
        ThreadLocalData.setLocale(creationLocale);
        return currentLocale;
    } // setJournalCreationLocale

        /**
         * Restore the user locale, if needed.
         * @param userLocale Returned by setJournalCreationLocale. The current locale
         * is set to the specified locale unless it is null, in which case
         * nothing is changed.
         */
    private static final void restoreUserLocale(TractionLocale userLocale)
    {
        // A null means setJournalCreationLocale changed nothing, so there is nothing to restore.
        if (userLocale == null)
            return;
        ThreadLocalData.setLocale(userLocale);
    } // restoreUserLocale

    private static final ModeAfterRestart getRestartMode(JournalInfo<?> createdJournalInfo)
    {
        // Journals that need a rebuild restart with the "rebuild" server property set. All others
        // restart normally.
        if (createdJournalInfo.requiresRebuildAfterCreation())
            return ModeAfterRestart.REBUILD;
        return ModeAfterRestart.NORMAL;
    } // getRestartMode

        /**
         * Path of a journal configuration file with the fake "test" name.
         * @return The file path.
         */
    private static final String getFakeJournalConfigFilePath()
    {
        return DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH + File.separator + FAKE_JOURNAL_CONFIG_NAME + ".properties";
    } // getFakeJournalConfigFilePath

        /**
         * Determine if skipping the first user stage, based on the selected
         * user directory's configuration.
         *
         * @param values The properties from which we can derive our info.
         * @return <code>true</code> if the selected user directory disables
         * user creation during journal setup.
         */
    public static final boolean skipFirstUserCreationStage(GetProperty values)
    {
        // If the "user_directory" value names no known directory, the first-user stage is kept.
        UserDirectory userDirectory = ConfigurationManager
            .getUserDirectories()
            .getUserDirectoryForTesting(getUserDirectoryConfigurationName(values));
        if (userDirectory == null)
            return false;
        return userDirectory.getDisableCreateUserDuringJournalSetup();
    } // skipFirstUserCreationStage

        /**
         * The selected authentication method.
         * @param values From the client/URL
         * @return A user directory configuration name.
         */
    public static final String getUserDirectoryConfigurationName(GetProperty values)
    {
        // When no user directory is chosen, the "acl" configuration name is used.
        return SimpleProperties.loadString(values, "user_directory", "acl");
    } // getUserDirectoryConfigurationName

        //------------------------------------------------------------------
        //
        // Instance fields.
        //
        //------------------------------------------------------------------

    /**
     * <p>Set in getNextStage and sampled in modifyScope.</p>
     *
     * <p>It is true when the first-user stage was skipped.</p>
     *
     */
    private boolean noFirstUserConfirmation;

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
    public JournalCreate(Context context, Configuration config)
    {
        super(context, config);
    } // <init>

        /**
         * @inheritDoc (JournalCreate sets more simple ints/booleans).
         */
    @Override
    public final void modifyScope(Scope scope)
    {
        // The superclass fills the scope first. "nofirstuser" is added only when the next stage is
        // confirmation, so the summary page can tell that the first-user stage was skipped.
        super.modifyScope(scope);

            // Save some status for later summary/info.
        if (STAGE_CONFIRMATION.equals(nextStage))
            SimpleProperties.saveBoolean(scope, "nofirstuser", noFirstUserConfirmation);
    } // modifyScope

        //------------------------------------------------------------------
        //
        // Final and abstract implementations of JournalEdit hooks.
        //
        //------------------------------------------------------------------

    @Override
    protected final String getDefaultStage()
    {
        // The creation workflow starts at the location stage when the URL has no "stage"
        // parameter.
        return STAGE_LOCATION;
    } // getDefaultStage

        /**
         * Determine if the confirmation stage should be skipped after the
         * first-user stage, as configured in the template.
         * @return The determination.
         */
    @Override
    protected final boolean skipConfirmationStage(GetProperty values)
    {
            // If set in the template, skip the confirmation stage.
        if (
            STAGE_FIRSTUSER.equals(currentStage)
            &&
            SimpleProperties.loadBoolean(template.getConfiguration(), PROP_STAGE_SKIP_CONFIRMATION, false)
            )
            return true;

        // Only the first-user stage may skip confirmation. Coming straight from location always
        // shows the confirmation page.
        return false;
    } // skipConfirmationStage

    @Override
    protected final String getNextStage(GetProperty values)
    {
        // From location, go to confirmation when the user directory disables first-user creation.
        // Otherwise go to the first-user stage.
        if (STAGE_LOCATION.equals(currentStage))
        {
            if (skipFirstUserCreationStage(values))
            {
                noFirstUserConfirmation = true;
                return STAGE_CONFIRMATION;
            }
            return STAGE_FIRSTUSER;
        }

        // Reached only from the first-user stage. If the directory now disables user creation,
        // this check fails and an exception is thrown.
        if (STAGE_FIRSTUSER.equals(currentStage) && !skipFirstUserCreationStage(values))
        {
            noFirstUserConfirmation = false;
            return STAGE_CONFIRMATION;
        }

        // Any other stage, or an inconsistent directory choice, has no next stage.
        throw new IllegalArgumentException(currentStage + " -> ?");
    } // getNextStage

    @Override
    protected final void performRequestedOperation(GetProperty values)
    {
        doCreateAndUseNewJournal(values);
    } // performRequestedOperation

        /**
         * {@inheritDoc}.  Copies the current settings, without the first-user,
         * attachment store and user directory properties, over the setting
         * type's defaults.
         */
    @Override
    protected final PropStore getTemplateOperationStore()
    {
        // Works on a copy of the map, so removing properties does not change the container's own
        // settings.
        PropStore templateOperationStore = SimpleProperties.asPropStore(new HashMap<>(getMap()));

        removeUnnecessaryPropertiesFromTemplateOperationStore(templateOperationStore);

        // Current values override the setting type's defaults. A removed property therefore falls
        // back to its default.
        return templateOperationStore.withDefaults(getSettingType().getDefaultValues());
    } // getTemplateOperationStore

        /**
         * Remove unnecessary properties from templateOperationStore
         *
         * @param templateOperationStore From which these properties will be removed
         */
    private final void removeUnnecessaryPropertiesFromTemplateOperationStore(
        final PropStore templateOperationStore
    )
    {
        // These first-user, attachment store and user directory values are not written into the
        // journal configuration file.
        for (final String propName : UNNECESSARY_PROPERTY_NAMES)
        {
            templateOperationStore.removeProperty(propName);
        } // for (...)
    } // removeUnnecessaryPropertiesFromTemplateOperationStore

    private final void doCreateAndUseNewJournal(GetProperty values)
    {
        // First, set the locale of the journal being created, if there is one.
        TractionLocale userLocale = setJournalCreationLocale(values);
        try
        {
            // One lock per class, so only one journal creation runs at a time across all instances
            // in this server.
            synchronized (JournalCreate.class)
            {
                // The locale is already switched at this point, so the journal is created with the
                // requested creation locale.
                doCreateAndUseNewJournal_(values);
            }
        } // try(I18n)
        finally
        {
            // Set the user locale back to the user's normal locale, whatever it is.
            restoreUserLocale(userLocale);
        } // finally(I18n)
    } // doCreateAndUseNewJournal

    private final void doCreateAndUseNewJournal_(GetProperty values)
    {
        // The URL copy carries the "operation" parameter, and later serves as the redirect target.
        TractionUrl url = getUrlCopyWithAction();
        JournalConfig<?> journalConfig;
        try
        {
            // First, save the properties, creating a new journal configuration
            // (and returning the result), or throwing an exception.
            journalConfig = createJournalConfig(values, url);
        }
        catch (IOException e)
        {
            // A configuration file that cannot be written stops creation before any journal is
            // initialized.
            throw new TractionRuntimeException(
                "There was an unexpected problem creating the journal configuration file for the " +
                    "new journal.", e, 0
                );
        }

        JournalInfo<?> createdJournalInfo;
        try
        {
            // The configuration file already exists at this point. A failure here leaves it saved,
            // but the server's current journal is unchanged.
            createdJournalInfo = journalConfig
                .getJournalInitializer()
                .createJournal(ctx(), getJournalRecord(journalConfig, values));
        }
        catch (JournalCreationException e)
        {
            throw customUnexpectedErrorException(e, "There was an unexpected problem initializing the new journal.");
        } // try(JournalCreationException)

        // Selects the new configuration, sets the restart mode, schedules the restart and
        // redirects.
        setCurrentJournalAndRestart(
            createdJournalInfo,
            url,
            getRestartMode(createdJournalInfo)
        );
    } // doCreateAndUseNewJournal_

    private final JournalCreationRecord getJournalRecord(JournalConfig<?> journalConfig, GetProperty values)
    {
        return NewJournalRecordBuilder.createJournalRecord(journalConfig, values, this.display_name);
    }
} // class JournalCreate
