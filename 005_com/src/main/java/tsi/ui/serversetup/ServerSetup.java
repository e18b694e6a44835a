/*
 * Serves the server administration screens for a logged-in server administrator. The static handle
 * method builds one handler per request, and the constructor checks server-admin rights before
 * page setup runs. createAction turns the submitted button label into an integer action code.
 * processMethod handles the two redirects to project and user administration. Each inner page
 * class handles its own codes in process and fills template variables in modifyScopeForSetup, and
 * createPage picks the page class from the requested page name. The isDirty flag is carried
 * between requests in the saved client-side instance state, and the plugins page reads it and
 * clears it.
 */
package tsi.ui.serversetup;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.view.OperationComplete;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.file.FileCollectionStats;
import core.traction.server.background.StatsThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.QuickExitException;
import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.config.PluginFactory_;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Server_;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.PropertyEditor;
import tsi.ui.HandlerAction;
import tsi.ui.Page;
import tsi.ui.SetupHandler;
import tsi.util.LogCleanupTask;
import tsi.view.URLspec;

/**
 * Display and process the Server Setup interface.
 */
@Deprecated
public final class ServerSetup extends SetupHandler {

  /**
   * Turns a page key into its localized section title by looking up "ssetup_<key>_section_title".
   * The key "files" is first renamed to "serverfiles", so it looks up
   * "ssetup_serverfiles_section_title", which matches the serverfiles template that the files page
   * uses.
   */
  public static final UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME = new UnaryOperator<String>() {

    @Override
    public final String apply(String t) {
      // The literal comes first, so a null key does not throw here. String concatenation then
      // makes the lookup key "ssetup_null_section_title".
      if ("files".equals(t)) {
        t = "serverfiles";
      }
      return i18n.core("ssetup_" + t + "_section_title");
    }
  };

  //////////
  // Page
  //////////

  public static final String GENERAL_PAGE = "general";
  /**
   * Page keys: createPage compares them without regard to case, and each page returns its own key
   * from getPageKey, which is used for the title and configuration lookup.
   */
  public static final String PEOPLE_PAGE = "people";
  public static final String PROJECTS_PAGE = "projects";
  public static final String NETWORK_PAGE = "network";
  public static final String LICENSE_PAGE = "license";
  public static final String FILES_PAGE = "files";
  public static final String EMAIL_PAGE = "email";
  public static final String DEFAULTS_PAGE = "defaults";
  public static final String FRONT_PAGE_PAGE = "frontpage";
  public static final String FRONT_PAGE_PAGE1 = "frontpage1";
  public static final String JOURNAL_PAGE = "journal";
  public static final String PLUGINS_PAGE = "plugins";
  public static final String MAILTEST_PAGE = "mailtest";
  
  /**
   * Always returns true, whether the page ran or an authentication failure was turned into a
   * redirect. An IOException still propagates to the caller.
   */
  public static boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException {
    // Declared outside the try so that the finally block can close it. It is still null there if
    // getUser or the constructor threw.
    ServerSetup s = null;
    try {
      User_ requestingUser = req.getUser();
      s = new ServerSetup(req, res, requestingUser);
      s.exec(Stats.serversetup);
    } catch (AuthException e) {
      // Covers failures from both getUser and the constructor, so a user who cannot be resolved is
      // redirected rather than shown an error.
      e.sendRedirect(req, res);
    } finally {
      FileUtil.close(s);
    }
    return true;
  }

  //////////////////
  // Handler Actions
  //////////////////

  private static final int APPLY_METHOD = 1001;
  /**
   * Action codes produced by createAction. Codes 1001 to 1004 are shared by the pages, the 200x
   * codes belong to the general page, the 700x codes to the files page, 8002 to the defaults page,
   * and the 1100x codes to the plugins page.
   */
  private static final int RESET_METHOD = 1002;

