package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup user selector.
 *
 * <p>
 * Generates an option list which allows the user to pick the user.
 * Lets you pick by user name or user id and format the displayed
 * name in different ways.
 * <p>
 * By default, this returns the user name. 
 *
 */
public abstract class SelectUser extends Tag
    {
    /**
     * Name of the form item that receives the value.
     * The default value is <b>user</b>.
     */
    public static final String ATTR_NAME = "name";

    /**
     * What is returned in the form for this option.
     * Default is <b>name</b>.
     * <table border=1>
     * <tr><td>id<td>return as value the user id
     * <tr><td>name<td>return as value the user name
     * </table>
     */
    public static final String ATTR_VALUE = "value";

    /** How to show the user's name.
     * <table border=1>
     * <tr><td>DisplayName<td>The user's display name.
     * <tr><td>UserName<td>UserName
     * <tr><td>UserId<td>User id
     * <tr><td>UserNameWithFullName<td>UserName (Full Name)
     *      or if no full name, UserName
     * <tr><td>FullNameWithUserName<td>Full Name (UserName)
     *      or if no full name, UserName
     * <tr><td>Custom<td>Formatted with the custom text format.
     * </table>
     * The default is DisplayName.
     */
    public static final String ATTR_TEXT_STYLE = "textstyle";

    /**
     * The format used when the textstyle is Custom; it is ignored otherwise.
     * It is a MessageFormat pattern that is applied to the user name,
     * display name and id. The default is "{1}".
<table border=1 cellspacing=0>
<caption>Custom Text Format</caption>
<tr><th>Variable <th> Value
<tr><td>{0} <td>User Name
<tr><td>{1} <td>Display Name
<tr><td>{2} <td>User Id
</table>
For example, to display the display name and user id you would use
the custom format string "{1} [{2}]".
     */
    public static final String ATTR_CUSTOM_TEXT_FORMAT = "customtextformat";

    /** The selected user, specified as either a user name or an id.
     * If this attribute is not given, no user is selected.
     */
    public static final String ATTR_SELECTED = "selected";

    /**
     * Arbitrary string to be placed inside the select tag.
     */
    public static final String ATTR_ATTRIBUTES = "attributes";

    /** If the blank option is present at the top of the list.
     * The default is "false".
     */
    public static final String ATTR_BLANK = "blank";

    /** Display order. Default is none. The values come from {@link UserSet.SortOrder}. */
    public static final String ATTR_SORT = "sort";

    /**
     * The ways of displaying a user name.
     */
    public static enum DisplayStyle
        {
        /**
         * The user's display name.
         */
        DisplayName,

        /**
         * UserName
         */
        UserName,

        /**
         * User id
         */
        UserId,

        /**
         * UserName (Full Name)  or if no full name, UserName
         */
        UserNameWithFullName,

        /**
         * Full Name (UserName)  or if no full name, UserName
         */
        FullNameWithUserName,

        /**
         * Display name with user id.
         */
        DisplayNameWithUserId,

        /**
         * Use a custom format style. See the MessageFormat class for
         * the details of this kind of formatting.
         * The original user name is argument 0; the display name is argument 1;
         * and the user id is argument 2.
         * Do not place quotes around argument specifiers.
         * For example, to create
         *      Display Name [UserName (UserId)]
         * use the custom format pattern "{1} [{0} ({2})]".
         */
        Custom;

        /**
         * Get a DisplayStyle enumeration from a string name. If there is
         * no match, return the default.
         * @param name Enumeration name including the possibility of null.
         * @param def Default DisplayStyle.
         */
        public final static DisplayStyle getByName(String name, DisplayStyle def)
            {
            // Falls back to def when name is null or matches nothing; matching ignores case, so
            // "username" picks UserName.
            DisplayStyle ret = def;
            for (DisplayStyle v: values())
                {
                if (v.name().equalsIgnoreCase(name))
                    {
                    ret = v;
                    break;
                    }
                }

            return ret;
            }
        
        /**
         * Format a user's name according to the selected DisplayStyle.
         * Styles without a fixed format yield null.
         * @param user Instance of a user to format.
         */
        public final String format(User user)
            {
            String ret;
            switch(this)
                {
                case DisplayName:
                    ret = user.getDisplayName();
                    break;

                case UserName:
                    ret = user.getName();
                    break;
                
                case UserId:
                    ret = String.valueOf(user.getId());
                    break;

                case UserNameWithFullName:
                    ret = nameAndFullName(user, true);
                    break;

                case FullNameWithUserName:
                    ret = nameAndFullName(user, false);
                    break;
                
                case DisplayNameWithUserId:
                    ret = user.getDisplayName() + " (" + user.getId() + ")";
                    break;

                // Custom reaches here and gives null; Custom is handled by
                // format(User, String) instead.
                default:
                    {
                    ret = null;
                    break;
                    }
                }
            
            return ret;
            }

        /**
         * Format a user display string according to the selected display style
         * and, if the display style is Custom, the custom format.
         */
        public final String format(User user, String custom_format)
            {
            String ret;

            if (this == Custom)
                {
                ret = formatCustom(user, custom_format);
                }
            else
                {
                ret = this.format(user);
                }

            return ret;
            }

        /**
         * Generate a UserName (Full Name) or if, unspecified, just the
         * UserName. The order of the name and full name depend on namefirst.
         * If namefirst is true, name (fullname), otherwise fullname (name).
         */
        private final static String nameAndFullName(User user, boolean namefirst)
            {
            String ret;

            String fullname = user.getFullName();
            // A null, empty or whitespace-only full name counts as absent, so only the user name
            // is shown without empty parentheses.
            if(StringUtils.isBlank(fullname) )
                {
                ret = user.getName();
                }
            else
                {
                if (namefirst)
                    {
                    ret= user.getName() + " (" + fullname + ")";
                    }
                else
                    {
                    ret = fullname + " (" + user.getName() + ")";
                    }
                }

            return ret;
            }

        /**
         * Format the user's name, display name and id with the custom format.
         */

        public final static String formatCustom(User user, String localcustom)
            {
            String ret;

            // The id is passed as a string so MessageFormat does not apply number grouping to it,
            // for example 12345 stays "12345" and not "12,345".
            ret = MessageFormat.format(
                    localcustom,
                    new Object[]
                    {
                    user.getName(),
                    user.getDisplayName(),
                    String.valueOf(user.getId())
                    });

            return ret;
            }

        }

    @Override
    public void eval(Scope scope, PrintWriter output)
            throws IOException
        {
        // get all of our arguments first
        String name = getAttributeValue(ATTR_NAME, scope, "user");
        String value = getAttributeValue(ATTR_VALUE, scope, "name");
        String attributes= getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // Any value other than exactly "id" returns user names.
        boolean value_as_id = "id".equals(value);

        HtmlUtil.printBeginSelect(output, name, attributes);

        // Looked up before the loop so each listed user is compared to one instance; null means no
        // user option is selected.
        User curuser = getSelectedUser(scope);

        DisplayStyle textDisplay = DisplayStyle.getByName(
                getAttributeValue(ATTR_TEXT_STYLE, scope),
                        DisplayStyle.DisplayName);

        String customTextFormat =
                getAttributeValue(ATTR_CUSTOM_TEXT_FORMAT, scope, "{1}");
        Debug.sdltag.println("SelectUser using text style ", textDisplay,
                "(custom format = ", customTextFormat, ")");

        // The blank option is printed selected only when no user is selected. Its value is "-1"
        // when ids are returned, as no user has that id, and empty otherwise.
        if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_BLANK, scope), false))
            {
            HtmlUtil.printOption(output, "", value_as_id ? "-1" : "", curuser == null);
            }

        UserIterator iter = getUserIterator(
                scope,
                UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope), UserSet.SortOrder.NONE));


        // Iteration order follows the sort attribute; an unknown or missing name gives NONE.
        while (iter.hasNext())
            {
            User cur = iter.nextUser();

            HtmlUtil.printOption(output,
                    textDisplay.format(cur, customTextFormat),
                    getUserOptionValue(cur, value_as_id),
                    cur.equals(curuser));
            }

        HtmlUtil.printEndSelect(output);
        }

    /**
     * Get the users to offer via the scope.
     * @param scope Current scope.
     * @param order Order in which the users are returned.
     */
    protected abstract UserIterator getUserIterator(Scope scope, UserSet.SortOrder order);


    /**
     * Get the user for the ATTR_SELECTED. The reference could be via name or id.
     */
    protected User getSelectedUser(Scope scope)
        {
        String selected = getAttributeValue(ATTR_SELECTED, scope);
        User ret = null;
        // An invalid user from the factory becomes null so that no option matches it.
        if (selected != null)
            {
            /*
             * The attribute string could be a name or a number. As
             * a factory method, createUser() will figure this out for you.
             */
            ret = HasBasicProperties.invalidToNull(
                    scope.getContext().getSdkFactory().createUser(selected));
            }
        
        return ret;
        }

    private final String getUserOptionValue(User cur, boolean value_as_id)
        {
        // The value is the id or the name, matching what the selected attribute may hold.
        return value_as_id ? String.valueOf(cur.getId()) : cur.getName();
        }
    }
