/*
 * Shows an admin dialog with the details of one security principal, either a user or a group. The
 * principal is resolved from the "principal" URL parameter against the user directory named by
 * "dir". The dialog also lets callers create accounts for external principals or refresh an
 * external profile. The constructor fixes the directory and target principal; process dispatches
 * triggers to account creation or profile refresh, which record results per principal in the
 * errors and success maps. modifyScopeOther copies those maps into the template scope along with
 * membership, details and permission data, so process must run first on the same instance for its
 * messages to appear. Server-admin and containment answers are cached in int fields for the
 * instance's lifetime.
 */
package tsi.sdk.view.acl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.admin.ldap.LdapType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.JournalProperties_;
import core.traction.sdk.admin.NewUser_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.AclPropertyInterface;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

public class PrincipalDetails
extends AdminDialog
{

    /**
     * Uses the "dir" parameter only when it is non-blank and differs from the current directory's
     * name by exact, case-sensitive comparison. For example, a blank value or the current name
     * yields the current directory. An unknown name throws GenericNotFoundMessageException, which
     * makes the constructor fail.
     */
    private static final UserDirectory getDirectory(final Context ctx)
    {
        final String ud = SimpleProperties.loadString(ctx.getUrl(), KEY_DIR);
        final UserDirectory current = AuthProvider.getCurrentUserDirectory();

        if (!StringUtils.isBlank(ud) && !current.getName().equals(ud)) {
            final UserDirectory udResolved = ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(ud);

            if (udResolved == null) {
                throw new GenericNotFoundMessageException("The user directory " + ud + " could not be found.");
            }

            return udResolved;
        }

        return current;
    }

    /**
     * Resolved once in the constructor; it governs principal lookup in getInitPrincipal and
     * whether account creation and permission display are allowed through isCurrentDirectory.
     */
    private final UserDirectory directory;
    /**
     * May be null when no principal parameter was given or it could not be resolved;
     * modifyScopeOther, getTitle and the checkManageExternalProfile methods test for that.
     */
    private final Principal targetPrincipal;
    public static final String KEY_PRINCIPALS = "principals";
    public static final String KEY_PRINCIPAL = "principal";
    public static final String KEY_DIR = "dir";
    public static final String KEY_SEND_WELCOME_EMAIL = "sendwelcomeemail";
    public static final String TRIGGER_NEW_ACCOUNT = "New Account";
    public static final String TRIGGER_NEW_ACCOUNTS = "New Accounts";
    public static final String TRIGGER_REFRESH_EXTERNAL_PROFILE = "Refresh External Profile";

    /**
     * Keyed by principal encoding, or by the raw input text when a principal could not be
     * resolved; the value is the message shown for it. Both maps are published to the scope as
     * "errors" and "success".
     */
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, String> success = new HashMap<>();


    public PrincipalDetails(final ViewAssembly v)
    {
        this(v, null);
    }

    /**
     * A principal passed in directly bypasses the URL lookup and the see-details security check
     * done in getInitPrincipal. The directory is still resolved from the URL.
     */
    public PrincipalDetails(final ViewAssembly v, final Principal p)
    {
        super(v);

        directory = getDirectory(context);

        if (p == null) {
            targetPrincipal = getInitPrincipal();
        } else {
            targetPrincipal = p;
        }
    }

    /**
     * Resolves the target from the "principal" parameter against the dialog's directory and checks
     * that the viewer may see its details. On an AuthenticationException it logs a warning and
     * sends a login prompt.
     */
    private final Principal getInitPrincipal()
    {
        final String principal = SimpleProperties.loadString(context.getUrl(), KEY_PRINCIPAL);

        if (principal == null) {
            // note that we do this check first, to short-circuit performing
            // any expensive user or property lookups
            return null;
        }

        // Principal_.create can return null, in which case no security check runs and null is
        // returned; modifyScopeOther then sets only the badprincipal flag.
        final Principal p = Principal_.create(directory, principal);

        if (p != null) {
            try {
                security().checkSeePrincipalDetailsX(context, p);
            } catch (final AuthenticationException e) {
                Debug.logWarning(Debug.auth, e, "Unauthorized attempt to view the details of the security principal " + p);
                TractionSecurityException.sendLoginPrompt(e, context);
            }
        }

        return p;
    }


    /* (non-Javadoc)
     * @see tsi.sdk.view.AdminDialog#getAdminType()
     */
    @Override
    protected final AdminView.AdminType getAdminType()
    {
        return AdminView.AdminType.NONE;
    }
    /* (non-Javadoc)
     * @see tsi.sdk.view.AdminDialog#getButtons()
     */
    @Override
    protected Set<AdminView.StandardButtonType> getButtons()
    {
        // The dialog offers only the close and refresh buttons.
        return ImmutableSet.of(AdminView.StandardButtonType.CLOSE, AdminView.StandardButtonType.REFRESH);
    }


    /**
     * Returns null on full success, otherwise the text to show. Only a creation failure or a
     * principal mismatch stop early and return at once. A failed welcome email or a missing LOGIN
     * permission leave the account in place and are collected as messages.
     */
    private final String createAccount(final Principal principal, final boolean sendWelcomeEmail)
    {
        final User_ newUser;
        try {
            newUser = NewUser_.createExternalPrincipalAccountAsAdministrator((Context_) context, principal, null);
            Debug.logInfo("Successfully created new user " + newUser.toDebugString() + " via PrincipalDetails web interface.");
        } catch (AuthenticationException | UserCreationException e) {
            return i18n.core("principaldetails_add_account_failed_message_ioexception", new String[] { e.toString() });
        }

        final Principal newUserPrincipal = newUser.getPrincipalImpl();
        // Objects.equals tolerates null on either side, so a null principal on the new user also
        // counts as a mismatch.
        if (!Objects.equals(principal, newUserPrincipal)) {
            final String errorString = "Newly created user principal " + newUserPrincipal + " does not match supplied principal " + principal + ".";
            // there wasn't an exception explicitly generated here, so we have to create one to get a stack trace
            Debug.logError(new TractionRuntimeException(), errorString);
            return errorString;
        }

        final List<String> messages = new ArrayList<>();
        if (sendWelcomeEmail) {
            try {
                final boolean notified = AdminServiceUtil.notifyAccountCreation(context, newUser, null);
                if (!notified) {
                    messages.add("Account created, but unable to send welcome email.");
                }
            } catch (final Exception e) {
                messages.add("Account created, but unable to send welcome email due to " + e.getMessage());
                Debug.logError(e, "Failed to send welcome message on new account creation from principal details");
            }
        }

        // The permission is checked through a security manager built for the new user, not the
        // logged-in administrator.
        if (!context.getSecurityManager(newUser).checkPermissionQ(Permission.LOGIN)) {
            messages.add("The newly created user account " + newUser + " does not have Login permission.");
        }

        // For example, a failed welcome email plus a missing login permission gives two messages
        // joined by a newline. No messages gives null, which callers treat as success.
        return switch (messages.size()) {
        case 0 -> null;
        case 1 -> messages.getFirst();
        default -> StringUtil.join(messages, "\n");
        };
    }

    private final boolean isCurrentDirectory()
    {
        return PrincipalUtil.isCurrentDirectory(directory);
    }

    /**
     * Query form used for the scope flag; it returns false for a missing principal instead of
     * throwing.
     */
    private final boolean checkManageExternalProfileQ()
    {
        if (targetPrincipal == null) {
            return false;
        }
        return PrincipalUtil.checkManageExternalProfileQ(context, directory, targetPrincipal);
    }

    /**
     * Throwing form; a missing principal raises MessageException, which process turns into an
     * error message for the refresh trigger.
     */
    private final void checkManageExternalProfileX() throws AuthenticationException
    {
        if (targetPrincipal == null) {
            throw new MessageException("No principal could be resolved.");
        }
        PrincipalUtil.checkManageExternalProfileX(context, directory, targetPrincipal);
    }

    /* (non-Javadoc)
     * @see tsi.sdk.view.AdminDialog#process(java.lang.String)
     */
    @Override
    protected final void process(final String trigger) throws IOException
    {
        // Only the three trigger constants are handled here. An AuthenticationException from any
        // of them is handed to e.bail(context). For the refresh trigger, an IOException or
        // MessageException becomes an error message on the dialog instead of propagating.
        switch (trigger) {
        case TRIGGER_NEW_ACCOUNT:
            try {
                createSingleAccount();
            } catch (final AuthenticationException e) {
                e.bail(context);
            }
            break;
        case TRIGGER_NEW_ACCOUNTS:
            try {
                createMultipleAccounts();
            }catch (final AuthenticationException e) {
                e.bail(context);
            }
            break;
        case TRIGGER_REFRESH_EXTERNAL_PROFILE:
            try {
                refreshExternalPrincipal();
            }catch (final AuthenticationException e) {
                e.bail(context);
            }catch (IOException | MessageException e) {
                addErrorMessage(e.getMessage());
            }
            break;
        // Without case null, switching on a null String would throw NullPointerException; here
        // null and unknown triggers go to the superclass.
        case null, default:
            super.process(trigger);
            break;
        }
    }

    /**
     * The checks run in a fixed order before any account work: browser id, then server
     * administrator, then directory. The outcome is recorded in errors or success under the
     * target's encoding.
     */
    private final void createSingleAccount() throws AuthenticationException
    {
        ctx().checkBrowserIdX();

        // creating accounts for external principals is treated as a
        // server-wide privilege, so we check for server administrators
        context.getSecurityManager().checkServerAdminX();

        if (!isCurrentDirectory()) {
            // accounts can only be created for principals of the current user directory
            throw new MessageException("This principal is not associated with the current UserDirectory.");
        }

        final String error = createAccount(targetPrincipal, sendWelcomeEmail());
        if (error != null) {
            errors.put(targetPrincipal.getEncoding(), error);
        } else {
            success.put(targetPrincipal.getEncoding(), i18n.core("principaldetails_add_account_confirmation_message"));
        }
    }

    /**
     * Reads the "principals__escaped" list first; when loadList reports no list, it falls back to
     * the single "principals" parameter, and a blank value there is ignored. Each entry is
     * processed independently, so one failure does not stop the rest. With duplicate entries,
     * creation is attempted for each, and the map keeps the last result per key.
     */
    private final void createMultipleAccounts() throws AuthenticationException
    {
        ctx().checkBrowserIdX();

        // see comments for createSingleAccount()
        context.getSecurityManager().checkServerAdminX();

        if (!isCurrentDirectory()) {
            // see comments for createSingleAccount()
            throw new MessageException("This principal is not associated with the current UserDirectory.");
        }

        final ArrayList<String> principals = new ArrayList<>();
        // note that we expect the list values to be escaped by the caller
        if (!SimpleProperties.loadList(context.getUrl(), "principals__escaped", principals, 3)) {
            // no list found; check singular property
            final String p = SimpleProperties.loadString(context.getUrl(), KEY_PRINCIPALS);
            if (StringUtils.isNotBlank(p)) {
                principals.add(p);
            }
        }

        // Entries are resolved against the current user directory as returned by AuthProvider, not
        // against the directory field.
        final UserDirectory uc = AuthProvider.getCurrentUserDirectory();
        for (final String ppp : principals) {
            final Principal p = Principal_.create(uc, ppp);
            if (p == null) {
                // An entry that cannot be resolved is recorded under its raw text, since no
                // encoding exists for it.
                errors.put(ppp, "Failed to create / resolve a principal for " + ppp);
            } else {
                final String error = createAccount(p, sendWelcomeEmail());
                if (error != null) {
                    errors.put(p.getEncoding(), error);
                } else {
                    success.put(p.getEncoding(), i18n.core("principaldetails_add_account_confirmation_message"));
                }
            }
        }
    }

    /**
     * Runs the browser-id check and the manage-external-profile check before refreshing. The cast
     * requires targetPrincipal to be a Principal_ instance.
     */
    public final void refreshExternalPrincipal() throws AuthenticationException, IOException
    {
        ctx().checkBrowserIdX();

        checkManageExternalProfileX();

        ((Principal_) targetPrincipal).refreshProfile();
    }

    /**
     * Defaults to false when the parameter is absent, so no welcome email is sent unless
     * requested.
     */
    private final boolean sendWelcomeEmail() {
        return SimpleProperties.loadBoolean(context.getUrl(), KEY_SEND_WELCOME_EMAIL, false);
    }

    /**
     * Redirects to a copy of the current URL with the principal and dir parameters kept, so the
     * reloaded dialog resolves the same principal and directory.
     */
    public void refresh() throws IOException {
        final TractionUrl url = context.getUrl().copy();
        url.keepParameter(KEY_PRINCIPAL);
        url.keepParameter(KEY_DIR);
        context.sendRedirectAndCompleteView(url.toString());
    }

    /* (non-Javadoc)
     * @see tsi.sdk.view.AdminDialog#modifyScopeOther(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected void modifyScopeOther(final Scope scope)
    {
        // With no principal, only the badprincipal flag is published and every other scope
        // variable is left unset.
        if(targetPrincipal == null){
            scope.putBooleanProperty("badprincipal", true);
            return;
        }

        scope.putBooleanProperty("canManageExternalPrincipalProfile", checkManageExternalProfileQ());

        scope.putBooleanProperty("badprincipal", false);
        scope.setVariable("principal", targetPrincipal.toArray(context));
        // Validity is exposed to the template as the strings "t" or "f".
        scope.setVariable("validprincipal", targetPrincipal.isValid() ? "t" : "f");
        scope.setCurrent(Principal.class, targetPrincipal);
        scope.setVariable("errors", errors);
        scope.setVariable("success", success);


        // These extras are shown only to administrators. A non-group principal gets its linked
        // user's settings link and active state. A valid TractionGroup gets group-edit parameters.
        if(isProjectAdmin(null) || isServerAdmin())
        {
            if(!targetPrincipal.isGroup())
            {
                //* check if there are existing users related to this principal
                final User user = targetPrincipal.getTractionUser();
                if(user != null)
                {
                    scope.putBooleanProperty("usersetup", true);
                    scope.setVariable("usersetuplink", scope.getCurrentUrlGenerator().userSettings(user));
                    scope.putBooleanProperty("useractive", user.isActive());
                }
            }

            else if(targetPrincipal instanceof TractionGroup && targetPrincipal.isValid())
            {
                final TractionGroup tg = ((TractionGroup) targetPrincipal);
                scope.setVariable("groupedit", "t");
                // For a group in project "alpha" this becomes "&groups_groups=" plus the encoding
                // plus "&proj=alpha"; a group with no containing project gets "&server=true"
                // instead.
                String groupeditparams = "&groups_groups=" + targetPrincipal.getEncoding();
                final Project proj = tg.getContainingProject();
                if(proj == null)
                {
                    groupeditparams = groupeditparams + "&server=true";
                }
                else
                {
                    groupeditparams = groupeditparams + "&proj=" + proj.getName();
                }
                scope.setVariable("groupeditparams", groupeditparams);
            }
        }

        //* get members and memberof data and display
        final TreeSet<Principal> members = new TreeSet<>();
        // TreeSets sort and de-duplicate principals by their natural ordering before they are
        // split into sections.
        final TreeSet<Principal> memberOf = new TreeSet<>();

        targetPrincipal.getMembers(context, members);
        targetPrincipal.getMemberOf(context, memberOf);

        // we filter ourselves out of the group list
        memberOf.remove(targetPrincipal);

        // Only memberOf passes a focus principal, so the LDAP placeholder section in addData can
        // appear only in the memberOf lists.
        addData("members", scope, members, null);
        addData("memberOf", scope, memberOf, targetPrincipal);

        //* Add the principal details
        final ArrayList<Object[]> details = new ArrayList<>();

        // Insertion order is kept, so the encoding row comes first and then whatever getDetails
        // adds. If getDetails reuses the encoding label, it replaces the value but keeps the first
        // position.
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(i18n.core("principal_encoding_label"), targetPrincipal.getEncoding());
        targetPrincipal.getDetails(context, map);

        for(final Map.Entry<String, String> cur : map.entrySet())
        {
            details.add(new Object[] { cur.getKey(), cur.getValue() });
        }

        scope.setVariable("details", details);


        // only display permissions information, if we can reason about permissions against this user directory
        final boolean isCurrentDirectory = isCurrentDirectory();
        // Saved before the branch so the template can tell why permission data is missing when the
        // directory is not current.
        SimpleProperties.saveBoolean(scope, "isCurrentDirectory", isCurrentDirectory);

        if (isCurrentDirectory) {

            //* get project permissions
            final Project singleProject = targetPrincipal.getContainingProject();

            // A principal scoped to a valid project shows only that project. Otherwise server
            // permissions are shown under a condition, followed by all active projects.
            if(singleProject != null && singleProject.isValid())
            {
                addProjectPermissions(scope, singleProject);
            }
            else
            {
                //* only show server permissions if user is a server admin or is member of a group
                if(isServerAdmin() || isContained())
                    addServerPermissions(scope);

                addProjectPermissions(scope, null);
            }
        }
    }


    /**
     * Adds the server permissions to the scope
     *
     * @param scope
     */
    private final void addServerPermissions(final Scope scope)
    {
        // Builds three parallel lists indexed by the same permission order: servperms holds
        // permission data and servallow and servdeny hold boolean strings. For example, with
        // permissions A and B where A is explicitly granted, servallow holds the true string then
        // the false string.
        final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
        final Acl acl = JournalProperties_.getAccessControlList(journalData);

        final List<String> allow = new ArrayList<>();
        final List<String> deny = new ArrayList<>();
        final List<List<String>> perms = new ArrayList<>();

        for(final Permission perm : Permission.getPermissions(journalData.getAclProperty().getPermissions()))
        {
            perms.add(AclPropertyInterface.getPermissionData(perm));

            // we're only checking what the user has explicitly been given or denied here
            allow.add(NativeTypeConversion.booleanToString(acl.hasPermission(targetPrincipal, perm)));
            deny.add(NativeTypeConversion.booleanToString(acl.isDeniedPermission(targetPrincipal, perm)));
        }

        scope.setVariable("servperms", perms);
        scope.setVariable("servallow", allow);
        scope.setVariable("servdeny", deny);
    }

    /**
     * Adds the permissions for the given project, or for all active projects, to the scope
     *
     * @param scope
     * @param singleProject
     */
    private final void addProjectPermissions(final Scope scope, final Project singleProject)
    {
        // A single project gives at most one row and no sorting. The all-projects path sorts rows
        // by internal project name, case-insensitively, through PermissionsRow.compareTo.
        final ArrayList<PermissionsRow> projlist = new ArrayList<>();

        if(singleProject != null)
        {
            addProjectPermissions(scope, ((Project_) singleProject), projlist, null);
        }
        else
        {
            //* do all projects
            Set<Permission> pp = null;
            // The permission set is null only for the first project, which computes and publishes
            // projperms; later projects reuse it. With no active projects, projperms is never set
            // and projlist stays empty.
            for(final Project_ cur : Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE))
            { //* get each projects permission
                pp = addProjectPermissions(scope, cur, projlist, pp);
            }

            //* sort where we have permissions
            Collections.sort(projlist);
        }

        //* set into scope
        scope.setVariable("projlist", projlist);
    }

    /**
     * All projects should have same permissions, so pass them down for each project to use, and
     *  return them if they have no been passed down ie the first project
     *
     * @param scope
     * @param cur
     * @param projlist
     * @param pp_in
     * @return
     */
    private final Set<Permission> addProjectPermissions(final Scope scope, final Project_ cur, final List<PermissionsRow> projlist,
            final Set<Permission> pp_in)
    {

        // The allow and deny lists follow the iteration order of pp, so each row lines up with the
        // projperms columns published from the same set.
        final ProjectDataInterpreter projData = cur.getProjectDataInterpreter();
        final Acl acl = projData.getAccessControlList();

        Set<Permission> pp = pp_in;
        if(pp == null)
        {
            pp = Permission.getPermissions(projData.getAclProperty().getPermissions());
            final List<List<String>> projperms = new ArrayList<>();
            for(final Permission perm : pp)
            {
                projperms.add(AclPropertyInterface.getPermissionData(perm));
            }
            scope.setVariable("projperms", projperms);
        }

        final List<String> allow = new ArrayList<>();
        final List<String> deny = new ArrayList<>();

        boolean hasAllow = false;
        boolean hasDeny = false;

        // keep track of whether we have any permissions beyond access
        // for purposes of display to non-administrators
        boolean hasOtherThanAccess = false;

        // Each permission adds exactly one entry to both allow and deny, keeping the lists the
        // same length as pp.
        for(final Permission perm : pp)
        {
            if(acl.hasPermission(targetPrincipal, perm))
            {
                allow.add(NativeTypeConversion.booleanToString(true));
                hasAllow = true;

                if (!Permission.ACCESS.equals(perm)) {
                    hasOtherThanAccess = true;
                }
            }
            else
            {
                allow.add(NativeTypeConversion.booleanToString(false));
            }

            if(acl.isDeniedPermission(targetPrincipal, perm))
            {
                deny.add(NativeTypeConversion.booleanToString(true));
                hasDeny = true;
            }
            else
            {
                deny.add(NativeTypeConversion.booleanToString(false));
            }
        }

        // Non-admins see a project only if the target grants something, the viewer is contained in
        // the target, and the viewer can see the project. Admins also see rows with only denies.
        // For example, a non-admin viewing a group that grants only ACCESS in a project passes
        // this test, but the row is dropped below because hasOtherThanAccess is false.
        if(
                // any access permission or other give permission communicates
                // to the logged in user that this project exists
                (hasAllow && isContained() && cur.userCanSee(((Context_) context).getUserContext()))
                ||
                // server administrators and project administrators get to
                // see anything defined at the project-level, including denies
                ((hasAllow || hasDeny) && (isServerAdmin() || isProjectAdmin(cur))))
        {
            // if the currently logged in user is neither a server
            // administrator nor an administrator of this project, the
            // project is only shown when something beyond access is granted
            boolean doubleCheckedOK;
            if (!isServerAdmin() && !isProjectAdmin(cur)) {
                doubleCheckedOK = hasOtherThanAccess;
            } else {
                doubleCheckedOK = true;
            }

            if (doubleCheckedOK) {
                // Row slots are 0 for the internal name, 1 for allow, 2 for deny and 3 for the
                // display name.
                projlist.add(new PermissionsRow(cur.getName(), allow, deny, cur.getDisplayName()));
            }
        }

        return pp;
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.view.BaseMultiView#getTitle()
     */
    @Override
    protected String getTitle() {
        // Falls back to the generic title when no principal was resolved.
        return (targetPrincipal != null) ?
                    i18n.core("acladmin_principal_details_for_entity_title", new String[] { targetPrincipal.getDisplayName() }) :
                    i18n.core("acladmin_principal_details_title") ;
    }

    /**
     * Adds the data to the scope
     *
     * @param prefix
     * @param scope
     * @param col
     * @param focus
     */
    private final void addData(final String prefix, final Scope scope, final Collection<Principal> col, final Principal focus)
    {
        //* split the data into col rows
        final TreeMap<Section, ArrayList<Principal>> data = new TreeMap<>();
        // Groups principals by Section, meaning type plus group or user. The TreeMap orders
        // sections by localized title, case-insensitively.
        for(final Principal p : col)
            get_list(data, p).add(p);

        //* create a list of the separations
        final ArrayList<String[]> sections = new ArrayList<>();

        // Publishes each section's principals as prefix + "_list_" + key; for example, groups of a
        // type named "local" under prefix "members" land in "members_list_local_g". The [key,
        // title] pairs go to prefix + "_types".
        for(final Map.Entry<Section, ArrayList<Principal>> cur : data.entrySet())
        {
            final Section s = cur.getKey();
            sections.add(new String[] { s.getKey(), s.getTitle() });

            scope.setVariable(prefix + "_list_" + s.getKey(), cur.getValue());
        }

        //* handle ldap users with membership search set to false
        if(focus != null && focus.getType() instanceof LdapType) {
            final LdapType ldapType = (LdapType) focus.getType();
            if(ldapType.getLdapConfig().getGroupMembershipSearch() == -1)
            {
                final Section s = new Section(focus.getType(), true);

                // do we have anything in this section ?
                final Object exist = scope.getVariable(prefix + "_list_" + s.getKey());
                if(exist == null)
                {
                    sections.add(new String[] { s.getKey(), s.getTitle() });
                    scope.setVariable(prefix + "_list_" + s.getKey(), new Object[]{new String[]{"", "n/a"}});
                }
            }
        }

        scope.setVariable(prefix + "_types", sections);
    }

    /**
     * Tri-state cache: -1 means not yet asked, 1 true, 0 false. The first call decides the answer
     * for the rest of this instance.
     */
    private int sa = -1;

    /**
     * Checks if the user is a server administrator
     *
     * @return
     */
    private final boolean isServerAdmin()
    {
        if(sa == -1)
        {
            sa = context.getSecurityManager().checkServerAdminQ() ? 1 : 0;
        }

        return sa == 1;
    }

    /**
     * Same tri-state cache as sa. It asks whether the target principal contains the logged-in
     * user's principal, so it is only called after modifyScopeOther has ruled out a null target.
     */
    private int contained = -1;

    /**
     * Checks if the loged on user is contained in the group
     *
     * @return
     */
    private final boolean isContained()
    {
        if(contained == -1)
        {
            contained = targetPrincipal.contains(context.getPersonal().getPrincipal(), null) ? 1 : 0;
        }

        return contained == 1;
    }

    /**
     * Checks whether the context user is a server, or passed in project admin
     *
     * @param project
     * @return
     */
    private final boolean isProjectAdmin(final Project_ project)
    {
        // Unlike the two cached checks, this asks the security manager on every call.
        return context.getSecurityManager().checkAdminQ(project);
    }

    /**
     * Finds the relavant list within the col data given the principal
     *
     * @param data
     * @param p
     * @return
     */
    private final ArrayList<Principal> get_list(final Map<Section, ArrayList<Principal>> data, final Principal p)
    {
        // The list for a section is created on the first principal of that section and reused for
        // the rest.
        return data.computeIfAbsent(new Section(p), k -> new ArrayList<>());
    }

    /**
     * Equality and hashing use the key, while ordering uses the localized title compared
     * case-insensitively.
     */
    private static final class Section
    implements Comparable<Section>
    {
        private final String key;
        private final String title;

        /**
         * Creates the section
         *
         * @param type
         * @param isgroup
         */
        public Section(final PrincipalType type, final boolean isgroup)
        {
            // The key is the type name plus "_g" for groups or "_u" for users, so one principal
            // type can produce two sections.
            key = type.getName() + (isgroup ? "_g" : "_u");

            final String[] args = { type.getDisplayName() };

            title = isgroup ? i18n.core("acladmin_principal_groups_title", args)
                : i18n.core("acladmin_principal_users_title", args);
        }

        /**
         * Creates the section based on a principal
         *
         * @param p
         */
        public Section(final Principal p)
        {
            this(p.getType(), p.isGroup());
        }

        /**
         * @return Returns the key.
         */
        public String getKey()
        {
            return key;
        }

        /**
         * @return Returns the title.
         */
        public String getTitle()
        {
            return title;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            return getKey().hashCode();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object other)
        {
            return other instanceof Section && getKey().equals(((Section) other).getKey());
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final Section other)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(getTitle(), other.getTitle());
        }
    }

    /**
     * Exposes its four slots to templates through GetPropertyAt; any index of 4 or more returns
     * null.
     */
    private static final class PermissionsRow
    implements Comparable<PermissionsRow>, GetPropertyAt
    {
        private final Object[] data = new Object[4];

        /**
         * Creates the row
         *
         * @param project
         * @param allow
         * @param deny
         * @param projectDisplayName
         */
        public PermissionsRow(final String project, final List<String> allow, final List<String> deny, final String projectDisplayName)
        {
            data[0] = project;
            data[1] = allow;
            data[2] = deny;
            data[3] = projectDisplayName;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.bralatix.sdk.props.GetPropertyAt#getPropertyAt(int)
         */
        @Override
        public Object getPropertyAt(final int i)
        {
            return i < data.length ? data[i] : null;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final PermissionsRow other)
        {
            // Orders by internal project name, not display name.
            return String.CASE_INSENSITIVE_ORDER.compare((String) data[0], (String) other.data[0]);
        }

        /* (non-Javadoc)
         * @see com.bralatix.sdk.props.GetPropertyAt#getPropertyNumbers()
         */
        @Override
        public Set<Integer> getPropertyNumbers()
        {
            // Advertises exactly the four slot indexes 0 to 3.
            return ImmutableSet.of(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3));
        }
    }
}
