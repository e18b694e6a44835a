package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetPutPropStore;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropLocator2;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.UserManager;
import core.traction.sdk.mail.MailMessage;
import core.traction.sdk.util.UserLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tsi.admin.ServerAdmin;
import tsi.sdk.view.Captcha;

/**
 * This is a container for the create profile form that
 * lets users sign-up.
 */
public class UserProfileCreate extends MapContainer {

    /** Form field from which action to take is learned. */
    public static final String FM_ACTION = "createprofile_action";

    /** Form field from which associated CAPTCHA ID is learned. */
    public static final String FM_CAPTCHA_ID = "captcha_id";

    /** Form field from which entered CAPTCHA text is learned. */
    public static final String FM_CAPTCHA_TEXT = "captcha_text";
    
    /** Form field indicating agreement with terms of use. */
    public static final String FM_TERMS_AGREE = "agree";
    
    /** 
     * Default form action, for a new profile form.
     */
    public static final String ACTION_NEW = "new";
    
    /** 
     * Form action to create new user profile, validate agreement and 
     * CAPTCHA, and send email confirmation to email address.
     */
    public static final String ACTION_CREATE = "create";
    
    /** 
     * Form action to redo an existing temporary user profile.
     */
    public static final String ACTION_REDO = "redo";
    
    /** 
     * These setting names require extra or special validation
     * or are not meant to be processed when iterating through the settings
     * in this container.
     */
    public static final List<String> SPECIAL_SETTING_NAMES;
    static {
        SPECIAL_SETTING_NAMES = Collections.unmodifiableList(
                Arrays.asList("username", "password", "password_encrypted",
                        // This setting determines if someone is 
                        // automatically subscribed to the digest on join.
                        "serverdigestson_initial"));
    }
    
    /**
     * PropStore2 property name under which the SDL template to create the
     * message for the new user profile email confirmation is stored.
     * The template designated will be evaluated with these variables:
     *  - key = the randomly-generated key the user can use to redeem
     *  - username = the username of the new user
     *  - password = the plain-text password.
     */
    public static final String EMAIL_MESSAGE_TEMPLATE_PROP_NAME = "messagesdl";
    
    /** 
     * SDL template block name for message text.
     */
    public static final String EMAIL_MESSAGE_TEXTONLY_BLOCK_NAME = "text";
    
    /** 
     * SDL template block name for html message text.
     */    
    public static final String EMAIL_MESSAGE_HTML_BLOCK_NAME = "html";
    
    /**
     * Name of SDL template that is normally used for the body of the 
     * new user profile email confirmation.
     */
    public static final String DEFAULT_EMAIL_MESSAGE_TEMPLATE = "com.bralatix.sdl.misc.newusermail";

    
    /**
     * Default sender address for confirmation emails.
     */
    public static final String DEFAULT_EMAIL_MESSAGE_SENDER = "no-reply@vendor.example";
    
    /**
     * Setting configuration property marking a field as required.
     */
    public static final String PROP_NAME_REGISTRATION_REQUIRED = "required";
    
    public static final String ORG_TYPE_HOME = "home";
    public static final String ORG_TYPE_BUSINESS = "business";
    
    // Store the following constants to quickly output as context variables
    // in the Scope.
    public static final String VAR_KEY = "key";
    public static final String VAR_USERNAME = "username";
    public static final String VAR_PASSWORD = "password";
    public static final String VAR_ACTION = "action";
    public static final String VAR_ERRORS = "errors";
    public static final String VAR_SETTINGERRORS = "settingerrors";
    public static final String VAR_SUCCESS = "success";
    public static final String VAR_EMAIL = "email";

    /** 
     * Property store containing profile being created or recreated. 
     */
    protected PropStore2 store = null;
    
    /**
     * Properties that hold the new profile in a new user profile property store.
     */
    protected java.util.Properties profileProps = null;
    
    /**
     * Property store containing the profile properties used to save to the 
     * temporary new user profile.
     */
    protected PropStore2 profile = null;
    
    /**
     * Form action indicated in form data.
     */
    protected String action = null;
    
    /**
     * Full form data submitted.
     */
    protected CTractionUrl formdata = null;
    
