/*
 * Shows which permissions the principal named in the URL is allowed and which it is denied,
 * against the server ACL or the current project's ACL. init reads the server flag and the
 * principal. modifyScopeOther then checks the ACL property and the ACL, and fills three parallel
 * lists for the template. The title names the principal when there is one.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.AclPropertyInterface;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

public class EffectivePermissions extends AdminDialog {
	public static final String KEY_PRINCIPAL = "principal";
	public static final String KEY_SERVER = "server";
	/**
	 * Remains null when the "principal" parameter is absent; modifyScopeOther and getTitle both
	 * test for that.
	 */
	private Principal p = null;
	private boolean isServer = false;

	/**
	 * @see tsi.sdk.view.AdminDialog#init(com.bralatix.sdk.Context)
	 */
	protected void init(Context context) {
		super.init(context);

		// The URL is copied after super.init, and the copy with "server" made sticky replaces the
		// context's URL.
		TractionUrl url = context.getUrl().copy();
		this.isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
		url.stickParameter(KEY_SERVER);
		context.setUrl(url);

		String principal = SimpleProperties.loadString(url, KEY_PRINCIPAL, null);
		if (principal != null) {
			p = Principal_.create(null, principal);
		}
	}

	protected final AdminView.AdminType getAdminType() {
		// Without server=true the dialog works on the current project.
		return isServer ? AdminView.AdminType.SERVER : AdminView.AdminType.PROJECT;
	}

	protected void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		// A missing principal sets only "badprincipal" and skips every ACL lookup.
		if (this.p == null) {
			scope.putBooleanProperty("badprincipal", true);
			return;
		}
		scope.setVariable("principal", p.toArray(context));

		// Before we do anything, make sure we can get everything we need to get:
		AclProperty aclprop = getAclProperty(scope);
		// If either lookup finds no project it has already marked "noproject", and the scope then
		// holds the principal but no permission lists.
		if (aclprop == null)
			return;
		Acl acl = getAcl(scope);
		if (acl == null)
			return;

		List<String> allow = new ArrayList<>();
		List<String> deny = new ArrayList<>();
		List<List<String>> perms = new ArrayList<>();
		// perms, allow and deny stay index-aligned: entry i of each describes the same permission.
		// Allow and deny are evaluated separately, so a permission neither granted nor denied
		// gives false in both lists.
		for (Permission perm : Permission.getPermissions(aclprop.getPermissions())) {
			perms.add(AclPropertyInterface.getPermissionData(perm));
			allow.add(NativeTypeConversion.booleanToString(acl.hasPermission(p, perm)));
			deny.add(NativeTypeConversion.booleanToString(acl.isDeniedPermission(p, perm)));
		}
		scope.setVariable("perms", perms);
		scope.setVariable("allow", allow);
		scope.setVariable("deny", deny);
	}

	/**
	 * Returns the {@link AclProperty} of the server, or of the project referenced in the current URL.
	 * If the URL does not identify any project, then we return null here, and set a value in the scope
	 * so that the appropriate HTML will be rendered to the user.
	 */
	private AclProperty getAclProperty(Scope scope) {
		if (isServer)
			return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getAclProperty();
		Project_ project = (Project_) context.getDefaultJournalRequest().getProject();
		if (project == null) {
			// Marks the scope so the template renders its no-project message.
			scope.setVariable("noproject", "t");
			return null;
		}
		return project.getProjectDataInterpreter().getAclProperty();
	}

	private Acl getAcl(Scope scope) {
		if (isServer)
			return context.getJournal().getJournalProperties().getAccessControlList();
		Project_ project = (Project_)context.getDefaultJournalRequest().getProject();
		if (project == null) {
			// Reached only if getAclProperty found a project, since modifyScopeOther returns
			// before calling getAcl otherwise.
			scope.putBooleanProperty("noproject", true);
			return null;
		}
		return project.getProjectDataInterpreter().getAccessControlList();
	}
	
	/**
	 * Override to specify a page title
	 */
	protected String getTitle() {
		// Without a principal the generic title is used, because there is no name to fill the
		// placeholder.
		if (this.p == null) {
			return i18n.core("acladmin_effective_permissions_title");
		}
		String principalname = p.getDisplayName();
		return i18n.core("acladmin_effective_permissions_for_project_title", new String[] { principalname });
	}

}
