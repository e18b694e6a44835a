/*
 * Runs the server administration setup screens. The static handle entry point builds a handler for
 * the request, checks that the user is a server admin and executes it. Page names from the request
 * are turned into inner page objects, and submitted button labels are turned into numeric method
 * IDs. processMethod handles the redirects to user and project setup. Each page's process method
 * acts on the IDs it recognises and returns false for the rest, and modifyScopeForSetup puts that
 * page's values into the template scope for rendering. The inherited isDirty flag is carried
 * between passes through saveInstance and loadInstance.
 */
package tsi.ui.serversetup;

import com.bralatix.gwt.view.server.EditServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.OperationComplete;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.draft.PrivateDraftCollectionStats;
import core.traction.server.background.StatsThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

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
 * Setup handler registered under the handler name "serversetup". All its page classes are inner
 * classes, so they share the request, dataparser, urlgen and isDirty state of the enclosing
 * handler.
 */
@Deprecated
public final class ServerSetup extends SetupHandler
{
  /**
   * Turns a page key into its localized section title using the key "ssetup_<page>_section_title".
   * The key "files" is rewritten first, so "files" looks up "ssetup_serverfiles_section_title",
   * which matches the files page's template suffix.
   */
  public static final UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME = new UnaryOperator<>()
  {
    @Override
    public final String apply(String page)
    {
      if ("files".equals(page))
      {
        page = "serverfiles";
      }
      return i18n.core("ssetup_" + page + "_section_title");
    }
  };

  /**
   * Page keys that createPage matches without regard to case. "journal" also opens the general
   * page. frontpage1 and mailtest have no branch there, so createPage returns null for them.
   */
  public static final String GENERAL_PAGE = "general";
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

  // Method IDs
  private static final int APPLY_METHOD = 1001;
  /**
   * Method IDs are grouped in ranges by page (1xxx common, 2xxx general, 7xxx files, 8xxx
   * defaults, 11xxx plugins). createAction produces them and the process methods switch on them,
   * so a new ID must be added in both places.
   */
  private static final int RESET_METHOD = 1002;

  // go to project/user setup method IDs
  private static final int PROJADMIN_METHOD = 1003;
  /**
   * Redirect IDs, handled by processMethod rather than by any page.
   */
  private static final int USERADMIN_METHOD = 1004;

  // general page
  private static final int RESTART = 2003;
  /**
   * Each of these IDs is checked against the browser id before GeneralPage acts on it.
   */
  private static final int SHUTDOWN = 2004;
  private static final int CLEAR_CACHE_METHOD = 2005;
  private static final int MIGRATE_ATTACHMENTS_TO_WEBDAV = 2006;

  // files page IDs
  private static final int RECORD_STATISTICS = 7001;
  /**
   * Log file actions (compress, decompress, archive, delete) share this range with the maintenance
   * actions, and FilesPage.process dispatches all of them.
   */
  private static final int DELETE_TEMPS = 7004;
  private static final int DELETE_DRAFTS = 7005;
  private static final int BUMP_SERVER_VERSION = 7006;
  private static final int COMPRESS = 7007;
  private static final int DECOMPRESS = 7008;
  private static final int ARCHIVE = 7010;
  private static final int DELETE = 7012;

  // defaults setup page
  private static final int APPLY_TEMPLATE = 8002;

  // plugins page
  private static final int ADD_PLUGIN = 11001;
  /**
   * Plugin IDs, handled only by PluginsPage.
   */
  private static final int REM_PLUGIN = 11002;

  // used for params to the PROJADMIN_METHOD and USERADMIN_METHOD
  private static final String PROJADMIN = "projadmin";
  /**
   * Form parameter names whose values are passed to urlgen.projectAdmin and urlgen.userAdmin when
   * building the redirect.
   */
  private static final String USERADMIN = "useradmin";

  /**
   * Scope variable names that FilesPage.modifyScopeForSetup sets only when the matching result or
   * error is non-null. A template can therefore test for their presence to see whether the action
   * ran.
   */
  public static final String VAR_DELETED_TEMP_FILES_STATS = "__deleted_temp_files_stats";
  public static final String VAR_DELETED_TEMP_FILES_ERROR = "__deleted_temp_files_error";
  public static final String VAR_DELETED_DRAFTS_STATS = "__deleted_drafts_stats";
  public static final String VAR_DELETED_DRAFTS_ERROR = "__deleted_drafts_error";
  public static final String VAR_FORCE_CLIENT_RELOAD_RESULT = "__force_client_reload_result";