  // @formatter:off
  private static final int PROJADMIN_METHOD = 1003, USERADMIN_METHOD = 1004;
  private static final int RESTART = 2003;
  private static final int SHUTDOWN = 2004;
  private static final int CLEAR_CACHE_METHOD = 2005;
  private static final int MIGRATE_ATTACHMENTS_TO_WEBDAV = 2006;
  private static final int RECORD_STATISTICS = 7001;
  private static final int DELETE_TEMPS = 7004;
  private static final int BUMP_SERVER_VERSION = 7006;
  private static final int COMPRESS = 7007;
  private static final int DECOMPRESS = 7008;
  private static final int ARCHIVE = 7010;
  private static final int DELETE = 7012;
  private static final int APPLY_TEMPLATE = 8002;
  private static final int ADD_PLUGIN = 11001;
  private static final int REM_PLUGIN = 11002;
  // @formatter:on

  /////////////
  // Miscellia
  /////////////

  private static final String PROJADMIN = "projadmin";
  /**
   * Form field names that processMethod reads to get the target project or user for the admin
   * redirects.
   */
  private static final String USERADMIN = "useradmin";

  //////////////
  // Constructor
  //////////////

  private ServerSetup(TsiServletRequest req, TsiServletResponse res, User_ user) throws IOException {
    // The user is dereferenced directly, so handle must always pass a resolved user.
    super(req, res, user.getId(), user.getName());

    this.handler = "serversetup";

    // Set before any output is written, since every page here renders HTML.
    res.setContentType("text/html");

    try {
      // The server-admin check runs before initHandler, so page setup only starts after the rights
      // check has been attempted. A failure is answered through the exception's bail method.
      context().getSecurityManager().checkServerAdminX();
    } catch (AuthenticationException e) {
      e.bail(req, res);
    }

    initHandler();
  }

  //////////////
  // Overridden
  //////////////

  @Override
  public final boolean setCacheControlNoCache() {
    // Returns true for every page of this handler, whatever the action.
    return true;
  }

  ///////////////////////////////////
  // Instance Mgmt: Client Side State
  ///////////////////////////////////

  @Override
  public final void saveInstance(ReadWritePropStore out) {
    // Writes the base state first and then isDirty under the key "isDirty". loadInstance must read
    // the same key, or the flag is lost between requests.
    super.saveInstance(out);
    SimpleProperties.saveBoolean(out, "isDirty", isDirty);
  }

  @Override
  public final boolean loadInstance(ReadOnlyPropStore dp) {
    super.loadInstance(dp);
    // Restores the flag that the plugins page reports to its template and clears after a
    // successful apply.
    isDirty = SimpleProperties.loadBoolean(dp, "isDirty");
    // Always reports success, whatever the saved state held.
    return true;
  }

  ///////////////////
  // Next Page
  ///////////////////

  @Override
  protected final Page determineNextPage(TsiServletRequest req, Page curPage) {
    // Actions never move the user to another page. Switching pages goes through createPage by name
    // instead.
    return curPage;
  }

  ///////////////
  // Create Page
  ///////////////

  @Override
  protected final Page createPage(String name) {
    // "journal" is an alias for the general page. Any other unknown name, such as "mailtest" or
    // "frontpage1", gets null.
    if (name.equalsIgnoreCase(GENERAL_PAGE) || name.equalsIgnoreCase(JOURNAL_PAGE)) {
      return new GeneralPage();
    } else if (name.equalsIgnoreCase(PEOPLE_PAGE)) {
      return new PeoplePage();
    } else if (name.equalsIgnoreCase(PROJECTS_PAGE)) {
      return new ProjectsPage();
    } else if (name.equalsIgnoreCase(NETWORK_PAGE)) {
      return new NetworkPage();
    } else if (name.equalsIgnoreCase(LICENSE_PAGE)) {
      return new LicensePage();
    } else if (name.equalsIgnoreCase(FILES_PAGE)) {
      return new FilesPage();
    } else if (name.equalsIgnoreCase(EMAIL_PAGE)) {
      return new EmailPage();
    } else if (name.equalsIgnoreCase(DEFAULTS_PAGE)) {
      return new DefaultsPage();
    } else if (name.equalsIgnoreCase(FRONT_PAGE_PAGE)) {
      return new FrontPagePage();
    } else if (name.equalsIgnoreCase(PLUGINS_PAGE)) {
      return new PluginsPage();
    } else {
      return null;
    }
  }

  ///////////////////////
  // Create First Page
  ///////////////////////

  @Override
  protected final Page createFirstPage() {
    // With no page named, the general page is shown.
    return new GeneralPage();
  }

  ////////////////////////////
  // Default Method Processing
  ////////////////////////////

