/*
 * Answers the GWT admin RPC calls: principal lookup, feedback reports, account and space creation,
 * label name management and external search index actions. Each public method first obtains the
 * request's Context, most run a security check on it, and then SDK results are turned into client
 * objects through RpcFactory. Checked SDK failures are mostly rethrown as GwtTractionException,
 * and creation errors carry code 3. Thread-local state, such as fast mode and locale, is changed
 * only inside try blocks that close or restore it before the method returns.
 */
package tsi.sdk.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.NewAccountFormInfo;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.LabelIconFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.CLicenseInfo;
import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.gwt.traction.client.AdminService;
import tsi.sdk.gwt.traction.client.ExistingLabelName;
import tsi.sdk.gwt.traction.client.FeedbackReport;
import tsi.sdk.gwt.traction.client.LabelNameManagementData;
import tsi.sdk.gwt.traction.client.LabelNameManagementRequest;
import tsi.sdk.gwt.traction.client.NewLabelName;

/**
 * Implementation of the project admin service. This mostly delegates out to
 * AdminServiceUtil in Traction SDK.
 */
public final class AdminServiceImpl extends TractionServiceServlet implements AdminService {

    private static final long serialVersionUID = -1271621556794543257L;

    /**
     * Null-safe option read. A null options map acts as if every key were absent, so each caller's
     * default value applies.
     */
    private static final String getOption(final Map<String, String> options, final String key) {
        return options != null ? options.get(key) : null;
    }

    /**
     * Builds a placeholder Principal used as a divider row in lookup results. Its text is the
     * localized group or user separator message, filled with the principal type's display name.
     * Its other arguments are null or false.
     */
    private static final Principal getSeparatorPrincipalResult(final PrincipalType pType, boolean resultsAreGroups) {
        return new Principal(null,
                             i18n.core(resultsAreGroups ? "acladmin_groups_result_separator" : "acladmin_users_result_separator",
                                       new String[] {pType.getDisplayName()}),
                             false,
                             null);
    }

    public AdminServiceImpl(final Configuration config) {
        super(config);
    }

    /**
     * Puts search and objectType into a map handed to getContext, then runs the lookup in fast
     * mode. The try-with-resources closes fast mode whether the lookup returns or throws.
     * Authentication failures reach the client as GwtTractionException.
     */
    @Override
    public ArrayList<Principal> findPrincipals(final String search, final char type, final Project project, final Map<String, String> options) throws GwtTractionException {
        final Map<String, String> varNames2UrlParamNames = new HashMap<>();
        varNames2UrlParamNames.put("search", search);
        varNames2UrlParamNames.put("objectType", String.valueOf(type));
        Context context = getContext(null, varNames2UrlParamNames);
        try(Resource fastMode = ThreadLocalData.startFastMode()) {
            return findPrincipalsImpl(context, search, type, project, options);
        }
        catch(final AuthenticationException e) {
            throw new GwtTractionException(e);
        }
    }