  /**
   * Construct a ServerSetup command processor, process the request,
   * skin the result and return the response
   */
  public static boolean handle(TsiServletRequest req,
                               TsiServletResponse res)
      throws IOException
  {
    // An AuthException raised while resolving the user or while running the handler becomes a
    // redirect instead of an error page. The method returns true on every normal exit, including
    // after that redirect.
    try
    {
      User_ requestingUser = req.getUser();

      // try-with-resources closes the handler once exec finishes or throws.
      try (ServerSetup s = new ServerSetup(req, res, requestingUser))
      {
        s.exec(Stats.serversetup);
      }
    } catch (AuthException e)
    {
      e.sendRedirect(req, res);
    }
    return true;
  }

  /**
   * ctor for this command processor
   */
  private ServerSetup(TsiServletRequest req,
                      TsiServletResponse res,
                      User_ user)
      throws IOException
  {
    // The superclass receives the requesting user's id and name. The constructor therefore needs a
    // non-null user from req.getUser.
    super(req, res, user.getId(), user.getName());

    handler = "serversetup";

    // just to be sure, we'll set content type right here
    res.setContentType("text/html");

    // only allow server admins in here
    try
    {
      // checkServerAdminX throws for users who are not server admins, and the exception's bail
      // method writes the response.
      context().getSecurityManager().checkServerAdminX();
    } catch (AuthenticationException e)
    {
      e.bail(req, res);
    }

    // now we can kick off the initialization
    initHandler();
  }


  /**
   * Answers true for every setup page, so the base handler's no-cache handling applies to all of
   * them.
   */
  @Override
  public final boolean setCacheControlNoCache()
  {
    return true;
  }

  /**
   * add data that won't get initialized on each pass through
   */
  @Override
  public final void saveInstance(GetPutProperty out)
  {
    super.saveInstance(out);

    // isDirty is stored under the key "isDirty". loadInstance reads the same key back on the next
    // pass.
    SimpleProperties.saveBoolean(out, "isDirty", isDirty);
  }

  /**
   * grab data that won't get initialized on each pass through
   */
  @Override
  public final boolean loadInstance(GetProperty dp)
  {
    super.loadInstance(dp);

    isDirty = SimpleProperties.loadBoolean(dp, "isDirty");

    // Returns true whatever the superclass load reported.
    return true;
  }

  /**
   * Keeps the current page. Switching pages happens by name through createPage, not through this
   * hook.
   */
  @Override
  protected final Page determineNextPage(TsiServletRequest req, Page curPage)
  {
    return curPage;
  }

  /**
   * Given some page name, return a page object.  The gives us a chance to configure the pages
   * as needed using the ServerSetup object as the input instance.
   */
  @Override
  protected final Page createPage(String name)
  {
    // Names are compared with equalsIgnoreCase, so "Files" and "FILES" both give a FilesPage. Any
    // unmatched name returns null, and a null name would throw on the first comparison.
    Page p = null;

    if (name.equalsIgnoreCase(GENERAL_PAGE) || name.equalsIgnoreCase(JOURNAL_PAGE))
    {
      p = new GeneralPage();
    } else if (name.equalsIgnoreCase(PEOPLE_PAGE))
    {
      p = new PeoplePage();
    } else if (name.equalsIgnoreCase(PROJECTS_PAGE))
    {
      p = new ProjectsPage();
    } else if (name.equalsIgnoreCase(NETWORK_PAGE))
    {
      p = new NetworkPage();
    } else if (name.equalsIgnoreCase(LICENSE_PAGE))
    {
      p = new LicensePage();
    } else if (name.equalsIgnoreCase(FILES_PAGE))
    {
      p = new FilesPage();
    } else if (name.equalsIgnoreCase(EMAIL_PAGE))
    {
      p = new EmailPage();
    } else if (name.equalsIgnoreCase(DEFAULTS_PAGE))
    {
      p = new DefaultsPage();
    } else if (name.equalsIgnoreCase(FRONT_PAGE_PAGE))
    {
      p = new FrontPagePage();
    } else if (name.equalsIgnoreCase(PLUGINS_PAGE))
    {
      p = new PluginsPage();
    }
    return p;
  }

  /**
   * The general page is used when no page is named.
   */
  @Override
  protected final Page createFirstPage()
  {
    return new GeneralPage();
  }

