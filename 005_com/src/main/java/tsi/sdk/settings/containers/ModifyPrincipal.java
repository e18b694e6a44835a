/*
 * Changes the security principal of one user, building on the user settings container. init
 * requires a target user and records that user's principal before any change. The property store
 * requires server admin rights and falls back to the current principal encoding for the
 * "principal" field. After the superclass applies changes, the user is reloaded, and group
 * memberships and ACLs are moved from the recorded principal to the new one.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.PrincipalUtil;

public class ModifyPrincipal extends UserSettings {
	
	/**
	 * Captured in init, before any change, so notifyApplyChanges can pass both the old and the new
	 * principal to the group and ACL update.
	 */
	private Principal original;
	
	@Override
	public void init(Context context, GetProperty config, String name) {
		super.init(context, config, name);
		// Fails with a message naming the URL's "principal" parameter when no target user was
		// resolved.
		if( this.targetUser == null ) {
			throw new MessageException("Sorry, but there is no user associated with the security principal " +
					context.getUrl().getParameter("principal"));
		}
		this.original = this.targetUser.getPrincipalImpl();
	}
	
	public UserDirectory getUserDirectory() {
		// Returns the current user directory from AuthProvider, not a directory chosen by this
		// container.
		return AuthProvider.getCurrentUserDirectory();
	}
	
	@Override
	public PropStore getPropertyStore() throws AuthenticationException {
		this.context.getSecurityManager().checkServerAdminX();
		Principal userPrincipal = this.targetUser.getPrincipalImpl();
		// A user whose principal cannot be resolved is reported as a MessageException instead of
		// showing an empty principal field.
		if( userPrincipal == null ) {
			throw new MessageException( "Failed to resolve a principal for " + this.targetUser + 
					". This usually means that the user is invalid.");
		}
		PropStore ret = super.getPropertyStore();
		if( this.targetUser != null ) {
			// Submitted values take precedence, and "principal" defaults to the user's current
			// encoding.
			ret = ret.withDefaults(SimpleProperties.asGetProperty( ImmutableMap.of("principal",userPrincipal.getEncoding()),
					"principal encoding for " + this.targetUser));
		}
		return ret;
	}
	

    @Override
    public void notifyApplyChanges( GetProperty result )
    {
        super.notifyApplyChanges(result);
        // Reload the user so the updated principal is seen.
        this.targetUser = Engine.atoms.getUser(this.targetUser.getId());
        Principal updated = this.targetUser.getPrincipalImpl();
        Debug.err.println("Changing principal for user " + this.targetUser.getName());
        Debug.err.println(this.original + " -> " + updated);
        // Must run after the reload, so the updated principal is the one just saved and not the
        // one captured in init.
        PrincipalUtil.updateGroupsAndAclsForNewPrincipal(this.context,
        														 this.original,
                                                         updated,this.targetUser);
        Debug.err.println("Principal update complete.");
    }
}
