/*
 * Decides whether a yes/no question about a user's password is shown. The editor captures the
 * target user and a self-administration flag at init. modifyScope then hides the question if the
 * base editor declines or if the password is managed externally. It also hides the question when
 * someone is editing themselves unless the flag is on and they are a server admin. For any other
 * target user, the viewer must pass the user-admin check for that user.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.YesNo;

import core.traction.journal.atom.User_;

/**
 * Setting that provides a boolean value for a yes/no question about a user's password.
 * It is not offered when the target user's password is managed externally.
 */
public final class PasswordPropertyYesNo extends YesNo
{
    /**
     *{@inheritDoc}
     */
    public final SettingEditor getEditor(final SettingContainer container)
    {
        final Editor ret = new Editor();
        ret.init(this, container);
        return ret;
    }
    
    private static final class Editor
        extends YesNoEditor
    {
        private static final String PROP_ALLOW_FOR_SELF_ADMINISTRATOR = "allow_for_self_administrator";
        
        private User_ targetUser;
        private boolean allowForSelfAdministrator;

        /**
         * This must run before modifyScope, which uses targetUser. The cast requires the
         * container's user to be a User_.
         */
        private final void init(final Setting setting,  final SettingContainer container)
        {
            init(setting);
            targetUser = (User_)container.getUser();
            // The flag defaults to false when it is not configured, so users cannot answer the
            // question for themselves unless the configuration allows it.
            allowForSelfAdministrator = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_ALLOW_FOR_SELF_ADMINISTRATOR, false);
        }

        public final boolean modifyScope(final Scope scope, final GetProperty store) 
        {
            if(!super.modifyScope(scope, store))
                return false;
            
            // This is checked before any permission test, so an externally managed password hides
            // the question even from admins.
            if(targetUser.isPasswordManagedExternally())
                return false;

            // This compares the target user with the user viewing the page, to detect
            // self-editing.
            if(targetUser.equals(scope.getContext().getUser()))
            {
                // not offered to users who must change their password at the next interactive login
                if(targetUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin())
                    return false;
                
                if(!allowForSelfAdministrator)
                    return false;
                // Even with the flag on, editing your own value also needs server-admin rights.
                return scope.getContext().getSecurityManager().checkServerAdminQ();
            }

            return scope.getContext().getSecurityManager().checkUserAdminQ(targetUser);
        }
    }
}