  @Override
  protected final boolean processMethod(HandlerAction action)
      throws IOException
  {
    // Only the two redirect IDs are handled here. Each sends the redirect and then throws
    // ViewCompleteException, so no page is rendered after it. Every other ID returns false.
    switch (action.method)
    {
      case USERADMIN_METHOD:
      {
        // The target comes from the "useradmin" form field, and the current referer is appended as
        // the h_referer parameter.
        UrlBuilder userAdminUrlSpec = new UrlBuilder(urlgen.userAdmin(SimpleProperties.loadString(dataparser, USERADMIN)));
        URLspec.printParam(userAdminUrlSpec, "h_referer", referer);
        res.sendRedirect(userAdminUrlSpec.toString());
        throw new ViewCompleteException();
      }

      case PROJADMIN_METHOD:
      {
        // Same pattern as the user branch, reading the "projadmin" field.
        UrlBuilder projAdminUrlSpec = new UrlBuilder(urlgen.projectAdmin(SimpleProperties.loadString(dataparser,
            PROJADMIN)));
        URLspec.printParam(projAdminUrlSpec, "h_referer", referer);
        res.sendRedirect(projAdminUrlSpec.toString());
        throw new ViewCompleteException();
      }
    }
    return false;
  }

  @Override
  protected final HandlerAction createAction(String trigger)
  {
    Debug.setup.println("ServerSetup trigger=", trigger);
    // Triggers are the exact button labels and are matched case-sensitively. For example, "Delete
    // Temp Files" gives ID 7004, which FilesPage.process sends to deleteOldTemporaryFiles.
    return switch (trigger)
    {
      case "Apply Changes" -> new HandlerAction(APPLY_METHOD);
      case "Reset Form" -> new HandlerAction(RESET_METHOD);
      case "Goto Project Setup" -> new HandlerAction(PROJADMIN_METHOD);
      case "Goto User Setup" -> new HandlerAction(USERADMIN_METHOD);

      // general setup actions
      case "Restart Traction" -> new HandlerAction(RESTART);
      case "Shutdown Traction" -> new HandlerAction(SHUTDOWN);
      case "Migrate Attachments to WebDAV" -> new HandlerAction(MIGRATE_ATTACHMENTS_TO_WEBDAV);
      case "Clear Cache" -> new HandlerAction(CLEAR_CACHE_METHOD);

      // files page actions
      case "Record Statistics" -> new HandlerAction(RECORD_STATISTICS);
      case "Delete Temp Files" -> new HandlerAction(DELETE_TEMPS);
      case "Delete Drafts" -> new HandlerAction(DELETE_DRAFTS);
      case "Bump Server Version" -> new HandlerAction(BUMP_SERVER_VERSION);

      // plugins page actions
      case "Install Plugin" -> new HandlerAction(ADD_PLUGIN);
      case "Uninstall Plugin" -> new HandlerAction(REM_PLUGIN);

      case "Compress" -> new HandlerAction(COMPRESS);
      case "Decompress" -> new HandlerAction(DECOMPRESS);
      case "Archive" -> new HandlerAction(ARCHIVE);
      case "Delete" -> new HandlerAction(DELETE);
      case "applytemplate" -> new HandlerAction(APPLY_TEMPLATE);

      // The explicit null case stops a missing trigger from throwing in the switch. Null or
      // unknown labels give a default HandlerAction.
      case null, default -> new HandlerAction();
    };
  }

  @Override
  protected final String getStatusMsg()
  {
    String status = super.getStatusMsg();
    // Any rebuild warning from the journal interpreter is appended directly to the inherited
    // status text, with no separator added.
    String rebuildWarning = Engine.journal.getJournalDataInterpreter().getRebuildWarningMessage();
    if (rebuildWarning != null)
    {
      status += rebuildWarning;
    }
    return status;
  }

  @Override
  public void addOtherErrorMessages(Collection<String> msgs)
  {
    // The same rebuild warning is also added to the error message list, so it appears in both
    // places when present.
    String rebuildWarning = Engine.journal.getJournalDataInterpreter().getRebuildWarningMessage();
    if (rebuildWarning != null)
    {
      msgs.add(rebuildWarning);
    }
  }

  // **********************************************************************
  // **********************************************************************

  private abstract class ServerSetupPage extends SetupPage
  {
    /**
     * Server-wide pages clear the project selection on every journal request they make.
     */
    @Override
    protected final void modifyJournalRequest(JournalRequest jreq)
    {
      jreq.setProjects(null);
    }

