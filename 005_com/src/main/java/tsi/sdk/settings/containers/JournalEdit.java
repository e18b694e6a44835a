/*
 * Drives an abstract multi-stage wizard that creates or edits journal configuration files on top
 * of a file-template editor. init reads the current stage from the request URL. notifyApplyChanges
 * either runs the subclass's requested operation or computes the next stage and rewrites the URL's
 * stage parameter. initTemplate resolves the template named in the view configuration and, when
 * editing, loads the saved file's settings. setCurrentJournalAndRestart records the chosen journal
 * and a startup mode in server properties, schedules a restart, then redirects.
 */
package tsi.sdk.settings.containers;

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

/**
 * This class handles wizards for creating and editing journal
 * configuration files.
 */
public abstract class JournalEdit extends AbstractFileTemplateEdit<JournalConfig> {
  public static final String VIEW_PROP_TEMPLATE = "template";
  /**
   * URL parameter carrying the wizard stage; init reads it and goToNextStage writes it.
   */
  public static final String PARAM_STAGE = "stage";
  public static final String STAGE_CONFIRMATION = "confirmation";

  public static final String JOURNAL_SETUP_CONFIRMATION_SDL_TEMPLATE = "com.bralatix.sdl.admin.journalsetup_confirmation";

  /**
   * currentStage comes from the request URL at init; nextStage is set only when the wizard
   * advances rather than performing the operation.
   */
  protected String currentStage;
  protected String nextStage;

  /**
   * Selects which boolean flag, if any, setCurrentJournalAndRestart stores alongside the current
   * journal before the restart.
   */
  protected static enum ModeAfterRestart {
    /** Restart normally. */
    NORMAL,
    /** Rebuild after the restart. */
    REBUILD,
    /** Finish the record import after the restart. */
    FINISH_IMPORT;
  }

  @Override
  public void init(Context context, GetProperty config, String name)
  {
    super.init(context, config, name);
    // When the URL carries no stage, the subclass's default stage is used.
    currentStage = SimpleProperties.loadString(
      context.getUrl(), PARAM_STAGE, getDefaultStage());
  }
  @Override
  public final void notifyApplyChanges(GetProperty values)
  {
    // Reaching the confirmation stage always performs the operation; skipConfirmationStage is
    // consulted only on other stages, because of the short-circuit.
    if (STAGE_CONFIRMATION.equals(currentStage)
      || skipConfirmationStage(values)) {
      performRequestedOperation(values);
    } else {
      nextStage = getNextStage(values);
      goToNextStage(values);
    }
  }
  @Override
  protected final User getRequiredOwner()
  {
    return null;
  }
  @Override
  protected final void initTemplate()
  {
    // The template name must come from the "template" property of the view configuration; without
    // it the wizard cannot start.
    String templateName = SimpleProperties.loadString(
      context.getViewAssembly().getConfiguration(), VIEW_PROP_TEMPLATE);
    if (templateName == null) {
      throw new TractionRuntimeException(
        "The template file must be specified in the view configuration file.", 0);
    }
    template = factory.getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY,
      DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, templateName);
    if (template == null) {
      throw new TractionRuntimeException("The template '" + templateName
        + "' specified in the view configuration file could not be found.", 0);
    }

