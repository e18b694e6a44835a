package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Base class for user-selector tags &lt;select:user-****&gt;
 * <p>
 *
 */
public abstract class SelectUser extends Tag {
		
    public static final String ATTR_NAME = "name";
    
    /**
     * Which user property to use as the value of the option elements.
     */
    public static final String ATTR_VALUE = "value"; // valid values: "id" = the user id; otherwise the user name
    		
    /**
     * Indicates what text to use for this item in the option text for the user --
     * represents a simple display name or a concatenation string.  See {@link com.bralatix.sdk.User#getDisplayName()}.
     * 
     */
    public static final String ATTR_TEXT_STYLE = "textstyle";
    
    /**
     * If ATTR_TEXT_STYLE is set to CUSTOM, this attribute is used to generate the formatted user
     * option string.  The value of this is a String that follows the conventions of 
     * {@code java.text.MessageFormat} which is passed the following array of objects:
     * <ul>
     *  <li> 0: the User's login name (e.g. "jdoe")
     *  <li> 1: the User's display name (e.g. "Jane Doe")
     *  <li> 2: the User's database ID (e.g. "12345")
     * </ul>
     * 
     * For example, to obtain a string containing both a user's display name and user name, the
     * custom format might be "{1} ({0})".   Curly braces are not recommended to be used at other
     * parts of this string. 
     */
    public static final String ATTR_CUSTOM_TEXT_FORMAT = "customtextformat";
    
    /**
     * The user that is selected, given as a String passed to the user factory.
     * 
     * The matching option is the one whose user equals this user.
     */
    public static final String ATTR_SELECTED = "selected";    
    
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    /**
     * Boolean indicating whether a blank option is included at the top of the selector. A blank option has a value of "" if
     * the option is indicated as in ATTR_VALUE as "name" and -1 if the option is indicated in the same 
     * attribute as "id".
     */
    public static final String ATTR_BLANK = "blank";
    
    /**
     * This parameter specifies how to sort the list of users. The current list of
     * available options are those listed in the constants defined in 
     * {@link com.bralatix.sdk.UserSet.SortOrder}.
     * 
     * If this parameter is not specified, it is not sorted.
     *  
     */
    public static final String ATTR_SORT = "sort";

    /**
     * Indicates how a user is formatted in the text of the select tag.  
     *
     */
    public static enum DisplayStyle {
    	DisplayName, 
    	UserName,
    	UserId, 
    	UserNameWithFullName, 
    	FullNameWithUserName,
    	DisplayNameWithUserId,
   		Custom
    	;
    	
    	/**
    	 * Matching ignores case, and an unknown or null name gives the default.
    	 */
    	public static final DisplayStyle getByName(String name, DisplayStyle def) {
    		for (DisplayStyle d : DisplayStyle.values())
    			if (d.name().equalsIgnoreCase(name))
    				return d;
    		return def;
    	}

    	/**
    	 * This is a formatter for the text in the select tag.
    	 * 
    	 * @return the formatted name for the user, used for the option text. NOT for the value itself!!.
    	 * May return null.
    	 *
    	 */
    	public final String format(User user) {
    		// Custom falls to the default branch here and yields null;
    		// Custom is handled only by the two-argument format.
    		switch(this){
    		case DisplayName:
    			return user.getDisplayName();
    		case UserName:
    			return user.getName();
    		case UserId:
    			return String.valueOf(user.getId());
    		case UserNameWithFullName:
    			return nameAndFullName(user, true);
    		case FullNameWithUserName:
    			return nameAndFullName(user, false);
    		case DisplayNameWithUserId:
    			return user.getDisplayName() + " (" + user.getId() + ")";
    		default:
    			return null;
    		}
    	}
    	
    	/** Version that supports a custom format. */
    	public final String format(User user, String customFormat) {
    		if(this == Custom)
    			return formatCustom(user, customFormat);
    		else 
    			return format(user);
    	}
    	
    	/**
    	 * Private formatter for full name/user name combinations.
    	 */
        private static final String nameAndFullName(User user, boolean userNameFirst) {
            // With no full name, the bare user name is returned without parentheses.
            String fn = user.getUserPreferences().getFullName();
            if (fn == null || fn.length() == 0)
                return user.getName();
            if (userNameFirst)
                return user.getName() + " (" + fn + ")";
            else 
                return fn + " (" + user.getName() + ")";
        }
    	
        /**
    	 * This is a formatter for the text in the select tag, using a custom format.
    	 * 
    	 * @return the formatted name for the user, used for the option text.  NOT for the value itself!!.
    	 *
    	 */
        public static final String formatCustom(User user, String customFormat) {        	
        	// Arguments are 0 login name, 1 display name and 2 id as a string, so the default
        	// "{1}" shows the display name.
        	return MessageFormat.format(customFormat, user.getName(), user.getDisplayName(), String.valueOf(user.getId()));
        }
    }
  
    public SelectUser(Configuration config) {
        super(config);
    }

    /**
     * The selected user is taken from ATTR_SELECTED. 
     * 
     * This may return null, so do not make assumptions. 
     * 
     */
    protected User getSelectedUser(Scope scope) {
        User ret = null;
        String selected = getAttributeValue(ATTR_SELECTED, scope, null);
        if(selected != null) {
            // A selection naming a user that is not valid is treated as no selection.
            ret = scope.getContext().getSdkFactory().createUser(selected);
            if(!ret.isValid())
                ret = null;
        }
        return ret;
    }

    // See docs on ATTR_TEXT_STYLE and ATTR_CUSTOM_TEXT_FORMAT.
    public void eval(Scope scope, PrintWriter out) throws IOException {
    	String name = getAttributeValue(ATTR_NAME, scope, "user");
        String value = getAttributeValue(ATTR_VALUE, scope, "name");
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        // Only the exact value "id" switches option values to user ids; any other value uses user
        // names.
        boolean value_as_id = "id".equals(value);
        
        HtmlUtil.writeBeginSelect(out, name, attributes);
        UserSet set = scope.getContext().getJournal().getUsers(scope.getContext());
        User curuser = getSelectedUser(scope);
        DisplayStyle textDisplay = DisplayStyle.getByName(getAttributeValue(ATTR_TEXT_STYLE, scope, null), DisplayStyle.DisplayName);
        String customTextFormat = getAttributeValue(ATTR_CUSTOM_TEXT_FORMAT, scope, "{1}");
        
        Debug.sdltag.println("SelectUser using text style ", textDisplay, "(custom format = ", customTextFormat, ")");
        
        // The blank option is written as selected only when no user is selected.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_BLANK, scope, null), false)) 
        	HtmlUtil.writeOption(out, "", (value_as_id) ? "-1" : "", curuser == null);
        // An unknown or missing sort attribute means no sorting.
        for (UserIterator iter = getUserIterator(scope, set, UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope, null),UserSet.SortOrder.NONE)); iter.hasNext(); ) {
            User cur = iter.nextUser();
            HtmlUtil.writeOption(out, textDisplay.format(cur, customTextFormat), getUserOptionValue(cur, value_as_id), cur.equals(curuser));
        }
        HtmlUtil.writeEndSelect(out);
    }

	
	private final String getUserOptionValue(User cur, boolean value_as_id) {
		return (value_as_id) ? String.valueOf(cur.getId()) : cur.getName();
	}

    /**
     * Return the UserIterator appropriate for this type of user selector
     * 
     * @param scope
     * @param allusers
     * @param sort the order in which to return the users
     * @return
     */
    public abstract UserIterator getUserIterator(Scope scope, UserSet allusers, UserSet.SortOrder sort);
		
}
