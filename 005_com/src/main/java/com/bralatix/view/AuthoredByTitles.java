package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

public class AuthoredByTitles
extends TitleProvider
{

////////////////////////////////////////////////////////////////////////////////
// CONSTANTS
////////////////////////////////////////////////////////////////////////////////

public final static int MAX_HTML_TITLE = 70;
/**
 * The HTML and page title limits are both 70, so the section, page and HTML lists cut off at the
 * same point.
 */
public final static int MAX_PAGE_TITLE = 70;

////////////////////////////////////////////////////////////////////////////////
// MEMBER DATA
////////////////////////////////////////////////////////////////////////////////

private Project curproj_;
private User[] authors_ = null;

////////////////////////////////////////////////////////////////////////////////
// METHODS
////////////////////////////////////////////////////////////////////////////////

/////////////////////////////////
// public void init(Context);
////////////////////////////////

public void init(Context context){

	super.init(context);
	CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
	// The project prefix appears only when the request covers at most one project. The prefix is
	// null for more than one.
	curproj_ = jreq.getProjects().length > 1 ? null : jreq.getProject();
	
	SdkFactory sdk = context.getSdkFactory();
	String rec = context.getUrl().getRec();
	// The author ids come from the URL "rec" value. A malformed value can yield an empty array,
	// which get_title handles.
	authors_ = sdk.createUsersFromIds(rec);

	return;
}

public String getHtmlTitle()
{

	String ret = get_title(MAX_HTML_TITLE, ", ");
	if(curproj_ != null)
		ret = curproj_.getName() + " > " + ret;
	return ret;
}

public String getSectionTitle()
{

	return get_title(MAX_HTML_TITLE, ", ");
}

public String getPageTitle()
{

	return get_title(MAX_PAGE_TITLE, ", ");
}

public String getPageTitle(String format){

	// The format argument is ignored and the result equals getPageTitle().
	return get_title(MAX_PAGE_TITLE, ", ");
}

public String getPageDescription(String format){

	return null;
}

/////////////////////
// private String get_title(int maxchars, String sep)
//   Builds the title listing the author names, truncated with an ellipsis
//   once the names exceed maxchars.
//
// Parameters:
//   maxchars - length of the names after which the list is cut off.
//   sep      - separator placed between names.
//
// Returns:
//   The title suitable for display.
/////////////////////

private String get_title(int maxchars, String sep)
{
	// Handle special case where authors_ is zero-length --
	// this _could_ happen if the recipient list is malformed for some reason.
	if(authors_.length == 0)
		return i18n.core("Error");

	// Start with the first name.
	StringBuffer authorNames = new StringBuffer();
	// The first name is added with no separator and is never truncated, however long it is.
	int authorNamesLength = add_author("", authors_[0], authorNames);
	
	// Add on the remaining names.
	for(int i = 1; i < authors_.length; i++) {
		authorNamesLength += add_author(sep, authors_[i], authorNames);
		// The check runs after the name is appended, so the name that crosses the limit is kept
		// before the ellipsis. Limit 70 with names of 40 and 40 gives 40 + 2 + 40 = 82, so both
		// names plus ", ellipses" appear.
		if(authorNamesLength > maxchars) {
			authorNames.append(sep);
			authorNames.append(i18n.core("ellipses"));
			break;
		}
	}
	return i18n.core("authoredby_view_title", new String[] { authorNames.toString() });
}

/////////////////////
// private int add_author(String, User, StringBuffer)
//   Adds the display name of the author to a StringBuffer, and returns the number of characters appended
//   including the name itself and the prefix.
/////////////////////

private int add_author(String prefix, User author, StringBuffer sb){
	String name = author.getDisplayName();
	sb.append(prefix);
	sb.append(name);
	// The return counts the separator too, so the running total matches the characters appended.
	return prefix.length() + name.length();
}



}
