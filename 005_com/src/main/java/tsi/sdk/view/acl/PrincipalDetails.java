/*
 * Builds an admin dialog that shows one security principal's details and lets a server admin
 * create accounts for external principals. `init` resolves the principal from the `principal` and
 * `dir` URL parameters and checks that the viewer may see it. `process` handles the two
 * account-creation triggers and fills the `errors` and `success` maps, keyed by principal
 * encoding. `modifyScope` then publishes everything to the template scope: identity, members and
 * memberOf grouped into sections, detail pairs, and server and project permission rows. `process`
 * and `modifyScope` both work on the principal held in `p`, and the server-admin and containment
 * answers are cached in int fields for the life of the instance.
 */
package tsi.sdk.view.acl;

import com.bralatix.admin.ldap.LdapType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserPrincipalCollisionException;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserPrincipal;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.JournalProperties_;
import core.traction.sdk.admin.NewUser_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.view.AdminDialog;

public class PrincipalDetails extends AdminDialog {

    /**
     * URL parameter names read from the context URL; for `KEY_PRINCIPALS`, `process` first tries
     * the list stored under this name plus the `__escaped` suffix.
     */
    public static final String KEY_PRINCIPALS = "principals";

    public static final String KEY_PRINCIPAL = "principal";

    public static final String KEY_DIR = "dir";

    public static final String KEY_SEND_WELCOME_EMAIL = "sendwelcomeemail";

    /**
     * Trigger labels that `process` matches with `equals`; any other trigger goes to the base
     * dialog.
     */
    public static final String TRIGGER_NEW_ACCOUNT = "New Account";

    public static final String TRIGGER_NEW_ACCOUNTS = "New Accounts";

    /**
     * Set by the second constructor or, when still null, by `init` from the URL; a null value
     * makes `modifyScope` publish only `badprincipal`.
     */
    private Principal p = null;
    /**
     * Per-principal result messages from `process`, keyed by principal encoding, or by the raw
     * name when `Principal_.create` returned null; `modifyScope` publishes both maps.
     */
    private HashMap<String,String> errors = new HashMap<String, String>();
    private HashMap<String,String> success = new HashMap<String, String>();

    public PrincipalDetails() {
    }

    public PrincipalDetails(Principal p) {
        this.p = p;
    }

    @Override
    public void init(Context context) {
        // Called before the principal lookup so the base dialog is initialised before
        // `getInitPrincipal` reads `context`.
        super.init(context);
        if(p == null)
            p = getInitPrincipal();
    }

    private final Principal getInitPrincipal() {
        // Returns null at once when the `principal` parameter is absent; with no `dir` parameter
        // the default authentication directory is used, otherwise the named directory.
        String principal = SimpleProperties.loadString(context.getUrl(), KEY_PRINCIPAL, null);
        if(principal == null)
            return null;
        String dir = SimpleProperties.loadString(context.getUrl(), KEY_DIR, null);

        final UserDirectory directory;
        if(dir==null){
            directory = AuthProvider.getUserDirectory();
        } else {
            directory = ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(dir);
        }

        // `create` may return null, in which case the visibility check is skipped and null is
        // returned.
        Principal tmpP = Principal_.create(directory, principal);

        if (tmpP != null) {
            // `checkSeePrincipalDetailsX` signals a denied view with `AuthenticationException`,
            // which is logged and answered with a login prompt.
            try {
            	((TractionSecurityManager_)context.getSecurityManager()).checkSeePrincipalDetailsX(context,tmpP);
            } catch (AuthenticationException ae) {
                Debug.logWarning(Debug.auth, ae, "Unauthorized attempt to view the details of the security principal " + tmpP.toString());
                TractionSecurityException.sendLoginPrompt(ae, context);
            }
        }
        
        return tmpP;
    }

    @Override
    public int getAdminType() {
        return 0;
    }

    @Override
    public int getButtons() {
        return 40;
    }

