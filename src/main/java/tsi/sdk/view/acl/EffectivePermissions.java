/*
 * Shows, for one principal named in the url, which permissions the server ACL or the current
 * project's ACL allows and which it denies. The constructor reads the server flag and parses the
 * principal once; modifyScopeOther then takes the permission set from the AclProperty and checks
 * each permission against the Acl of the same mode. Results go to the template as three lists
 * indexed alike, one entry per permission. A missing principal or project sets a flag in the scope
 * and ends the scope setup early.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.AclPropertyInterface;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

/**
 * Effective Permissions view for Access Control Lists.
 */
public class EffectivePermissions extends AdminDialog
{
    /**
     * Url parameters: the principal's encoded form, and the flag choosing the server ACL over the
     * project ACL.
     */
    public static final String KEY_PRINCIPAL = "principal";
    public static final String KEY_SERVER = "server";

    private final Principal p;
    private final boolean   isServer;

    public EffectivePermissions(ViewAssembly view)
    {
        super(view);
        TractionUrl url = context.getUrl().copy();
        // The server flag is made sticky on a copy of the url, which then replaces the context's
        // url.
        this.isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
        url.stickParameter(KEY_SERVER);
        context.setUrl(url);
        String principal = SimpleProperties.loadString(url, KEY_PRINCIPAL, null);
        if (principal == null) {
            // Without a principal parameter the view still renders, with "badprincipal" set and
            // the generic title.
            this.p = null;
        } else {
            this.p = Principal_.create(null, principal);
        }
    }

    @Override
    protected final AdminView.AdminType getAdminType()
    {
        // Final, so subclasses cannot change which admin level guards this view.
        return isServer ? AdminView.AdminType.SERVER : AdminView.AdminType.PROJECT;
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        super.modifyScopeOther(scope);

        // With no principal nothing but "badprincipal" is set; the permission lists stay absent.
        if (p == null) {
            scope.putBooleanProperty("badprincipal", true);
            return;
        }
        scope.setVariable("principal", p.toArray(context));

        AclProperty aclprop = getAclProperty(scope);
        if (aclprop == null) {
            return;
        }

        Acl acl = getAcl(scope);
        if (acl == null) {
            return;
        }

        // The three lists are filled in the same loop, so index i of perms, allow and deny
        // describes the same permission; allow and deny hold booleanToString strings.
        List<String> allow = new ArrayList<String>();
        List<String> deny = new ArrayList<String>();
        List<List<String>> perms = new ArrayList<List<String>>();
        // The set of permissions comes from the ACL property, while the allowed and denied answers
        // come from the Acl itself.
        for (Permission perm : Permission.getPermissions(aclprop.getPermissions())) {
            perms.add(AclPropertyInterface.getPermissionData(perm));
            allow.add(NativeTypeConversion.booleanToString(acl.hasPermission(p, perm)));
            deny.add(NativeTypeConversion.booleanToString(acl.isDeniedPermission(p, perm)));
        }
        scope.setVariable("perms", perms);
        scope.setVariable("allow", allow);
        scope.setVariable("deny", deny);
    }

    private AclProperty getAclProperty(Scope scope)
    {
        if (isServer) {
            // In server mode the property comes from the server's journal info, while getAcl reads
            // the ACL from the context's journal properties.
            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getAclProperty();
        } else {
            Project_ project = (Project_)context.getDefaultJournalRequest().getProject();
            if (project == null) {
                // Records the missing project for the template and returns null, which makes
                // modifyScopeOther stop before the ACL is read.
                scope.setVariable("noproject", "t");
                return null;
            }
            return project.getProjectDataInterpreter().getAclProperty();
        }
    }

    private Acl getAcl(Scope scope)
    {
        if (isServer) {
            return context.getJournal().getJournalProperties().getAccessControlList();
        } else {
            Project_ project = (Project_)context.getDefaultJournalRequest().getProject();
            if (project == null) {
                scope.putBooleanProperty("noproject", true);
                return null;
            }
            return project.getProjectDataInterpreter().getAccessControlList();
        }
    }

    @Override
    protected String getTitle()
    {
        if (p == null) {
            return i18n.core("acladmin_effective_permissions_title");
        }
        // With a principal, its display name is the single argument of the localized title.
        return i18n.core("acladmin_effective_permissions_for_project_title", new String[]{p.getDisplayName()});
    }

}