  @Override
  protected final boolean processMethod(HandlerAction action) throws IOException {
    // Only the project-admin and user-admin codes are handled here. Every other code returns
    // false, so it falls through to the current page's own process method.
    int method = action.method;
    switch (method) {
      case PROJADMIN_METHOD:
        String proj = SimpleProperties.loadString(dataparser, PROJADMIN);
        // The redirect carries this handler's referer as h_referer, so the target admin page can
        // link back.
        UrlBuilder sb = new UrlBuilder(urlgen.projectAdmin(proj));
        URLspec.printParam(sb, "h_referer", this.referer);
        res.sendRedirect(sb.toString());
        // The response is already committed by the redirect, so QuickExitException stops any
        // further page processing or rendering.
        throw new QuickExitException();

      case USERADMIN_METHOD:
        String user = SimpleProperties.loadString(dataparser, USERADMIN);
        // sb is the variable declared in the previous case. Switch cases share one scope in Java.
        sb = new UrlBuilder(urlgen.userAdmin(user));
        URLspec.printParam(sb, "h_referer", this.referer);
        res.sendRedirect(sb.toString());
        throw new QuickExitException();
    }

    return false;
  }

  /////////////////////////////////////////
  // Trigger -> Method Processing (eventually)
  /////////////////////////////////////////

  @Override
  protected final HandlerAction createAction(String trigger) {
    Debug.setup.println("ServerSetup trigger=", trigger);
    // A request with no trigger gets a default action that no page handles.
    if (trigger == null) return new HandlerAction();
    // Most labels must match exactly. "Delete" only matches the exact word, so "Delete Temp Files"
    // never collides with it.
    if (trigger.equals("Apply Changes")) return new HandlerAction(APPLY_METHOD);
    if (trigger.equals("Reset Form")) return new HandlerAction(RESET_METHOD);
    if (trigger.equals("Goto Project Setup")) return new HandlerAction(PROJADMIN_METHOD);
    if (trigger.equals("Goto User Setup")) return new HandlerAction(USERADMIN_METHOD);
    if (trigger.equals("Restart Traction")) return new HandlerAction(RESTART);
    if (trigger.equals("Shutdown Traction")) return new HandlerAction(SHUTDOWN);
    if (trigger.equals("Migrate Attachments to WebDAV")) return new HandlerAction(MIGRATE_ATTACHMENTS_TO_WEBDAV);
    if (trigger.equals("Clear Cache")) return new HandlerAction(CLEAR_CACHE_METHOD);
    // Prefix matches accept labels with extra text, so "Record Statistics now" still maps to
    // RECORD_STATISTICS.
    if (trigger.startsWith("Record Statistics")) return new HandlerAction(RECORD_STATISTICS);
    if (trigger.startsWith("Delete Temp Files")) return new HandlerAction(DELETE_TEMPS);
    if (trigger.startsWith("Bump Server Version")) return new HandlerAction(BUMP_SERVER_VERSION);
    if (trigger.equals("Install Plugin")) return new HandlerAction(ADD_PLUGIN);
    if (trigger.equals("Uninstall Plugin")) return new HandlerAction(REM_PLUGIN);
    if (trigger.equals("Compress")) return new HandlerAction(COMPRESS);
    if (trigger.equals("Decompress")) return new HandlerAction(DECOMPRESS);
    if (trigger.equals("Archive")) return new HandlerAction(ARCHIVE);
    if (trigger.equals("Delete")) return new HandlerAction(DELETE);
    
    // An internal lowercase trigger rather than a button label. Only the defaults page accepts the
    // resulting code.
    if (trigger.equals("applytemplate")) return new HandlerAction(APPLY_TEMPLATE);
    return new HandlerAction();
  }

  ////////////////////////
  // Page Processing
  ////////////////////////

  @Override
  protected final String getStatusMsg() {
    // The journal rebuild warning, when there is one, is added straight to the base status with no
    // separator.
    String status = super.getStatusMsg();
    String rebuildWarning =
        Engine.journal.getJournalDataInterpreter().getRebuildWarningMessage();
    if (rebuildWarning != null) {
      status += rebuildWarning;
    }
    return status;
  }

