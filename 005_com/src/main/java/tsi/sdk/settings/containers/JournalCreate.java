/*
 * Drives the journal-creation wizard. It runs a location stage, then an optional first-user stage,
 * then a confirmation stage. After that it writes a new journal configuration file from the
 * wizard's settings, initializes the journal, makes it the server's current journal and schedules
 * a restart. The base class's notifyApplyChanges calls getNextStage and skipConfirmationStage to
 * move between stages. The noFirstUserConfirmation flag set during those transitions is later
 * exposed to the confirmation page through modifyScope. Creation runs under a class-wide lock,
 * with the thread's locale switched to the one chosen in the wizard and restored afterwards.
 */
package tsi.sdk.settings.containers;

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
import java.util.Properties;

import tsi.admin.DbList;
import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.config.JournalConfig;

/**
 * Concrete wizard whose stage hooks, settings filtering and final create-and-switch operation plug
 * into the flow that JournalEdit runs.
 */
public final class JournalCreate extends JournalEdit {

  /**
   * Properties that are removed from the template operation store before the
   * journal configuration file is saved.
   */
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
   * A fake journal configuration name ("test").
   */
  private static final String FAKE_JOURNAL_CONFIG_NAME = "test";

  /**
   * When this property is set in the template configuration, the confirmation
   * stage is skipped after the "firstuser" stage.
   */
  private static final String PROP_STAGE_SKIP_CONFIRMATION = "stage_skip_confirmation";

  private static final String STAGE_FIRSTUSER = "firstuser";

  protected static final String STAGE_LOCATION = "location";

  /**
   * Returns the locale it replaced so the caller can put it back. It returns null, leaving the
   * thread locale untouched, when "locale" is absent or the factory has no such locale. Example:
   * "def-val-fr" has its prefix stripped and is looked up as "fr".
   */
  private static final TractionLocale setJournalCreationLocale(GetProperty values)
  {
    String creationLocaleName = SimpleProperties.loadString(values, "locale", null);

    if (creationLocaleName == null) {
      return null;
    } else if (creationLocaleName.startsWith("def-val-")) {
      // Strip the "def-val-" prefix from locale "default values" names
      creationLocaleName = creationLocaleName.substring("def-val-".length());
    }

    final TractionLocale creationLocale =
    ServerConfiguration.getInstance().getI18nFactory().getLocale(creationLocaleName, false);

    if (creationLocale == null) {
      return null;
    }

    final TractionLocale currentLocale = ThreadLocalData.getLocale();
    ThreadLocalData.setLocale(creationLocale);
    return currentLocale;
  }

  /**
   * A null argument means setJournalCreationLocale changed nothing, so there is nothing to undo.
   */
  private static final void restoreUserLocale(TractionLocale userLocale)
  {
    if (userLocale == null) {
      return;
    }

    ThreadLocalData.setLocale(userLocale);
  }

  /**
   * The result becomes the startup flag written by setCurrentJournalAndRestart, so a journal that
   * needs a rebuild gets "rebuild" set in server properties.
   */
  private static final ModeAfterRestart getRestartMode(JournalInfo<?> createdJournalInfo)
  {
    if (createdJournalInfo.requiresRebuildAfterCreation()) {
      return ModeAfterRestart.REBUILD;
    }

    return ModeAfterRestart.NORMAL;
  }

  private static final String getFakeJournalConfigFilePath()
  {
    return DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH
      + File.separator + FAKE_JOURNAL_CONFIG_NAME + ".properties";
  }

  private static final <J extends JournalInfo<J>> void setJournalConfiguration(
    JournalConfig<J> journalConfig, Properties journalProps)
  {
    journalConfig.setConfiguration(
      new Configuration_(FAKE_JOURNAL_CONFIG_NAME, journalProps));
  }

  /**
   * @return true if the first user creation stage can be skipped for the
   *  specified user directory.
   * @see UserDirectory#getDisableCreateUserDuringJournalSetup()
   */
  public static final boolean skipFirstUserCreationStage(GetProperty values)
  {
    // The directory name comes from the wizard values, falling back to "acl". A name with no
    // matching directory keeps the first-user stage.
    final UserDirectory userDirectory = ConfigurationManager.getUserDirectories()
      .getUserDirectoryForTesting(getUserDirectoryConfigurationName(values));
    if (userDirectory == null) {
      return false;
    }
    return userDirectory.getDisableCreateUserDuringJournalSetup();
  }

  /**
   * @return the name of the user directory configuration to target.
   * @param values The values.
   */
  public static final String getUserDirectoryConfigurationName(GetProperty values)
  {
    // Used both to choose the directory for the skip check and, under "user_directory", listed
    // among the properties stripped before saving.
    return SimpleProperties.loadString(values, "user_directory", "acl");
  }

  /**
   * Whether the first user creation stage was skipped; exposed to the
   * confirmation stage as "nofirstuser".
   */
  private boolean noFirstUserConfirmation = false;


