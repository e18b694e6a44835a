/*
 * Prepares the user picker for adding users to an access control list. It always publishes whether
 * visitor login is allowed, and lists every known user only while their number stays below the
 * server property "max_known_users_in_add_user" (default 2500). Active users are additionally
 * recorded in a map keyed by principal encoding.
 */
package tsi.sdk.view.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

/**
 * Add user view for access control lists.
 */
public class AclUser extends AdminDialog
{
    public AclUser(ViewAssembly view)
    {
        super(view);
    }
    @Override
    protected AdminView.AdminType getAdminType(){return AdminView.AdminType.SERVER_OR_ANY_PROJECT;}
    @Override
    protected void modifyScopeOther(Scope scope)
    {
        super.modifyScopeOther(scope);

        // The cast assumes the scope's context is a Context_; its servlet request is needed to
        // read the visitor-login setting.
        Context_ ctx = (Context_)scope.getContext();
        TsiServletRequest req = ctx.req;
        
        scope.setVariable("allowvisitor",String.valueOf(ServerAdmin.getAllowVisitorLogin(req)));
 
        List<? extends User_> allUsers=Engine.atoms.getUsers();
        int maxKnownUsers=SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                                                   "max_known_users_in_add_user",
                                                   2500);

        // A negative limit means no limit: -1 becomes Integer.MAX_VALUE, so any realistic user
        // count passes the check below.
        if (maxKnownUsers < 0) {
            maxKnownUsers=Integer.MAX_VALUE;
        }
        
        Map<String,String> activeusers = new HashMap<String,String>();
        // Strict comparison: with the default 2500, exactly 2500 users already skips the list, and
        // then neither "allusers" nor "activeusers" is set in the scope.
        if (allUsers.size()<maxKnownUsers) {
            List<String[]> allusers=new ArrayList<String[]>();
            for(User_ user:allUsers)
            {
                Principal p=user.getPrincipalImpl();
                allusers.add(p.toArray(context));
                if(user.isActive()) {
                    // The map is used as a set; the value "t" only marks the encoding as belonging
                    // to an active user.
                    activeusers.put(p.getEncoding(), "t");
                }
            }
            scope.setVariable("allusers",allusers);
            scope.setVariable("activeusers",activeusers);
        }
    }
}