  @Override
  public void addOtherErrorMessages(Collection<String> msgs) {
    // Adds the same rebuild warning to the error list, so it can appear both there and in the
    // status message.
    String rebuildWarning =
        Engine.journal.getJournalDataInterpreter().getRebuildWarningMessage();
    if (rebuildWarning != null) {
      msgs.add(rebuildWarning);
    }
  }

  ////////////////////////////////////////////
  // Setup Pages & Init Any Page Specific Data
  ////////////////////////////////////////////

  private abstract class ServerSetupPage extends SetupHandler.SetupPage {

    private ServerSetupPage() {
      super();
    }

    @Override
    protected final void modifyJournalRequest(JournalRequest jreq) {
      // Server setup is not tied to any project, so the project selection is cleared from every
      // journal request these pages make.
      jreq.setProjects(null);
    }
    
    @Override
    protected final String getTitle() {
          // Joins two fixed localized strings with the page title. The title is the "title"
          // property from this page's configuration, or the localized section title when that
          // property is absent.
          return i18n.core("Traction_TeamPage") + ' '
              + i18n.core("Server_Setup") + " | " 
              + SimpleProperties.loadString(
                  ServerSetup.this.getConfiguration(getPageKey()),
                  "title",
                  i18n.core("ssetup_" + getPageKey() + "_section_title")
              );
    }

    @Override
    protected final String getHeading() {
      // Every server setup page uses the configured server name as its heading.
      return ServerAdmin.getServerDataInterpreter().getServerName();
    }

    @Override
    protected final String getSubHeading() {
      return i18n.core("server_setup");
    }
    
    @Override
    protected String getSetupSearchSources() {
      // A comma-separated list of search source names that the setup search on these pages draws
      // from.
      return "projects_setup," + 
             "users_setup," +
             "settings_server," +
             "settings_journal_all";
    }
  }

  /**
   * Handles restart, shutdown, cache clearing and WebDAV migration. The rebuild flag is worked out
   * from the form on every request, before the action is dispatched.
   */
  private final class GeneralPage extends ServerSetupPage {
    private boolean rebuild = false;
    /**
     * Name of the checkbox field that asks for a rebuild.
     */
    public final String REBUILD = "rebuild";

    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;

      // A rebuild is forced when the form sends "ftuseold" and its value differs from the current
      // server setting. For example, with the setting false and the form sending true, rebuild
      // becomes true even if the rebuild box is unchecked. Otherwise the checkbox decides.
      if (SimpleProperties.loadString(dataparser, "ftuseold") != null && SimpleProperties
          .loadBoolean(dataparser, "ftuseold") != ServerAdmin.getServerDataInterpreter()
          .getFTUseOld()) {
        this.rebuild = true;
      } else {
        this.rebuild = SimpleProperties.loadBoolean(dataparser, REBUILD);
      }

      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
          return true;
        case RESTART: // 2003
          // Every action that changes server state first calls verifyBrowserId on the request
          // context.
          context().verifyBrowserId();
          logSensitiveOperationRequest("Restart");
          // The restart page is sent and then 3000 ms pass before shutdown, so the browser
          // receives the page before the server goes down.
          Server_.sendRestartPage(context());
          waitAFewSeconds();
          // For a restart, the rebuild request is recorded for the next startup. For a plain
          // shutdown, the flag is passed straight to shutdown.
          if (this.rebuild) Engine.shutdown.tryToSetRebuildOnNextStartup(true);
          Engine.shutdown.shutdown(3);
          // Restart and shutdown break out of the switch and reach the final return false, unlike
          // cache clearing, which returns true.
          break;
        case SHUTDOWN: // 2004
          context().verifyBrowserId();
          logSensitiveOperationRequest("Shutdown");
          Server_.sendShutdownPage(context());
          waitAFewSeconds();
          Engine.shutdown.shutdown(this.rebuild);
          break;
        case CLEAR_CACHE_METHOD: // 2005
          context().verifyBrowserId();
          logSensitiveOperationRequest("Clear caches");
          ServerAdmin.clearCaches();
          return true;
        case MIGRATE_ATTACHMENTS_TO_WEBDAV: // 2006
          context().verifyBrowserId();
          logSensitiveOperationRequest("Migrate Attachents to WedDAV");
          // Shows a completion page with a link back into the application before shutting down for
          // the migration.
          OperationComplete.display(context(),
              i18n.core("ssetup_general_migrating_to_webdav_heading"),
              i18n.core("ssetup_general_migrating_to_webdav_message1")
              + "<br><br>"
              + i18n.core("ssetup_general_migrating_to_webdav_message2",
                  new String[]{ "<a href=\"/traction\">", "</a>" }
              ),
              2,
              -1
          );
          Engine.shutdown.shutdown(false, 5);
          // Stops all further processing once the completion page has been written.
          throw new QuickExitException();
      }