    @Override
    protected final String getTitle()
    {
      // Builds "<TeamPage label> <Server_Setup label> | <page title>". The page title comes from
      // the page configuration's "title" property, falling back to
      // "ssetup_<pageKey>_section_title". Unlike PAGE_NAME_2_DISPLAY_NAME, this fallback does not
      // rename "files".
      return i18n.core("Traction_TeamPage") + " " +
          i18n.core("Server_Setup") + " | " +
          SimpleProperties.loadString(getConfiguration(getPageKey()), "title", i18n.core("ssetup_" + getPageKey() + "_section_title"));
    }

    @Override
    protected final String getHeading()
    {
      // The heading is the server name from the server data interpreter.
      return ServerAdmin.getServerDataInterpreter().getServerName();
    }

    @Override
    protected final String getSubHeading()
    {
      return i18n.core("server_setup");
    }

    /**
     * A comma-separated list of setup search sources. It is not final, but none of the pages shown
     * override it.
     */
    @Override
    protected String getSetupSearchSources()
    {
      return "projects_setup,users_setup,settings_server,settings_journal_all";
    }
  }

  /**
   * Handles restart, shutdown, cache clearing and the WebDAV attachment migration. It also decides
   * whether a rebuild should go with a restart or shutdown.
   */
  private final class GeneralPage extends ServerSetupPage
  {
    /**
     * Recomputed at the start of every process call from the posted form, so it never carries over
     * between requests.
     */
    private boolean rebuild = false;

    /**
     * Name of the form field holding the rebuild checkbox.
     */
    public final String REBUILD = "rebuild";

    @Override
    public final boolean process(HandlerAction action)
        throws IOException
    {
      // a changed full-text setting forces a rebuild; otherwise the form's rebuild flag decides
      if (SimpleProperties.loadString(dataparser, "ftuseold") != null
          && SimpleProperties.loadBoolean(dataparser, "ftuseold") != ServerAdmin.getServerDataInterpreter().getFTUseOld())
      {
        // For example, if the stored setting is false and the form posts ftuseold=true, rebuild is
        // forced on even when the rebuild box is unchecked. The null check keeps a form without
        // that field from counting as a change.
        rebuild = true;
      } else
      {
        rebuild = SimpleProperties.loadBoolean(dataparser, REBUILD);
      }

      switch (action.method)
      {
        case APPLY_METHOD:
        case RESET_METHOD:
          // Apply and reset need no work on this page. Returning true marks them as handled.
          return true;

        case RESTART:
        {
          // The browser id check runs before logging or any side effect, so a failed check stops
          // the restart entirely.
          context().checkBrowserIdX();

          logSensitiveOperationRequest("Restart");

          // The restart page is sent first, then the thread pauses 5 × 1000 = 5000 ms before
          // calling any shutdown methods.
          Server_.sendRestartPage(context());

          ThreadsUtil.tryToSleep(5 * 1000);

          // The rebuild request is recorded for the next startup only on the restart path. The
          // shutdown path passes the flag straight to shutdown(boolean).
          if (rebuild)
            Engine.shutdown.tryToSetRebuildOnNextStartup(true);

          // After this call the break leaves the switch and process returns false.
          Engine.shutdown.shutdown(3);
          break;
        }

        case SHUTDOWN:
        {
          context().checkBrowserIdX();

          logSensitiveOperationRequest("Shutdown");

          Server_.sendShutdownPage(context());

          ThreadsUtil.tryToSleep(5 * 1000);

          Engine.shutdown.shutdown(rebuild);
          break;
        }

        // Clears every cache through ServerAdmin and then returns true so the page renders again.
        case CLEAR_CACHE_METHOD:
        {
          context().checkBrowserIdX();
          logSensitiveOperationRequest("Clear caches");
          ServerAdmin.clearAllCaches();
          return true;
        }

        case MIGRATE_ATTACHMENTS_TO_WEBDAV:
        {
          context().checkBrowserIdX();

          logSensitiveOperationRequest("Migrate Attachents to WedDAV");

          // A completion page is shown before shutdown starts. The second message receives the
          // opening and closing anchor tags as its two parameters, wrapping the link text in a
          // link to "/traction".
          OperationComplete.display(context(),
              i18n.core("ssetup_general_migrating_to_webdav_heading"),
              i18n.core("ssetup_general_migrating_to_webdav_message1") + "<br><br>" + i18n.core("ssetup_general_migrating_to_webdav_message2", new String[]{"<a href=\"/traction\">", "</a>"}),
              2,
              -1);

          // Shutdown is started without a rebuild, and ViewCompleteException then ends the view so
          // nothing else is written.
          Engine.shutdown.shutdown(false, 5);

          throw new ViewCompleteException();
        }

        default:
          return false;
      }

      return false;
    }