    /**
     * Reads the options with defaults: inactive false, memberCounts false, max 50, separators
     * true. It then decides whether server groups are included and calls PrincipalUtil.lookup once
     * for the search text. Finally it flattens the per-type result sets into one list, in the
     * map's iteration order.
     */
    private final ArrayList<Principal> findPrincipalsImpl(final Context context, final String search, final char type, final Project project, final Map<String, String> options) throws AuthenticationException {
        final boolean includeInactive = NativeTypeConversion.string2boolean(getOption(options, "inactive"), false);
        final boolean showMemberCounts = NativeTypeConversion.string2boolean(getOption(options, "memberCounts"), false);
        final int maxResults = NativeTypeConversion.stringToInt(getOption(options, "max"), 50);
        final TractionSecurityManager security = context.getSecurityManager();
        final com.bralatix.sdk.Project sdkProject = RpcFactory.fromProject(context, project);
        final PrincipalType.LookupType lookupType = PrincipalType.LookupType.fromString(String.valueOf(type), PrincipalType.LookupType.USER_PRINCIPAL_MIGRATION);
        boolean includeServerGroups;
        // Server groups are included for USER_AND_GROUP lookups and for lookups with no project.
        // Otherwise, when a project is given, they are included only if the caller passes
        // checkServerAdminQ. Example: a user lookup inside a space by someone who is not a server
        // admin leaves them out.
        if(lookupType == PrincipalType.LookupType.USER_AND_GROUP) {
            includeServerGroups = true;
        }
        else if(project != null) {
            includeServerGroups = security.checkServerAdminQ();
        }
        else {
            includeServerGroups = true;
        }
        // Address book access sets the third flag, the fourth is always false here, and maxResults
        // is passed through unchanged.
        final LookupOptions lookupOptions = new LookupOptions(includeInactive,
                                                              includeServerGroups,
                                                              context.getSecurityManager().checkAccessAddressBookQ(),
                                                              false,
                                                              maxResults);
        // The LinkedHashSet keeps the ptype names in parse order and drops duplicates before they
        // go to the lookup.
        final Set<String> typeNames = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(getOption(options, "ptype"), typeNames);    // ignore result
        // A null search becomes the empty string through defaultString, so the one-element search
        // set never holds null.
        final Map<PrincipalType, Set<com.bralatix.sdk.admin.Principal>> type2results = PrincipalUtil.lookup(context,
                                                                                                            sdkProject,
                                                                                                            getOption(options, "dir"),
                                                                                                            typeNames,
                                                                                                            lookupType,
                                                                                                            ImmutableSet.of(StringUtils.defaultString(search)),
                                                                                                            lookupOptions);
        final boolean includeSeparators = NativeTypeConversion.stringToBoolean(getOption(options, "separators"), true);
        final ArrayList<Principal> results = new ArrayList<>();
        for(Map.Entry<PrincipalType, Set<com.bralatix.sdk.admin.Principal>> e: type2results.entrySet()) {
            final Set<com.bralatix.sdk.admin.Principal> forType = e.getValue();
            // Empty types are skipped before the separator check, so they never produce a divider.
            if(forType.isEmpty()) {
                continue;
            }
            final PrincipalType pType = e.getKey();
            // A separator goes before each non-empty type group except the first. Example: types A
            // with 2 results, B with 0 and C with 1 give a1, a2, separator for C, c1. With
            // separators=false the list is just a1, a2, c1.
            if(!results.isEmpty() && includeSeparators) {
                results.add(getSeparatorPrincipalResult(pType, lookupType.isGroup()));
            }
            // Each SDK principal is converted in the set's order, with showMemberCounts passed to
            // the factory.
            forType.stream().map(p -> RpcFactory.createPrincipalForLookup(context, p, showMemberCounts)).forEach(results::add);
        }
        return results;
    }

    @Override
    public FeedbackReport getFeedbackReport() {
        // Any exception on the full path, including a failed getContext or the cast to Context_,
        // is logged. The client then gets the context-free report instead of a failed RPC.
        try {
            return getFeedbackReportWithContext((Context_)getContext());
        }
        catch(Exception e) {
            Debug.logWarning(Debug.gwt, e, "getFeedbackReportWithContext failed");
            return getFeedbackReportWithNoContext();
        }
    }