  /**
   * The flag recorded by getNextStage reaches the page only when the stage being moved to is
   * confirmation.
   */
  @Override
  public final void modifyScope(Scope scope)
  {
    super.modifyScope(scope);
    if (STAGE_CONFIRMATION.equals(nextStage)) {
      SimpleProperties.saveBoolean(scope, "nofirstuser", noFirstUserConfirmation);
    }
  }
  @Override
  protected final String getDefaultStage()
  {
    return STAGE_LOCATION;
  }
  @Override
  protected final boolean skipConfirmationStage(GetProperty values)
  {
    // Both conditions are needed. The template flag alone does nothing at the location stage, so
    // the wizard still passes through firstuser before creating directly.
    if (STAGE_FIRSTUSER.equals(currentStage) && SimpleProperties.loadBoolean(
      template.getConfiguration(), PROP_STAGE_SKIP_CONFIRMATION, false)) {
      return true;
    }
    return false;
  }
  @Override
  protected final String getNextStage(GetProperty values)
  {
    // Transitions: location goes to confirmation when the directory disables first-user creation,
    // otherwise to firstuser. Firstuser goes to confirmation as long as the directory still allows
    // first-user creation.
    if (STAGE_LOCATION.equals(currentStage)) {
      if (skipFirstUserCreationStage(values)) {
        noFirstUserConfirmation = true;
        return STAGE_CONFIRMATION;
      }
      return STAGE_FIRSTUSER;
    }
    if (STAGE_FIRSTUSER.equals(currentStage) && !skipFirstUserCreationStage(values)) {
      noFirstUserConfirmation = false;
      return STAGE_CONFIRMATION;
    }
    // Any other case throws, including firstuser when the directory now disables first-user
    // creation, and any unknown stage.
    throw new IllegalArgumentException(currentStage + " -> ?");
  }
  @Override
  protected final void performRequestedOperation(GetProperty values)
  {
    doCreateAndUseNewJournal(values);
  }

  @Override
  protected final PropStore getTemplateOperationStore()
  {
    // Works on a copy of the settings map, so stripping properties does not alter the wizard's own
    // values. Keys missing after the removal fall back to the setting type's defaults.
    final PropStore templateOperationStore =
      SimpleProperties.asPropStore(new HashMap<String, Object>(getMap()));
    removeUnnecessaryPropertiesFromTemplateOperationStore(templateOperationStore);
    return templateOperationStore.withDefaults(getSettingType().getDefaultValues());
  }

  /**
   * Removes the properties that should not be saved into the new journal
   * configuration file.
   *
   * @see #UNNECESSARY_PROPERTY_NAMES
   */
  private final void removeUnnecessaryPropertiesFromTemplateOperationStore(PropStore templateOperationStore)
  {
    // Names absent from the store are simply removed again, with no check that they existed.
    for (final String propName : UNNECESSARY_PROPERTY_NAMES) {
      templateOperationStore.removeProperty(propName);
    }
  }

  private final void doCreateAndUseNewJournal(GetProperty values)
  {
    // The locale is switched before taking the lock, and the finally block restores it even when
    // creation throws.
    final TractionLocale userLocale = setJournalCreationLocale(values);
    try {
      // Locking on the class serializes every creation across all instances, so two requests
      // cannot write configuration files and switch journals at the same time.
      synchronized (JournalCreate.class) {
        doCreateAndUseNewJournal_(values);
      }
    } finally {
      restoreUserLocale(userLocale);
    }
  }

  private final void doCreateAndUseNewJournal_(GetProperty values)
  {
    // Order matters: the URL must carry the operation before it is used for the save and the final
    // redirect. The configuration file must exist before its initializer can create the journal.
    final TractionUrl url = getUrlCopyWithAction();
    final JournalConfig<?> journalConfig;
    try {
      journalConfig = createJournalConfig(values, url);
    }
    catch (IOException e) {
      // Configuration-file I/O failures become unchecked runtime exceptions, so the wizard reports
      // an error instead of continuing with no configuration.
      throw new TractionRuntimeException("There was an unexpected problem creating the journal configuration file for the new journal.",  e, 0);
    }

    final JournalInfo<?> createdJournalInfo;
    try {
      createdJournalInfo = journalConfig.getJournalInitializer().createJournal(
        ctx(), getJournalRecord(journalConfig, values));
    } catch (JournalCreationException e) {
      throw customUnexpectedErrorException(e, "There was an unexpected problem initializing the new journal.");
    }
    setCurrentJournalAndRestart(createdJournalInfo, url, getRestartMode(createdJournalInfo));
  }

  private final JournalCreationRecord getJournalRecord(JournalConfig<?> journalConfig, GetProperty values)
  {
    // The creation record combines the new configuration, the wizard values and the display name
    // resolved in initTemplate.
    return NewJournalRecordBuilder.createJournalRecord(
      journalConfig, values, display_name);
  }
}
