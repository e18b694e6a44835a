/*
 * Provides a text setting that stores a reference to a user as an id, a name or a principal
 * encoding, chosen per setting by its value_type configuration. UserPropertyUtil turns a typed
 * spec into a User, either by the one requested kind or by trying id, then name, then principal.
 * It also turns a User back into the stored string. The Editor reads its store type and its
 * required and require_valid flags once at construction and checks form input in process. In
 * modifyScope it sets the stored user as the scope's current user, or the invalid-user placeholder
 * when nothing is stored.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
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

public class UserInput extends TextInput
{

	public static final class UserPropertyUtil
	{
		public static final User getUser(GetProperty form)
		{
			return getUser(SimpleProperties.loadTrimmedOrEmpty(form, KEY_USER), SimpleProperties.loadString(form, KEY_VALUE_TYPE));
		}
		/**
		 * An explicit value type does a single lookup and returns whatever it finds, valid or not.
		 * Without one, the first valid match wins: "42" tries id 42, then a user named "42", then
		 * principal "42". Null is returned when none of these is valid.
		 */
		public static final User getUser(String userSpec, String valueType)
		{
			if (VALUE_TYPE_ID.equals(valueType)) return getUserFromId(userSpec);
			if (VALUE_TYPE_NAME.equals(valueType)) return getUserFromName(userSpec);
			if (VALUE_TYPE_PRINCIPAL.equals(valueType)) return getUserFromPrincipal(userSpec);

			User ret = getUserFromId(userSpec);
			if ((ret != null) && ret.isValid()) return ret;
			ret = getUserFromName(userSpec);
			if ((ret != null) && ret.isValid()) return ret;
			ret = getUserFromPrincipal(userSpec);
			if ((ret != null) && ret.isValid()) return ret;

			return null;
		}
		public static final User getUserFromId(String idSpec)
		{
			// Integer.MIN_VALUE marks unparsable input, so "abc" returns null without a lookup;
			// the decimal text of MIN_VALUE itself is treated the same way.
			int id = NativeTypeConversion.stringToInt(idSpec, Integer.MIN_VALUE);
			if (id == Integer.MIN_VALUE) return null;
			return Engine.atoms.getUser(id);
		}
		public static final User getUserFromName(String userName)
		{
			if (StringUtils.isEmpty(userName)) return null;
			return Engine.atoms.getUser(userName);
		}
		public static final User getUserFromPrincipal(String principalEncoding)
		{
			if (StringUtils.isEmpty(principalEncoding)) return null;
			Principal ret = Principal_.create(null, principalEncoding);
			if (ret == null) return null;
			return ret.getTractionUser();
		}
		/**
		 * storeValueType must be one of the three constants, or this throws; the principal form
		 * also requires the user to be a User_.
		 */
		public static final String getValueForStore(User user, String storeValueType)
		{
			if (VALUE_TYPE_ID.equals(storeValueType)) return String.valueOf(user.getId());
			if (VALUE_TYPE_NAME.equals(storeValueType)) return user.getName();
			if (VALUE_TYPE_PRINCIPAL.equals(storeValueType)) return ((User_)user).getPrincipalImpl().getEncoding();
			throw new UnsupportedOperationException("No such store value type '" + storeValueType + "'.");
		}
		public static final String VALUE_TYPE_ID = "id";
		public static final String VALUE_TYPE_NAME = "name";
		public static final String VALUE_TYPE_PRINCIPAL = "principal";

		public static final String KEY_USER = "user";
		public static final String KEY_VALUE_TYPE = "value_type";
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		return new Editor(container, this);
	}

	public static final String PROP_VALUE_TYPE = "value_type";
	public static final String PROP_REQUIRED = "required";
	public static final String PROP_REQUIRE_VALID = "require_valid";

	/**
	 * Settings without a value_type entry store user ids.
	 */
	public static final String DEFAULT_VALUE_TYPE = UserPropertyUtil.VALUE_TYPE_ID;

	public static class Editor extends TextArea.Editor
	{
		protected String storeValueType;
		protected boolean required;
		protected boolean requireValid;

		public Editor(SettingContainer parent, Setting s)
		{
			super(parent, s);
			Configuration config = s.getConfiguration();
			storeValueType =  SimpleProperties.loadString(config, PROP_VALUE_TYPE, DEFAULT_VALUE_TYPE);
			required = SimpleProperties.loadBoolean(config, PROP_REQUIRED, false);
			requireValid = SimpleProperties.loadBoolean(config, PROP_REQUIRE_VALID, false);
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
			String newValueRaw = SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER);

			// When both fields are absent, the form is not submitting this setting.
			if (newValueRaw == null && useDefaultStr == null) return true; // Not being loaded

			// A true usedefault stores null and skips all user lookup and checks.
			if (NativeTypeConversion.stringToBoolean(useDefaultStr, false))
			{
				storeProcessedValue(form, store, null);
				return true;
			}

			User user = UserPropertyUtil.getUser(form);

			if (!validateUserForProcess(user))
			{
				// On a failed check the text as typed is stored, and process reports failure.
				storeProcessedValue(form, store, SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER, null));
				return false;
			}

			storeProcessedUser(form, store, user);
			return true;
		}

		/**
		 * A null user passes unless required is set; an invalid user passes unless requireValid is
		 * set; a valid user always passes.
		 */
		protected boolean validateUserForProcess(User user)
		{
			if (user == null)
			{
				if (required)
				{
					mainErrorMessage = i18n.core("userinput_error_message_no_user");
					return false;
		        }

				return true;
			}

			if (user.isValid()) return true;

			if (!requireValid) return true;

			// The error message shows the invalid user in the configured store format.
			mainErrorMessage = i18n.core("userinput_error_message_invalid_user", new String[] { UserPropertyUtil.getValueForStore(user, storeValueType) });

			return false;
		}

		protected void storeProcessedUser(GetProperty form, GetPutProperty store, User user)
		{
			if (user == null)
			{
				storeProcessedValue(form, store, null);
				return;
			}

			if (user.isValid())
			{
				storeProcessedValue(form, store, UserPropertyUtil.getValueForStore(user, storeValueType));
				return;
			}

			// An invalid user that was accepted is kept as the raw typed text rather than
			// converted, so a typed name stays a name even when the store type is id.
			String specifiedUser = SimpleProperties.loadString(form, UserPropertyUtil.KEY_USER, null);
	    	storeProcessedValue(form, store, specifiedUser);
		}

		/**
		 * Nothing stored gives the invalid-user placeholder; otherwise the value is looked up only
		 * by the configured store type, which can return null.
		 */
		protected User getUserForScope(GetProperty store)
        {
	        String curValue = getCurrentValue(store);
	        if (curValue == null)
	        {
	        	return Engine.atoms.getInvalidUser();
	        }

	        User ret = UserPropertyUtil.getUser(curValue, storeValueType);
	        return ret;
        }

		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			if(!super.modifyScope(scope, store))
	    	{
	    		return false;
	    	}

			scope.setCurrentUser(getUserForScope(store));

			return true;
		}

		@Override
        protected String getDisplayForDefaultValue(String defval)
        {
			// A blank default shows the localized "None"; otherwise it is looked up by id or name,
			// and a valid user shows its display name, while anything else shows the raw default.
			if (StringUtils.isBlank(defval)) return i18n.core("None");
			User_ defaultUser = Engine.atoms.getUserFromIdOrName(defval);
			if (defaultUser.isValid()) return defaultUser.getDisplayName();
			return defval;
        }
	}

	public UserInput(Configuration config)
	{
		super(config);
	}
}
