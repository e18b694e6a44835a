/*
 * Renders an HTML select that lists users, with one option per user from an iterator that a
 * subclass supplies. eval reads the tag attributes and looks up the preselected user. It may print
 * a blank option, then prints each user, taking the option text from a DisplayStyle and the option
 * value from the user id or name. The nested DisplayStyle enum turns the textstyle attribute into
 * a formatting rule, and its Custom style fills a MessageFormat pattern. Subclasses choose which
 * users appear and may override how the selected user is found.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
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

public abstract class SelectUser extends Tag
{
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_TEXT_STYLE = "textstyle";
    public static final String ATTR_CUSTOM_TEXT_FORMAT = "customtextformat";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_BLANK = "blank";
    public static final String ATTR_SORT = "sort";

    public static enum DisplayStyle {
        DisplayName,
        UserName,
        UserId,
        UserNameWithFullName,
        FullNameWithUserName,
        DisplayNameWithUserId,
        Custom;

        /**
         * Scans every constant and compares case-insensitively, so "username" yields UserName; a
         * null or unknown name such as "nosuch" falls back to def.
         */
        public static final DisplayStyle getByName(String name, DisplayStyle def) {
            for (DisplayStyle d : values()) {
                if (d.name().equalsIgnoreCase(name)) return d;
            }
            return def;
        }

        /**
         * Returns null for Custom, so Custom text must go through format(user, customFormat).
         */
        public final String format(final User user) {
            final String displayName;

            switch (this) {
                case DisplayName:
                    displayName = user.getDisplayName();
                    break;

                case UserName:
                    displayName = user.getName();
                    break;

                case UserId:
                    displayName = String.valueOf(user.getId());
                    break;

                case UserNameWithFullName:
                    displayName = nameAndFullName(user, true);
                    break;

                case FullNameWithUserName:
                    displayName = nameAndFullName(user, false);
                    break;

                case DisplayNameWithUserId:
                    displayName = user.getDisplayName() + " (" + user.getId() + ")";
                    break;

                case Custom:
                default:
                    displayName = null;
                    break;
            }

            return displayName;
        }

        /**
         * Uses customFormat only for Custom and ignores it for every other style, so callers can
         * always pass the pattern whatever style is active.
         */
        public final String format(final User user, final String customFormat) {
            if (this == Custom) {
                return formatCustom(user, customFormat);
            }
            else {
                return format(user);
            }
        }

        /**
         * A blank full name (null, empty or whitespace) falls back to the plain user name, so no
         * empty parentheses appear. With name "user1" and full name "Full Name", nameFirst gives
         * "user1 (Full Name)", otherwise "Full Name (user1)".
         */
        private final static String nameAndFullName(final User user, final boolean nameFirst) {
            final String fullName = user.getFullName();
            if (StringUtils.isBlank(fullName)) {
                return user.getName();
            }
            else if (nameFirst) {
                return user.getName() + " (" + fullName + ")";
            }
            else {
                return fullName + " (" + user.getName() + ")";
            }
        }

        /**
         * Placeholder {0} is the user name, {1} the display name and {2} the id. The id is passed
         * as a string so MessageFormat does no number grouping: with pattern "{0} #{2}" and id
         * 1234 the text is "user1 #1234", not "user1 #1,234".
         */
        public final static String formatCustom(final User user, final String customFormat) {
            return MessageFormat.format(customFormat, user.getName(), user.getDisplayName(), String.valueOf(user.getId()));
        }
    }

    public SelectUser(final Configuration config) {
        super(config);
    }

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // The defaults give a select named "user" whose option values are user names.
        final String name = getAttributeValue(ATTR_NAME, scope, "user");
        final String value = getAttributeValue(ATTR_VALUE, scope, "name");
        final String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // Only the exact lowercase value "id" switches option values to numeric ids; any other
        // value, including the default "name", keeps user names.
        final boolean value_as_id = "id".equals(value);


        HtmlUtil.printBeginSelect(out, name, attributes);


        // Looked up before any option is printed so that each option can be compared against it.
        final User curuser = getSelectedUser(scope);
        final DisplayStyle textDisplay = DisplayStyle.getByName(getAttributeValue(ATTR_TEXT_STYLE, scope), DisplayStyle.DisplayName);
        // The default pattern "{1}" makes a Custom style with no pattern show the display name.
        final String customTextFormat = getAttributeValue(ATTR_CUSTOM_TEXT_FORMAT, scope, "{1}");

        Debug.sdltag.println("SelectUser using text style ", textDisplay, "(custom format = ", customTextFormat, ")");

        // The blank option is marked selected only when no user is selected.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_BLANK, scope), false)) {
            // In id mode the blank option's value is "-1"; in name mode it is the empty string.
            HtmlUtil.printOption(out, "", value_as_id ? "-1" : "", curuser == null);
        }

        // An unknown or missing sort attribute becomes SortOrder.NONE before it is passed to the
        // subclass iterator.
        final UserIterator iter = getUserIterator(scope, UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope), UserSet.SortOrder.NONE));
        while (iter.hasNext()) {
            final User cur = iter.next();
            // Selection relies on User.equals, so when curuser is null no user option is marked
            // selected.
            HtmlUtil.printOption(out, textDisplay.format(cur, customTextFormat), getUserOptionValue(cur, value_as_id), cur.equals(curuser));
        }

        HtmlUtil.printEndSelect(out);
    }

    /**
     * Supplies the users to list, given the sort order resolved from the sort attribute.
     */
    protected abstract UserIterator getUserIterator(Scope scope, UserSet.SortOrder sort);

    /**
     * Returns null when the selected attribute is absent. Otherwise it builds a user from the
     * attribute text with the context's SDK factory and passes the result through
     * HasBasicProperties.invalidToNull. eval treats a null result as no selection.
     */
    protected User getSelectedUser(final Scope scope) {
        final String selected = getAttributeValue(ATTR_SELECTED, scope);
        if (selected != null) {
            return HasBasicProperties.invalidToNull(scope.getContext().getSdkFactory().createUser(selected));
        }
        else {
            return null;
        }
    }

    /**
     * The value_as_id flag comes from eval and picks between the numeric id and the user name.
     */
    private final String getUserOptionValue(final User cur, final boolean value_as_id) {
        return value_as_id ? String.valueOf(cur.getId()) : cur.getName();
    }
}