    /**
     * Records the operation name and the requesting user's string form as important information in
     * the log.
     */
    private final void logSensitiveOperationRequest(String operation)
    {
      Debug.logImportantInfo(operation + " requested via web interface by user " + requestingUser + ".");
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
      // Exposes the published base URL to the general template as serverBase.
      scope.setVariable("serverBase", ServerAdmin.getServerDataInterpreter().getBaseUrlAsPublished());
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#general";
    }

    @Override
    protected final String getPageKey()
    {
      return GENERAL_PAGE;
    }
  }

  /**
   * Accepts only apply and reset and does no work for either. Everything shown comes from the
   * template.
   */
  private final class PeoplePage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
          break;

        case RESET_METHOD:
          break;

        default:
          return false;
      }
      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#people";
    }

    @Override
    protected final String getPageKey()
    {
      return PEOPLE_PAGE;
    }
  }

  private final class ProjectsPage extends ServerSetupPage
  {
    /**
     * Built in the constructor and rebuilt after a submit, so it is non-null whenever the page was
     * constructed successfully.
     */
    private PropertyEditor defaultACLsEditor = null;

    public ProjectsPage()
    {
      // The editor is created and fed the posted form data as soon as the page object is
      // constructed.
      initNewProjectPermissions();
    }

    private final void initNewProjectPermissions()
    {
      // The editor wraps the journal's new-project ACL editing interface over a read-write
      // property store for the current user context. process(dataparser) then loads the posted
      // values into it.
      JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
      PropStore propStore = journalData.getPropStoreForReadWrite(context().getUserContext());
      defaultACLsEditor = new PropertyEditor(journalData.getNewProjectAclEditingInterface(), propStore);
      defaultACLsEditor.process(dataparser);
    }

    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
        {
          context().checkBrowserIdX();

          boolean edited = false;

          if (defaultACLsEditor != null)
          {
            // Values are submitted only when AuthProvider.showACLs reports that ACLs are shown for
            // this request. Otherwise apply does nothing beyond the browser id check.
            boolean showACLs = AuthProvider.showACLs(req);

            if (showACLs)
            {
              // A fresh AdminRecord_ is passed to submit and is not used again here.
              AdminRecord_ rec = new AdminRecord_();
              defaultACLsEditor.submit(rec);
              edited = true;
            }
          }

          if (edited)
          {
            // Rebuilding after a submit makes the editor read back the stored values before
            // rendering.
            initNewProjectPermissions();
          }
          break;
        }

        case RESET_METHOD:
          break;

        default:
          return false;
      }

      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
      // The template reads the ACL editor under the name "newproject.aclseditor.display".
      scope.setVariable("newproject.aclseditor.display", defaultACLsEditor);
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#projects";
    }

    @Override
    protected final String getPageKey()
    {
      return PROJECTS_PAGE;
    }
  }

  /**
   * Apply and reset are accepted with no work. The page's only logic is exposing the two port
   * configurations.
   */
  private final class NetworkPage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
          break;

        case RESET_METHOD:
          break;

        default:
          return false;
      }
      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
      // port 1 and port 2
      savePortInfo(scope, SecurityAdmin.getSecurityInfo().getPort1(), "port1Info");
      savePortInfo(scope, SecurityAdmin.getSecurityInfo().getPort2(), "port2Info");
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#network";
    }

    @Override
    protected final String getPageKey()
    {
      return NETWORK_PAGE;
    }

    private final void savePortInfo(Scope scope, CServerPort port, String variableName)
    {
      // A null port sets no variable, so the template sees port1Info or port2Info missing instead
      // of empty.
      if (port != null)
      {
        HashMap<String, String> portInfo = new HashMap<>();
        // All values are strings. For example, a port 8080 bound with no address gives port "8080"
        // and address "". When a bind address exists, it gives its textual IP.
        portInfo.put("bind", String.valueOf(port.getEnableBind()));
        portInfo.put("port", String.valueOf(port.getPort()));
        portInfo.put("security", port.getSecureDisplay());
        portInfo.put("address", port.getBindAddress() == null ? "" : port.getBindAddress().getHostAddress());

        scope.setVariable(variableName, portInfo);
      }
    }
  }

  private final class LicensePage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
        case RESET_METHOD:
        {
          // Apply and reset both reload the inherited licenseInfo from ServerAdmin, so the page
          // shows the current license.
          licenseInfo = ServerAdmin.getLicenseInfo();
          break;
        }

        default:
          return false;
      }
      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#license";
    }

    @Override
    protected final String getPageKey()
    {
      return LICENSE_PAGE;
    }
  }

  /**
   * Accepts only apply and reset, with no work for either.
   */
  private final class EmailPage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
          break;

        case RESET_METHOD:
          break;

        default:
          return false;
      }
      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#email";
    }

    @Override
    protected final String getPageKey()
    {
      return EMAIL_PAGE;
    }
  }

  private final class FilesPage extends ServerSetupPage
  {
    /**
     * Form field names. The two age fields default to 3 when absent.
     */
    private static final String FORM_KEY_LOG_TYPE = "log_type";
    private static final String TEMP_NDAYSOLD = "temp_ndaysold";
    private static final String DRAFT_NYRSOLD = "draft_nyrsold";

    /**
     * Fully qualified "/logs/<name>" URL of the file to select after the page loads. It is set by
     * archiveCompressionAction only when the action returns a file.
     */
    private String logFileSelectedUrlSpec = null;
    private String logFileManagementMessage = null;
    /**
     * Null means no version bump ran in this request. Otherwise it holds the submit result, or
     * FALSE if submit threw.
     */
    private Boolean forceClientReloadResult = null;

    /**
     * Result fields are set by the action methods during process and read by modifyScopeForSetup
     * when rendering.
     */
    private FileCollectionStats deletedTemps = null;
    private String deletedTempsError = null;

    private PrivateDraftCollectionStats deletedDrafts;
    private String deletedDraftsError = null;


    /**
     * Each action ID goes to one helper, and every helper checks the browser id first. Apply and
     * reset are accepted with no work, and unknown IDs return false.
     */
    @Override
    public final boolean process(HandlerAction action)
        throws TractionRuntimeException
    {
      switch (action.method)
      {
        case APPLY_METHOD:
        case RESET_METHOD:
          break;

        case RECORD_STATISTICS:
          recordStatistics();
          break;

        case DELETE_TEMPS:
          deleteOldTemporaryFiles();
          break;

        case DELETE_DRAFTS:
          deleteOldPrivateDrafts();
          break;

        case BUMP_SERVER_VERSION:
          bumpServerVersion();
          break;

        case COMPRESS:
          compressSelectedArchivedLogFile();
          break;

        case DECOMPRESS:
          decompressSelectedArchivedLogFile();
          break;

        case ARCHIVE:
          archiveLogFiles();
          break;

        case DELETE:
          deleteSelectedLogFile();
          break;

        default:
          return false;
      }

      return true;
    }


    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
      // logType and the log message are always set, even when null. The result variables below are
      // set only when present.
      scope.setVariable("logType", getTargetLogType());

      scope.setVariable("logTypeMessage", logFileManagementMessage);
      scope.setVariable("logFileSelectAfterLoad", logFileSelectedUrlSpec);

      if (forceClientReloadResult != null)
      {
        scope.setVariable(VAR_FORCE_CLIENT_RELOAD_RESULT, forceClientReloadResult);
      }

      if (deletedTemps != null)
      {
        scope.setVariable(VAR_DELETED_TEMP_FILES_STATS, deletedTemps);
      }

      if (deletedTempsError != null)
      {
        scope.setVariable(VAR_DELETED_TEMP_FILES_ERROR, deletedTempsError);
      }

      if (deletedDrafts != null)
      {
        scope.setVariable(VAR_DELETED_DRAFTS_STATS, deletedDrafts);
      }

      // The drafts error variable is set from the drafts error text. deleteOldPrivateDrafts
      // records that text and then rethrows.
      if (deletedDraftsError != null)
      {
        scope.setVariable(VAR_DELETED_DRAFTS_ERROR, deletedDraftsError);
      }
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#serverfiles";
    }

    @Override
    protected final String getPageKey()
    {
      return FILES_PAGE;
    }


    /**
     * Returns the log type (or handler name) of the selected system log, or <code>"log"</code>
     * if no log has been selected.
     */
    private final String getTargetLogType()
    {
      // Defaults to "log" when the form carries no log_type field.
      return SimpleProperties.loadString(dataparser, FORM_KEY_LOG_TYPE, "log");
    }

    private final void recordStatistics()
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();

      // Asks the StatsThread singleton to record statistics. The page shows no result for this.
      StatsThread.getInstance().requestRecord();
    }

    private final void archiveLogFiles()
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();
      // The log of the selected type is rotated and the returned message is shown to the user. A
      // log cleanup is then requested.
      logFileManagementMessage = BuiltInLogType.rotateForBuiltInLogType(getTargetLogType());
      LogCleanupTask.requestCleanup();
    }

    private final void deleteOldTemporaryFiles()
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();
      // Negative input is clamped to zero, for example -2 becomes 0. A missing field gives 3 days.
      int days = Math.max(SimpleProperties.loadInt(dataparser, TEMP_NDAYSOLD, 3), 0);

      try
      {
        deletedTemps = Engine.files.deleteUnreferencedTempFiles(context(), days, TimeUnit.DAYS);
      } catch (IOException e)
      {
        // The failure is logged and its message is shown through VAR_DELETED_TEMP_FILES_ERROR.
        // Unlike the drafts action, nothing is rethrown.
        deletedTempsError = e.getMessage();
        Debug.logError(e, "Failed to delete unreferenced temp files");
      }
    }

    private final void deleteOldPrivateDrafts()
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();
      // Same clamping as the temp file age. The cutoff is built from the year count with zero for
      // the other two arguments.
      int years = Math.max(SimpleProperties.loadInt(dataparser, DRAFT_NYRSOLD, 3), 0);

      try
      {
        deletedDrafts = Engine.journal.privateDraftManager().deleteDraftsOlderThan(null, EditServiceImpl.getCutOffDate(context(), years,0,0));
      } catch (IOException e)
      {
        // The error text is kept for the page's drafts error variable, and the failure still
        // propagates as a runtime exception.
        deletedDraftsError = e.getMessage();
        throw new TractionRuntimeException(e);
      }
    }


    private final void bumpServerVersion()
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();
      // The version bump is applied to a settings change object and takes effect only when submit
      // is called.
      ServerSettingsChange change = ServerAdmin.getServerDataInterpreter().getServerSettingsChanges(context());
      change.bumpVersion();

      try
      {
        forceClientReloadResult = change.submit();
      } catch (Exception e)
      {
        Debug.logError(e, "Failed to submit bumped server version");
        // Any exception from submit is logged and recorded as FALSE, so the template can still
        // report a result.
        forceClientReloadResult = Boolean.FALSE;
      }
    }

    private final void deleteSelectedLogFile()
        throws TractionRuntimeException
    {
      // Deletion returns null, so no file is selected afterwards. Success or failure is reported
      // only through logFileManagementMessage, and exceptions do not escape the lambda.
      archiveCompressionAction((suppliedPath, file) ->
      {
        try
        {
          JavaFileUtil.deleteOrDeleteOnExit(file);
          logFileManagementMessage = i18n.core("cfi_filedetails_delete_confirmation_message", new String[]{suppliedPath});
        } catch (Exception e)
        {
          logFileManagementMessage = e.getMessage();
        }

        return null;
      });
    }

    private final void compressSelectedArchivedLogFile()
        throws TractionRuntimeException
    {
      // Whatever file the compression utility returns becomes the file selected after load.
      archiveCompressionAction((suppliedPath, file) -> CompressionUtil.compress(file));
    }

    private final void decompressSelectedArchivedLogFile()
        throws TractionRuntimeException
    {
      archiveCompressionAction((suppliedPath, file) -> CompressionUtil.decompress(file));
    }

    private final void archiveCompressionAction(BiFunction<String, File, File> action)
        throws TractionRuntimeException
    {
      context().checkBrowserIdX();
      // The field name depends on the log type. For the default "log" the field is
      // "files_log_archive". A blank or missing value makes the action do nothing.
      String path = SimpleProperties.loadString(dataparser, "files_" + getTargetLogType() + "_archive");
      if (StringUtils.isNotBlank(path))
      {
        // The first character is dropped before mapping to a system file. For example,
        // "/logs/a.log" becomes "logs/a.log". The action receives this trimmed path as its first
        // argument.
        String filepath = path.substring(1);
        File file = Engine.config.getMappedSystemFile(filepath);
        file = action.apply(filepath, file);

        if (file != null)
        {
          // Only the file name is used, so the selection URL is always "/logs/<name>" regardless
          // of the file's directory.
          logFileSelectedUrlSpec = urlgen.fullyQualify("/logs/" + file.getName());
        }
      }
    }

    /**
     * Returns the home-relative file for the given log file, or the log file itself
     * if it has no home-relative path.
     */
    private final File getFileForLocalFileUrl(File logFile)
    {
      // Falls back to the given file when the config reports no home-relative path.
      String correctedPath = Engine.config.getHomeRelativePath(logFile);

      if (correctedPath == null)
        return logFile;
      else
        return new File(correctedPath);
    }
  }

  /**
   * Apply, reset and applytemplate are accepted here with no work on this page.
   */
  private final class DefaultsPage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
          break;

        case RESET_METHOD:
          break;

        case APPLY_TEMPLATE:
          break;

        default:
          return false;
      }
      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#defaults";
    }

    @Override
    protected final String getPageKey()
    {
      return DEFAULTS_PAGE;
    }
  }

  /**
   * Accepts only apply and reset, with no work for either.
   */
  private final class FrontPagePage extends ServerSetupPage
  {
    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
          break;

        case RESET_METHOD:
          break;

        default:
          return false;
      }

      return true;
    }

    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
    }

    @Override
    protected final String getMainTemplateName()
    {
      return "com.bralatix.sdl.admin.serversetup#frontpage";
    }

    @Override
    protected final String getPageKey()
    {
      return FRONT_PAGE_PAGE;
    }
  }

  /**
   * The factory is fetched from ConfigurationManager on every call rather than kept in a field.
   */
  private static final PluginFactory_ pluginFactory()
  {
    return ConfigurationManager.getPluginFactory();
  }

  private final class PluginsPage extends ServerSetupPage
  {
    /**
     * Holds the message returned by the last install or uninstall. It is passed to the template
     * even when null.
     */
    private String errormsg = null;


    @Override
    public final boolean process(HandlerAction action)
    {
      switch (action.method)
      {
        case APPLY_METHOD:
        {
          context().checkBrowserIdX();

          // The posted list gives the full plugin order. A name counts as unchecked when its
          // "<name>_chk" field is false or missing. For example, with plugins a and b and only
          // a_chk=true, the unchecked list is [b].
          String orderedNames = SimpleProperties.loadString(dataparser, "plugin_list_all");
          ArrayList<String> orderedList = new ArrayList<>();
          NativeTypeConversion.string2list(orderedNames, orderedList);
          ArrayList<String> uncheckedList = new ArrayList<>();
          for (String name : orderedList)
          {
            if (!SimpleProperties.loadBoolean(dataparser, name + "_chk", false))
              uncheckedList.add(name);
          }
          // The factory receives both the order and the unchecked names. Plugin caches are cleared
          // afterwards, and isDirty is reset to false.
          pluginFactory().setPluginLists(orderedList, uncheckedList, context().getUserContext());
          PluginFactory_.clearPluginRelatedCaches();
          isDirty = false;
          break;
        }

        case ADD_PLUGIN:
        {
          context().checkBrowserIdX();

          // Only the first uploaded file is installed, and any further uploads are ignored. No
          // upload means nothing happens.
          List<? extends TempFile> uploads = dataparser.getFiles();
          if (!uploads.isEmpty())
          {
            errormsg = pluginFactory().install(uploads.getFirst(), true);
          }
          break;
        }

        case REM_PLUGIN:
        {
          context().checkBrowserIdX();

          // A missing "plugin" field skips the uninstall and leaves errormsg unchanged.
          String plugin = SimpleProperties.loadString(dataparser, "plugin");
          if (plugin != null)
          {
            errormsg = pluginFactory().uninstall(plugin, true);
          }
          break;
        }

        default:
          return false;
      }

      return true;
    }


    @Override
    protected final void modifyScopeForSetup(Scope scope)
    {
      // isDirty is passed as the string "true" or "false". serversetup is set to "t" for the
      // shared plugins template.
      List<Plugin> plugins = ConfigurationUtils.getPlugins();
      scope.setVariable("plugins", plugins);
      scope.setVariable("errormsg", errormsg);
      scope.setVariable("serversetup", "t");
      scope.setVariable("isDirty", String.valueOf(isDirty));
    }

    @Override
    public final String getMainTemplateName()
    {
      // Uses the shared plugins template rather than a serversetup section template.
      return "com.bralatix.sdl.admin.plugins";
    }

    @Override
    protected final String getPageKey()
    {
      return PLUGINS_PAGE;
    }
  }
}
