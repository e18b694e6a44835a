/*
 * Builds a single-select editor for picking a user by user name. A blank option always comes
 * first. Server admins then get every user of the configured type and sort order, and anyone else
 * gets only themselves. Each option's value is the user name, and its text adds the full name in
 * parentheses when there is one.
 */
package tsi.sdk.settings;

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
 * User selection.
 * Option are NOT localized.
 */
public class UserSelect extends Select
{
	public static final String PROP_TYPE = "type";

	public static final String TYPE_ALL = "all";

	public static final String TYPE_INACTIVE = "inactive";

	public static final String TYPE_ACTIVE = "active";

	public static final String PROP_SORT = "sort";

	public static final String PROP_BLANK_VALUE = "blank_value";

	public static final String PROP_BLANK_TEXT = "blank_text";

	/**
	 * Get editor to use.
	 */
	@SuppressWarnings("deprecation")
	public SettingEditor getEditor(SettingContainer container)
	{
		Select.SingleSelectEditor ret = getSelectEditor(container);

		Context context = container.getContext();

		// Added before either branch so the blank choice heads the list for admins and non-admins
		// alike.
		ret.addOption(getBlankValue(), getBlankText());

		if (context.getSecurityManager().checkServerAdminQ())
		{
			// Any type value other than "all" or "inactive", including a missing one, selects
			// active users.
			String type = SimpleProperties.loadString(this.getConfiguration(), PROP_TYPE, TYPE_ACTIVE);
			// NAME_ALPHABETICAL_ASCENDING is the default passed when no sort property is
			// configured.
			UserSet.SortOrder sort = UserSet.SortOrder.getByName(SimpleProperties.loadString(this.getConfiguration(), PROP_SORT, null),
					UserSet.SortOrder.NAME_ALPHABETICAL_ASCENDING);
			UserIterator iter = TYPE_ALL.equals(type) ? context.getJournal().getUsers(context).getAll(sort) : (TYPE_INACTIVE.equals(type) ? context
					.getJournal().getUsers(context).getInactive(sort) : context.getJournal().getUsers(context).getActive(sort));
			while (iter.hasNext())
			{
				User u = iter.nextUser();
				String fullname = u.getFullName();
				String username = u.getName();
				String displayname;

				// For example, user name "u1" with full name "User One" shows as "u1 (User One)",
				// while a blank or whitespace-only full name shows just "u1".
				if (StringUtils.isNotBlank(fullname))
				{
					displayname = username + " (" + fullname + ")";
				}
				else
				{
					displayname = username;
				}

				ret.addOption(username, displayname);
			}
		}
		else
		{
			// Without server admin rights the only selectable user is the one in the context.
			User u = context.getUser();
			String fullname = u.getFullName();
			String username = u.getName();
			String displayname;

			if (StringUtils.isNotBlank(fullname))
			{
				displayname = username + " (" + fullname + ")";
			}
			else
			{
				displayname = username;
			}
			ret.addOption(username, displayname);
		}
		return ret;
	}

	/**
	 * Get the value to indicate the display is null.
	 */
	protected String getBlankValue()
	{
		return SimpleProperties.loadString(this.getConfiguration(), PROP_BLANK_VALUE, "");
	}

	/**
	 * Get the text to display corresponding to the blank value.
	 */
	protected String getBlankText()
	{
		// The default text is the localized "None_Selected" string wrapped in parentheses.
		return SimpleProperties.loadString(this.getConfiguration(), PROP_BLANK_TEXT, "(" + i18n.core("None_Selected") + ")");
	}
}
