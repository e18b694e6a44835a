package com.bralatix.gwt.traction.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.List;

/**
 * Holds displayable and searchable information about a user.
 */
public final class User implements ViewContent, Searchable {
    /**
     * The visitor or anonymous ID.
     */
    public static final int ID_VISITOR = -1;

    /**
     * The invalid user ID.
     */
    public static final int ID_UNSPECIFIED = -101;

    /**
     * The "Invite User" "user"
     * Set on a User instance to indicate the email invitation activity should be
     * activated.
     */
    public static final int ID_INVITE = -201;

    /**
     * The owner user ID.
     */
    public static final int ID_OWNER = -69;

    /**
     * The superuser ID.
     */
    public static final int ID_SUPER = -126;

    /**
     * The user identifier.
     */
    public int id;

    /**
     * The user name.
     */
    public String name;

    /**
     * The user's display name.
     */
    public String displayName;

    /**
     * The user's primary e-mail address.
     */
    public String preferredEmail;

    /**
     * The user's profile picture.
     */
    public String profilePictureUrl;

    /**
     * The user's display html.
     */
    public String displayHtml;

    /**
     * The user's handle (username).
     */
    public String handle;

    /**
     * User input text resolved into this item: indicates the input was not well-formed.
     */
    public String userInput;

    /**
     * Should be added to a DisplayValuePair provider if it provides its own "value".
     */
    public static abstract class UserDisplayValuePairProvider
            implements DisplayValuePairProvider<User> {
        @Override
        public String getDisplayText(User u) {
            return u.getDisplayName();
        }
    }

    /**
     * Provides the user ID as value (the e-mail address for invitation users).
     */
    public static final UserDisplayValuePairProvider getIdAsValue() {
        return new UserDisplayValuePairProvider() {
            @Override
            public String getValue(User u) {
                // Invitation users have no real id, so their e-mail address serves as the value.
                if(u.getId() == ID_INVITE)
                    return u.preferredEmail;
                return String.valueOf(u.getId());
            }
        };
    }

    /**
     * Provides the user name as value.
     */
    public static final DisplayValuePairProvider<User> getNameAsValue() {
        return new UserDisplayValuePairProvider() {
            @Override
            public String getValue(User u) {
                return u.getName();
            }
        };
    }

    /**
     * Creates a new user suitable for rendering suggestions and adding to User-ID lists. If the
     * userInput represents a single email address, that address is used as the preferredEmail,
     * to ensure a user isn't prompted for an email address once an invitation is initiated. If the
     * userInput does not represent a single email address, the email field is populated with
     * the original inputText string, for use by the client logic to resolve later.
     *
     * @param inputText the text supplied by the user
     * @return a complete invitation User representation
     */
    public static final User createForInvite(String inputText) {
        // Exactly one resolved address builds a clean invite; zero or several keep the raw text
        // for later resolution.
        List<EmailAddress> addresses = EmailAddress.resolveAddresses(inputText);
        if (addresses.size() == 1)
            return createForInvite(addresses.get(0));

        User ret = new User();
        // userInput is set only on this path, which marks the input as not well-formed.
        ret.profilePictureUrl = "/images/new-profile-small.png";
        ret.preferredEmail = inputText;
        ret.userInput = inputText;
        ret.id = User.ID_INVITE;
        return ret;
    }

    /**
     * Creates a new user suitable for rendering suggestions and adding to User-ID lists.
     *
     * @param address a valid email-address
     * @return a complete invitation User representation
     */
    public static final User createForInvite(EmailAddress address) {
        User ret = new User();
        ret.displayName = address.getDisplayName();
        ret.profilePictureUrl = "/images/new-profile-small.png";
        ret.preferredEmail = address.getAddress();
        ret.id = User.ID_INVITE;
        return ret;
    }


    /**
     * Gets the user identifier.
     * @return the user identifier.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the user name.
     * @return the user name.
     */
    public String getName() {
        return name;
    }

    /**
     * Any negative id is a special or unnamed user; 0 and above count as named accounts.
     */
    public boolean isNamedAccount() {
        return (id >= 0);
    }

    /**
     * Gets the user's unique identifier.
     * @return the unique identifier.
     */
    public String getUniqueIdentifier()
    {
        // Special ids map to their number, invitation users to their e-mail, and other negative
        // ids to the name.
        switch(id)
        {
        case ID_VISITOR:
        case ID_OWNER:
        case ID_SUPER:
        case ID_UNSPECIFIED:
            return String.valueOf(id);
        case ID_INVITE:
            return preferredEmail;
        default:
            if (id >= 0) return String.valueOf(id);	// this user has a name account
            return name;							// a user without a name account; use the name as an identiier
        }
    }

    /**
     * Gets the user's display name if available; otherwise the user's name is provided.
     * @return the user's display name for humans,
     */
    public String getDisplayName()
    {
        // Falls back from display name to name to e-mail; the result is null only when all three
        // are null.
        if (null != displayName) return displayName;
        if (null != name) return name;
        return preferredEmail;
    }