    /**
     * HTML message(s) describing errors that caused failure to create user.
     */
    protected String errors = "";
    
    
    /**
     * Mapping of profile property names to error messages, extracted from form data.
     */
    protected java.util.Map<String,String> settingname2error = new HashMap<String,String>();
    
    /**
     * Username of new user.
     */
    protected String username = null;
    
    /**
     * Password for the new user.
     */
    protected String password = null;
    
    /**
     * Email address for the new user.
     */
    protected String email = null;
    
    /**
     * Key used to store and retrieve temporary user profile until confirmed.
     */
    protected String tempUserProfileKey;
    
    /**
     * Temporary user profile in which new user entered self-registration information
     * that will only be saved to real user account if user opts to confirm.
     */
    protected UserManager.TemporaryUserProfile tempUserProfile;
    
    /**
     * Contains text-only message for confirmation email.
     */
    protected String textMessage = null;
    
    /**
     * Contains HTML content for confirmation email.
     */
    protected String htmlMessage = null;
    
    /**
     * Contains combined text-only and HTML message for confirmation email. 
     */
    protected Message message = null;
    
    /**
     * This <code>UserProfileCreate</code> object is actually being asked
     * to create (or recreate) the user profile.
     */
    protected boolean creating = false;

    /**
     * True when an existing temporary user profile was loaded for redo.
     */
    protected boolean readyToRedo = false;

    /** Characters used to build temporary user profile keys. */
    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    
    /**
     * Initializes this container and sets up the profile store.
     *
     * @param ctx      Context for which this setup request was made.
     * @param config   Container configuration.
     * @param jeid     Name of this container.
     */
    @Override
    public void init(Context ctx, ReadOnlyPropStore config, String jeid) {
        super.init(ctx, config, jeid);
        formdata = ctx.getUrl();
        action = SimpleProperties.loadString(formdata, FM_ACTION, ACTION_NEW);
        setupUserCreation();
    }
    
    
    /**
     * Examines form data to determine if we are redoing an existing, unconfirmed
     * temporary user profile, or creating a new one.
     */
    protected void setupUserCreation() {
        MapPropertyStore defProfile = new MapPropertyStore("New User Default Profile", new HashMap<String,Object>());
        
        readyToRedo = false;
        if (ACTION_REDO.equals(action)) {
            store = loadTemporaryProfile();
            readyToRedo = store != null;
        }
                
        if (!readyToRedo) {
            store = new MapPropertyStore("New User Profile", new HashMap<String,Object>());
        }
        
        // Default for "subscribe new user to digest" is looked up from the server settings;
        // it is not stored as a user profile property.
        SimpleProperties.saveBoolean(defProfile, "serverdigestson_initial",
                SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_subscribe_digest", true));
        
        store = new PropLocator2(store, defProfile);
                
        // When redoing the profile, wrap the store so that values put into it are kept separately.
        if (readyToRedo) {
            store = new GetPutPropStore(store, null);
        }
    }
    
    
    /**
     * Adds template-variables to the Scope so that our SDL template can change 
     * the appearance based on success or failure and display the proper settings.
     */
    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        
        scope.setVariable(VAR_ACTION, this.action);
        
        if (!"".equals(errors))  scope.setVariable(VAR_ERRORS, errors);              
        scope.setVariable(VAR_SETTINGERRORS, settingname2error); // setting name to error mapping    
        scope.setVariable(VAR_SUCCESS, creating && success()); // success if no error(s) reported

        // On failure, make sure the error map always has a password entry.
        if (!success() && !settingname2error.containsKey(VAR_PASSWORD)) {
            settingname2error.put(VAR_PASSWORD, "");
        }
        
        scope.setVariable(VAR_EMAIL,email);
    }
    
    
    /**
     * This method returns the internal store of properties collected
     * for the new user profile.
     */
    @Override
    public PropStore2 getPropertyStore() throws AuthenticationException {
        // Clear the encrypted password unless everything validated.
        if (!success()) {
            store.putProperty("password_encrypted", null);
        }
        return store;
    }
    
    
    /**
     * This method is called when changes to the settings
     * are submitted.  It will create a temporary user profile and
     * send email for verification.
     *
     * We gather all the data the user has entered and store it
     * temporarily.
     */
    @Override
    public void notifyApplyChanges(ReadOnlyPropStore values) {
        if (ACTION_CREATE.equals(action)) {
            createNewUserTemporaryProfile(values);
        } else if (readyToRedo && ACTION_REDO.equals(action)) {
            redoTemporaryProfile();
        }
    }
    
    
    /**
     * Returns true if no errors have been recorded.
     */
    protected final boolean success() {
        return errors.equals("") && settingname2error.isEmpty(); 
    }
    