    /**
     * @param p
     * @return null if things went OK and an error string otherwise
     */
    private final String createAccount(Principal p, boolean sendWelcomeEmail) {
        String ret = null;
        try{
            // The principal's account name becomes the user name; an existing valid user with that
            // name makes the method return the in-use message, name in bold, before anything is
            // created.
            String userName = p.getAccountName() ;
            //make sure username not taken
            if(Engine.atoms.getUser(userName).isValid())        
            {
                    return i18n.core("principaldetails_add_account_failed_message_username_in_use",
                                                new String[]{"<b>" + userName + "</b>"});
            }

            // Requires `context` to be a `Context_`, because of the cast.
            NewUser_.createExternalPrincipalAccountAsAdministrator((Context_)context,userName,p,null);


            // The welcome email is sent only after the account exists, so a failed notification
            // leaves the account in place but returns a message that the caller files under
            // `errors`.
            if(sendWelcomeEmail) {
                try{
                    User u = p.getTractionUser();
                    if (!AdminServiceUtil.notifyAccountCreation(context,u,null)) {
                        ret ="Account created, but unable to send welcome email.";
                    }
                } catch(Exception e){
                    // The exception text replaces any earlier message, and the method still
                    // returns normally.
                    ret ="Unable to send welcome message due to "+ e.getMessage();
                    Debug.log.println(ret);
                }
            }
        } catch(UserPrincipalCollisionException e){
            // The three checked creation failures all map to the same localized message, carrying
            // the exception's `toString()`.
            ret = i18n.core("principaldetails_add_account_failed_message_ioexception",
							new String[] { e.toString() });

        } catch (AuthenticationException e) {
            ret = i18n.core("principaldetails_add_account_failed_message_ioexception",
							new String[] { e.toString() });

        } catch (UserCreationException uce){
            ret = i18n.core("principaldetails_add_account_failed_message_ioexception",
							new String[] { uce.toString() });

        }

        return ret;
    }

    /**
     * @return true if there is a current journal and the currently chosen external dir (if any) is the same as the Authentication provider
     */
    private final boolean isCurrentDirectory() {
        // Example: with a current journal, no `dir` gives true; `dir` equal to the default
        // directory's name gives true; any other name gives false.
        if(!ServerAdmin.hasCurrentJournal())
            return false;

        String dir = SimpleProperties.loadString(context.getUrl(), KEY_DIR, null);
        if(dir != null && !dir.equals(AuthProvider.getUserDirectory().getName()))
            return false;

        return true;
    }

    
    @Override
    public void process(String trigger) throws IOException {

        // Read once and applied to every account created by this call; false when the parameter is
        // absent.
        boolean sendWelcomeEmail = SimpleProperties.loadBoolean(context.getUrl(),
                KEY_SEND_WELCOME_EMAIL, false);
        
        try{
	        // Each trigger acts only when `isCurrentDirectory` holds and does nothing otherwise;
	        // browser-id and server-admin checks run before any account is created, and their
	        // `AuthenticationException` reaches the `bail` below.
	        if(TRIGGER_NEW_ACCOUNT.equals(trigger)) {
	        	if(isCurrentDirectory()){
	        		this.ctx.verifyBrowserId();
	        		context.getSecurityManager().checkServerAdminX();                    	
	        		// Creates the account for the dialog's own principal.
	        		String error = createAccount(p,sendWelcomeEmail);
	        		if(error!=null)
	        			errors.put(p.getEncoding(), error);
	        		else
	        			success.put(p.getEncoding(), i18n.core("principaldetails_add_account_confirmation_message"));
	        	}
	        } else if(TRIGGER_NEW_ACCOUNTS.equals(trigger)) {
	        	if(isCurrentDirectory()){
	        		this.ctx.verifyBrowserId();
	        		context.getSecurityManager().checkServerAdminX();
	        		//Escaped list first, falling back to a single unescaped value
	        		ArrayList<String> principals = new ArrayList<String>();
	        		// When the escaped list is not loaded, falls back to one plain value; a blank
	        		// or whitespace-only value adds nothing, so the loop below may run zero times.
	        		if(!SimpleProperties.loadList(context.getUrl(), KEY_PRINCIPALS + "__escaped",principals,3)){
	        			String singleUser = (SimpleProperties.loadString(context.getUrl(), KEY_PRINCIPALS, null));
	        			if(singleUser != null && ! singleUser.trim().equals("")) {
		            		principals.add(singleUser);
		            	}
	        		}
	            	// `isCurrentDirectory` has already ensured that `dir` is absent or names this
	            	// directory, so names resolve against the same directory the dialog uses.
	            	UserDirectory userdir = AuthProvider.getUserDirectory();
	            	// The loop variable `p` shadows the field, so inside the loop `p` is the raw
	            	// name string.
	            	for(String p :  principals){
	            	    Principal cur = Principal_.create(userdir, p);
	            	    // An unresolvable name is recorded under its raw text and skipped, so the
	            	    // remaining names are still processed.
	            	    if (cur == null) {
	            	        errors.put(p, "create returned null");
	                        System.err.println(p+" !");
	            	        continue;
	            	    }
	            	    // Each principal succeeds or fails on its own; one error does not stop the
	            	    // batch.
	            	    String error = createAccount(cur,sendWelcomeEmail);
	            		if(error!=null)
	            			errors.put(cur.getEncoding(), error);
	            		else
	            			success.put(cur.getEncoding(), i18n.core("principaldetails_add_account_confirmation_message"));
	            	}
	    		}
	        } else {
	            super.process(trigger);
	        }
        } catch(AuthenticationException ae){
            // Covers failures from either trigger's checks and from `super.process`.
            ae.bail(context);
        }
    }

