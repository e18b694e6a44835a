/*
 * Serves the administration RPC calls of the GWT client: searching and listing security
 * principals, building a feedback report, creating spaces and users, managing a space's label
 * names and driving external search engine indexing. Each public method obtains a Context from the
 * servlet base class, hands the real work to SDK helpers such as AdminServiceUtil, RpcFactory and
 * the search engines' tracker operations, and converts SDK objects into client-side RPC types on
 * the way out. Authentication failures are mostly rethrown as GwtTractionException, while the two
 * creation methods wrap them in RuntimeException instead. Some methods build on others here: the
 * new-account form reuses getAllPrincipalGroups, and the label management data reuses
 * getProjectCreationInfo.
 */
package tsi.sdk.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.NewAccountFormInfo;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.SearchAdminUtil;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.IncludeManager_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.gwt.traction.client.AdminService;
import tsi.sdk.gwt.traction.client.FeedbackReport;
import tsi.sdk.gwt.traction.client.LabelNameManagementData;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.view.acl.ActiveDirectoryCheckNames;

/**
 * Remote service endpoint implementing AdminService on top of TractionServiceServlet, which
 * supplies getContext and getRequest. Its only field is the static serialization id, so concurrent
 * requests share no instance state here; the one per-thread value it touches is the locale swapped
 * in getLabelNamesFromTemplate.
 */
public class AdminServiceImpl extends TractionServiceServlet implements AdminService
{
  private static final long serialVersionUID = -1271621556794543257L;

  /**
   * Searches for users and groups matching the text, choosing the permission check by type code
   * and scope. Type 'b' needs only VISIBILITY, a given project needs admin rights on that space,
   * and anything else requires server admin. Server groups are included in every case except a
   * project-scoped search by someone who is not a server admin.
   */
  @Override
  public Principal[] findPrincipals(String search, char type, Project project, Map<String, String> options) throws GwtTractionException
  {
    try
    {
      // A missing or unparsable "inactive" option falls back to false before being passed to the
      // search.
      boolean inactive = NativeTypeConversion.string2boolean(getOption(options, "inactive"), false);
      Map<String, String> varNames2UrlParamNames = new HashMap<String, String>();
      varNames2UrlParamNames.put("search", search);
      varNames2UrlParamNames.put("objectType", String.valueOf(type));
      // The search text and the type code, as a one-character string, are handed to getContext
      // under the keys "search" and "objectType".
      Context context = getContext(null, varNames2UrlParamNames);

      TractionSecurityManager security = context.getSecurityManager();
      boolean includeServerGroups;
      if (type == 'b')
      {
        security.checkPermissionX(Permission.VISIBILITY);
        includeServerGroups = true;
      }
      else if (project != null)
      {
        security.checkAdminX(RpcFactory.fromProject(project));
        // checkServerAdminQ returns a boolean rather than throwing, so a space admin without
        // server rights still gets results, only without server groups.
        includeServerGroups = security.checkServerAdminQ();
      }
      else
      {
        security.checkServerAdminX();
        includeServerGroups = true;
      }
      ArrayList<String[]> results = new ArrayList<String[]>();
      // The search fills results with string rows. A missing "userid" option becomes -1, and a
      // null project passes no space name.
      ActiveDirectoryCheckNames.search(search, String.valueOf(type), getOption(options, "ptype"), getOption(options, "dir"), project != null ? project.getName() : null, NativeTypeConversion.string2int(getOption(options, "userid"), -1), inactive, includeServerGroups,
          results);
      ArrayList<Principal> ret = new ArrayList<Principal>();
      for (String[] arr : results)
      {
        // A row whose first cell is "-" becomes a Principal built from its second cell alone,
        // skipping member counting and the user lookup.
        if ("-".equals(arr[0]))
        {
          ret.add(new Principal(null, arr[1], false, null));
          continue;
        }
        // Other rows map their four cells to the constructor in order, and the third cell counts
        // as true only when it is exactly "t". The resulting encoding is turned back into an SDK
        // principal so that members or the user can be read.
        Principal cur = new Principal(arr[0], arr[1], "t".equals(arr[2]), arr[3]);
        com.bralatix.sdk.admin.Principal principal = Principal_.create(null, cur.getEncoding());

        if (cur.isGroup())
        {
          // Only the size of the filled member collection is kept; for example, a group whose
          // members fill 12 entries reports groupMemberCount 12.
          Collection members = new ArrayList();
          principal.getMembers(context, members);
          cur.groupMemberCount = members.size();
        }
        else
        {
          com.bralatix.sdk.User user = principal.getTractionUser();
          // A non-group principal with no user is logged and still returned, just without an
          // active flag or user data.
          if (user == null)
          {
            Debug.logWarning("There was no user available for the security principal " + principal + " even though this principal does not appear to be a group.");
          }
          else
          {
            cur.setActive(user.isActive());
            cur.user = RpcFactory.createUser(user);
          }
        }
        ret.add(cur);
      }
      // The array keeps the order of the rows the search produced.
      return ret.toArray(new Principal[ret.size()]);
    }
    catch (AuthenticationException e)
    {
      throw new GwtTractionException(e);
    }
  }

