package tsi.sdk.view;

import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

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

/**
 * Image manager view that edits the profile pictures of one user, or the server default pictures
 * when the view config sets server_defaults.
 */
public class ProfilePictureManager extends ImageManager {

	/**
	 * The single URL parameter used by this view used only when editing
	 * profile pictures for a specific user.
	 */
	public static final String KEY_USERID = "userid";
	/**
	 * View config flag; when true no user ID is read from the URL and forUser stays null.
	 */
	public static final String PROP_SERVER_DEFAULTS = "server_defaults";
	
	private static final String TRIGGER_SYNC_EXT = "SyncExt";

	/**
	 * The user for whom pictures will be managed, or null when editing the
	 * server defaults.
	 */
	protected final User_ forUser;

	/**
	 * forUser is fixed here, so a missing or invalid userid fails the view at construction rather
	 * than at first use.
	 */
	public ProfilePictureManager(ViewAssembly assembly) {
		super(assembly);
		forUser = getInitUser();
	}

	@Override
	protected AdminType getAdminType() {
		return AdminType.USER;
	}

	@Override
	protected User getTargetUser() {
		return forUser;
	}

	@Override
	protected String getDefaultTitle() {
		return "Profile Picture Manager";
	}

	@Override
	protected String getDefaultSdlTemplate() {
		return "com.bralatix.sdl.admin.profilepictures";
	}

	@Override
	protected void process(String trigger) throws IOException {
		if (TRIGGER_SYNC_EXT.equals(trigger)) {
			// The sync changes stored state, so it requires the browser ID check before running.
			ctx().checkBrowserIdX();

			syncExtProfilePicture();
		} else {
			// all other triggers are handled by the image manager
			super.process(trigger);
		}
	}

	
	@Override
	protected void setImageVariables(Scope scope) {
		try {
			// A failure here is reported but does not stop the list and sync variables below from
			// being set.
			ProfilePictureSelect.setDefaultProfilePictureFilePropsForEdit(scope);
		} catch (IOException e) {
			Debug.logError(e, "Failed to set default profile picture properties for editor");
			addErrorMessage(e.getMessage());
		}
		
		// always add this
		ProfilePictureSelect.setHardCodedDefaultProfilePictureFilePropsForEdit(scope);
			
		try {
			ProfilePictureSelect.setProfilePictureList(scope, forUser);
		} catch (IOException e) {
			Debug.logError(e, "Failed to set profile picture list for editor for " +
					(forUser == null ? "defaults" : forUser));
			addErrorMessage(e.getMessage());
		}
		
		// no external sync for the server defaults or an invalid user
		if (forUser == null || !forUser.isValid()) {
			scope.putBooleanProperty("allowSyncExt", false);
			return;
		}
		
		// From here forUser is known to be non-null and valid.
		scope.putBooleanProperty("allowSyncExt", PrincipalUtil.checkExternalProfilePictureAllowedQ(forUser));

		Principal_ principal = (Principal_)forUser.getPrincipalImpl();
		// Without a principal, the template gets allowSyncExt but no principal variables.
		if (principal == null) return;

		scope.setCurrent(Principal.class, principal);
		
		ProfilePictureProperty picProp = principal.getCustomProfilePictureIfPresent();
		if (picProp != null) {
			scope.setVariable("principalPictureFileName", picProp.getFileName());
			SimpleProperties.saveDate(scope, "principalPictureDate",
					principal.getProfilePictureLastRefreshed());
		}
		
		scope.setVariable("directoryDisplayName",
				AuthProvider.getCurrentUserDirectory().getDisplayName());
		scope.setVariable("extUserName",
				principal.getName());
	}

	@Override
	protected void addImage(TempFile uploadedFile) throws IOException {
		getUserProfilePictureManager().addPicture(uploadedFile);
	}

	@Override
	protected void removeImage(String pictureFileName) throws IOException {
		getUserProfilePictureManager().removePicture(pictureFileName);
		// The user's picture is removed first; the external principal's copy is cleared only when
		// its file name matches the removed one.
		removeExtPrincipalProfilePicture(pictureFileName);
	}

