/*
 * Gathers the groups a user can pick when adding a group to an access control list and exposes
 * them to the template. When the url names a valid project in "projectgroups", that project's
 * groups are listed first; all server groups always follow. Each group becomes the display array
 * returned by its principal's toArray.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.ArrayList;

import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

/**
 * Add group view for access control lists.
 */
public class AclGroup extends AdminDialog
{
    public AclGroup(ViewAssembly view)
    {
        super(view);
    }
    @Override
    protected AdminView.AdminType getAdminType(){return AdminView.AdminType.SERVER_OR_ANY_PROJECT;}
    @Override
    protected void modifyScopeOther(Scope scope)
    {
        super.modifyScopeOther(scope);
        // Shared result list: project groups, if any, are added first, then server groups, so the
        // template sees them in that order.
        ArrayList<String[]> tractiongroups=new ArrayList<String[]>();
        String projectgroups=SimpleProperties.loadString(context.getUrl(),"projectgroups",null);
        if(projectgroups!=null)
        {
            // An unknown or invalid project name contributes no groups but does not stop the
            // server groups from being listed.
            Project_ p=Engine.atoms.getProject(projectgroups);
            if(p.isValid())
            {
              for(GroupProperty group:PrincipalUtil.getProjectGroupProperties(p))
              {
                  Principal principal=group.getPrincipal();
                  tractiongroups.add(principal.toArray(context));
              }
            }
        }
        // Set to the raw parameter value, which is null when the url has no "projectgroups".
        scope.setVariable("project",projectgroups);
        for(GroupProperty group:PrincipalUtil.getServerGroupProperties())
        {
            Principal principal=group.getPrincipal();
            tractiongroups.add(principal.toArray(context));
        }
        scope.setVariable("tractiongroups",tractiongroups);
    }

}
