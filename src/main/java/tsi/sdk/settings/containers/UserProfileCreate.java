/*
 * Drives self-registration. The form action read from the URL (new, create or redo, default new)
 * decides what applying changes does. Create validates the username, password, profile settings,
 * captcha and terms, then saves a temporary profile under a random 32-character key, renders a
 * confirmation email from an SDL template and sends it; each stage runs only if no error was
 * recorded so far. Redo reloads a temporary profile by the URL key and validates it again. Errors
 * collect in an HTML summary string and a per-setting map; success means both are empty.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.UserManager;
import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import tsi.CaptchaServlet;
import tsi.admin.ServerAdmin;

public class UserProfileCreate extends MapContainer
{
	public static final String FM_ACTION = "createprofile_action";
	public static final String FM_CAPTCHA_ID = "captcha_id";
	public static final String FM_CAPTCHA_TEXT = "captcha_text";
	public static final String FM_TERMS_AGREE = "agree";

	public static final String ACTION_NEW = "new";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_REDO = "redo";

	/**
	 * loadProfile skips these names: loadBasicInfo reads username and password, and the digest
	 * flag is set at the end of loadProfile.
	 */
	public static final List<String> SPECIAL_SETTING_NAMES = ImmutableList.of("username", "password",
			"password_encrypted", "serverdigestson_initial");

	public static final String EMAIL_MESSAGE_TEMPLATE_PROP_NAME = "messagesdl";
	public static final String EMAIL_MESSAGE_TEXTONLY_BLOCK_NAME = "text";
	public static final String EMAIL_MESSAGE_HTML_BLOCK_NAME = "html";
	public static final String DEFAULT_EMAIL_MESSAGE_TEMPLATE = "com.bralatix.sdl.misc.newusermail";
	public static final String DEFAULT_EMAIL_MESSAGE_SENDER = "no-reply@mailer.example";

	public static final String PROP_NAME_REGISTRATION_REQUIRED = "required";

	public static final String ORG_TYPE_HOME = "home";
	public static final String ORG_TYPE_BUSINESS = "business";

	public static final String VAR_KEY = "key";
	public static final String VAR_USERNAME = "username";
	public static final String VAR_PASSWORD = "password";
	public static final String VAR_ACTION = "action";
	public static final String VAR_ERRORS = "errors";
	public static final String VAR_SETTINGERRORS = "settingerrors";
	public static final String VAR_SUCCESS = "success";
	public static final String VAR_EMAIL = "email";

	/**
	 * Alphabet for temporary profile keys: 62 characters, so a 32-character key has 62^32 possible
	 * values.
	 */
	private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Backs the form display; built in setupUserCreation and made immutable when a redo profile
	 * was loaded.
	 */
	protected PropStore store;

	protected Properties profileProps;

	/**
	 * Assembled from validated input by loadBasicInfo and loadProfile; saveTemporaryProfile
	 * persists this store.
	 */
	protected PropStore profile;

	protected final String action;

	protected final CTractionUrl formdata;

	/**
	 * HTML error summary, empty when there are none; per-setting errors go into settingname2error
	 * and only add the heading here.
	 */
	protected String errors;
	protected Map<String, String> settingname2error = new HashMap<String, String>();

	protected String username;
	protected String password;
	protected String email;
	protected String tempUserProfileKey;
	protected UserManager.TemporaryUserProfile tempUserProfile;
	protected String textMessage;
	protected String htmlMessage;
	protected SmtpMessage message;

	protected boolean creating;
	/**
	 * True only when the action is redo and the URL key resolved to a stored temporary profile.
	 */
	protected boolean readyToRedo;

	public UserProfileCreate(Context i_context, Configuration i_config)
	{
		super(i_context, i_config);
		errors = "";
		formdata = i_context.getUrl();
		action = SimpleProperties.loadString(formdata, FM_ACTION, ACTION_NEW);

		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initialisers.
		setupUserCreation();
	}

	protected void setupUserCreation()
	{
		store = new MapPropertyStore("New User Profile", new HashMap<String, String>());

		readyToRedo = false;

		if (ACTION_REDO.equals(action))
		{
			GetProperty tempProfile = loadTemporaryProfile();
			if (tempProfile != null)
			{
				readyToRedo = true;
				store.putAllProperties(tempProfile);
			}
		}

		// Applied after the loaded values so the digest default fills only what the loaded profile
		// leaves unset.
		store = store.withDefaults(defaultProfile());

		if (readyToRedo)
		{
			// getPropertyStore never writes to the store while readyToRedo is set, which keeps
			// this immutable store untouched.
			store = store.toImmutable();
		}
	}

	@Override
	public void modifyScope(Scope i_scope)
	{
		super.modifyScope(i_scope);
		i_scope.setVariable(VAR_ACTION, action);

		if (!"".equals(errors))
		{
			i_scope.setVariable(VAR_ERRORS, errors);
		}

		i_scope.setVariable(VAR_SETTINGERRORS, settingname2error);
		// True only after a create attempt without errors, so a first display or a redo never
		// reports success.
		i_scope.setVariable(VAR_SUCCESS, creating && success());

		// On failure an empty password entry is ensured, but an existing password error message is
		// kept.
		if (!success() && !settingname2error.containsKey(VAR_PASSWORD))
		{
			settingname2error.put(VAR_PASSWORD, "");
		}

		i_scope.setVariable(VAR_EMAIL, email);

	}

	@Override
	public PropStore getPropertyStore() throws AuthenticationException
	{
		// After a failed attempt the encrypted password is set to null before the store is
		// returned.
		if (!success() && !readyToRedo)
		{
			store.putProperty("password_encrypted", null);
		}

		return store;
	}

	@Override
	public void notifyApplyChanges(GetProperty i_input)
	{
		if (ACTION_CREATE.equals(action))
		{
			createNewUserTemporaryProfile(i_input);
		}
		else if (readyToRedo && ACTION_REDO.equals(action))
		{
			redoTemporaryProfile();
		}
	}

	protected final boolean success()
	{
		return errors.isEmpty() && settingname2error.isEmpty();
	}

	protected String getEmailMessageTemplate()
	{
		// Server setting selfreg_email_sdl wins over the view's messagesdl, which wins over the
		// built-in template name.
		return SimpleProperties.loadString(context.getServer().getSettings(), "selfreg_email_sdl",
				SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), EMAIL_MESSAGE_TEMPLATE_PROP_NAME,
						DEFAULT_EMAIL_MESSAGE_TEMPLATE));
	}

	/**
	 * A setting error goes into the map and only ensures the bold heading exists; a general error
	 * (null setting) is appended after a br. E.g. a setting error, then general errors M and N,
	 * give <b>heading</b><br>M<br>N.
	 */
	protected void addError(String i_error, String o_setting)
	{
		if (o_setting != null)
		{
			settingname2error.put(o_setting, i_error);

			if (errors.isEmpty())
			{
				errors = "<b>" + i18n.core("newprofile_errors_message") + "</b>";
			}
		}
		else
		{
			if (errors.isEmpty())
			{
				errors = "<b>" + i18n.core("newprofile_errors_message") + "</b><br>";
			}
			else
			{
				errors += "<br>";
			}

			errors += i_error;
		}
	}

	protected void createNewUserTemporaryProfile(GetProperty i_input)
	{
		// Set before validation so modifyScope can report success only for a create attempt.
		creating = true;

		loadBasicInfo(i_input);
		loadProfile(i_input);
		verifyCaptcha();
		verifyAgreement();

		// Each stage checks success() again, so a failure at one step stops the rest; e.g. a
		// failed save means no email is rendered or sent.
		if (success())
		{
			saveTemporaryProfile();
		}

		if (success())
		{
			setupMessage();
		}

		if (success())
		{
			sendMessage();
		}

		// Only after every stage succeeded is the earlier temporary profile named by the URL key
		// deleted; the newly saved one stays.
		String lastTempUserProfileKey = SimpleProperties.loadString(context.getUrl(), VAR_KEY, null);
		if (success() && lastTempUserProfileKey != null)
		{
			UserManager.TemporaryUserProfile lastTempUserProfile = Engine.admin.getUserManager()
					.getTemporaryUserProfile(lastTempUserProfileKey);
			if (lastTempUserProfile != null)
			{
				lastTempUserProfile.delete();
			}
		}
	}

	protected void redoTemporaryProfile()
	{
		// The profile is read again and put through the same field validation as create, without
		// captcha, terms, save or email.
		GetProperty i_input = loadTemporaryProfile();

		loadBasicInfo(i_input);
		loadProfile(i_input);
	}

	protected GetProperty loadTemporaryProfile()
	{
		tempUserProfileKey = SimpleProperties.loadString(context.getUrl(), VAR_KEY, null);

		// A redo without a key throws; a key whose profile no longer exists returns null instead.
		if (tempUserProfileKey == null)
		{
			throw new TractionRuntimeException("There was no temporary user profile key referring to a profile to be read.");
		}

		tempUserProfile = Engine.admin.getUserManager().getTemporaryUserProfile(tempUserProfileKey);
		// the key may refer to a profile that no longer exists
		return tempUserProfile == null ? null : tempUserProfile.getProperties();
	}

	protected void loadBasicInfo(GetProperty i_input)
	{
		// Each call starts a fresh profile, so values from an earlier pass are not carried over.
		profileProps = new Properties();
		profile = new MapPropertyStore("New User Profile", profileProps);

		profile = profile.withDefaults(defaultProfile());

		username = SimpleProperties.loadString(i_input, VAR_USERNAME, null);
		password = SimpleProperties.loadLicenseEncrypted(i_input, VAR_PASSWORD, null);

		// Null means the field was missing from the form, blank means the user left it empty; the
		// two get different messages.
		if (username == null)
		{
			addError("No username in the new profile form data; there's something wrong with this form.", VAR_USERNAME);
		}
		else if (StringUtils.isBlank(username))
		{
			addError(i18n.core("newprofile_error_message_no_username"), VAR_USERNAME);
		}
		else if (Engine.admin.getUserManager().userExists(username))
		{
			if (ACTION_REDO.equals(action))
			{
				addError(i18n.core("newprofile_error_message_unavailable_username_redo", new String[]{username}), VAR_USERNAME);
			}
			else
			{
				addError(i18n.core("newprofile_error_message_unavailable_username", new String[]{username}), VAR_USERNAME);
			}
		}
		else
		{
			SimpleProperties.saveString(profile, VAR_USERNAME, username);
		}

		if (password == null)
		{
			addError("No password in the new profile form data; there's something wrong with this form.", VAR_PASSWORD);
		}
		else if (StringUtils.isBlank(password))
		{
			addError(i18n.core("newprofile_error_message_no_password"), VAR_PASSWORD);
		}
		else
		{
			// Saved back with the same license encryption it was read with.
			SimpleProperties.saveLicenseEncrypted(profile, VAR_PASSWORD, password);
		}
	}

	private final GetProperty defaultProfile()
	{
		return SimpleProperties.asGetProperty(ImmutableMap.of("serverdigestson_initial",
				NativeTypeConversion.booleanToString(defaultSubscribeToDigest())));
	}

	private final boolean defaultSubscribeToDigest()
	{
		return SimpleProperties.loadBoolean(context.getServer().getSettings(), "selfreg_subscribe_digest", true);
	}

	protected void loadProfile(GetProperty i_input)
	{
		for (Setting setting : getSettings())
		{
			String settingName = setting.getName();
			if (SPECIAL_SETTING_NAMES.contains(settingName))
			{
				continue;
			}

			String val = SimpleProperties.loadString(i_input, settingName, null);

			// A required setting left blank records an error and is not copied into the profile.
			if (SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_NAME_REGISTRATION_REQUIRED, false)
					&& StringUtils.isBlank(val))
			{
				addError(i18n.core("newprofile_error_message_blank_field", new String[]{setting.getDisplayName()}), settingName);
				continue;
			}

			else if (VAR_EMAIL.equals(settingName))
			{
				// Kept for sending the confirmation even if the address is taken, though that
				// error then blocks the email stages.
				email = val;

				if (!UserLookup.emailAddressIsAvailable(email))
				{
					addError(i18n.core("newprofile_error_message_emails_already_in_use"), settingName);
				}
			}
			else if (("profile_jobtitle".equals(settingName) || "profile_org_name".equals(settingName)))
			{
				// Job title and organisation name are required unless profile_org_type is home; a
				// missing type counts as business, so they are required by default.
				if (!ORG_TYPE_HOME.equals(SimpleProperties.loadString(i_input, "profile_org_type", UserProfileCreate.ORG_TYPE_BUSINESS))
						&& StringUtils.isBlank(val))
				{
					addError(i18n.core("newprofile_error_message_org_type_not_home_blank_field", new String[]{setting.getDisplayName()}),
							settingName);
				}
			}

			SimpleProperties.saveString(profile, settingName, val);
		}

		// Form value first, then the server's selfreg_subscribe_digest, then true.
		SimpleProperties.saveBoolean(profile, "serverdigestson_initial", SimpleProperties
				.loadBoolean(i_input, "serverdigestson_initial",
						SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
								"selfreg_subscribe_digest", true)));
	}

	protected void verifyCaptcha()
	{
		// Captcha is required unless the server setting turns it off; the default is true.
		if (captchaRequired() && !captchaResponseMatches())
		{
			addError(i18n.core("newprofile_error_message_unmatched_captcha_text"), FM_CAPTCHA_TEXT);
		}
	}

	protected boolean captchaRequired()
	{
		return SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_require_captcha",
				true);
	}

	protected boolean captchaResponseMatches()
	{
		String suppliedCaptchaId = SimpleProperties.loadString(formdata, FM_CAPTCHA_ID);
		String suppliedCaptchaText = SimpleProperties.loadString(formdata, FM_CAPTCHA_TEXT);

		// A missing id or text fails without asking the captcha servlet.
		if (suppliedCaptchaId == null || suppliedCaptchaText == null)
		{
			return false;
		}

		String matchText = CaptchaServlet.getText(suppliedCaptchaId);
		// Case-sensitive comparison; a null from getText never equals the non-null supplied text.
		if (suppliedCaptchaText.equals(matchText))
		{

			return true;
		}


		return false;
	}

	protected void verifyAgreement()
	{
		if (!SimpleProperties.loadBoolean(formdata, FM_TERMS_AGREE, false))
		{
			addError(i18n.core("newprofile_error_message_terms"), FM_TERMS_AGREE);
		}
	}

	public static final String getTemporaryUserProfileKey()
	{
		return StringUtil.getRandomSequence(32, KEY_CHARS).toString();

	}

	protected void saveTemporaryProfile()
	{
		tempUserProfileKey = getTemporaryUserProfileKey();

		tempUserProfile = Engine.admin.getUserManager().createNewTemporaryUserProfile(tempUserProfileKey, profile);

		// A failed save becomes a general error, which stops message setup and sending.
		if (!tempUserProfile.save())
		{
			addError("Unable to initialize temporary user profile.", null);
		}
	}

	protected void setupMessage()
	{

		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.getCompiledTemplate(getEmailMessageTemplate());
		// A missing template or both blocks failing to evaluate are thrown as configuration
		// errors, not shown as form errors.
		if (template == null)
		{
			throw new ConfigurationException(
					"Couldn't find SDL template to create new profile confirmation email mail message body.");
		}

		textMessage = evalEmailConfirmationMessageBlock(sdl, template, EMAIL_MESSAGE_TEXTONLY_BLOCK_NAME);
		htmlMessage = evalEmailConfirmationMessageBlock(sdl, template, EMAIL_MESSAGE_HTML_BLOCK_NAME);
		if (textMessage == null && htmlMessage == null)
		{
			throw new ConfigurationException("Unable to create new profile confirmation email message body.");
		}

	}

	protected String evalEmailConfirmationMessageBlock(SdlFactory sdl, CompiledTemplate template, String blockName)
	{
		// A template may define only the text or only the html block; an absent block, or an
		// IOException during evaluation, yields null.
		Tag block = template.getBlock(blockName);
		if (block != null)
		{
			try
			{
				Scope messageScope = sdl.createGlobalScope(template, context, block);
				// The key, the username and the plain password are the variables the template can
				// use.
				messageScope.setVariable(VAR_KEY, tempUserProfileKey);
				messageScope.setVariable(VAR_USERNAME, username);
				messageScope.setVariable(VAR_PASSWORD, password);

				return block.getEvalResult(messageScope);
			}
			catch (IOException e)
			{
				Debug.logError(e, "Failed to evaluate " + block);
				return null;
			}
		}
		return null;
	}

	protected void sendMessage()
	{
		try
		{
			message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
			message.addRecipient(email, Message.SupportedRecipientType.TO);
			message.setSubject(getSubject());
			// A null body part is skipped, so a message may carry text, HTML or both.
			if (textMessage != null)
			{
				message.setBodyText(textMessage);
			}
			if (htmlMessage != null)
			{
				message.setBodyHtml(htmlMessage);
			}

			message.send();
		}
		catch (AddressException e)
		{
			// A bad address is pinned to the email field; other messaging failures become general
			// errors, and either one makes success() false.
			Debug.logWarning(Debug.mail, e, "Bad address?");
			addError(i18n.core("newprofile_error_message_email_invalid"), VAR_EMAIL);
		}
		catch (MessagingException e)
		{
			Debug.logWarning(Debug.mail, e, "Failed to send user profile confirmation message");
			addError(i18n.core("newprofile_error_message_email_error"), null);
		}
	}

	protected String getSubject()
	{
		// The server setting overrides the localised default subject.
		return SimpleProperties.loadString(context.getServer().getSettings(), "selfreg_email_confirmation_subject",
				i18n.core("setting_server_selfreg_email_confirmation_subject_default"));
	}
}