  /**
   * Tolerates a null options map by treating every key as absent.
   */
  private String getOption(Map<String, String> options, String key)
  {
    return options != null ? options.get(key) : null;
  }

  /**
   * Falls back to a minimal report when no context is available.
   */
  @Override
  public FeedbackReport getFeedbackReport() throws GwtTractionException
  {
    try
    {
      // Any exception, including a failed context lookup or a failed cast to Context_, sends the
      // caller to the minimal report instead of failing the RPC.
      return getFeedbackReportWithContext((Context_) getContext());
    }
    catch (Exception e)
    {
      return getFeedbackReportWithNoContext();
    }
  }

  private final FeedbackReport getFeedbackReportWithContext(Context_ context)
  {
    // Users lacking FEEDBACK_DETAILS get the brief form, which has no database section and only
    // the minimal license information.
    boolean brief = !context.getSecurityManager().checkPermissionQ(Permission.FEEDBACK_DETAILS);
    CRuntimeInfo runtime = CRuntimeInfo.load(context.req, null);
    // The skin is overwritten before formatting, so the report always names "proteus" whatever the
    // request loaded.
    runtime.skin = "proteus";
    StringBuilder feedback = new StringBuilder();
    runtime.formatForFeedback(feedback, brief);
    // Database details are added only when a current database exists and the report is not brief.
    if (ServerAdmin.getDbList().hasCurrent() & !brief)
    {
      ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback);
    }
    CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
    if (brief)
    {
      licenseInfo.formatMinimalForFeedback(feedback);
    }
    else
    {
      licenseInfo.formatForFeedback(feedback);
    }
    FeedbackReport ret = new FeedbackReport();
    ret.details = feedback.toString();
    ret.username = context.getUser().getDisplayName();
    ret.email = context.getUser().getPreferredEmail();
    // The form target comes from server settings, the same as in the no-context path.
    ret.formActionUrl = ServerConfiguration.getInstance().getServer().getSettings().getFeedbackURL();
    return ret;
  }

  private final FeedbackReport getFeedbackReportWithNoContext()
  {
    // Builds from the raw servlet request because no context exists. The report is always brief,
    // and the user fields carry the fixed values "Unknown" and the empty string.
    CRuntimeInfo runtime = CRuntimeInfo.load((TsiServletRequest) getRequest(), null);
    runtime.skin = "proteus";
    StringBuilder feedback = new StringBuilder();
    runtime.formatForFeedback(feedback, true);
    ServerAdmin.getLicenseInfo().formatMinimalForFeedback(feedback);
    FeedbackReport ret = new FeedbackReport();
    ret.details = feedback.toString();
    ret.username = "Unknown";
    ret.email = "";
    ret.formActionUrl = ServerConfiguration.getInstance().getServer().getSettings().getFeedbackURL();
    return ret;
  }

  /**
   * Converts each SDK group returned for the given space spec into an RPC Principal, keeping the
   * order of the SDK list; an empty list yields an empty array.
   */
  @Override
  public Principal[] getAllPrincipalGroups(boolean includeServer, String projectNamesSpec) throws GwtTractionException
  {
    List<com.bralatix.sdk.admin.Principal> sdkPrincipals = AdminServiceUtil.getSecurityPrincipalGroups(getContext(), includeServer, projectNamesSpec);
    int sz = sdkPrincipals.size();
    Principal[] ret = new Principal[sz];
    for (int i = 0; i < sz; i++)
    {
      ret[i] = RpcFactory.createPrincipal(sdkPrincipals.get(i));
    }

    return ret;
  }

  @Override
  public NewAccountFormInfo getNewAccountFormInfo() throws GwtTractionException
  {
    // The digest default comes from default user properties. When server settings lack them, the
    // welcome-email default is true, the password-change default is false and the group id is the
    // empty string.
    GetProperty serverSettings = getContext().getServer().getSettings();
    boolean defaultEnableServerDigests = SimpleProperties.loadBoolean(getUserDefaults(), "serverdigestson_initial");
    boolean defaultSendWelcomeEmail = SimpleProperties.loadBoolean(serverSettings, "newaccount_send_email_notification", true);
    boolean defaultRequirePasswordChange = SimpleProperties.loadBoolean(serverSettings, "newaccount_require_password_change", false);
    Context context = getContext();
    // Lets the form know whether outgoing email can be sent at all.
    boolean emailSendAvailable = context.getServer().checkOutgoingEmailAvailableQ();
    String defaultAddToGroupId = SimpleProperties.loadString(serverSettings, "selfreg_group", "");
    return new NewAccountFormInfo(getAllPrincipalGroups(true, "*"), defaultEnableServerDigests, defaultSendWelcomeEmail, defaultRequirePasswordChange, emailSendAvailable, defaultAddToGroupId);
  }

  /**
   * Reads the default user data from the master property store, with its defaults applied.
   */
  private final static GetProperty getUserDefaults()
  {
    return MasterPropStore.getDefaultUserDataInterpreter().getPropertiesWithDefaults();
  }

  @Override
  public Project createNewProject(String projectName, String displayName, boolean active, String projectTemplateName, String templateLocaleName, boolean sectionsFromTemplate,
      boolean permsFromTemplate) throws GwtTractionException
  {
    Context context = getContext();

    try
    {
      ProjectTemplate projectTemplate = AdminServiceUtil.getProjectTemplateFromNameOrProjectName(context, projectTemplateName);
      // The template locale is resolved from its name through the server's i18n factory.
      TractionLocale projectTemplateLocale = ServerConfiguration.getInstance().getI18nFactory().getLocale(templateLocaleName, true);
      com.bralatix.sdk.Project newSdkProject = AdminServiceUtil.createNewProject(context, projectName, displayName, active, projectTemplate, projectTemplateLocale, sectionsFromTemplate,
          permsFromTemplate);
      Debug.log.println("Successfully added new space " + newSdkProject + " via GWT admin service.");
      return RpcFactory.createProject(newSdkProject);
    }
    catch (AuthenticationException ae)
    {
      // Authentication failures escape here as an unchecked RuntimeException rather than
      // GwtTractionException, unlike most methods in this class.
      throw new RuntimeException(ae);
    }
    catch (ProjectCreationException pce)
    {
      // Creation errors keep their message and reach the client with code 3; createNewUser uses
      // the same code.
      throw new GwtTractionException(pce.getMessage(), 3);
    }
  }

  @Override
  public ProjectCreationInfo getProjectCreationInfo() throws GwtTractionException
  {
    // Bundles the configured templates with their descriptions, all known locales, the default
    // template name from journal properties (empty when unset) and the current locale name.
    Context context = getContext();
    return new ProjectCreationInfo(RpcFactory.fromConfiguredElementsWithDescriptions(context.getServer().getProjectTemplates()),
        RpcFactory.fromLocales(i18n.getLocales()),
        SimpleProperties.loadString(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(), "projecttemplate", ""), i18n.getLocale().getName());
  }

  @Override
  public com.bralatix.gwt.traction.client.User createNewUser(String userName, String password, String firstName, String lastName, String fullName, String emailAddress, boolean active, boolean forcePasswordChange,
      String addToGroupID, boolean sendWelcomeMessage, boolean serverDigestsOn, Map<String, String> otherProperties) throws GwtTractionException
  {
    Context context = getContext();
    try
    {
      com.bralatix.sdk.User newSdkUser = AdminServiceUtil.createNewUser(context, userName, password, firstName, lastName, fullName, emailAddress, active, forcePasswordChange, addToGroupID,
          serverDigestsOn, otherProperties);

      // A welcome email is attempted only when it is requested and the address is non-null and
      // non-empty. The notifier receives the plain password, and a failure to send is only logged,
      // leaving the created user in place.
      if (sendWelcomeMessage && emailAddress != null && !"".equals(emailAddress))
      {
        try
        {
          AdminServiceUtil.notifyAccountCreation(context, newSdkUser, password);
        }
        catch (Exception e)
        {
          Debug.err.println("Couldn't send email notification of new account creation:");
          e.printStackTrace(Debug.log);
        }
      }

      Debug.log.println("Successfully added new user " + newSdkUser + " via GWT admin service.");
      return RpcFactory.createUser(newSdkUser);
    }
    catch (AuthenticationException ae)
    {
      throw new RuntimeException(ae);
    }
    catch (UserCreationException uce)
    {
      throw new GwtTractionException(uce.getMessage(), 3);
    }
  }

  @Override
  public String createPasswordForNewUser(int requestedLength)
  {
    // Delegates entirely to the server singleton, passing requestedLength through unchanged.
    return Server_.getInstance().createPasswordForNewUser(requestedLength);
  }

  /**
   * Queues a change request for each modified label and a creation request for each new label,
   * then applies them all with a single submit. A null list fails inside the try block and so
   * reaches the client as GwtTractionException.
   */
  @Override
  public void manageLabelNames(Project project, ArrayList<LabelName> create, ArrayList<LabelName> modify) throws GwtTractionException
  {
    Context context = getContext();
    com.bralatix.sdk.Project sdkProj = RpcFactory.fromProject(project);
    try
    {
      LabelNameManagement lnMgmt = context.getSdkFactory().createLabelNameManagement(context, sdkProj);
      for (LabelName modLn : modify)
      {
        Map<String, String> propertyChanges = new HashMap<String, String>();
        // Only the description and icon travel as property changes; the active state goes as its
        // own argument.
        propertyChanges.put("desc", modLn.getDescription());
        propertyChanges.put("icon", modLn.getIconFileName());
        lnMgmt.addChangeRequest(RpcFactory.fromLabelName(modLn), modLn.isActive(), propertyChanges);
      }
      for (LabelName newLn : create)
      {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("desc", newLn.getDescription());
        properties.put("icon", newLn.getIconFileName());
        // New labels are always created as TOPIC labels, with names taken from getName(project).
        lnMgmt.addCreationRequest(LabelType.TOPIC, newLn.getName(project), newLn.isActive(), properties);
      }
      lnMgmt.submit();
      Debug.log.println("Successfully applied label name management request for " + sdkProj + " space via GWT admin service.");
    }
    catch (Exception e)
    {
      // Any failure, whether in building requests or in submit, is logged under the gwt channel
      // and rethrown for the client.
      Debug.logWarning(Debug.gwt, e, "Failed to apply label name management request.");
      throw new GwtTractionException(e);
    }
  }

  @Override
  public LabelNameManagementData getLabelNameManagementData(Project project) throws GwtTractionException
  {
    Context context = getContext();
    com.bralatix.sdk.Project sdkproject = RpcFactory.fromProject(project);

    // A space that resolves to no valid SDK space is rejected before any labels are read.
    if (!sdkproject.isValid())
    {
      throw new GwtTractionException("No such space " + project);
    }
    ArrayList<LabelName> labelNames = new ArrayList<LabelName>();
    LabelNameSet set = sdkproject.getLabels(context);
    LabelNameIterator iter = set.getAll();

    while (iter.hasNext())
    {
      labelNames.add(RpcFactory.createLabelName(iter.nextLabelName()));
    }

    ArrayList<String> icons = new ArrayList<String>();
    try
    {
      // Icon choices are the file names directly under /share/tsi/icons/ in the journal, and any
      // failure reading them fails the whole call.
      File shareTsiIcons = getContext().getJournal().getFile("/share/tsi/icons/", context.getDefaultJournalRequest());
      for (File iconFile : shareTsiIcons.getChildren())
      {
        icons.add(iconFile.getFilename());
      }
    }
    catch (Exception e)
    {
      throw new GwtTractionException(e);
    }

    // Reuses getProjectCreationInfo so the client can offer templates and locales alongside the
    // labels and icons.
    return new LabelNameManagementData(labelNames.toArray(new LabelName[labelNames.size()]), icons.toArray(new String[icons.size()]), getProjectCreationInfo(), IncludeManager_.getStaticImageUrlRoot());
  }

  /**
   * Requires admin rights on the space, then lists the template's topic labels while the requested
   * locale is set for the current thread.
   */
  @Override
  public ArrayList<LabelName> getLabelNamesFromTemplate(Project forProject, String templateName, String localeName) throws GwtTractionException
  {
    try
    {
      getContext().getSecurityManager().checkAdminX(RpcFactory.fromProject(forProject));
    }
    catch (AuthenticationException e)
    {
      throw new GwtTractionException(e);
    }

    ProjectTemplate template = ConfigurationManager.getProjectTemplates().getTemplate(templateName);
    if (template == null)
    {
      // An unknown template is reported as IllegalArgumentException carrying a localized message,
      // not as GwtTractionException.
      throw new IllegalArgumentException(i18n.core("template_does_not_exist", new String[]
      { templateName }));
    }
    // The previous thread locale is saved so the finally block can restore it. When localeName
    // matches no locale, the thread locale is left untouched both before and after the call.
    TractionLocale existingLocale = ThreadLocalData.getLocale();
    TractionLocale locale = ConfigurationManager.getI18nFactory().getLocale(localeName);
    try
    {
      if (locale != null)
      {
        ThreadLocalData.setLocale(locale);
      }
      return getLabelNamesFromTemplate(forProject, template);
    }
    finally
    {
      if (locale != null)
      {
        ThreadLocalData.setLocale(existingLocale);
      }
    }
  }

  /**
   * Lists the labels from the getLabels call with flag true before those from the call with flag
   * false, carrying the same flag into LabelName.newLabel. For example, labels A (true) and B
   * (false) give [A true, B false].
   */
  private final ArrayList<LabelName> getLabelNamesFromTemplate(Project forProject, ProjectTemplate template)
  {
    ArrayList<LabelName> newLabelNames = new ArrayList<LabelName>();
    for (String labelName : template.getLabels(LabelType.TOPIC.getName(), true))
    {
      newLabelNames.add(LabelName.newLabel(forProject, labelName, true));
    }

    for (String labelName : template.getLabels(LabelType.TOPIC.getName(), false))
    {
      newLabelNames.add(LabelName.newLabel(forProject, labelName, false));
    }
    return newLabelNames;
  }

  /**
   * Looks up the engine by name, parses the operation into a DocumentTrackerOperations.Type, then
   * applies the requested state to that operation through the engine's tracker operations.
   */
  @Override
  public final void extSearchIndexAdmin(String engineName, String operation, String state) throws GwtTractionException
  {
    Context context = getContext();
    try
    {
      SearchEngine<?, ?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
      if (engine == null)
      {
        throw new GwtTractionException("No such search engine " + engineName + ".");
      }
      // An unmatched operation string yields the null default and is then rejected.
      DocumentTrackerOperations.Type opType = (DocumentTrackerOperations.Type) ObjectsUtil.enumFromString(DocumentTrackerOperations.Type.class, operation, null);
      if (opType == null)
      {
        throw new GwtTractionException("Unrecognized search engine index admin operation type " + operation + ".");
      }
      // defaultString turns a null state into the empty string, so the switch falls to the default
      // branch instead of throwing on null.
      switch (StringUtils.defaultString(state))
      {
        case "start":
          engine.getTrackerOperations().start(context, opType);
          break;
        case "cancel":
          engine.getTrackerOperations().cancel(context, opType);
          break;
        case "pause":
          engine.getTrackerOperations().pause(context, opType);
          break;
        case "resume":
          engine.getTrackerOperations().resume(context, opType);
          break;
        default:
          throw new GwtTractionException("Unrecognized search engine index admin state " + state + ".");
      }
    }
    catch (AuthenticationException e)
    {
      throw new GwtTractionException(e);
    }
  }

  /**
   * Queues one document in the named engine for adding, updating or removal; any other operation,
   * null included, is rejected.
   */
  @Override
  public final void extSearchDocumentAdmin(String engineName, String operation, String documentId) throws GwtTractionException
  {
    Context context = getContext();
    try
    {
      SearchEngine<?, ?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
      if (engine == null)
      {
        throw new GwtTractionException("No such search engine " + engineName + ".");
      }
      // A null operation becomes the empty string here, so it is reported as unrecognized rather
      // than failing in the switch.
      switch (StringUtils.defaultString(operation))
      {
        case "add":
          SearchAdminUtil.enqueueForAdd(context, engine, documentId);
          break;
        case "update":
          SearchAdminUtil.enqueueForUpdate(context, engine, documentId);
          break;
        case "remove":
          SearchAdminUtil.enqueueForRemove(context, engine, documentId);
          break;
        default:
          throw new GwtTractionException("Unrecognized search engine document admin operation " + operation + ".");
      }
    }
    catch (AuthenticationException e)
    {
      throw new GwtTractionException(e);
    }
  }

}
