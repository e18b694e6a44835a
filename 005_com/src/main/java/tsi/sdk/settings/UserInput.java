/*
 * A text-input setting whose editor turns a submitted user spec into a user, checks it against the
 * required and require-valid flags, and stores it as an id, a name or a principal encoding.
 * getEditor builds an Editor and calls init, which loads storeValueType and both flags from the
 * setting's configuration; process and modifyScope rely on those fields. process reads the form,
 * resolves the user through UserPropertyUtil.getUser, validates it, then stores either the
 * converted value or the raw typed text. modifyScope reads the stored value back with the same
 * value type to set the scope's current user.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;

/**
 * User input.
 *
 * Supports different store value types (id, name or principal encoding).
 */
public class UserInput
	extends TextInput
{
	public static final String PROP_VALUE_TYPE = "value_type";
	public static final String PROP_REQUIRED = "required";
	public static final String PROP_REQUIRE_VALID = "require_valid";
	/**
	 * Unless configured otherwise, users are stored as their numeric id.
	 */
	public static final String DEFAULT_VALUE_TYPE = UserPropertyUtil.VALUE_TYPE_ID;

	public UserInput()
	{
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		UserInput.Editor ret = new UserInput.Editor();
		ret.init(this);
		return ret;
	}

	public static class Editor
		extends TextArea.Editor
	{
		/**
		 * Expected to be one of the VALUE_TYPE constants, because getValueForStore throws for any
		 * other value.
		 */
		protected String storeValueType;
		protected boolean required;
		protected boolean requireValid;

		public Editor()
		{
		}

		@Override
		public void init(Setting setting)
		{
			super.init(setting);
			storeValueType = SimpleProperties.loadString(setting.getConfiguration(), PROP_VALUE_TYPE,
				DEFAULT_VALUE_TYPE);
			required = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_REQUIRED, false);
			requireValid = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_REQUIRE_VALID, false);
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			// A form with neither key is left alone and reported as processed, so the store keeps
			// its old value.
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
			String newValueRaw = SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER);

			// If either of these are passed in we'll validate a selection.
			if (newValueRaw == null && useDefaultStr == null)
			{
				return true;
			}

			// A true usedefault stores null and skips the user lookup, whatever the user field
			// holds.
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false))
			{
				storeProcessedValue(form, store, null);
				return true;
			}

			// The lookup takes its value type from the form's value_type key, not from
			// storeValueType. With no such key it tries id, then name, then principal.
			User user = UserPropertyUtil.getUser(form);
			if (!validateUserForProcess(user))
			{
				// On failure the untrimmed form text is stored so the entry is not lost, and false
				// reports the error set in mainErrorMessage.
				storeProcessedValue(form, store, SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER, null));
				return false;
			}
			storeProcessedUser(form, store, user);
			return true;
		}

		/**
		 * Called from process to validate the entered user.
		 */
		protected boolean validateUserForProcess(User user)
		{
			// Null means the spec was empty or matched nothing. With required off,
			// storeProcessedUser then stores null and the typed text is dropped.
			if (user == null)
			{
				if (required)
				{
					mainErrorMessage = i18n.core("userinput_error_message_no_user");
					return false;
				}
				return true;
			}

			if (user.isValid())
			{
				return true;
			}

			// An invalid user passes unless requireValid is set, and is then stored as raw text.
			if (!requireValid)
			{
				return true;
			}

			// The message quotes the user converted to the configured store type.
			mainErrorMessage = i18n.core("userinput_error_message_invalid_user",
				new String[]{UserPropertyUtil.getValueForStore(user, storeValueType)});
			return false;
		}

		/**
		 * Called from process to store the resulting user value.
		 */
		protected void storeProcessedUser(GetProperty form, GetPutProperty store, User user)
		{
			if (user == null)
			{
				storeProcessedValue(form, store, null);
			}
			else if (user.isValid())
			{
				storeProcessedValue(form, store, UserPropertyUtil.getValueForStore(user, storeValueType));
			}
			// else, ignore the user since it isn't valid and we aren't required, just store user string.
			else
			{
				// This branch keeps the user's text as typed.
				storeProcessedValue(form, store, SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER, null));
			}
		}

		/**
		 * Called from modifyScope to determine user to pass in scope.
		 */
		protected User getUserForScope(GetProperty store)
		{
			String curValue = getCurrentValue(store);
			if (curValue == null)
			{
				// With no stored value the scope gets the engine's invalid user rather than null.
				return Engine.atoms.getInvalidUser();
			}

			return UserPropertyUtil.getUser(curValue, storeValueType);
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			// When the superclass refuses, the current user is not set.
			if (!super.modifyScope(scope, store))
			{
				return false;
			}

			scope.setCurrentUser(getUserForScope(store));

			return true;
		}

		@Override
		protected String getDisplayForDefaultValue(String defval)
		{
			if (StringUtils.isBlank(defval))
			{
				return i18n.core("None");
			}

			// The default is looked up by id or name. If that gives no valid user, the raw default
			// string is shown.
			User_ defaultUser = Engine.atoms.getUserFromIdOrName(defval);
			if (defaultUser.isValid())
			{
				return defaultUser.getDisplayName();
			}
			return defval;
		}
	}

	public static final class UserPropertyUtil
	{
		public static final String VALUE_TYPE_ID = "id";
		public static final String VALUE_TYPE_NAME = "name";
		public static final String VALUE_TYPE_PRINCIPAL = "principal";
		public static final String KEY_USER = "user";
		public static final String KEY_VALUE_TYPE = UserInput.PROP_VALUE_TYPE;

		public static final User getUser(GetProperty form)
		{
			// A missing user key becomes an empty string, which every lookup turns into null.
			return getUser(SimpleProperties.loadTrimmedOrEmpty(form, KEY_USER),
				SimpleProperties.loadString(form, KEY_VALUE_TYPE));
		}

		public static final User getUser(String userSpec, String valueType)
		{
			if (UserPropertyUtil.VALUE_TYPE_ID.equals(valueType))
			{
				return getUserFromId(userSpec);
			}
			if (UserPropertyUtil.VALUE_TYPE_NAME.equals(valueType))
			{
				return getUserFromName(userSpec);
			}
			if (UserPropertyUtil.VALUE_TYPE_PRINCIPAL.equals(valueType))
			{
				return getUserFromPrincipal(userSpec);
			}

			// Use whatever user matches, don't know what type it is.
			User ret = getUserFromId(userSpec);
			if (ret != null && ret.isValid())
			{
				return ret;
			}
			ret = getUserFromName(userSpec);
			if (ret != null && ret.isValid())
			{
				return ret;
			}
			ret = getUserFromPrincipal(userSpec);
			if (ret != null && ret.isValid())
			{
				return ret;
			}

			// Unlike the typed branches above, which may return an invalid user, this path returns
			// only valid users or null.
			return null;
		}

		public static final User getUserFromId(String idSpec)
		{
			// Integer.MIN_VALUE marks text that is not an int, so empty or non-numeric specs give
			// null.
			int id = NativeTypeConversion.stringToInt(idSpec, Integer.MIN_VALUE);
			if (id == Integer.MIN_VALUE)
			{
				return null;
			}
			return Engine.atoms.getUser(id);
		}

		public static final User getUserFromName(String userName)
		{
			if (StringUtils.isEmpty(userName))
			{
				return null;
			}
			return Engine.atoms.getUser(userName);
		}

		public static final User getUserFromPrincipal(String principalEncoding)
		{
			if (StringUtils.isEmpty(principalEncoding))
			{
				return null;
			}

			// A null result means the encoding gave no principal, and it is treated as no user.
			Principal principal = Principal_.create(null, principalEncoding);
			if (principal == null)
			{
				return null;
			}
			return principal.getTractionUser();
		}

		public static final String getValueForStore(User user, String storeValueType)
		{
			if (UserPropertyUtil.VALUE_TYPE_ID.equals(storeValueType))
			{
				return String.valueOf(user.getId());
			}
			else if (UserPropertyUtil.VALUE_TYPE_NAME.equals(storeValueType))
			{
				return user.getName();
			}
			else if (UserPropertyUtil.VALUE_TYPE_PRINCIPAL.equals(storeValueType))
			{
				// This cast requires the user to be a User_ instance.
				return ((User_)user).getPrincipalImpl().getEncoding();
			}
			// A null or unrecognised type reaches this exception.
			throw new UnsupportedOperationException("No such store value type '" + storeValueType + "'.");
		}
	}
}
