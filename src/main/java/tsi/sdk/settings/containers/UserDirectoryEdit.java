/*
 * Adapts the generic file-template editor to user directories: the lists of all and selectable
 * directories and the folder for generated files come from the user-directory factory. The
 * supertype is UserDirectory and the default implementation is ConfigurableUserDirectory. No
 * custom template folder is given, so that method returns null. Each element's template data gains
 * show_create_user, the negation of its disable-create-user setting, and each directory decides
 * its own testability. When the scope is built, a JavaScript line defining current_userdirectory
 * is added.
 */
package tsi.sdk.settings.containers;

import com.bralatix.admin.ConfigurableUserDirectory;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JavaScriptUtil;

import java.util.HashMap;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.UserDirectoryFactory;

public class UserDirectoryEdit extends AbstractFileTemplateEdit<UserDirectory>
{
	private static final UserDirectoryFactory userDirectories()
	{
		return ConfigurationManager.getUserDirectories();
	}

	public UserDirectoryEdit(Context i_context, Configuration i_configuration)
	{
		super(i_context, i_configuration);
	}

	@Override
	public void modifyScope(Scope i_scope)
	{
		super.modifyScope(i_scope);
		// The superclass fills the scope first, and this key is added on top of whatever it
		// stored.
		SimpleProperties.saveString(i_scope, "templateedit_javascript", getTemplateEditJavascript());
	}

	@Override
	protected List<UserDirectory> getAllConfiguredElements()
	{
		return userDirectories().getAllDirectories();
	}

	@Override
	protected List<UserDirectory> getSelectableConfiguredElements()
	{
		return userDirectories().getSelectableDirectories();
	}

	@Override
	protected String getGeneratedFileDirectoryPath()
	{
		return ConfigurationManager.getUserDirectories().getDirectoryPath();
	}

	@Override
	protected String getCustomTemplateDirectoryPath()
	{
		return null;
	}

	@Override
	protected void storeTemplateData(UserDirectory i_element, HashMap<String, Object> i_data)
	{
		super.storeTemplateData(i_element, i_data);

		i_data.put("show_create_user", !i_element.getDisableCreateUserDuringJournalSetup());
	}

	@Override
	protected boolean isTestable(UserDirectory i_element)
	{
		return i_element.supportsTesting();
	}

	@Override
	protected final Class<UserDirectory> getElementSuperType()
	{
		return UserDirectory.class;
	}

	@Override
	protected final Class<? extends UserDirectory> getElementDefaultType()
	{
		return ConfigurableUserDirectory.class;
	}

	private final String getTemplateEditJavascript()
	{
		// The name passes through the JavaScript literal helper before going between single
		// quotes; a directory named main gives var current_userdirectory = 'main';.
		return "var current_userdirectory = '" + JavaScriptUtil.getJavascriptLiteral(getCurrentUserDirectoryName()) + "';";
	}

	private final String getCurrentUserDirectoryName()
	{
		// Without a current journal there is no directory to ask, so the script line becomes var
		// current_userdirectory = '';.
		if (ServerAdmin.hasCurrentJournal())
		{
			return AuthProvider.getCurrentUserDirectory().getName();
		}
		else
		{
			return "";
		}
	}
}
