package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import tsi.ui.usersetup.UserSetup;

/**
 * This class redirects the user being setup after they update their
 * password when there was a 'required=true' url parameter on the
 * password page url.
 */
public final class UserPasswordSettings extends UserSettings {

    @Override
    public void init( Context context, ReadOnlyPropStore config, String name ) {
        super.init(context, config, name);
    }

    /**
     * Returns a writable propstore for the user if the current user
     * is an admin, or if the user is changing their own password on a
     * required password change page.
     */
    @Override
    public PropStore2 getPropertyStore() throws AuthenticationException {
        if ( targetUser == null ) return null;
        if(isRequiredPasswordChangePage()) {
            Debug.usersetup.println("Allowing ", context.getUser(), " to access a read/write property store for their account settings to change their own password.");
        } else {
            context.getSecurityManager().checkUserAdminX(targetUser);
        }
        return targetUser.getUserDataInterpreter().getPropStoreForReadWrite(context);
    }
    
    private final boolean isRequiredPasswordChangePage() {
        if(isPasswordChangePageForRequestingUser() && targetUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin())
        {
            return true;
        }
        return false;
    }
    
    private final boolean isPasswordChangePageForRequestingUser() {
        CTractionUrl url = context.getUrl();
        if("personalsetup".equals(url.getHandler()) && UserSetup.PASSWORD_PAGE.equals(url.getPage()) && context.getUser().equals(targetUser)) {
            return true;
        }
        return false;
    }
    
    private final boolean wasRequiredPasswordChangePage(ReadOnlyPropStore values) {
        if(isPasswordChangePageForRequestingUser() && SimpleProperties.loadBoolean(context.getUrl(), "required", false) && values.getProperty("password") != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void notifyApplyChanges( ReadOnlyPropStore values ) {
        super.notifyApplyChanges(values);
        if ( targetUser == null ) { return; }
                
        if (wasRequiredPasswordChangePage(values)) {
            redirect();
        }
        
    }

}
