/*
 * Represents a person or a built-in pseudo-account in the client UI. Negative ids mark built-in
 * cases such as visitor, invitee, owner, superuser or "no user", and ids of zero or more are named
 * accounts. Static factories build invitee and empty users, the provider factories turn users into
 * display/value pairs, and the Searchable methods match a query against name, display name and
 * email. Equality, hashing and toString all use only the id, so objects sharing a sentinel id such
 * as ID_INVITE compare equal whatever their email.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.List;

public final class User implements ViewContent, Searchable {
	public static final int ID_VISITOR = -1;
	public static final int ID_UNSPECIFIED = -101;
	// invite by email
	public static final int ID_INVITE = -201;
	
	public static final int ID_OWNER = -69;
	
	// superuser
	public static final int ID_SUPER = -126;
	
	public static final char HANDLE_PREFIX_CHAR = '@';

	/**
	 * Display text is always getDisplayName(), so it falls back to name and then email; each
	 * subclass chooses only what value is submitted.
	 */
	public abstract static class UserDisplayValuePairProvider implements DisplayValuePairProvider<User> {
		@Override
		public String getDisplayText(User user) {
			return user.getDisplayName();
		}
	}
	
	public static final UserDisplayValuePairProvider getIdAsValue() {
		return new UserDisplayValuePairProvider() {
			@Override
			public String getValue(User user) {
				// invitees have no id yet, so they are identified by their email
				if (user.getId() == ID_INVITE) {
					return user.preferredEmail;
				}
				return String.valueOf(user.getId());
			}
		};
	}

	public static final DisplayValuePairProvider<User> getNameAsValue() {
		return new UserDisplayValuePairProvider() {
			@Override
			public String getValue(User user) {
				return user.getName();
			}
		};
	}

	public static final User createForInvite(String value) {
		// Exactly one parsed address gives a user with that address and its display name; zero or
		// several addresses keep the raw input as both email and userInput.
		List<EmailAddress> addrs = EmailAddress.resolveAddresses(value);
		if (addrs.size() == 1) {
			return createForInvite(addrs.get(0));
		}
		User ret = new User();
		ret.profilePictureUrl="/images/new-profile-small.png";
		ret.preferredEmail = value;
		ret.userInput = value;
		ret.id = ID_INVITE;
		return ret;
	}

	public static final User createForInvite(EmailAddress addr) {
		User ret = new User();
		ret.displayName = addr.getDisplayName();
		ret.profilePictureUrl="/images/new-profile-small.png";
		ret.preferredEmail = addr.getAddress();
		ret.id = ID_INVITE;
		return ret;
	}
	
	public static final User none() {
		User ret = new User();
		ret.displayName = "";
		ret.profilePictureUrl="/images/new-profile-small.png";
		ret.preferredEmail = "";
		ret.id = ID_UNSPECIFIED;
		return ret;
	}
	
    public int id;
    public String name;
    public String displayName;
    public String preferredEmail;
	public String profilePictureUrl;
	public String profileUrl;
	public String displayHtml;
	public String handle;
	public String userInput;
	
    public int getId() { return id; }
    public String getName() { return name; }
    
    /**
     * This and isBuiltInAccount split on zero, so exactly one of the two is true for any id.
     */
    public boolean isNamedAccount() {
    	return id >= 0;
    }
    
    public boolean isBuiltInAccount() {
    	return id < 0;
    }
    
    /**
     * The numeric sentinels and any id of zero or more yield the id as text, e.g. 42 gives "42";
     * invitees yield their email; any other negative id yields the name.
     */
    public String getUniqueIdentifier() {
    	switch (id) {
    	case ID_SUPER:
    	case ID_VISITOR:
    		return String.valueOf(id);
    	case ID_INVITE:
    		return preferredEmail;
    	case ID_UNSPECIFIED:
    		return String.valueOf(id);
    	case ID_OWNER:
    		return String.valueOf(id);
    	default:
    		if (id >= 0) {
    			return String.valueOf(id);
    		}
    		return name;
    	}
    }
    
    /**
     * Falls back from displayName to name to preferredEmail, and returns null only when all three
     * are null.
     */
    public String getDisplayName() {
    	if (displayName != null) {
    		return displayName;
    	}
    	if (name != null) {
    		return name;
    	}
    	return preferredEmail;
    }
    
    public String getPreferredEmail() {
    	return preferredEmail;
    }
    
	public String getProfileUrl() {
		return profileUrl;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public void setDisplayHtml(String v) { displayHtml = v; }
	
	/**
	 * Without an explicit value this rebuilds the completion HTML with no query on every call; the
	 * result is not stored.
	 */
	public String getDisplayHtml() {
		if (displayHtml == null) {
			return getCompletionHtml(null);
		}
		return displayHtml;
	}
	
	public String getHandle() {
		return handle;
	}

	@Override
	public final String getCompletionHtml(String query) {
		// Every field placed in the markup goes through htmlEscape, directly or via
		// highlightQuery, before it is concatenated into the HTML.
		String img = profilePictureUrl;
		if (img == null) img = "/images/modern/px.gif";
		String email = preferredEmail;
		// A missing email becomes a non-breaking space, so the "e" div is not left empty.
		if (email == null) {
			email = "&nbsp;";
		} else {
			email = highlightQuery(email, query);
		}

		String display = "<div class=\"user-item\"><table><tr><td>";
		display += "<div class=\"avatar\"><img src=\"" + SafeHtmlUtils.htmlEscape(img) + "\"></div>";
		display += "<div class=\"u\">" + 
			highlightQuery(getDisplayName(), query) + "</div>";
				display += "<div class=\"e\">" + 
					email + "</div>";
				// The login name gets a second cell only when it differs from the display name,
				// e.g. display "Ann Lee" with name "alee" adds an "alee" cell.
				if (displayName != null && name != null && !displayName.equals(name)) {
					display += "</td><td><div class=\"n\">" + 
						highlightQuery(name, query) + "</div>";
				}
		display += "</td></tr></table></div>";
		return display;
	}

	/**
	 * Returns the text HTML-escaped.
	 */
	private String highlightQuery(String email, String query) {
		String ret = SafeHtmlUtils.htmlEscape(email);
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User)) {
			return false;
		}
		return id == ((User)o).id;
	}
	@Override
	public int hashCode() {
		return Integer.valueOf(id).hashCode();
	}
	@Override
	public String toString() {
		return String.valueOf(id);
	}

	public final boolean isVisitor() {
		return id == ID_VISITOR;
	}

	/**
	 * JSNI builds a plain JavaScript object from six of the fields; displayHtml, handle and
	 * userInput are not included.
	 */
	public final native JavaScriptObject asJSObject() /*-{
	    return {
	    	id: this.@com.bralatix.gwt.traction.client.User::id,
	       	name: this.@com.bralatix.gwt.traction.client.User::name,
	       	displayName: this.@com.bralatix.gwt.traction.client.User::displayName,
	       	preferredEmail: this.@com.bralatix.gwt.traction.client.User::preferredEmail,
	       	profilePictureUrl: this.@com.bralatix.gwt.traction.client.User::profilePictureUrl,
	       	profileUrl: this.@com.bralatix.gwt.traction.client.User::profileUrl
	    };
	}-*/;

	public boolean isUserForInvite() {
		return id == ID_INVITE;
	}
	
	@Override
	public boolean isExactMatch(String query) {
		// name, displayName and email may each be null, as name is for invitees.
		if (name != null && name.equalsIgnoreCase(query)) return true;
		if (displayName != null && displayName.equalsIgnoreCase(query)) return true;
		if (preferredEmail != null && preferredEmail.equalsIgnoreCase(query)) return true;
		return false;
	}

	@Override
	public boolean isPrefixMatch(String query) {
		// Fields are lowercased but the query is not, so callers must pass a lowercase query; an
		// empty query matches every user.
		return query.length() == 0 || 
			(name != null && name.toLowerCase().startsWith(query)) ||
			(displayName != null && displayName.toLowerCase().startsWith(query)) ||
			(preferredEmail != null && preferredEmail.toLowerCase().startsWith(query));
	}

	@Override
	public boolean isInfixMatch(String query) {
		// An empty query matches any user that has at least one non-null field, because
		// contains("") is true.
		return (name != null && name.toLowerCase().contains(query)) ||
			(displayName != null && displayName.toLowerCase().contains(query)) ||
			(preferredEmail != null && preferredEmail.toLowerCase().contains(query));
	}
	
	@Override
	public boolean isOrderedMatch(String query) {
		// The query is passed first and each lowercased field second; the first field that matches
		// ends the check.
		return (name != null && GwtUtil.isOrderedMatch(query, name.toLowerCase())) ||
			(displayName != null && GwtUtil.isOrderedMatch(query, displayName.toLowerCase())) ||
			(preferredEmail != null && GwtUtil.isOrderedMatch(query, preferredEmail.toLowerCase()));
	}
	
	@Override
	public boolean isPatternMatch(String pattern) {
		return true;
	}
}