    // A null fileName means a new file, so the display name comes from the "dispname" URL
    // parameter.
    if (fileName == null) {
      display_name = SimpleProperties.loadString(context.getUrl(), "dispname", null);
    } else {
      // Try to load properties from the result
      result = getInitSavedFile();
      if (result != null) {
        // We successfully resolved the journal configuration file
        setMap(new HashMap<String, Object>(result.getSettingValues()));
        display_name = result.getDisplayName();
      } else {
        // We weren't able to load the configuration file. Force
        // creation of a new journal configuration file instead
        fileName = null;
        display_name = SimpleProperties.loadString(context.getUrl(), "dispname", null);
      }
    }
  }

  @Override
  protected final String getNextOutputPath()
  {
    // The template decides the file name, always under the journal configuration directory.
    return template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
  }

  @Override
  protected final boolean requireUniqueDisplayName()
  {
    return false;
  }
  @Override
  protected final DeletePermissionStatus getDeletePermissionStatus(PropStore templateOperationStore)
  {
    // Templates are never deletable, and neither is the journal currently selected in DbList; any
    // other saved configuration may be deleted.
    if (isTemplate) {
      return DeletePermissionStatus.DENIED_TEMPLATE;
    }
    if (!result.getName().equals(ServerAdmin.getDbList()
      .getCurrent().getJournalConfig().getName())) {
      return DeletePermissionStatus.ALLOWED;
    }
    return DeletePermissionStatus.DENIED_OTHER;
  }
  @Override
  protected final void completeViewWithRedirect(TractionUrl url)
  throws IOException
  {
    // The view configuration's "redirect_type" wins; otherwise the type depends on the action,
    // e.g. "save" gives "journalsetup".
    url.setType(SimpleProperties.loadString(
      context.getViewAssembly().getConfiguration(),
      "redirect_type", getDefaultRedirectType()));
    // Passes the saved configuration's name so the target page knows which journal was handled.
    url.setParameter("journal", savedConfigurationName);
    if ("save".equals(requestedAction)) {
      url.setParameter("mode", "existing");
    }
    super.completeViewWithRedirect(url);
  }
  @Override
  protected final boolean loadAllConfiguredElements()
  {
    return false;
  }

  protected final Context_ ctx()
  {
    return (Context_)context;
  }

  private final void goToNextStage(GetProperty values)
  {
    // The URL is copied, changed, and set back on the context so later rendering sees the new
    // stage.
    final TractionUrl url = context.getUrl().copy();
    url.setParameter(PARAM_STAGE, nextStage);
    context.setUrl(url);
  }
  protected abstract String getDefaultStage();
  protected abstract boolean skipConfirmationStage(GetProperty values);
  protected abstract void performRequestedOperation(GetProperty values);
  protected abstract String getNextStage(GetProperty values);

  protected final TractionUrl getUrlCopyWithAction()
  {
    final TractionUrl url = context.getUrl().copy();
    // Adds the requested action as "operation" on a copy, leaving the context URL unchanged.
    SimpleProperties.saveString(url, "operation", requestedAction);
    return url;
  }

  protected final void setCurrentJournalAndRestart(JournalInfo<?> ji,
    TractionUrl url, ModeAfterRestart mode)
  {
    final PropStore serverProps = ServerAdmin.getServerDataInterpreter()
      .getPropStoreForReadWrite(((Context_)context).getUserContext());
    SimpleProperties.saveString(serverProps, "curdb",
      savedConfigurationName);
    // NORMAL falls through to the default branch and stores no extra flag.
    switch (mode) {
    case REBUILD:
      SimpleProperties.saveBoolean(serverProps, "rebuild", true);
      break;
    case FINISH_IMPORT:
      SimpleProperties.saveBoolean(serverProps, "finishrecordimport", true);
      break;
    default:
      // Do nothing
      break;
    }
    // Only a return code of 1 is treated as failure; any other value counts as success.
    final int ret = serverProps.commitChanges(AdminRecord_.createInstance());
    if (ret == 1) {
      throw new TractionRuntimeException("Failed to modify "
        + "server properties to set current journal (return code was " + ret + ").");
    }
    Debug.logImportantInfo("Successfully selected the journal " + ji
      + " for this TeamPage server. The server will shut down in a moment (next startup mode: " + mode + ").");
    // The restart is scheduled before the redirect, and a failed redirect is only logged, so the
    // restart goes ahead either way.
    ShutdownUtil.setupDelayedRestartOrShutdown(false);
    try {
      completeViewWithRedirect(url);
    } catch (IOException e) {
      Debug.logWarning(e, "Could not redirect user to journal setup confirmation page");
    }
  }

  private final void sendConfirmationPage()
  throws IOException
  {
    // Points the URL at the confirmation view for the saved journal, then renders the "main"
    // section of the confirmation SDL template straight to the output stream.
    final TractionUrl url = context.getUrl().copy();
    url.setParameter("type", "journalsetup_confirmation");
    url.setParameter("journal",
      savedConfigurationName);
    context.setUrl(url);
    context.getSdlFactory()
      .createSdlEvaluator(context, JOURNAL_SETUP_CONFIRMATION_SDL_TEMPLATE + "#main")
      .eval(context.getOutputStream());
  }

  private final String getDefaultRedirectType()
  {
    if ("save".equals(requestedAction)) {
      return "journalsetup";
    }
    return "journalsetup_confirmation";
  }

  protected final JournalConfig<?> createJournalConfig(GetProperty values, TractionUrl url)
  throws IOException
  {
    // Writes the file first; DbList.reset makes the registry reread the directory so the new
    // configuration can be looked up by name.
    doSave(getTemplateOperationStore(), url);
    DbList.reset();
    return DbList.getInstance().getRegisteredConfiguration(savedConfigurationName);
  }

  @Override
  protected String getInitGeneratedFileDirectoryPath() {
    return DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH;
  }

  @Override
  protected String getInitTemplateDirectoryPath() {
    // Relative template directory built with the platform separator, e.g. config/journals on Unix.
    return "config" + File.separator + "journals";
  }

  @Override
  protected final Class<JournalConfig> getElementSuperType() {
    return JournalConfig.class;
  }

  @Override
  protected final Class<? extends JournalConfig> getElementDefaultType() {
    return TsiDbJournalConfig.class;
  }

  @Override
  protected final boolean includeOptionForElement(JournalConfig element) {
    // Configurations supplied by plugins are never offered; all others defer to the base class.
    if (element.isFromPlugin()) {
      return false;
    }
    return super.includeOptionForElement(element);
  }

  /**
   * Despite its return type this always throws, using error code 0 and keeping the cause.
   */
  protected static final TractionRuntimeException customUnexpectedErrorException(Exception e, String message) {
    throw new TractionRuntimeException(message, e, 0);
  }

  /**
   * Same as the overload above, without a cause.
   */
  protected static final TractionRuntimeException customUnexpectedErrorException(String message) {
    throw new TractionRuntimeException(message, 0);
  }

}
