/*
 * Turns a pending self-registration into a real user account and then sends the browser to the
 * login page. generate reads the profile key, and confirmRegistration looks up the matching
 * temporary profile. It then checks the license limit and username availability, builds the new
 * user's settings with setupUserProfile, creates the account and deletes the temporary profile.
 * The instance fields carry the username and first-login flag from confirmRegistration into
 * redirectToLoginForm, so confirmation must run before that redirect is built. Each redirect is
 * followed by ViewCompleteException, so the view writes no page body of its own.
 */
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
import com.bralatix.sdk.view.ViewCompleteException;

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

public final class ConfirmRegistration extends TractionView
{
    //
    // INSTANCE DATA

    private String profileUsername = null;
    /**
     * Set to true only when the temporary profile exists, which makes the login redirect carry a
     * returnto target.
     */
    private boolean firstLogin = false;
    //

    //
    // CONSTANTS

    /** The URL parameter whose value specifies which user profile to use. */
    public static final String FM_CONFIRMREGISTRATION_PROFILE_KEY = "key";
    
    public static final String LOGIN_CHANGELOCALE = "login_changelocale";

    /**
     * The URL of the new-profile form.
     */
    public static final String DEFAULT_NEW_PROFILE_URL = TractionUrlGenerator.getReadOnlyFormAction() + "?type=newprofile";

    /**
     * Upon this user's first successful login, this is the default URL to which the server sends him, in case the server's
     * firstlogin_url property is unset.
     */
    public static final String DEFAULT_FIRSTLOGIN_URL = "/traction";
    
    /**
     * Property name that specifies the e-mail address.
     */
    public static final String INITIAL_EMAIL_ADDRESS = "email";
    
    /** These user properties should not be applied directly to the user's settings file and have special handling. */
    public static final List<String> SPECIAL_SETTING_NAMES = ImmutableList.of("username", "password", "password_encrypted",
                                                                              "email", "longname", "serverdigestson_initial");
    //


    // PROPERTY ACCESS

    public static final List<String> longNameCompositieProfilePropertyNames()
    {
        // The parts are joined in this order when a profile has no long name; for example Dr, Ann,
        // empty and Lee give Dr Ann Lee.
        return ImmutableList.of("profile_salutation", "profile_firstname", "profile_middleinitial", "profile_lastname");
    }
    //


    //
    // DISPLAY METHODS

    /**
     * Confirms the registration, if a profile key is given, then redirects to the login form.
     */
    @Override
    public final void generate()
    throws IOException
    {
        String tempUserProfileKey = SimpleProperties.loadString(context.getUrl(), FM_CONFIRMREGISTRATION_PROFILE_KEY);
        // Without a key no account is created, and the user is sent to the login form with no
        // error.
        String errorMessage = (tempUserProfileKey == null
                               ? null : confirmRegistration(tempUserProfileKey));
        redirectToLoginForm(errorMessage);
    }
    //


    //
    // USER ACTION METHODS

    private final String confirmRegistration(final String tempUserProfileKey)
    throws IOException
    {
        final UserManager.TemporaryUserProfile tempUserProfile = Engine.admin.getUserManager().getTemporaryUserProfile(tempUserProfileKey);
        // A key with no stored profile, such as one deleted after an earlier confirmation, is not
        // an error: null comes back and login proceeds without first-login handling.
        firstLogin = tempUserProfile.exists();
        if(!firstLogin)
        {
            return null;
        }

        final GetProperty profile = tempUserProfile.getProperties();
        // Kept in the field so the login redirect can prefill the username, even when account
        // creation later fails.
        profileUsername = SimpleProperties.loadString(profile, "username", null);
        if(profileUsername == null)
        {
            throw new TractionRuntimeException("The temporary user profile " + tempUserProfileKey + " cannot be used because it is missing the username.");
        }
        
        // The license check comes before the username check and returns a localized message, which
        // the login redirect passes as login_error.
        if(!UserAdmin.licenseAllowsMoreActiveAccounts())
        {
            //
            // Checked here so that we can display a nice error message to the user.
            //
            Debug.log.println("A user attempted to create an account, but was denied because this server has reached its account limit.");
            return i18n.core("confirmregistration_error_message_licensed_accounts_maxed");
        }
        else if(Engine.admin.getUserManager().userExists(profileUsername))
        {
            Debug.log.println("Another user beat this user in their attempt to register the username '" + profileUsername + "'.");
            // This redirect throws ViewCompleteException, so a taken username never reaches
            // account creation, and the user goes back to the registration form with the same key.
            redirectToRegistrationForm();
        }

        // The password is read license-encrypted from the temporary profile and defaults to empty
        // when absent.
        final String profilePassword = SimpleProperties.loadLicenseEncrypted(profile, "password", "");
        try
        {
            createUser(profileUsername, profilePassword, profile);
        }
        catch(Exception e)
        {
            // A creation failure's message becomes the login error, and the temporary profile is
            // left in place, so the same key can be used again.
            return e.getMessage();
        }

        // Deleted only after the user has been created, so a later visit with this key finds no
        // profile and goes straight to login.
        tempUserProfile.delete();
        return null;
    }