    /**
     * Returns the name of the template to use for the confirmation email.
     * Uses the server setting if set, otherwise the view assembly
     * configuration, otherwise the default confirmation email message
     * template name.
     */
    protected String getEmailMessageTemplate() {
        return SimpleProperties.loadString(
                // Check server setting first.
                context.getServer().getSettings(),
                "selfreg_email_sdl",
                // Then the view assembly configuration.
                SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), 
                        EMAIL_MESSAGE_TEMPLATE_PROP_NAME, 
                        // Use the built-in default.
                        DEFAULT_EMAIL_MESSAGE_TEMPLATE));
    }
    
    /**
     * Add error name text to string of errors.
     */
    protected void addError(String errorMessage, String settingName) {
        if (settingName != null) {
            settingname2error.put(settingName, errorMessage);
            if (errors.equals("")) {
                errors = "<b>" + i18n.core("newprofile_errors_message") + "</b>";
            }
        } else {
            if (errors.equals(""))
                errors = "<b>" + i18n.core("newprofile_errors_message") + "</b><br>";
            else
                errors+="<br>";
            errors += errorMessage;
        }
    }

    protected void createNewUserTemporaryProfile(ReadOnlyPropStore values) {
        creating = true;
        
        loadBasicInfo(values);
        loadProfile(values);
        verifyCaptcha();
        verifyAgreement();
        
        if (success()) {
            saveTemporaryProfile();
        }
        
        if (success()) {
            setupMessage();
        }
        
        if (success()) {
            sendMessage();
        }
        
        // Get rid of the last temp user profile we were editing.
        String lastTempUserProfileKey = SimpleProperties.loadString(context.getUrl(), "key", null);
        if (success() && lastTempUserProfileKey != null) {
            UserManager.TemporaryUserProfile lastTempUserProfile = 
                Engine.admin.getUserManager().getTemporaryUserProfile(lastTempUserProfileKey);
            if (lastTempUserProfile != null) {
                lastTempUserProfile.delete();
            }
        }
    }
    
    protected void redoTemporaryProfile() {
        // Bring props currently in temporary store over read-only.
        ReadOnlyPropStore values = new ReadOnlyPropStore(loadTemporaryProfile());
        loadBasicInfo(values);
        loadProfile(values);
    }
    
    /**
     * @return a PropStore2 from a temporary user profile if the current form data 
     * contains a valid <code>key</code> url parameter, or null if no profile exists for the key.
     */
    protected PropStore2 loadTemporaryProfile() {
        tempUserProfileKey = SimpleProperties.loadString(context.getUrl(), "key", null);
        if (tempUserProfileKey == null) {
            throw new TractionRuntimeException("There was no temporary user profile key referring to a profile to be read.");
        }
        tempUserProfile = Engine.admin.getUserManager().getTemporaryUserProfile(tempUserProfileKey);
        if (tempUserProfile == null) {
            return null;
        }
        return tempUserProfile.getPropertyStore();
    }
    
    /** 
     * Extract and store basic username & password info so that it is
     * available sooner and in different scopes if need be.
     */
    protected void loadBasicInfo(ReadOnlyPropStore values) {
        profileProps = new java.util.Properties(); // key-object pairs
        profile = new MapPropertyStore("New User Profile", profileProps);
        
        MapPropertyStore defProfile = new MapPropertyStore("New User Default Profile", new HashMap<String,Object>());
        SimpleProperties.saveBoolean(defProfile, "serverdigestson_initial",
                SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_subscribe_digest", true));
        profile = new PropLocator2(profile, defProfile);
        
        username = SimpleProperties.loadString( values, VAR_USERNAME, null );    
        password = SimpleProperties.loadLicenseEncrypted( values, VAR_PASSWORD, null);
        
        if (username == null) {
            addError("No username in the new profile form data; there's something wrong with this form.", VAR_USERNAME);
        } else if (username.trim().equals("")) {
            addError(i18n.core("newprofile_error_message_no_username"), VAR_USERNAME);
        } else if (Engine.admin.getUserManager().userExists(username)) {
            if (ACTION_REDO.equals(action)) {
                addError(i18n.core("newprofile_error_message_unavailable_username_redo", new String[]{username}), VAR_USERNAME);
            } else {
                addError(i18n.core("newprofile_error_message_unavailable_username", new String[]{username}), VAR_USERNAME);
            }
        } else {
            // Save username directly to store.
            SimpleProperties.saveString(profile, VAR_USERNAME, username);
        }
        
        if (password == null) {
            addError("No password in the new profile form data; there's something wrong with this form.", VAR_PASSWORD);
        } else if (password.trim().equals("")) {
            addError(i18n.core("newprofile_error_message_no_password"), VAR_PASSWORD);
        } else {
            SimpleProperties.saveLicenseEncrypted(profile, VAR_PASSWORD, password);
        }        
    }

    
    /**
     * Validate and transfer the new user profile values from the settings property
     * store to this container's profile property store.
     */
    protected void loadProfile(ReadOnlyPropStore values) {
        // Copy values from form to new profile.
        for (Setting setting : getSettings())
        {
            String settingName = setting.getName();
            if (!SPECIAL_SETTING_NAMES.contains(settingName)) {
                String val = SimpleProperties.loadString( values, settingName, null );              
                if ( SimpleProperties.loadBoolean(setting.getConfiguration(),PROP_NAME_REGISTRATION_REQUIRED,false) && (val == null || val.trim().equals("")))
                {
                    addError (i18n.core("newprofile_error_message_blank_field", new String[]{setting.getDisplayName()}),settingName);
                }
                else
                {
                    if ("email".equals(settingName)) {
                        email = val;
                        if (!UserLookup.emailAddressIsAvailable(email)) {
                            addError(i18n.core("newprofile_error_message_emails_already_in_use"), settingName);
                        }
                    } else if ("profile_jobtitle".equals(settingName) || "profile_org_name".equals(settingName)) {
                        if (!ORG_TYPE_HOME.equals(SimpleProperties.loadString(values,"profile_org_type", ORG_TYPE_BUSINESS))) {
                            if (val == null || val.trim().equals("")) {
                                addError (i18n.core("newprofile_error_message_org_type_not_home_blank_field", new String[]{setting.getDisplayName()}),settingName);
                            } 
                        }
                    }
                    SimpleProperties.saveString( profile, settingName, val );
                }
            }
        }
        
        SimpleProperties.saveBoolean(profile, "serverdigestson_initial",
                SimpleProperties.loadBoolean(values, "serverdigestson_initial",
                        SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_subscribe_digest", true)));      
    }
    
    
    /**
     * If CAPTCHA are required (per server settings), verifies the image text
     * entered by the user against the CAPTCHA text for today's date.
     */
    protected void verifyCaptcha() {
        if (SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_require_captcha", true)) {       
            String captcha_id = SimpleProperties.loadString(formdata, FM_CAPTCHA_ID, null);    
            String captcha_text = SimpleProperties.loadString(formdata, FM_CAPTCHA_TEXT, null);
            
            if (captcha_id == null || captcha_text == null) {
                addError( i18n.core("newprofile_error_message_unmatched_captcha_text"), FM_CAPTCHA_TEXT);
            } else {
                String match_text = Captcha.getCaptchaText(captcha_id,context.getTodaysDate().getTime());
                if ( match_text == null || !match_text.equals(captcha_text) )
                {
                    addError(i18n.core("newprofile_error_message_unmatched_captcha_text"), FM_CAPTCHA_TEXT);     
                }
            }
        }
    }
    
    
    /**
     * Confirms the user agreed to the terms of use.
     */
    protected void verifyAgreement() {
        if ( !SimpleProperties.loadBoolean( formdata, FM_TERMS_AGREE, false ))
        {
            addError (i18n.core("newprofile_error_message_terms"), FM_TERMS_AGREE);
        }
    }
    
    /**
     * Returns randomly generated key for temporary user profile redemption.
     * Keys are used to retrieve temporary user profiles and are used in the 
     * confirmation URL.
     */
    public static final String getTemporaryUserProfileKey() {
        SecureRandom rand = new SecureRandom();
        byte[] data = new byte[32];
        rand.nextBytes(data);
        String key = "";
        for (byte b: data) {
            key += KEY_CHARS.charAt(Math.abs(b) % KEY_CHARS.length());
        }
        return key;
    }
    
    
    /**
     * Temporarily save the new user data for confirmation.
     */
    protected void saveTemporaryProfile() {
        tempUserProfileKey = getTemporaryUserProfileKey();
        tempUserProfile = Engine.admin.getUserManager().createNewTemporaryUserProfile(tempUserProfileKey, profile);
        if (!tempUserProfile.save()) {
            addError("Unable to initialize temporary user profile.", null);
        }
    }
    
    /** 
     * Assemble the email message body for a new user email confirmation.
     */
    protected void setupMessage() {
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate(getEmailMessageTemplate());
        if (template == null) {
            throw new ConfigurationException("Couldn't find SDL template to create new profile confirmation email mail message body.");    
        }
        
        textMessage = evalEmailConfirmationMessageBlock(sdl, template, EMAIL_MESSAGE_TEXTONLY_BLOCK_NAME);
        htmlMessage = evalEmailConfirmationMessageBlock(sdl, template, EMAIL_MESSAGE_HTML_BLOCK_NAME);
        
        if (textMessage == null && htmlMessage == null) {
            throw new ConfigurationException("Unable to create new profile confirmation email message body.");
        }
    }
    
    /**
     * Evaluates a given block of the SDL template for email confirmation.
     * @param sdl SDL factory
     * @param template compiled SDL template object
     * @param blockName name of SDL template block to evaluate
     * @return a newly-converted string with the rendered block or null if block missing
     */
    protected String evalEmailConfirmationMessageBlock(SdlFactory sdl, CompiledTemplate template, String blockName) {
        Tag block = template.getBlock(sdl, blockName);
        if (block != null) {
            try {
                Scope messageScope = sdl.createScope(template, context, block);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                TractionOutputStream out = context.getSdkFactory().createOutputStream(output);

                messageScope.setVariable("key", tempUserProfileKey);
                messageScope.setVariable("username", username);
                messageScope.setVariable("password", password);
            
                block.eval(messageScope, out);
                out.flush();
                return output.toString(Encoding.getInternalEncoding());
            } catch (IOException ioe) {
                ioe.printStackTrace(Debug.log);
            }   
        }
        return null;
    }
    
    
    /**
     * Send new user profile confirmation email to the email address.
     */
    protected void sendMessage() {
        try {
            
            message = MailMessage.createWithDefaultSmtpSettings();
            message.addRecipient(email, 1);
            
            String sender = ServerAdmin.getServerDataInterpreter().getDigestSender();
            if (sender == null) {
                sender = "";
            }
            
            // A bad sender address points to a server email configuration issue.
            try {
                sender = MailUtil.encodeFriendlyNameInAddress(sender);
                message.addFrom(sender);
            } catch (AddressException fae) {
                Debug.log.println("You have not configured a valid Outgoing Email \"From\" Address Server Setup | Email | Digest tab.");
                fae.printStackTrace(Debug.mail);
                addError(i18n.core("newprofile_error_message_email_error"),null);
                return;
            }
                  
            message.setSubject(SimpleProperties.loadString(context.getServer().getSettings(), 
                "selfreg_email_confirmation_subject", i18n.core("setting_server_selfreg_email_confirmation_subject_default")));
            
            if (textMessage != null) {
                message.setBodyText(textMessage);
            }
            if (htmlMessage != null) {
                message.setBodyHtml(htmlMessage);
            }
            message.send();
        } catch (AddressException ae) {
            ae.printStackTrace(Debug.log);
            addError(i18n.core("newprofile_error_message_email_invalid"),VAR_EMAIL);
        } catch (MessagingException me) {
            me.printStackTrace(Debug.log);
            addError(i18n.core("newprofile_error_message_email_error"),null);
        }
    }

}
