package tsi.sdk.view;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.admin.UserManager;
import core.traction.sdk.admin.NewUser_;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.sdk.Context_;

/** Confirms a self-registration from the temporary user profile key in the URL,
*  creates the user and redirects to the login form.
*/
public final class ConfirmRegistration
	extends TractionView
{
	public static final String FM_CONFIRMREGISTRATION_PROFILE_KEY = "key";

	public static final String LOGIN_CHANGELOCALE = "login_changelocale";


	public static final String DEFAULT_NEW_PROFILE_URL = TractionUrlGenerator.getReadOnlyFormAction() + "?type=newprofile";


	public static final String INITIAL_EMAIL_ADDRESS = "email";
	
	/**
	 * Profile property names that are not copied directly into the new user's settings.
	 */
	public static final List<String> SPECIAL_SETTING_NAMES = ImmutableList.of
			("username"
			,"password"
			,"password_encrypted"
			,"email"
			,"longname"
			,"serverdigestson_initial"
			);

	private String profileUsername = null;
	private boolean firstLogin = false;
		
	public ConfirmRegistration(ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public final void generate() throws IOException
	{
		String tempUserProfileKey = SimpleProperties.loadString(context.getUrl(), FM_CONFIRMREGISTRATION_PROFILE_KEY);
		// With no key parameter, registration is skipped and the user is sent straight to login
		// with no error.
		String errorMessage = tempUserProfileKey == null ? null : confirmRegistration(tempUserProfileKey);
		redirectToLoginForm(errorMessage); 
	}
	
	
	/**
	 * Confirms the registration and creates the account.
	 * Returns null on success, or a detailed failure message on failure.
	 * Does not handle redirection.
	 */
	private final String confirmRegistration(String tempUserProfileKey) throws IOException
	{
		UserManager.TemporaryUserProfile tempUserProfile = Engine.admin.getUserManager().getTemporaryUserProfile(tempUserProfileKey);
		
		// A missing or already-used profile returns null, and the login page then shows no error
		// and no returnto.
		firstLogin = tempUserProfile.exists();
		if (!firstLogin)
		{
			return null;
		}
	
		GetProperty profile = tempUserProfile.getProperties();
		profileUsername = SimpleProperties.loadString(profile, "username", null);
		if (profileUsername == null)
		{
			throw new TractionRuntimeException("The temporary user profile " + tempUserProfileKey + " cannot be used " +
				"because it is missing the username.");
		}
		
		// The account limit is checked before the username check and before any user is created.
		if (!UserAdmin.licenseAllowsMoreActiveAccounts())
		{
			Debug.log.println("A user attempted to create an account, but was denied because this server has reached "
					+ "its account limit.");
			return i18n.core("confirmregistration_error_message_licensed_accounts_maxed");
		}
		
		if(Engine.admin.getUserManager().userExists(profileUsername))
		{
			/**
			 * The username was taken while this registration was pending,
			 * so return them to the registration page.
			 */
			Debug.log.println("Another user beat this user in their attempt to register the username '" +  profileUsername + "'.");
			// This redirect completes the view; nothing after it may write a response.
			redirectToRegistrationForm();
		}
		
		String profilePassword = SimpleProperties.loadLicenseEncrypted(profile, "password", "");
		
		try
		{
			// Any failure is returned as a login error and the temporary profile is kept.
			createUser(profileUsername, profilePassword, profile);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		// The profile is deleted only after the user is created, so a failed attempt can be
		// retried with the same key.
		tempUserProfile.delete();
		
		return null;
	}

	
	private final void redirectToLoginForm(String errorMessage) throws IOException
	{
		TractionUrl url = context.getUrl().copy();
		url.setType("login");
		if(errorMessage!=null)
		{
			url.setParameter("login_error", errorMessage);
		}
		url.setHandler("auth");
		url.setPage("login");
		
		// returnto is set only when a temporary profile existed, defaulting to /traction.
		if (firstLogin)
		{
			/**
			 * Send them to the configured landing page after logging in.
			 */
			url.setParameter("returnto", SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "firstlogin_url","/traction"));
		}		

		/**
		 * Fill in the username field so the user doesn't have to type it in on the login screen.
		 */
		if (profileUsername != null) {
			url.setParameter("username", profileUsername);
		}
		context.sendRedirectAndCompleteView(url.toString());
	}
	
	private final void redirectToRegistrationForm() throws IOException
	{
		TractionUrl url = context.getUrl().copy();
		
		// Reuses the current URL and its key so the registration form can reload the pending
		// profile.
		url.setType("newprofile"); //TODO where to store this constant?
		url.setParameter("createprofile_action", "redo");
		url.setParameter("fb_submit", "Apply");
		url.keepParameter(FM_CONFIRMREGISTRATION_PROFILE_KEY);
	
		context.sendRedirectAndCompleteView(url.toString());
	}


	/**
	 * @return List<String> of the profile property names joined to build the long name
	 */
	public static final List<String> longNameCompositieProfilePropertyNames()
	{
		return ImmutableList.of(
				"profile_salutation",
				"profile_firstname",
				"profile_middleinitial",
				"profile_lastname");
	}

	/**
	 * Adds the new user with the given username and password and property-backed profile data.
	 */
	private final void createUser(String username, String password, GetProperty profileProps)
		throws AuthenticationException, UserCreationException
	{
		Map<String, String> settings = new HashMap<String, String>();
		GetPutProperty profile = new MapPropertyStore("new user properties", settings);
		setupUserProfile(profileProps, settings);
		
		User newUser = NewUser_.createForSelfRegistration((Context_)context, username, password, null, profile);
		
		/** log the creation */
		Debug.logInfo("Successfully created new user " + newUser.getName() +
			" (" + newUser.getId() + ") via self-registration feature.");
	}
	

	/**
	 * Fills settings from the profile properties.
	 * 
	 * @param profileProps The properties set up on the newprofile form.
	 */
	private final void setupUserProfile(GetProperty profileProps, Map<String, String> settings)
	{
		String longName = SimpleProperties.loadTrimmedOrNull(profileProps, "longname");
		if(longName == null)
		{
			// With no longname, the non-blank name parts are joined with spaces, for example "Dr"
			// and "Smith" give "Dr Smith".
			longName =
				StringUtil.join(longNameCompositieProfilePropertyNames().stream()
					.map(propName -> SimpleProperties.loadTrimmedOrEmpty(profileProps, propName))
					.filter(s -> !s.isEmpty())
					.iterator(), ' ');
		}
		settings.put("longname", longName);
		// email takes precedence over emails; whichever is found is stored as emails.
		String email = SimpleProperties.loadString(profileProps, INITIAL_EMAIL_ADDRESS,SimpleProperties.loadString(profileProps, "emails"));
		if (email!= null)
		{
			settings.put("emails", email);
		}
		
		for(String key : profileProps.getPropertyNames()) {
			String val = SimpleProperties.loadString(profileProps, key, null);
			// Special names are skipped here; longname was set above and would otherwise be
			// overwritten by its raw value.
			if(val != null && !SPECIAL_SETTING_NAMES.contains(key))
			{
				settings.put(key, val);
			}
		}
		
		String serverDigestProp = SimpleProperties.loadString(profileProps, "serverdigestson_initial");
		// An explicit profile choice wins; if it is absent, the server setting applies, defaulting
		// to true.
		boolean serverDigestsOn = NativeTypeConversion.stringToBoolean(serverDigestProp,
			SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
			"selfreg_subscribe_digest", true));
		settings.put("serverdigestson", String.valueOf(serverDigestsOn));
	}

	@Override
	public final int getVolumeIndex()
	{
		return 0;
	}

	
}