    public void refresh() throws IOException {
        // Redirects to a copy of the current URL, keeping the `principal` and `dir` parameters,
        // then throws `ViewCompleteException` to signal that this view is complete.
        TractionUrl url = context.getUrl().copy();
        url.keepParameter(KEY_PRINCIPAL);
        url.keepParameter(KEY_DIR);
        context.getResponse().sendRedirect(url.toString(), false);
        throw new ViewCompleteException();
    }

    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        // Without a principal, only `badprincipal` is set and none of the data below is published.
        if(p == null)
            scope.setVariable("badprincipal", "t");
        else {
        	scope.setVariable("principal", p.toArray());
        	scope.setVariable("validprincipal", p.isValid() ? "t" : "f");

        	UserPrincipal.setCurrentPrincipal(scope,p);
			scope.setVariable("errors",errors);
			scope.setVariable("success",success);

            /*
             * Add account creation and group edit data.
             */
            if(this.isProjectAdmin(null) || isServerAdmin()) {
            	// Users with a linked account get setup-link variables; a valid `TractionGroup`
            	// gets edit parameters, e.g. encoding `g1` in valid project `alpha` gives
            	// `&groups_groups=g1&proj=alpha`, and with no valid project
            	// `&groups_groups=g1&server=true`.
            	if(!p.isGroup()) {
					User user = p.getTractionUser();
					if(user != null) {
						scope.setVariable("usersetup","t");
						scope.setVariable("usersetuplink", scope.getCurrentUrlGenerator().userSettings(user));
						scope.setVariable("useractive",String.valueOf(user.isActive()));
					}
				} else if(p instanceof TractionGroup && p.isValid()) {
					TractionGroup tg = (TractionGroup)p;
					scope.setVariable("groupedit","t");
					String groupeditparams = "&groups_groups=" + p.getEncoding();
					Project proj = tg.getProject();
					if(proj != null && proj.isValid())
						groupeditparams += "&proj=" + proj.getName();
					else
						groupeditparams += "&server=true";
					scope.setVariable("groupeditparams", groupeditparams);
				}
			}

			// Tree sets keep each list in the principals' natural order and collapse duplicates.
			TreeSet<Principal> members = new TreeSet<>();
			TreeSet<Principal> memberOf = new TreeSet<>();


			p.getMembers(context, members);
        	p.getMemberOf(context, memberOf);
            // Drops the principal from its own memberOf set so it is not listed as a member of
            // itself.
            if(memberOf.contains(p))
            	memberOf.remove(p);

            // Only the memberOf call passes the principal, which lets `addData` add its LDAP
            // placeholder section.
            addData("members", scope, members,null);
            addData("memberOf", scope, memberOf,p);

            ArrayList<Object[]> details = new ArrayList<Object[]>();
            // The linked map keeps the order in which `getDetails` added entries, and that order
            // carries into the `details` rows.
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            p.getDetails(context, map);
            for(Map.Entry<String, String> cur : map.entrySet())
            	details.add(new Object[]{cur.getKey(), cur.getValue()});
            scope.setVariable("details", details);


            // Now to set up permissions.
            boolean isCurrentDirectory = isCurrentDirectory(); 
            // Saved to scope so the template knows whether permission data follows.
            SimpleProperties.saveBoolean(scope, "isCurrentDirectory", isCurrentDirectory);
            if(isCurrentDirectory) {
            	// A group bound to a project only shows that project's permissions.
            	Project_ singleProject = (p instanceof TractionGroup ? ((TractionGroup)p).getProject() : 
				                                                        null);
				if(singleProject != null && singleProject.isValid()) {
					// just one project
					addProjectPermissions(scope, singleProject);
				} else {
					// Server permissions need a server-admin viewer or a viewer contained in the
					// principal; project rows for all active projects are added in either case.
					if(isServerAdmin() || isContained()) {
						// do the server perms
						addServerPermissions(scope);
					}
					// do the project perms
					addProjectPermissions(scope,null);
				}
            }
        }
    }

	/**
	 * Adds the server-level permissions of the principal to the scope.
	 */
	private final void addServerPermissions(Scope scope) {
		JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
		Acl acl = JournalProperties_.getAccessControlList(journalData);
		// Builds parallel arrays indexed like `pp`, with `t`/`f` flags; allow and deny are tested
		// separately, so both can be `t` for the same permission.
		Permission[] pp = Permission.factory.getPermissions(journalData.getAclProperty().getPermissions());
		String[] allow = new String[pp.length];
		String[] deny  = new String[pp.length];
		String[][] perms = new String[pp.length][];
		for(int i = 0 ; i < pp.length ; i++) {
			perms[i] = pp[i].toArray();
			allow[i] = acl.hasPermission(p,pp[i]) ? "t" : "f";
			deny [i] = acl.isDeniedPermission(p,pp[i]) ? "t" : "f";
		}
		scope.setVariable("servperms",perms);
		scope.setVariable("servallow",allow);
		scope.setVariable("servdeny",deny);
	}


    /**
     * Adds permission info for the specified project or all projects if singleProject is null.
     * @param scope
     * @param singleProject
     */
    private final void addProjectPermissions(Scope scope, Project_ singleProject) {
		// `pp` is threaded through the calls: the first project computes the permission list and
		// publishes `projperms`, and every later project reuses that same list. All-project rows
		// are then sorted case-insensitively by project name.
		Permission[] pp = null;
		ArrayList<PermissionsRow> projlist = new ArrayList<PermissionsRow>();
		if(singleProject != null) {
			pp = addProjectPermissions(scope,singleProject,projlist,pp);
		} else {
			for(Project_ cur : Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE))
				pp = addProjectPermissions(scope,cur,projlist,pp);
			Collections.sort(projlist);		
		}
		scope.setVariable("projlist",projlist);
	}


    /**
     * Adds permission info for the given project; the permission list is computed and
     * published to the scope when pp is null.
     * @param scope
     * @param cur
     * @param projlist
     * @param pp
     * @return the permissions used
     */
    public Permission[] addProjectPermissions(Scope scope, Project_ cur, List<PermissionsRow> projlist,
            Permission[] pp) {
        ProjectDataInterpreter projData = cur.getProjectDataInterpreter();
        Acl acl = projData.getAccessControlList();
        // Null only on the first call for this dialog's output.
        if(pp == null) {
            pp = Permission.factory.getPermissions(projData.getAclProperty().getPermissions());
            String[][] projperms = new String[pp.length][];
            for(int i = 0 ; i < pp.length ; i++) {
            	projperms[i] = pp[i].toArray();
            }
            scope.setVariable("projperms",projperms);
        }
        String[] allow   = new String[pp.length];
        String[] deny    = new String[pp.length];
        boolean hasAllow = false;
        boolean hasDeny  = false;
        boolean hasOtherThanAccess = false;
        // Records whether anything is allowed, anything denied, and any allowed permission other
        // than `ACCESS`, for the visibility test below.
        for(int i = 0 ; i < pp.length ; i++) {
        	if(acl.hasPermission(p,pp[i])) {
        		allow[i] = "t";
        		hasAllow = true;
        		if(!Permission.ACCESS.equals(pp[i]))
        			hasOtherThanAccess = true;
        	} else {
        		allow[i] = "f";
        	}
        	if(acl.isDeniedPermission(p,pp[i])) {
        		deny[i] = "t";
        		hasDeny = true;
        	} else {
        		deny[i] = "f";
        	}
        }

        /*
         * Yes, these rules for showing information are complicated. Prerequisites:
         *
         *      a) The viewing principal is NOT a server admin.
         *      b) The viewing principal is NOT a project admin for a particular viewing project.
         *
         * Rules:
         *      1. If p has allow for project X, it is ONLY shown to the viewing principal if the
         *         viewing principal is 'contained' within p (either them or one of their nested groups)
         *         and the viewing principal has access to the project; and, additionally, the permission
         *         is for something other than 'access['.
         *      2. If p has either allow or deny for project X, it is not shown unless the viewing has
         *         a) server admin, or b) project admin for the project X.
         */
        if((hasAllow && isContained() && cur.userCanSee(context)) ||
        		((hasAllow || hasDeny) && (isServerAdmin() || isProjectAdmin(cur)))) {
     		// Rows passing the test above are kept for server or project admins; other viewers
     		// need an allowed permission besides `ACCESS`. Example: a contained non-admin viewer
     		// and a principal allowed only `ACCESS` gives no row.
     		boolean doubleCheckedOK = false;
     		if(isServerAdmin() || isProjectAdmin(cur)) {
     		    doubleCheckedOK = true;
     		} else {
     		    doubleCheckedOK = hasOtherThanAccess;
     		}
     		if(doubleCheckedOK)
     		    projlist.add(new PermissionsRow(cur.getName(),allow,deny,cur.getDisplayName()));
        }
        // Returned so the next project's call skips recomputing and republishing the permission
        // list.
        return pp;
    }

    @Override
    public String getTitle() {
        // Uses the principal's display name when present, else the generic title.
        return p != null ? i18n
				.core("acladmin_principal_details_for_entity_title",
						new String[] { p.getDisplayName() })
				: i18n.core("acladmin_principal_details_title");
    }

    private final void addData(String prefix, Scope scope, Collection<Principal> principals,
            Principal p) {
        // The tree map orders sections by title, ignoring case, and finds an existing section
        // through `compareTo`. Each section's list is published as `<prefix>_list_<key>`, and the
        // `[key, title]` pairs as `<prefix>_types`.
        TreeMap<Section,ArrayList<Principal>> data = new TreeMap<Section, ArrayList<Principal>>();
        Iterator<Principal> iter = principals.iterator();
        while(iter.hasNext()) {
            Principal p2 = iter.next();
            get_list(data, p2).add(p2);
        }
        ArrayList<String[]> sections = new ArrayList<String[]>();
        Iterator<Map.Entry<Section, ArrayList<Principal>>> dataiter = data.entrySet().iterator();
        while(dataiter.hasNext()) {
            final Map.Entry<Section, ArrayList<Principal>> cur = dataiter.next();
            final Section s = cur.getKey();
            sections.add(new String[] { s.getKey(), s.getTitle() });
            scope.setVariable(prefix + "_list_" + s.getKey(), cur.getValue());
        }
        if ( p != null && p.getType() instanceof LdapType ) {
            final LdapType ldapType = (LdapType) p.getType();
            // For an LDAP principal whose group membership search setting is -1, an empty groups
            // section for its type gets a single `["", "n/a"]` row.
            if ( ldapType.getLdapConfig().getGroupMembershipSearch() == -1 ) {
                final Section s = new Section(p.getType(),true);
                final Object exist = scope.getVariable(prefix + "_list_" + s.getKey());
                // A non-null value means the loop above already published real groups of this
                // type, so the placeholder is skipped.
                if ( null == exist ) {
                    sections.add(new String[] { s.getKey(), s.getTitle() });
                    scope.setVariable(prefix + "_list_" + s.getKey(), new Object[] { new String[] {"","n/a"} } );
                }
            }
        }
        scope.setVariable(prefix + "_types", sections);
    }

    /**
     * Tri-state cache: -1 not yet asked, 1 true, 0 false; the security manager is queried on first
     * use only and reused for this instance.
     */
    private int sa = -1;

    private final boolean isServerAdmin() {
        if (sa == -1)
            sa = context.getSecurityManager().checkServerAdminQ() ? 1 : 0;
        return sa == 1;
    }

    /**
     * Same tri-state cache; holds whether the principal contains the viewing user's principal,
     * computed on first use.
     */
    private int contained = -1;

    private final boolean isContained() {
        if(contained == -1)
            contained = p.contains(context.getUser().getPrincipal(),null) ? 1 : 0;
        return contained == 1;
    }

    private final boolean isProjectAdmin(Project_ project) {
        // `modifyScope` calls this with null, which is passed straight to `checkAdminQ`.
        return context.getSecurityManager().checkAdminQ(project != null ? project : null);
    }

    /**
     * Returns the list for the principal's section, creating and storing an empty one on first
     * use.
     */
    private final ArrayList<Principal> get_list(
            Map<Section,ArrayList<Principal>> data, Principal p) {
        Section s = new Section(p);
        ArrayList<Principal> list = data.get(s);
        if(list == null) {
            list = new ArrayList<Principal>();
            data.put(s, list);
        }
        return list;
    }

    /**
     * Key is type name plus `_g` or `_u`, e.g. `ldap_g` for groups of type `ldap`; `equals` and
     * `hashCode` use the key, while ordering uses the localized title.
     */
    private static final class Section implements Comparable<Section> {
        private final String key;

        private final String title;

        public Section(PrincipalType type, boolean isGroup) {
            this.key = type.getName() + (isGroup ? "_g" : "_u");
            String args[] = new String[] { type.getDisplayName() };
            this.title = (isGroup ? i18n
					.core("acladmin_principal_groups_title",args)
					: i18n.core("acladmin_principal_users_title",args))
					;
        }
        public Section(Principal p) { this(p.getType(),p.isGroup()); }

        public String getKey() { return key; }
        public String getTitle() { return title; }

        @Override
        public int hashCode() { return this.getKey().hashCode(); }

        @Override
        public boolean equals(Object other) {
            return other instanceof Section &&
                   this.getKey().equals(((Section)other).getKey());
        }

        @Override
        public int compareTo(Section other) {
            return String.CASE_INSENSITIVE_ORDER.compare(this.getTitle(),
                    other.getTitle());
        }
    }

    /**
     * Slots hold project name, allow flags, deny flags and display name in that order; indexes of
     * 4 and above give null, and rows sort by project name, not display name.
     */
    public static class PermissionsRow implements Comparable<PermissionsRow>,GetPropertyAt {

        private final Object[] data = new Object[4];

        public PermissionsRow(String project, String[] allow, String[] deny, String projectDisplayName) {
            data[0] = project;
            data[1] = allow;
            data[2] = deny;
            data[3] = projectDisplayName;
        }

        @Override
        public Object getPropertyAt(int i) {
            return i < data.length ? data[i] : null;
        }

        @Override
        public int compareTo(PermissionsRow other) {
            return String.CASE_INSENSITIVE_ORDER.compare((String)data[0],
                    (String)other.data[0]);
        }
    }
}