	/**
	 * Removes the external principal's profile picture if it is the picture
	 * being removed.
	 * 
	 * @param pictureFileName the file name of the picture being removed
	 * @throws IOException if modifying the principal failed
	 */
	private final void removeExtPrincipalProfilePicture(String pictureFileName) throws IOException {
		if (forUser == null) return;

		Principal_ principal = (Principal_)forUser.getPrincipalImpl();
		// Only external principals hold a synced picture that needs clearing; server defaults have
		// no principal.
		if (principal == null || !principal.isExternal()) return;

		ProfilePictureProperty picProp = principal.getCustomProfilePictureIfPresent();
		if (picProp != null && Objects.equals(pictureFileName, picProp.getFileName())) {
			principal.removeExternalProfilePicture();
		}
	}

	protected User_ getInitUser() {
		final User_ user;
		
		// With server defaults there is no target user, so every method here must tolerate a null
		// forUser.
		if (isForServerDefault()) {
			// default will be null
			user = null;
		} else {
			// create from user ID
			int userId = SimpleProperties.loadInt(
					context.getUrl(),
					KEY_USERID,
					-101);
			// A URL without userid loads as -101, which is expected to give an invalid user and so
			// the not-found message below.
			user = (User_)context.getSdkFactory().createUser(userId);
			
			if (!user.isValid()) {
				throw new GenericNotFoundMessageException(
						i18n.core("userdetails_no_user_specified_message"));
			}
		}
		
		return user;
	}
	
	/**
	 * Never returns null; the null forUser case falls back to the visitor user's manager.
	 */
	protected EntityProfilePictureManager<? extends User_> getUserProfilePictureManager() {
		if (forUser == null) {
			// server defaults are managed through the visitor user
			return Engine.atoms.getVisitorUser().getProfilePictureManager();
		}
		return forUser.getProfilePictureManager();
	}

	/**
	 * Refreshes the external profile picture of the user's principal and, if
	 * one was found, adds and sets it for the user.
	 */
	private final void syncExtProfilePicture() {
		if (forUser == null) {
			addErrorMessage(i18n.core("usetup_message_no_user"));
			return;
		}
		
		Principal_ principal = (Principal_)forUser.getPrincipalImpl();
		if (principal == null) {
			addErrorMessage(i18n.core("error_message_failed_user_principal_resolution",
					new String[]{forUser.getName() + " (" + forUser.getId() + ")"}));
			return;
		}

		boolean hasExtProfilePicture;
		
		// The refresh and the validity check share one error path, so any failure leaves
		// hasExtProfilePicture false and nothing is installed.
		try {
			principal.refreshExternalProfilePicture();
			
			// check our bindings for a valid picture
			ProfilePictureProperty customProp = principal.getCustomProfilePictureIfPresent();
			hasExtProfilePicture = (customProp != null && customProp.isValid());
			if (!hasExtProfilePicture) {
				// Users editing their own pictures without server admin rights get a different
				// message text than admins or others.
				if (isNonServerAdminSelf()) {
					addErrorMessage(i18n.core("error_message_ext_profile_picture_download_no_picture_nonadmin",
							new String[]{principal.getName()}));
				} else {
					addErrorMessage(i18n.core("error_message_ext_profile_picture_download_no_picture_admin_other",
							new String[]{principal.getName()}));
				}
			}
		} catch (IOException | RuntimeException e) {
			Debug.logError(e, "Failed to download external user profile image");
			
			hasExtProfilePicture = false;
			if (isNonServerAdminSelf()) {
				addErrorMessage(i18n.core("error_message_ext_profile_picture_download_failed_nonadmin"));
			} else {
				// Only the admin message appends the exception text.
				addErrorMessage(i18n.core("error_message_ext_profile_picture_download_failed_admin") +
						" " + e.getMessage());
			}
		}

		if (hasExtProfilePicture) {
			// install to the associated user
			try {
				// Runs only after a refresh produced a valid picture; a failure here is logged and
				// shown but does not undo the refresh.
				PrincipalUtil.addAndSetProfilePictureForAssociatedUser(forUser);
			} catch (IOException e) {
				Debug.logWarning(Debug.extidentity, e,
						"Failed to add+set just refreshed profile picture for " +
						forUser + " from external principal");
				addErrorMessage(e.getMessage());
			}
		}
	}

	private final boolean isForServerDefault() {
		return SimpleProperties.loadBoolean(config, PROP_SERVER_DEFAULTS, false);
	}

	/**
	 * @return true if the current user is not a server admin and is editing
	 *         their own pictures
	 */
	private final boolean isNonServerAdminSelf() {
		// False for server defaults, since forUser is null there.
		return (forUser != null &&
				context.getUser().equals(forUser) &&
				!context.getSecurityManager().checkServerAdminQ());
	}
}