    private final void redirectToLoginForm(final String errorMessage)
    throws IOException
    {
        // Works on a copy of the current URL, so its existing parameters carry into the redirect
        // alongside those set below.
        final TractionUrl url = context.getUrl().copy();
        url.setType("login");

        if(errorMessage != null)
        {
            url.setParameter("login_error", errorMessage);
        }

        url.setHandler("auth");
        url.setPage("login");
        if(firstLogin)
        {
            // On a first login the user is returned to the server's firstlogin_url, or to
            // /traction when that property is unset.
            url.setParameter("returnto", SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                                                                     "firstlogin_url", DEFAULT_FIRSTLOGIN_URL));
        }

        if(profileUsername != null)
        {
            url.setParameter("username", profileUsername);
        }

        // Throwing after the redirect stops view processing, so nothing else is written to the
        // response.
        context.getHttpResponse().sendRedirect(url.toString());
        throw new ViewCompleteException();
    }
    
    
    private final void redirectToRegistrationForm()
    throws IOException
    {
        final TractionUrl url = context.getUrl().copy();
        url.setType("newprofile");
        url.setParameter("createprofile_action", "redo");
        url.setParameter("fb_submit", "Apply");
        url.keepParameter(FM_CONFIRMREGISTRATION_PROFILE_KEY);
        context.getHttpResponse().sendRedirect(url.toString());
        throw new ViewCompleteException();
    }


    /**
     * Creates the new user from the temporary profile properties.
     */
    private final void createUser(final String username,
                                  final String password,
                                  final GetProperty profileProps)
    throws AuthenticationException, UserCreationException
    {
        // The settings map backs the property store, so whatever setupUserProfile puts into it is
        // what the new user receives.
        final Map<String,String> settings = new HashMap<>();
        final GetPutProperty profile = new MapPropertyStore("new user properties", settings);
        setupUserProfile(profileProps, settings);

        final User newUser = NewUser_.createForSelfRegistration((Context_)context, username, password, null, profile);
        Debug.logInfo("Successfully created new user " + newUser.getName()+ " (" + newUser.getId() + ") via self-registration feature.");
    }


    private final void setupUserProfile(final GetProperty profileProps, final Map<String,String> settings)
    {
        // longname
        // Either maps directly to property
        String longName = SimpleProperties.loadTrimmedOrNull(profileProps, "longname");
        // When the profile has no usable longname, each composite part is trimmed, empty parts are
        // dropped and the rest are joined with single spaces.
        if(longName == null)
        {
            // Or it is composite
            longName = StringUtil.join(longNameCompositieProfilePropertyNames().stream()
                                              .map(propName -> SimpleProperties.loadTrimmedOrEmpty(profileProps, propName))
                                              .filter(s -> !s.isEmpty()).iterator(), ' ');
        }
        settings.put("longname", longName);

        // emails
        String email = SimpleProperties.loadString(profileProps, "email", SimpleProperties.loadString(profileProps, "emails"));
        
        // email takes precedence over emails; whichever is found is stored under the emails
        // setting, and nothing is stored when neither is set.
        if(email != null)
        {
            settings.put("emails", email);
        }

        // Any other properties that are not specially handled are applied literally by name.
        for(String key: profileProps.getPropertyNames())
        {
            String val = SimpleProperties.loadString(profileProps, key, null);
            // Names in SPECIAL_SETTING_NAMES, such as username and password, are skipped because
            // they are handled separately rather than copied literally.
            if(val != null && !SPECIAL_SETTING_NAMES.contains(key))
            {
                settings.put(key, val);
            }
        }

        final String serverDigestProp = SimpleProperties.loadString(profileProps, "serverdigestson_initial");
        // An explicit serverdigestson_initial value wins; otherwise the server's
        // selfreg_subscribe_digest property decides, and that defaults to true.
        final boolean serverDigestsOn = NativeTypeConversion.stringToBoolean(serverDigestProp,
                                                                             SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                                                                                                          "selfreg_subscribe_digest", true));
        // Stored as the string true or false under the plain serverdigestson name, not under the
        // _initial name it was read from.
        settings.put("serverdigestson", String.valueOf(serverDigestsOn));
    }
    //


    //
    // OVERRIDABLES

    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }
    //
}