    private final FeedbackReport getFeedbackReportWithContext(final Context_ ctx) {
        // The FEEDBACK_DETAILS permission controls how much is included. Without it, the runtime
        // info is formatted in reduced form, database info is left out and the license uses its
        // minimal format.
        final boolean fullDetails = ctx.getSecurityManager().checkPermissionQ(Permission.FEEDBACK_DETAILS);
        final CRuntimeInfo runtime = CRuntimeInfo.load(ctx.req, null);
        runtime.skin = "proteus";
        final StringBuilder feedback = new StringBuilder();
        runtime.formatForFeedback(feedback, !fullDetails);
        // Database details need both a current database and full details.
        if(ServerAdmin.getDbList().hasCurrent() & fullDetails) {
            ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback);
        }
        final CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
        if(fullDetails) {
            licenseInfo.formatForFeedback(feedback);
        }
        else {
            licenseInfo.formatMinimalForFeedback(feedback);
        }
        final FeedbackReport ret = new FeedbackReport();
        ret.details = feedback.toString();
        // Username and preferred email come from the logged-in context and are sent back with the
        // configured feedback URL.
        ret.username = ctx.getUser().getDisplayName();
        ret.email = ctx.getPersonal().getPreferences().getPreferredEmail();
        ret.formActionUrl = ServerConfiguration.getInstance().getServer().getSettings().getFeedbackURL();
        return ret;
    }

    /**
     * Fallback used when no usable context exists. It gives runtime info in reduced form, minimal
     * license info, the username "Unknown" and an empty email.
     */
    private final FeedbackReport getFeedbackReportWithNoContext() {
        final CRuntimeInfo runtime = CRuntimeInfo.load((TsiServletRequest)getRequest(), null);
        runtime.skin = "proteus";
        final StringBuilder feedback = new StringBuilder();
        runtime.formatForFeedback(feedback, true);
        ServerAdmin.getLicenseInfo().formatMinimalForFeedback(feedback);
        final FeedbackReport ret = new FeedbackReport();
        ret.details = feedback.toString();
        ret.username = "Unknown";
        ret.email = "";
        ret.formActionUrl = ServerConfiguration.getInstance().getServer().getSettings().getFeedbackURL();
        return ret;
    }

    @Override
    public ArrayList<Principal> getAllPrincipalGroups(final boolean includeServer, final String projectNamesSpec) throws GwtTractionException {
        Context context = getContext();
        try {
            // Admin check with a null project argument. If it fails, no groups are read and the
            // error is wrapped for the client.
            context.getSecurityManager().checkAdminX(null);
        }
        catch(AuthenticationException e) {
            throw new GwtTractionException(e);
        }
        ArrayList<Principal> results = new ArrayList<>();
        // Each SDK group returned for the includeServer flag and the project name spec becomes a
        // client Principal.
        AdminServiceUtil.getSecurityPrincipalGroups(context, includeServer, projectNamesSpec).stream().map(RpcFactory::createPrincipal).forEach(results::add);
        return results;
    }

    @Override
    public NewAccountFormInfo getNewAccountFormInfo() throws GwtTractionException {
        final Context context = getContext();
        final AdminServiceUtil.NewUserAccountDefaults defaults = AdminServiceUtil.NewUserAccountDefaults.createInstance(context);
        // The groups come from getAllPrincipalGroups with server groups and the "*" spec. The same
        // admin check therefore guards this form, and a caller who fails it gets that
        // GwtTractionException.
        return new NewAccountFormInfo(getAllPrincipalGroups(true, "*"),
                                      defaults.enableServerDigestsByDefault(),
                                      defaults.sendWelcomeMessageByDefault(),
                                      defaults.requirePasswordChange(),
                                      context.getServer().checkOutgoingEmailEnabledQ(),
                                      defaults.defaultAddToGroupIdForSelfCreation());
    }

    @Override
    public Project createNewProject(final String projectName,
                                    final String displayName,
                                    final boolean active,
                                    final String projectTemplateName,
                                    final String templateLocaleName,
                                    final boolean sectionsFromTemplate,
                                    final boolean permsFromTemplate) throws GwtTractionException
    {
        final Context context = getContext();
        try {
            final ProjectTemplate projectTemplate = AdminServiceUtil.getProjectTemplateFromNameOrProjectName(context, projectTemplateName);
            // The template and its locale are resolved before creation, so a bad template name
            // fails before any space is made.
            final TractionLocale projectTemplateLocale = ServerConfiguration.getInstance().getI18nFactory().getLocale(templateLocaleName, true);

            final com.bralatix.sdk.Project newSdkProject = AdminServiceUtil.createNewProject(context,
                                                                                             projectName,
                                                                                             displayName,
                                                                                             active,
                                                                                             projectTemplate,
                                                                                             projectTemplateLocale,
                                                                                             sectionsFromTemplate,
                                                                                             permsFromTemplate);
            Debug.log.println("Successfully added new space " + newSdkProject + " via GWT admin service.");
            // The returned client Project is built from the newly created SDK project under the
            // same context.
            return RpcFactory.createProject(context, newSdkProject);
        }
        catch(AuthenticationException e) {
            throw new RuntimeException(e);
        }
        catch(ProjectCreationException | MessageException e) {
            throw new GwtTractionException(e.getMessage(), 3);
        }
    }

    @Override
    public ProjectCreationInfo getProjectCreationInfo() throws GwtTractionException {
        try {
            // Any failure of the create-space permission check, checked or not, is logged and
            // wrapped. Only after the check passes is the template and locale info built.
            getContext().getSecurityManager().checkCreateNewProjectX();
        }
        catch(Exception e) {
            Debug.logWarning(Debug.gwt, e, "Can't retrieve ProjectCreationInfo");
            throw GwtTractionException.wrap(e);
        }
        return getProjectCreationInfoImpl();
    }

    @Override
    public User createNewUser(final String userName,
                              final String password,
                              final String firstName,
                              final String lastName,
                              final String fullName,
                              final String emailAddress,
                              final boolean active,
                              final boolean forcePasswordChange,
                              final String addToGroupID,
                              final boolean sendWelcomeMessage,
                              final boolean serverDigestsOn,
                              final Map<String, String> otherProperties) throws GwtTractionException
    {
        final Context context = getContext();
        try {
            // The extra account properties are passed on; welcome mail is handled below.
            final com.bralatix.sdk.User newSdkUser = AdminServiceUtil.createNewUser(context,
                                                                                    userName,
                                                                                    password,
                                                                                    firstName,
                                                                                    lastName,
                                                                                    fullName,
                                                                                    emailAddress,
                                                                                    active,
                                                                                    forcePasswordChange,
                                                                                    addToGroupID,
                                                                                    serverDigestsOn,
                                                                                    otherProperties);
            // The welcome message needs both the flag and a non-blank address. If sending fails,
            // the error is only logged: the account stays created and the call still returns the
            // new user.
            if(sendWelcomeMessage && StringUtils.isNotBlank(emailAddress)) {
                try {
                    AdminServiceUtil.notifyAccountCreation(context, newSdkUser, password);
                }
                catch(Exception e) {
                    Debug.logError(e, "Couldn't send welcome message for new account creation");
                }
            }
            Debug.logInfo("Successfully created new user " + newSdkUser.toDebugString() + " via GWT admin service.");
            return RpcFactory.createUser(context, newSdkUser);
        }
        catch(AuthenticationException ae) {
            throw new RuntimeException(ae);
        }
        catch(UserCreationException uce) {
            throw new GwtTractionException(uce.getMessage(), 3);
        }
    }

    @Override
    public String createPasswordForNewUser(final int requestedLength) {
        // Password generation, including how requestedLength is handled, is left entirely to
        // Server_.
        return Server_.getInstance().createPasswordForNewUser(requestedLength);
    }

    @Override
    public void manageLabelNames(final Project project,
                                 final LabelNameManagementRequest req) throws GwtTractionException
    {
        final Context context = getContext();
        final com.bralatix.sdk.Project sdkProj = RpcFactory.fromProject(context, project);
        try {
            // All modifications and then all creations are queued on one LabelNameManagement and
            // applied by a single submit at the end. If anything throws before that point, this
            // method never calls submit.
            final LabelNameManagement lnMgmt = context.getSdkFactory().createLabelNameManagement(sdkProj);
            for(ExistingLabelName change: req.getModifications()) {
                final Map<String, String> propertyChanges = new HashMap<>();
                // Change and creation requests both send the same two property keys, desc and
                // icon, taken straight from the client objects.
                propertyChanges.put("desc", change.getDescription());
                propertyChanges.put("icon", change.getIconFileName());
                lnMgmt.addChangeRequest(RpcFactory.fromLabelName(context, change.getLabelName()), change.isActive(), propertyChanges);
            }
            for(NewLabelName creation: req.getCreations()) {
                final Map<String, String> properties = new HashMap<>();
                properties.put("desc", creation.getDescription());
                properties.put("icon", creation.getIconFileName());
                // New names are always created as TOPIC labels, keyed by their local name.
                lnMgmt.addCreationRequest(LabelType.TOPIC, creation.getLocalName(), creation.isActive(), properties);
            }
            lnMgmt.submit();
            Debug.log.println("Successfully applied label name management request for " + sdkProj + " space via GWT admin service.");
        }
        catch(Exception e) {
            Debug.logWarning(Debug.gwt, e, "Failed to apply label name management request.");
            throw new GwtTractionException(e);
        }
    }

    @Override
    public LabelNameManagementData getLabelNameManagementData(final Project project) throws GwtTractionException {
        final Context context = getContext();
        final com.bralatix.sdk.Project sdkProject = RpcFactory.fromProject(context, project);
        try {
            // Admin rights on the space are required. A failure is logged with both the client and
            // the SDK project, then wrapped.
            context.getSecurityManager().checkAdminX(sdkProject);
        }
        catch(Exception e) {
            Debug.logWarning(Debug.gwt, e, "Can't get LabelNameManagementData for " + project + " -> " + sdkProject);
            throw GwtTractionException.wrap(e);
        }
        final ArrayList<ExistingLabelName> labelNames = new ArrayList<>();
        final LabelNameSet set = sdkProject.getLabelNames(context);
        LabelNameIterator iter = set.getAll();
        while(iter.hasNext()) {
            // Every existing label name is converted under the default journal request and wrapped
            // as ExistingLabelName.
            labelNames.add(new ExistingLabelName(RpcFactory.createLabelName(context.getDefaultJournalRequest(), iter.next())));
        }
        final ArrayList<String> iconFileNames = new ArrayList<>();
        final String labelIconsBaseUrlPath;
        final String emptyIconUrl;
        try {
            // Lists the label icon folder: its URL becomes the base path, and each child's
            // filename is collected to pair with that base. Any failure here, including reading
            // the placeholder icon URL, is wrapped as GwtTractionException.
            final File shareTsiIcons = getContext().getJournal().
                                                    getFile(LabelIconFile.LABEL_ICONS_URL_PATH, context.getDefaultJournalRequest());
            labelIconsBaseUrlPath = shareTsiIcons.getURL(null);
            FileIterator children = shareTsiIcons.getChildren();
            while(children.hasNext()) {
                iconFileNames.add(children.next().getFilename());
            }

            emptyIconUrl = getContext().getJournal().
                                        getFile(LabelIconFile.EMPTY_LABEL_ICON_PLACEHOLDER_URL_PATH, context.getDefaultJournalRequest()).
                                        getURL(null);
        }
        catch(Exception e) {
            throw new GwtTractionException(e);
        }
        return new LabelNameManagementData(labelNames,
                                           iconFileNames,
                                           getProjectCreationInfoImpl(),
                                           Strings.CS.appendIfMissing(labelIconsBaseUrlPath, "/"),
                                           emptyIconUrl);
    }

    @Override
    public ArrayList<com.bralatix.gwt.traction.client.LabelName> getLabelNamesFromTemplate(final Project forProject,
                                                                                           final String templateName,
                                                                                           final String localeName) throws GwtTractionException
    {
        Context context = getContext();
        try {
            // Admin rights on the target space are checked before the template is looked up.
            context.getSecurityManager().checkAdminX(RpcFactory.fromProject(context, forProject));
        }
        catch(AuthenticationException e) {
            throw new GwtTractionException(e);
        }
        ProjectTemplate template = ConfigurationManager.getProjectTemplates().getTemplate(templateName);
        // An unknown template name raises IllegalArgumentException. Its localized message uses the
        // thread's current locale, because the locale switch below has not happened yet.
        if(template == null) {
            throw new IllegalArgumentException(i18n.core("template_does_not_exist", new String[] {templateName}));
        }
        TractionLocale existingLocale = ThreadLocalData.getLocale();
        TractionLocale locale = ConfigurationManager.getI18nFactory().getLocale(localeName);
        try {
            // The requested locale is set on the thread only when it resolves. An unknown locale
            // name leaves the current locale in force.
            if(locale != null) {
                ThreadLocalData.setLocale(locale);
            }
            return getLabelNamesFromTemplate(forProject, template);
        }
        finally {
            // The previous locale is restored only when it was actually replaced, and the finally
            // block ensures the thread is never left switched after a return or exception.
            if(locale != null) {
                ThreadLocalData.setLocale(existingLocale);
            }
        }
    }

    /**
     * Collects TOPIC label names from the template: first those returned for true, then those for
     * false, passing the same flag to LabelName.newLabel. Example: true gives [a, b] and false
     * gives [c], so the result is a(true), b(true), c(false).
     */
    private final ArrayList<LabelName> getLabelNamesFromTemplate(final Project forProject, final ProjectTemplate template) {
        ArrayList<LabelName> newLabelNames = new ArrayList<>();
        for(final String labelName: template.getLabels(LabelType.TOPIC.getName(), true)) {
            newLabelNames.add(LabelName.newLabel(forProject, labelName, true));
        }
        for(final String labelName: template.getLabels(LabelType.TOPIC.getName(), false)) {
            newLabelNames.add(LabelName.newLabel(forProject, labelName, false));
        }
        return newLabelNames;
    }

    @Override
    public final void extSearchIndexAdmin(final String engineName, final String operation, final String state) throws GwtTractionException {
        final Context context = getContext();
        try {
            AdminServiceUtil.extSearchIndexAdmin(context, engineName, operation, state);
        }
        catch(AuthenticationException | MessageException e) {
            throw new GwtTractionException(e);
        }
    }

    @Override
    public final void extSearchDocumentAdmin(String engineName, String operation, String documentId) throws GwtTractionException {
        final Context context = getContext();
        try {
            AdminServiceUtil.extSearchDocumentAdmin(context, engineName, operation, documentId);
        }
        catch(AuthenticationException | MessageException e) {
            throw new GwtTractionException(e);
        }
    }

    /**
     * Combines the selectable templates with their descriptions, the available locales, the
     * projecttemplate value read from the journal's properties with defaults, and the current
     * locale's name. It runs no permission check itself; both of its callers run one first.
     */
    private final ProjectCreationInfo getProjectCreationInfoImpl() {
        return new ProjectCreationInfo(RpcFactory.fromConfiguredElementsWithDescriptions(ServerConfiguration.getInstance().getProjectTemplateFactory().getSelectableTemplates()),
                                       RpcFactory.fromLocales(i18n.getLocales()),
                                       SimpleProperties.loadString(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(), "projecttemplate"),
                                       i18n.getLocale().getName());
    }
}
