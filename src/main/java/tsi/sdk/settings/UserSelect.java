package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import org.apache.commons.lang3.StringUtils;

/**
 * Class with which to build user drop down list.
 */
public class UserSelect extends Select {

	/**
	 * Constant for the "type" property.
	 */
	public static final String PROP_TYPE = "type";

	/**
	 * Constant for the value "all" in the type property.
	 */
	public static final String TYPE_ALL = "all";

	/**
	 * Constant for the value "inactive" in the type property.
	 */
	public static final String TYPE_INACTIVE = "inactive";

	/**
	 * Constant for the value "active" in the type property.
	 */
	public static final String TYPE_ACTIVE = "active";

	/**
	 * Constant for the "sort" property.
	 */
	public static final String PROP_SORT = "sort";

	/**
	 * Constant for the "blank_value" property.
	 */
	public static final String PROP_BLANK_VALUE = "blank_value";

	/**
	 * Constant for the "blank_text" property.
	 */
	public static final String PROP_BLANK_TEXT = "blank_text";



	/**
	 * Constructs an instances with the given configuration.
	 *
	 * @param config
	 * 		The configuration bean for this instance.
	 */
	public UserSelect(Configuration config) {
		super(config);
	}

	
	
	/**
	 * @see com.bralatix.settings.Select#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container) {

		// Get the select editor.
		Select.SingleSelectEditor ret = getSelectEditor(container);
		
		Context context = container.getContext();
		
		// Add in a blank option.
		ret.addOption(getBlankValue(), getBlankText());
		
		// Non-server-admins get only the blank option and themselves, so they cannot pick another
		// user.
		if (!context.getSecurityManager().checkServerAdminQ()) {
			
			// Get the user.
			User u = context.getUser();
		
			// Get the full name of the user.
			String fullname = u.getFullName();
			String username = u.getName();
			
			// Build the display name.
			String displayname;
			
			if (StringUtils.isNotBlank(fullname)) {
				// For example, user "jdoe" with full name "Jane Doe" is shown as "jdoe (Jane
				// Doe)"; a blank full name shows just the user name.
				displayname = username + " (" + fullname + ")";
			} else {
				displayname = username;
			}
	
			// Add the option.
			ret.addOption(username, displayname);			
		} else {
		    // Get the setting for which users to display.
		    String type = SimpleProperties.loadString(this.getConfiguration(), PROP_TYPE, TYPE_ACTIVE);
		    
		    // An unknown or missing sort name falls back to name-alphabetical ascending.
		    UserSet.SortOrder sort = UserSet.SortOrder.getByName(
    	    	SimpleProperties.loadString(this.getConfiguration(), PROP_SORT, null),
    	        UserSet.SortOrder.NAME_ALPHABETICAL_ASCENDING);
		    
			UserIterator iter;
			
			// Any type value other than "all" or "inactive", including a misspelled one, lists
			// active users.
			if (TYPE_ALL.equals(type)) {
				iter = context.getJournal().getUsers().getAll(sort);
			} else if (TYPE_INACTIVE.equals(type)) {
				iter = context.getJournal().getUsers().getInactive(sort);
			} else {				
				iter = context.getJournal().getUsers().getActive(sort);
			}
			
			// iterate through users.
			while (iter.hasNext()) {
				User u = iter.next();
				
				// Get the full name of the user.
				String fullname = u.getFullName();
				String username = u.getName();
				
				// Build the display name.
				String displayname;
				
				if (StringUtils.isNotBlank(fullname)) {
					displayname = username + " (" + fullname + ")";
				} else {
					displayname = username;
				}
	
				// Add the option.
				ret.addOption(username, displayname);
			}
		}

		return ret;
	}



	 /**
	  * Returns the blank value for the drop down.
	  *
	  * @return
	  * 		The blank value for the drop down.
	  */
	protected String getBlankValue() {
		return SimpleProperties.loadString(this.getConfiguration(), PROP_BLANK_VALUE, "");
	}



	/**
	 * Returns the blank text for the drop down list.
	 *
	 * @return
	 * 		The blank text.
	 */
	protected String getBlankText() {
		// The default blank text is the localized "None_Selected" string in parentheses, unless
		// overridden by configuration.
		return SimpleProperties.loadString(this.getConfiguration(), PROP_BLANK_TEXT, "(" + i18n.core("None_Selected") + ")");
	}
}
