/*
 * Template editor for user directories, built on AbstractFileTemplateEdit with UserDirectory as
 * the element type and ConfigurableUserDirectory as the default type. It adds a JavaScript
 * variable to the template scope holding the journal's current user directory name. It also puts a
 * show_create_user flag into each element's metadata and lets each directory decide whether it can
 * be tested.
 */
package tsi.sdk.settings.containers;

import com.bralatix.admin.ConfigurableUserDirectory;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JavaScriptUtil;

import java.util.HashMap;

import tsi.admin.ServerAdmin;

public class UserDirectoryEdit
		extends AbstractFileTemplateEdit<UserDirectory>
{
		@Override
		public void modifyScope(Scope scope)
		{
				super.modifyScope(scope);
				SimpleProperties.saveString(scope, "templateedit_javascript",
						getTemplateEditJavascript());
		}

		@Override
		protected void storeTemplateData(UserDirectory element, HashMap<String, Object> metadata)
		{
				super.storeTemplateData(element, metadata);
				// show_create_user is the inverse of the directory's flag that disables user
				// creation during journal setup.
				metadata.put("show_create_user", !element.getDisableCreateUserDuringJournalSetup());
		}

		@Override
		protected boolean isTestable(UserDirectory element)
		{
				return element.supportsTesting();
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
				// The name comes from the journal's userdirectory property, defaulting to an empty
				// string, and is passed through getJavascriptLiteral before being placed inside
				// single quotes.
				String currentUserDirectoryName = SimpleProperties
						.loadString(getJournalProperties(), "userdirectory", "");
				return "var current_userdirectory = '"
						+ JavaScriptUtil.getJavascriptLiteral(currentUserDirectoryName) + "';";
		}

		/**
		 * Returns the journal properties, or null when there is no current journal.
		 */
		private final GetProperty getJournalProperties()
		{
				return ServerAdmin.hasCurrentJournal()
						? ServerAdmin.getJournalInfo().getJournalDataInterpreter()
								.getPropertiesWithDefaults() : null;
		}
}