      return false;
    }
    
    private final void logSensitiveOperationRequest(String operation) {
      // Writes the operation and the requesting user's name to the log before the action runs.
      Debug.log.println(
          operation + " requested via web interface by user "
        + ServerSetup.this.requestingUser.getName() + ".");
    }
    
    private final void waitAFewSeconds() {
      try {
        // An interrupt ends the wait early, and the exception is ignored.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
      }
    }
    
    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      // Set values
      scope.setVariable("serverBase", ServerAdmin.getServerDataInterpreter().
          getBaseURLperServerSetup());
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#general"; }

    @Override
    protected final String getPageKey() { return GENERAL_PAGE; }   
  }

  private final class PeoplePage extends ServerSetupPage {
    /**
     * Passed to the template as confirmationMessage on every render.
     */
    private String confirmationMessage = null;

    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      scope.setVariable("confirmationMessage", confirmationMessage);
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#people"; }
    
    @Override
    protected final String getPageKey() { return PEOPLE_PAGE; }
  }

  /**
   * Edits the access rules applied to projects created later. The editor is built when the page is
   * constructed and rebuilt after a save.
   */
  private final class ProjectsPage extends ServerSetupPage {
    
    /** Editor for the ACLs to appear on newly created projects. */
    private PropertyEditor defaultACLsEditor = null;
    
    public ProjectsPage() {
      super();
      initNewProjectPermissions();
    }

    /**
     * Builds an editor over the journal's read-write property store, using the new-project ACL
     * interface, then feeds it the current form values so that what is shown reflects what was
     * just submitted. createPage declares no checked exceptions, so an IOException is wrapped in
     * TractionRuntimeException here.
     */
    private final void initNewProjectPermissions() {
      try {
        JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
        
        PropStore propStore = journalData.getPropStoreForReadWrite(context());
        defaultACLsEditor = new PropertyEditor(
            journalData.getNewProjectAclEditingInterface(),
            propStore
        );
        // Synchronize the new project defaults to the latest parameters.
        defaultACLsEditor.process(dataparser.asReadOnlyPropStore());
      } catch (IOException e) {
        throw new TractionRuntimeException(e);
      }
    }

    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
          // On apply, the ACL edits are submitted only when showACLs allows it for this request.
          // The submission goes into a fresh AdminRecord_.
          context().verifyBrowserId();
          // Assume no change.
          boolean edited = false;
          // Update the new project defaults with the latest parameters.
          if (defaultACLsEditor != null) {
            boolean showACLs = AuthProvider.showACLs(req);
            if (showACLs) {
              AdminRecord_ rec = new AdminRecord_();
              defaultACLsEditor.submit(rec);
              edited = true;
            }
          }
          // The editor is rebuilt only after a submit, so the page then reads the saved values
          // back.
          if (edited) {
            // If edited, ensure display is derived from the latest saved value. 
            initNewProjectPermissions();
          }
          return true;
        case RESET_METHOD:
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      // Hands the editor itself to the template, under a dotted variable name.
      scope.setVariable("newproject.aclseditor.display", defaultACLsEditor);
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#projects"; }
    
    @Override
    protected final String getPageKey() { return PROJECTS_PAGE; }
  }

  private final class NetworkPage extends ServerSetupPage {
    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      // Two ports are offered to the template. savePortInfo skips a null port, so the template
      // then gets no variable for it.
      savePortInfo(scope, SecurityAdmin.getSecurityInfo().getPort1(), "port1Info");
      savePortInfo(scope, SecurityAdmin.getSecurityInfo().getPort2(), "port2Info");
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#network"; }
    
    @Override
    protected final String getPageKey() { return NETWORK_PAGE; }
    
    /**
     * Puts all values in as strings. For example, port 8080 with bind enabled gives port "8080"
     * and bind "true". The address is the textual IP, or "" when no bind address is set.
     */
    private final void savePortInfo (Scope scope, CServerPort p, String variableName) {
      if (p != null) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bind", String.valueOf(p.getEnableBind()));
        map.put("port", String.valueOf(p.getPort()));
        map.put("security", p.getSecureDisplay());
        map.put("address", p.getBindAddress() == null ? "" : 
          p.getBindAddress().getHostAddress());
        scope.setVariable(variableName, map);
      }
    }
  }

  private final class LicensePage extends ServerSetupPage {
    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
          // Apply and reset both reload licenseInfo from the server, so the page shows current
          // license data.
          licenseInfo = ServerAdmin.getLicenseInfo();
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {}

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#license"; }
    
    @Override
    protected final String getPageKey() { return LICENSE_PAGE; }
  }

  private final class EmailPage extends ServerSetupPage {
    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        // Apply and reset are accepted here with no work of their own. The base class handles any
        // form processing.
        case APPLY_METHOD:
          return true;
        case RESET_METHOD:
          return true;
      }

      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {}

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#email"; }
    
    @Override
    protected final String getPageKey() { return EMAIL_PAGE; }
  }

  private final class FilesPage extends ServerSetupPage {
    /**
     * Form field that selects which built-in log type the file actions work on.
     */
    private static final String FORM_KEY_LOG_TYPE = "log_type";
  
    /**
     * Local-file URL of the file to select after reload. archiveCompressionAction sets it when the
     * action returns a file.
     */
    private String logFileSelected = null;
  
    // Most recently selected log file for details display.
    private String logFileInspect = null;
  
    /**
     * Message shown after a log action: the result of rotating the logs, the delete confirmation,
     * or an error text.
     */
    private String logFileManagementMessage = null;
    
    /**
     * Null means no version bump was tried in this request, and then no result is given to the
     * template.
     */
    private Boolean bumpServerVersionSuccess = null;
    /**
     * Form field giving the minimum age in days of temporary files to delete.
     */
    private static final String TEMP_NDAYSOLD = "temp_ndaysold";
    /**
     * Count and size of the files removed by the last deletion. It stays null until a deletion
     * runs, which keeps the deleted-file variables out of the scope.
     */
    private FileCollectionStats deletedTemps = null;
  
    @Override
    public final boolean process(HandlerAction action) throws IOException, TractionRuntimeException {
      // Apply and reset return straight away. Every other known code breaks out of the switch and
      // reaches return true. Only unknown codes return false.
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
          return true;
        case RESET_METHOD:
          return true;
        case RECORD_STATISTICS: // 7001
          recordStatistics();
          break;
        case DELETE_TEMPS: // 7004
          deleteOldTemporaryFiles();
          break;
        case BUMP_SERVER_VERSION: // In other words, notify clients of a server change.
          bumpServerVersion(); // 7006
          break;
        case COMPRESS: // 7007
          compressSelectedArchivedLogFile();
          break;
        case DECOMPRESS: // 7008
          decompressSelectedArchivedLogFile();
          break;
        case ARCHIVE: // 7010
          archiveLogFiles();
          break;
        case DELETE: // 7012
          deleteSelectedLogFile();
          break;
        default:
          // not handled:
          return false;
      }
      
      // Intended to be handled if control reaches this statement.
      return true;
    }
  
    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      // Passes the selected log type and any log-file results from this request to the template.
      scope.setVariable("logType", getTargetLogType());
      scope.setVariable("logTypeMessage", logFileManagementMessage);
      scope.setVariable("logFileSelectAfterLoad", logFileSelected);
      scope.setVariable("logFileInspectAfterLoad", logFileInspect);
      
      if (bumpServerVersionSuccess != null) {
        SimpleProperties.saveBoolean(
            scope, "forceClientReloadSuccess", bumpServerVersionSuccess.booleanValue());
      }
      
      // Temporary file totals are computed afresh on each render.
      FileCollectionStats tempFileStats = Engine.files.countTempFiles();
      scope.setVariable("tempFileCount", tempFileStats.getFileCount());
      scope.setVariable("tempFileSize", 
          File.getFormattedSize(tempFileStats.getTotalByteSize(), 0));
      
      if (deletedTemps != null) {
        scope.setVariable("deletedTempFileCount", deletedTemps.getFileCount());
        scope.setVariable("deletedTempFileSize", 
            File.getFormattedSize(deletedTemps.getTotalByteSize(), 0));
      }
    }
    
    /**
     * @return The log type selected on the form, "log" by default.
     */
    private final String getTargetLogType() {
      // Returns "log" when the form names no log type.
      return SimpleProperties.loadString(
          dataparser,
          FORM_KEY_LOG_TYPE,
          "log"
      );
    }

    private final void recordStatistics() throws IOException, TractionRuntimeException {
      context().verifyBrowserId();
      // Hands a record request to the shared StatsThread instance.
      StatsThread.getInstance().requestRecord();
    }

    private final void archiveLogFiles() throws IOException, TractionRuntimeException {
      context().verifyBrowserId();
      // Rotates the chosen log type, keeps the returned text as the page message, then queues a
      // log cleanup task.
      logFileManagementMessage = BuiltInLogType.rotateForBuiltInLogType(getTargetLogType());
      LogCleanupTask.enqueue();
    }
  
    private final void deleteOldTemporaryFiles() throws IOException, TractionRuntimeException {
      context().verifyBrowserId();
      
      // Defaults to 3 days when the field is missing, and negative values are raised to 0. For
      // example, "-5" gives 0, and only unreferenced temporary files older than that age are
      // deleted.
      int days = Math.max(SimpleProperties.loadInt(dataparser, TEMP_NDAYSOLD, 3), 0);
      deletedTemps = Engine.files.deleteUnreferencedTempFiles(context(), days, TimeUnit.DAYS);
    }
    
    private final void bumpServerVersion() throws IOException, TractionRuntimeException {
      context().verifyBrowserId();
      
      // Gets a settings-change object for the server, raises its version, and records whether
      // submit succeeded.
      ServerSettingsChange change = ServerAdmin.getServerDataInterpreter().getServerSettingsChanges(context());
      change.bumpVersion();
      
      try {
        // Any failure during submit is logged and reported as an unsuccessful bump; it is not
        // propagated.
        bumpServerVersionSuccess = change.submit();
      } catch (Exception e) {
        // A failed submit is logged and shown as an unsuccessful bump instead of ending the
        // request.
        Debug.logError(e, "Failed to submit bumped server version");
        bumpServerVersionSuccess = false;
      }
    }
    
    private final void deleteSelectedLogFile() throws IOException, TractionRuntimeException {
      // Deletes the chosen archived file through the shared helper. Any failure, including delete
      // returning false, becomes the page message.
      archiveCompressionAction((suppliedPath, file) -> {
        try {
          if (!file.delete()) {
            // Thrown inside the try so that the catch turns it into the message "Unable to delete
            // <path>".
            throw new IOException("Unable to delete " + suppliedPath);
          }
          logFileManagementMessage = i18n.core(
              "cfi_filedetails_delete_confirmation_message", new String[] { suppliedPath });
        } catch (Exception e) {
          logFileManagementMessage = e.getMessage();
        }
        // No file is left to select afterwards.
        return null;
      });
    }
    
    private final void compressSelectedArchivedLogFile() throws IOException, TractionRuntimeException {
      archiveCompressionAction((suppliedPath, file) -> {
        // The compressed file that is returned becomes the selection after reload. Decompress
        // works the same way.
        return FileUtil.compress(file);
      });
    }
    
    private final void decompressSelectedArchivedLogFile() throws IOException, TractionRuntimeException {
      archiveCompressionAction((suppliedPath, file) -> {
        return FileUtil.decompress(file);
      });
    }
    
    /**
     * Reads the archive path from the field "files_<logtype>_archive", for example
     * "files_log_archive", and drops its first character. It maps the rest to a system file, runs
     * the action with that path and file, and selects the returned file. A blank field does
     * nothing.
     */
    private final void
    archiveCompressionAction(BiFunction<String, java.io.File, java.io.File> action) 
        throws IOException, TractionRuntimeException {
      context().verifyBrowserId();
    
      String path = SimpleProperties.loadString(dataparser, "files_" + getTargetLogType() + "_archive");
      
      if (!StringUtils.isBlank(path)) {
        // isBlank has already ruled out an empty value, so the substring has at least one
        // character to drop. For example, "/logs/a.log" becomes "logs/a.log".
        String filepath = path.substring(1);
        java.io.File file = Engine.config.getMappedSystemFile(filepath);
        file = action.apply(filepath, file);
        if (file != null) {
          logFileSelected = urlgen.localFile(getFileForLocalFileUrl(file));
        }
      }
    }
    
    /**
     * Uses the path relative to the home directory when there is one, otherwise the file as given.
     */
    private final java.io.File getFileForLocalFileUrl(java.io.File logFile) {
      String correctedPath = Engine.config.getHomeRelativePath(logFile);
      if (correctedPath == null) return logFile;
      return new java.io.File(correctedPath);
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#serverfiles"; }
    
    @Override
    protected final String getPageKey() { return FILES_PAGE; }
  }

  private final class DefaultsPage extends ServerSetupPage {
    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
        case APPLY_TEMPLATE:
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {}

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#defaults"; }
    
    @Override
    protected final String getPageKey() { return DEFAULTS_PAGE; }
  }

  private final class FrontPagePage extends ServerSetupPage {
    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
        case RESET_METHOD:
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      
    }

    @Override
    protected final String getMainTemplateName() { return "com.bralatix.sdl.admin.serversetup#frontpage"; }
    
    @Override
    protected final String getPageKey() { return FRONT_PAGE_PAGE; }
  }

  /**
   * All plugin actions go through the factory held by ConfigurationManager.
   */
  private static final PluginFactory_ pluginFactory() {
    return ConfigurationManager.getPluginFactory();
  }
  
  private final class PluginsPage extends ServerSetupPage {
    /**
     * Result text from the last install or uninstall, shown through the template.
     */
    private String errormsg = null;

    @Override
    public final boolean process(HandlerAction action) throws IOException {
      int method = action.method;
      switch (method) {
        case APPLY_METHOD:
          context().verifyBrowserId();
          // Saves both plugin order and enabled state. Each name whose "<name>_chk" field is false
          // or missing goes on the unchecked list. For example, names a and b with only a_chk true
          // give the unchecked list [b].
          String orderedNames = SimpleProperties.loadString(dataparser, "plugin_list_all");
          ArrayList<String> orderedList = new ArrayList<String>();
          NativeTypeConversion.string2list(orderedNames, orderedList);
          ArrayList<String> uncheckedList = new ArrayList<String>();
          for (String name : orderedList) {
            if (!SimpleProperties.loadBoolean(dataparser, name +"_chk", false)) {
              uncheckedList.add(name);
            }
          }

          // After saving the lists, plugin-related caches are cleared and isDirty is reset, so the
          // template shows the page as saved.
          pluginFactory().setPluginLists(orderedList, uncheckedList, context());
          PluginFactory_.clearPluginRelatedCaches();
          isDirty = false;
          return true;
        case ADD_PLUGIN:
          context().verifyBrowserId();
          // Only the first uploaded file is installed. A null or empty upload array is skipped,
          // and no message is set.
          TempFile[] uploads = dataparser.getFiles();
          if (!ArrayUtils.isEmpty(uploads)) {
            errormsg = pluginFactory().install(uploads[0], true);
          }
          return true;
        case REM_PLUGIN:
          context().verifyBrowserId();
          // Uninstall runs only when the form names a plugin.
          String plugin = SimpleProperties.loadString(dataparser, "plugin");
          if (plugin != null) {
            errormsg = pluginFactory().uninstall(plugin, true);
          }
          return true;
      }
      // not handled:
      return false;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope) {
      // Lists the current plugins on each render, together with the flags that the shared plugins
      // template reads.
      List<Plugin> plugins = ConfigurationUtils.getPlugins();
      scope.setVariable("plugins", plugins);
      scope.setVariable("errormsg", errormsg);
      scope.setVariable("serversetup", "t");
      // Sent as the string "true" or "false".
      scope.setVariable("isDirty", String.valueOf(isDirty));
    }

    @Override
    public final String getMainTemplateName() { return "com.bralatix.sdl.admin.plugins"; }
    
    @Override
    protected final String getPageKey() { return PLUGINS_PAGE; }
  }
}