    /**
     * Gets the user's primary e-mail address.
     * @return the user's primary e-mail address.
     */
    public String getPreferredEmail()
    {
        return preferredEmail;
    }

    /**
     * Gets the user's profile picture.
     * @return the user's profile picture.
     */
    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setDisplayHtml(String displayHtml)
    {
        this.displayHtml = displayHtml;
    }

    /**
     * Gets the user's profile HTML.
     * @return the user's profile HTML.
     */
    public String getDisplayHtml() {
        // Without stored HTML, the completion markup is built without any query.
        if(null == displayHtml) return getCompletionHtml(null);
        return displayHtml;
    }

    /**
     * Gets the user's handle.
     * @return the user's handle.
     */
    public String getHandle() {
        return handle;
    }

    /**
     * Renders the user HTML.
     * @return the user HTML.
     */
    @Override
    public final String getCompletionHtml(String query) {
        // Falls back to a placeholder image when no profile picture is set.
        String img = profilePictureUrl;
        if(img == null) img = "/images/modern/px.gif";

        String email = preferredEmail;
        if(email == null) email = "&nbsp;";

        String display = "<div class=\"user-item\"><table><tr><td>";
        display += "<div class=\"avatar\"><img src=\""+SafeHtmlUtils.htmlEscape(img)+"\"></div>";
        // A missing displayName is shown as the same placeholder markup as a missing address.
        display += "<div class=\"u\">"+(displayName == null ? "&nbsp;" : highlightQuery(displayName, query))+"</div>";
        // the placeholder for a missing address is already markup
        display += "<div class=\"e\">"+(preferredEmail == null ? email : highlightQuery(email, query))+"</div>";

        // The name column is added only when a display name exists and differs from the name.
        if(displayName != null && name != null && !displayName.equals(name))
            display += "</td><td><div class=\"n\">"+highlightQuery(name, query)+"</div>";

        display += "</td></tr></table></div>";

        return display;
    }

    private String highlightQuery(String text, String queryText)
    {
        // The query is not used; the text is only escaped.
        return SafeHtmlUtils.htmlEscape(text);
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality and hashing use only the id, so all invitation users (-201) compare as equal.
        if(!(other instanceof User))
            return false;
        if(id == ((User)other).id)
            return true;
        return false;
    }

    @Override
    public int hashCode()
    {
        return ((Integer)id).hashCode();
    }

    @Override
    public String toString()
    {
        return String.valueOf(id);
    }

    /**
     * Checks if the user is a visitor.
     * @return true if the user is a visitor; false otherwise.
     */
    public final boolean isVisitor()
    {
        return (id == ID_VISITOR);
    }

    /**
     * Checks if the user account is a named account.
     * @return true if the user account is a named account; false otherwise.
     */
    public final boolean seemsToBeNamedAccount()
    {
        return (id >= 0);
    }

    public JSONObject asJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("id", new JSONString(String.valueOf(id)));
        if (null != name) obj.put("name", new JSONString(name));
        if (null != displayName) obj.put("displayName", new JSONString(displayName));
        if (null != preferredEmail) obj.put("preferredEmail", new JSONString(preferredEmail));
        if (null != profilePictureUrl) obj.put("profilePictureUrl", new JSONString(profilePictureUrl));
        if (null != displayHtml) obj.put("display", new JSONString(displayHtml));
        if (null != handle) obj.put("handle", new JSONString(handle));
        return obj;
    }

    public boolean isUserForInvite() {
        return id == ID_INVITE;
    }

    /***** Implementation of Searchable *****/

    @Override
    public boolean isExactMatch(String test) {
    // A null name is skipped and the other fields are still checked.
    if(name != null && name.equalsIgnoreCase(test)) return true;
    if(displayName != null && displayName.equalsIgnoreCase(test)) return true;
    if(preferredEmail != null && preferredEmail.equalsIgnoreCase(test)) return true;
    return false;
    }

    @Override
    public boolean isPrefixMatch(String test) {
    // An empty test matches every user. The fields are lower-cased but test is not, so callers
    // must pass lower-case text.
    return ((test.length() == 0)
        || (name != null && name.toLowerCase().startsWith(test))
        || (displayName != null && displayName.toLowerCase().startsWith(test))
        || (preferredEmail != null && preferredEmail.toLowerCase().startsWith(test)));
    }

    @Override
    public boolean isInfixMatch(String test) {
    // An empty test matches through contains.
    return ((name != null && name.toLowerCase().contains(test))
        || (displayName != null && displayName.toLowerCase().contains(test))
        || (preferredEmail != null && preferredEmail.toLowerCase().contains(test)));
    }

    @Override
    public boolean isOrderedMatch(String test) {
    return ((name != null && GwtUtil.isOrderedMatch(test, name.toLowerCase()))
        || (displayName != null && GwtUtil.isOrderedMatch(test, displayName.toLowerCase()))
        || (preferredEmail != null && GwtUtil.isOrderedMatch(test, preferredEmail.toLowerCase())));
    }

    @Override
    public boolean isPatternMatch(String pattern) {
        // pattern searches not implemented
        return true;
    }
}
