/*
 * Manages profile pictures either for one user or, when the view configuration sets
 * server_defaults, for the server-wide defaults. init fixes the target in forUser, which is null
 * in the defaults case. Uploads and removals go to the profile picture manager of the target user,
 * or of the visitor user for defaults. For a user backed by an external principal, the SyncExt
 * trigger refreshes the picture from the external directory and makes it the user's picture.
 * setImageVariables fills the template scope with defaults, the picture list and
 * external-principal details, recording failures as messages instead of stopping the page.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Objects;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.sdk.settings.ProfilePictureSelect;

public class ProfilePictureManager extends ImageManager
{
    /**
     * The URL parameter that holds the numeric id of the user being edited.
     */
    public static final String KEY_USERID = "userid";
    
    /**
     * A boolean view-configuration property; when true, server defaults are edited instead of a
     * user.
     */
    public static final String PROP_SERVER_DEFAULTS = "server_defaults"; 

    private static final String TRIGGER_SYNC_EXT = "SyncExt";
    
    /**
     * Null means the server defaults are being edited; otherwise it holds a valid user, because
     * getInitUser throws for an invalid one.
     */
    protected User_ forUser = null;
    
    @Override
    protected AdminType getAdminType()
    {
        return AdminType.USER;
    }
    
    @Override
    protected User getTargetUser()
    {
        return forUser;
    }
    
    @Override
    protected String getDefaultTitle()
    {
        return "Profile Picture Manager";
    }
    
    @Override
    protected String getDefaultSdlTemplate()
    {
        return "com.bralatix.sdl.admin.profilepictures";
    }
    
    @Override
    protected void init(Context ctx)
    {
        super.init(ctx);
        // getInitUser throws when no valid user is given, so the view never runs with an
        // unresolved user.
        forUser = getInitUser();
    }
    
    @Override
    protected void process(String trigger) throws IOException 
    {
        // The sync trigger requires a browser-id check first; every other trigger goes to
        // ImageManager.
        if (TRIGGER_SYNC_EXT.equals(trigger)) 
        {
            ctx().verifyBrowserIdX();
            syncExtProfilePicture();
        } 
        else
        {
            super.process(trigger);
        }
    }   
    
    @Override
    protected void setImageVariables(final Scope scope)
    {
        // Each scope step catches its own IOException, so one failed section still lets the
        // remaining variables be set.
        try
        {
            ProfilePictureSelect.setDefaultProfilePictureFilePropsForEdit(scope);
        }
        catch (IOException e)
        {
            Debug.logError(e, "Failed to set default profile picture properties for editor");
            addErrorMessage(e.getMessage());
        }
        
        // Sets the built-in default picture properties, outside any try block.
        ProfilePictureSelect.setHardCodedDefaultProfilePictureFilePropsForEdit(scope);
        
        try
        {
            ProfilePictureSelect.setProfilePictureList(scope, forUser);
        }
        catch (IOException e)
        {
            Debug.logError(e, "Failed to set profile picture list for editor for " + 
                    (forUser == null ? "defaults" : forUser));
            addErrorMessage(e.getMessage());
        }
        
        final User_ viewFor = this.forUser;
        
        // Server defaults, or a user that is no longer valid, never offer a sync from an external
        // picture.
        if (viewFor == null || !viewFor.isValid())
        {
            scope.putBooleanProperty("allowSyncExt", false);
            return;
        }
        
        // allowSyncExt comes from the user's permission alone; principal details are added below
        // only when a principal exists.
        scope.putBooleanProperty("allowSyncExt", PrincipalUtil.checkExternalProfilePictureAllowedQ(viewFor));
        final Principal_ principal = (Principal_)viewFor.getPrincipalImpl();
        if (principal == null)
        {
            return;
        }
        
        // Makes the principal the current Principal in the scope for the template.
        scope.setCurrent(Principal.class, principal);
        final ProfilePictureProperty picProp = principal.getCustomProfilePictureIfPresent();
        if (picProp != null)
        { 
            scope.setVariable("principalPictureFileName", picProp.getFileName());
            SimpleProperties.saveDate(scope, "principalPictureDate", principal.getProfilePictureLastRefreshed());
        }
        // Adds the current user directory's display name and the principal's external name.
        scope.setVariable("directoryDisplayName", AuthProvider.getCurrentUserDirectory().getDisplayName());
        scope.setVariable("extUserName", principal.getName());
    }
    
    @Override
    protected void addImage(TempFile uploadedFile) throws IOException
    {
        getUserProfilePictureManager().addPicture(uploadedFile);
    }
    
    @Override
    protected void removeImage(String pictureFileName) throws IOException
    {
        getUserProfilePictureManager().removePicture(pictureFileName);
        // Removing a picture also removes the external principal's picture when it is the same
        // file.
        removeExtPrincipalProfilePicture(pictureFileName);
    }
    
    /**
     * Does nothing unless the user has an external principal whose custom picture has exactly this
     * file name.
     */
    private final void removeExtPrincipalProfilePicture(String pictureFileName) throws IOException
    {
        if (this.forUser == null)
        {
            return;
        }
        
        final Principal_ principal = (Principal_) this.forUser.getPrincipalImpl();
        if (principal == null || !principal.isExternal())
        {
            return;
        }
        
        final ProfilePictureProperty picProp = principal.getCustomProfilePictureIfPresent();
        // Objects.equals also treats a null file name on both sides as a match.
        if (picProp == null || !Objects.equals(pictureFileName, picProp.getFileName()))
        {
            return;
        }
        
        principal.removeExternalProfilePicture();
    }
    
    protected User_ getInitUser()
    {
        // Server-defaults mode ignores any userid in the URL.
        if (isForServerDefault())
        {
            return null;
        }
        // A missing userid falls back to -101, which is passed to createUser as is; if that user
        // is not valid the view throws a not-found message.
        final int userId = SimpleProperties.loadInt(context.getUrl(), KEY_USERID, -101);
        final User_ user = (User_)context.getSdkFactory().createUser(userId);
        if (user.isValid())
        {
            return user;
        }
        throw new GenericNotFoundMessageException(i18n.core("userdetails_no_user_specified_message"));
    }
    
    protected EntityProfilePictureManager<? extends User_> getUserProfilePictureManager()
    {
        // Defaults are stored through the visitor user's picture manager.
        if (forUser == null)
        {
            return Engine.atoms.getVisitorUser().getProfilePictureManager();
        }
        else
        {
            return forUser.getProfilePictureManager();
        }
    }

    /**
     * Every failure ends as a user-facing message rather than an exception.
     */
    private final void syncExtProfilePicture()
    {
        if (forUser == null) 
        {
            addErrorMessage(i18n.core("usetup_message_no_user"));
            return;
        }

        final Principal_ principal = (Principal_) forUser.getPrincipalImpl();
        if (principal == null)
        {
            addErrorMessage(i18n.core("error_message_failed_user_principal_resolution", new String[]{forUser.getName() + " (" + forUser.getId() + ")"}));
            return;
        }

        final boolean hasExtProfilePicture;
        try
        {
            // Refreshes the external picture first, then checks whether a valid custom picture
            // resulted.
            principal.refreshExternalProfilePicture();
            final ProfilePictureProperty customProp = principal.getCustomProfilePictureIfPresent();
            hasExtProfilePicture = customProp != null && customProp.isValid(); 
            
            if (!hasExtProfilePicture)
            {
                // Non-admins working on their own account get a message different from admins or
                // people editing another user.
                if (isNonServerAdminSelf())
                {
                    addErrorMessage(i18n.core("error_message_ext_profile_picture_download_no_picture_nonadmin", new String[]{principal.getName()}));
                }
                else
                {
                    addErrorMessage(i18n.core("error_message_ext_profile_picture_download_no_picture_admin_other", new String[]{principal.getName()}));
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // The same non-admin-self split applies, but only admins and users editing others see
            // the exception text.
            Debug.logError(e, "Failed to download external user profile image");
            if (isNonServerAdminSelf())
            {
                addErrorMessage(i18n.core("error_message_ext_profile_picture_download_failed_nonadmin"));
            }
            else
            {
                addErrorMessage(i18n.core("error_message_ext_profile_picture_download_failed_admin") + " " + e.getMessage());
            }
            return;   
        }
        
        // The refreshed picture is added and made current only when the refresh produced a valid
        // one.
        if (hasExtProfilePicture)
        {
            try
            {
                PrincipalUtil.addAndSetProfilePictureForAssociatedUser(forUser);
            }
            catch (IOException e)
            {
                Debug.logWarning(Debug.extidentity, e, "Failed to add+set just refreshed profile picture for " + 
                                    forUser + " from external principal");
                addErrorMessage(e.getMessage());
            }
        }
    } 

    /**
     * Read from the view assembly's configuration, not the URL, so a request cannot switch modes.
     */
    private final boolean isForServerDefault()
    {
        return SimpleProperties.loadBoolean(context.getViewAssembly().getConfiguration(), PROP_SERVER_DEFAULTS, false);
    }
    
    /**
     * True only when editing one's own account without server-admin rights; in server-defaults
     * mode it is false.
     */
    private final boolean isNonServerAdminSelf()
    {
        if (this.forUser == null || !(this.context.getUser().equals(this.forUser)))
        {
            return false;
        }
        if (this.context.getSecurityManager().checkServerAdminQ())
        {
            return false;
        }
        return true;
    }
}
