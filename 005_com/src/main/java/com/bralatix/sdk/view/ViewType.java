package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
* This class is intended to describe the mapping of tags that you 
* enter in the webaddress to the SDL that is evaluated.
*
*/

public class ViewType {
	
	// The SINGLE view is made to display all the information for a single entry.
	public static final String SINGLE = "single";
	// the CATEGORY view is used to display all the entries associated with a particular label that is current
	public static final String CATEGORY = "cat";
	public static final String RCHRON = "rchron";
	public static final String NEWSPAGE = "np";
	public static final String CORRECT = "correct";
	public static final String HISTORY = "history";
	public static final String CONTENTS = "contents";
	public static final String MULTI = "multi";
	// the ADDCAT view will display the entries that have a label that is current or has been added
	public static final String ADDCATS = "addcat";
	// the REMCATS view will display the entries that have a label that is current or has been removed
	public static final String REMCATS = "remcat";
	
	public static final String UPDATES = "updates";
	public static final String ACTIVE = "active";
	public static final String ATTACH = "attach";
	public static final String XREFS = "xrefs";
	public static final String HOME = "home";
	public static final String SEARCH = "search";
	public static final String RECENT = "recent";
	public static final String ADDCATPRESENT = "addcatpresent";
	public static final String REMCATGONE = "remcatgone";
	public static final String COLLECTION = "collection";
	public static final String AUTHOREDBY = "authoredby";
	public static final String DIFF = "diff";
	public static final String CFI = "cfi";
	public static final String FILE = "file";
	public static final String FILEDETAILS = "filedetails";
	public static final String FILEDATA = "filedata";
	public static final String COLLECTOR = "collector";
	public static final String EXACTENTRY = "exactentry";
	public static final String SDLINCLUDE = "sdlinclude";
	public static final String UPDATED = "updated";
	public static final String ACTIVETHREADS = "activethreads";

	public static final String SECTION = "section";

	// the PAGENAME_HISTORY will show the history of the given pagename, independent of entry that the pagename was assigned to (if any)
	public static final String PAGENAME_HISTORY = "pagenamehistory";
	
	// the PAGENAME_IDHISTORY will show history of the pagename-id assignments (if any).  It is also independent of entry that the pagename was assigned to (if any).
	public static final String PAGENAME_IDHISTORY = "pagenameidhistory";

	public static final String ADDEDPAGES = "addedpages";
	public static final String RENAMEDPAGES = "renamedpages";
	public static final String ORPHANEDPAGES = "orphanedpages";
	public static final String ALLPAGENAMEOPERATIONS = "allpagenameoperations";
	public static final String ADDPAGENAMEOPERATIONS = "addpagenameoperations";
	public static final String CHANGEPAGENAMEOPERATIONS = "changepagenameoperations";
	public static final String REMOVEPAGENAMEOPERATIONS = "removepagenameoperations";
	public static final String ALLPAGENAMES = "allpagenames";
	public static final String ASSIGNEDPAGENAMES = "assignedpagenames";
	public static final String UNASSIGNEDPAGENAMES = "unassignedpagenames";
	public static final String ORPHANEDPAGENAMES = "orphanedpagenames";

	public static final String PUBLISHED = "published";
	public static final String UNPUBLISHED = "unpublished";
	public static final String REJECTED = "rejected";
	public static final String UNREJECTED = "unrejected";
	public static final String LOCKED = "locked";
	public static final String UNLOCKED = "unlocked";
				
	public static final String NAMEREFS = "namerefs";
	public static final String TESTMAIL = "testmail";
	public static final String FLATTHREAD = "flatthread";
	public static final String FLATSUBTHREAD = "flatsubthread";
	// all refers to a view that shows absolutely all of the possible items (entries, comments, etc.) that are in the current context (project, user).  
	// It should only be used for the top-level "view all" view, not any subset of that such as posts (entries), discussions (subscriptions) or tasks (assignments).
	public static final String ALL = "all";
	public static final String FEED = "feed";
	public static final String DASHBOARD = "dashboard";
	public static final String DISCUSSIONS = "discussions";
	public static final String DOWNLOAD_FILE = "downloadfile";
	public static final String FILE_INSPECT = "fileinspect";
	public static final String ACLS_EDITOR = "acleditor";
	public static final String GROUPS_EDITOR = "groupeditor";
	public static final String PRINCIPAL_DETAILS = "principaldetails";
	public static final String USER_DIRECTORY_EDIT = "userdiredit";
	public static final String USER_DIRECTORY_TEST = "userdirtest";
	public static final String USER_DIRECTORY_NAME_LOOKUP = "adchecknames";
	public static final String USER_DIRECTORY_LOGIN_TEST = "userdirectory_login_test_";
	public static final String PLUGIN_SETUP_USER = "pluginedit_user";
	public static final String PLUGIN_SETUP_PROJECT = "pluginedit_project";
	
	public static final String NEWENTRY = "newentry";
	public static final String EDITENTRY = "editentry";
	public static final String COMMENT = "comment";
	public static final String EMAILREPLY = "emailreply";
	public static final String PROFILE_PICTURE = "profilepictures";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String LOGIN_HISTORY = "loginhistory";
	public static final String PROJECT = "project";
	public static final String MILESTONE =  "milestone";
	public static final String TASKS = "tasks";
	public static final String MILESTONES = "milestones";
	public static final String PROJECTS = "projects";

    public static final String PROFILE_CREATE = "newprofile";
    public static final String PROFILE_CREATE_CONFIRMATION = "confirmregistration";
    public static final String FIRST_LOGIN = "firstlogin";
    public static final String PRIVACY_POLICY = "privacypolicy";
    public static final String CAPTCHA = "captcha";
    public static final String TERMS_OF_USE = "termsofuse";
    public static final String RESET_PASSWORD = "resetpassword";
    public static final String OTP_REQUEST = "otprequest";
    public static final String VERIFY_EMAIL = "verifyemail";
    public static final String UNSUBSCRIBE = "unsubscribe";
    
    public static final String LICENSE_SETUP = "licensesetup";
    public static final String LICENSE_SETUP_CONFIRMATION = "licensesetup_confirmation";
    
    public static final String JOURNAL_SETUP = "journalsetup";
    public static final String JOURNAL_SETUP_CONFIRMATION = "journalsetup_confirmation";
    public static final String JOURNAL_EDIT = "journaledit";
    public static final String JOURNAL_CREATE = "newjournal";
    public static final String JOURNAL_IMPORT = "importjournal";

    public static final String DOCUMENTS = "docs";
    public static final String DOCUMENTS_LIST = "documents";
    public static final String DOCUMENT = "doc";
    /**
     * Built from the other constants, so this is "docs_documents", the normalized form of the path
     * "docs/documents"; isSingleFileOrDirectoryViewType and isDirectoryListingViewType match
     * against it after converting slashes.
     */
    public static final String DOCUMENTS_GRID = DOCUMENTS + "_" + DOCUMENTS_LIST;
    /**
     * Evaluates to "doc_single"; renaming DOCUMENT or SINGLE changes this value and the file view
     * checks that depend on it.
     */
    public static final String DOCUMENT_SINGLE = DOCUMENT + "_" + SINGLE;   
    
	public static final String USER_PROFILE = "userprofile";
	/**
	 * The user profile sub-views are namespaced under USER_PROFILE, which keeps them matching the
	 * startsWith(USER_PROFILE) test in isUserCenteredViewForSingleUserUrl.
	 */
	public static final String WORK_IN_PROGRESS = SimplePropertyNameMapper.ns(USER_PROFILE, "workinprogress");
	public static final String NOTIFICATIONS = SimplePropertyNameMapper.ns(USER_PROFILE, "notifications");
	public static final String PERSONAL_DRAFT_PREVIEW = SimplePropertyNameMapper.ns(WORK_IN_PROGRESS, "preview");
	public static final String WORKLIST = SimplePropertyNameMapper.ns(USER_PROFILE, SimplePropertyNameMapper.ns("tasks", "worklist"));
	public static final String FASTSEARCH = "fastsearch";
	public static final String ATTIVIOSEARCH = "attiviosearch";
	public static final String SOLRSEARCH = "solrsearch";
	public static final String EXTSEARCH = "extsearch";
   
	public static final String WELCOME = "welcome";
	public static final String AJAXRPC = "ajaxrpc";
	
	public static final String EXPANDED_FEED_ENTRY = "feedentry_";
	public static final String ITEM_LABELS_FRAGMENT = "itemlabels_";

	public static final String DIGEST_TEXT = "digest_text";
	public static final String DIGEST_HTML = "digest_html";
	
	public static final String SEARCHSETUP = "searchsetup";
	
	/**
	 * Exact names of views that take a single-project URL. Entries must be in normalized form
	 * (underscores, not slashes), because callers convert the view type before the lookup.
	 */
	private static final Collection<String> PROJECT_CENTRIC_VIEW_TYPES_FOR_SINGLE_PROJECT_URLS = ImmutableSet.of(
		NEWSPAGE, DASHBOARD, RCHRON, ALL, FEED, AUTHOREDBY, UPDATED, ACTIVETHREADS, DISCUSSIONS, TASKS,
		"status", "cal", "wiki",
		CATEGORY, ADDCATS, ADDCATPRESENT, REMCATS, REMCATGONE, 
		ADDEDPAGES, RENAMEDPAGES, ORPHANEDPAGES, ADDPAGENAMEOPERATIONS, CHANGEPAGENAMEOPERATIONS, REMOVEPAGENAMEOPERATIONS, 
		ALLPAGENAMES, ASSIGNEDPAGENAMES, UNASSIGNEDPAGENAMES, ORPHANEDPAGENAMES, PUBLISHED, UNPUBLISHED, REJECTED, UNREJECTED, 
		LOCKED, UNLOCKED
		);
	
	/**
	 * Slashes are turned into underscores first, so "feed/foo" and "feed_foo" give the same
	 * answer. A null view type passes through the conversion as null, and the contains check does
	 * not throw on it, but the prefix checks would then throw.
	 */
	public static final boolean isProjectCenteredViewForSingleProjectUrl( String viewType ) {
		viewType = gwtrpcTypeToNormalType( viewType );
		// exact matches for planner views
		if ( PROJECT_CENTRIC_VIEW_TYPES_FOR_SINGLE_PROJECT_URLS.contains( viewType ) )
			return true;
		
		// many planners have the form plannername_subview, so match those zones
		if ( viewType.startsWith("feed_") ||
				viewType.startsWith("posts_") || 
				viewType.startsWith("all_") ||
				viewType.startsWith("wiki_") || 
				viewType.startsWith("tasks_") ||
				viewType.startsWith("status_") ||
				viewType.startsWith("docs_") || 
				viewType.startsWith("moderation_") ||
				viewType.startsWith("tags_") )
			return true;
		
		return false;
	}
	
	/**
	 * Only the project ACL editor, group editor and project plugin setup count as project admin
	 * views; the comparison is made after slash-to-underscore normalization.
	 */
	public static final boolean isProjectCenteredAdminViewForSingleProjectUrl( String viewType ) {
		viewType = gwtrpcTypeToNormalType( viewType );
		if ( ACLS_EDITOR.equals(viewType) || GROUPS_EDITOR.equals(viewType) || PLUGIN_SETUP_PROJECT.equals(viewType) )
			return true;
		
		return false;
	}

	/**
	 * Unlike its sibling checks, this one does not normalize slashes and throws on null. The
	 * prefix test matches USER_PROFILE itself and any namespaced sub-view built from it.
	 */
	public static final boolean isUserCenteredViewForSingleUserUrl( String viewType ) {
		// examples: user profile and its sub-views
		if (viewType.startsWith(USER_PROFILE))
			return true;
		
		// examples: authoredby
		if (viewType.equals(AUTHOREDBY))
			return true;
		
		return false;
	}
	
	/**
	 * True only for user plugin setup and principal details, compared after normalization.
	 */
	public static final boolean isUserCenteredAdminViewForSingleUserUrl( String viewType ) {
		viewType = gwtrpcTypeToNormalType( viewType );
		if ( PLUGIN_SETUP_USER.equals(viewType) || PRINCIPAL_DETAILS.equals(viewType) )
			return true;
		
		return false;
	}

	/**
	 * Only the work-in-progress and notifications profile sub-views are private. Other
	 * USER_PROFILE sub-views, such as the worklist, are not included.
	 */
	public static final boolean isPrivateUserCenteredViewForSingleUserUrl( String viewType ) {
		viewType = gwtrpcTypeToNormalType( viewType );
		return WORK_IN_PROGRESS.equals( viewType ) || NOTIFICATIONS.equals( viewType );
	}

	/**
	 * replaceAll takes a regex, but "/" has no special meaning there, so every slash becomes an
	 * underscore, e.g. "docs/documents" gives "docs_documents". Null in gives null out.
	 */
	public static final String gwtrpcTypeToNormalType( String types ) {
		if ( types==null )
			return null;
		else
			return types.replaceAll("/", "_");
	}
	
	/**
	 * Inverse direction: every underscore becomes a slash. View names that contain an underscore
	 * of their own, such as "pluginedit_user", are split as well, so this does not undo
	 * gwtrpcTypeToNormalType for them.
	 */
	public static final String normalTypeToGwtrpcType( String types ) {
		if ( types==null )
			return null;
		else
			return types.replaceAll("_", "/");
	}

	/**
	 * Determines if this view type is a direct view of a single file or directory.
	 */
	public static final boolean isSingleFileOrDirectoryViewType( String viewType ) {
		// Checked up front because a switch on a null String throws.
		if ( viewType==null )
			return false;
		switch ( gwtrpcTypeToNormalType( viewType ) ) {
			case CFI:
			case FILEDETAILS:
			case FILEDATA:
			case DOCUMENTS_GRID:
			case DOCUMENT_SINGLE:
				return true;
			default:
				return false;
		}
	}
	
	
	/**
	 * Determines if this view type lists the contents of a directory (as opposed to for example
	 * showing a documents view of just a specific file).
	 */
	public static final boolean isDirectoryListingViewType( String viewType ) {
		// Null guard for the same reason: a String switch cannot take null.
		if ( viewType==null )
			return false;
		switch ( ViewType.gwtrpcTypeToNormalType( viewType ) ) {
			case CFI:
			case DOCUMENTS_GRID:
				return true;
			default:
				return false;
		}
	}
	
	public static final String TRUST_STORE_MANAGER = "managetruststore";

	/**
	 * The label-state views; each one also maps to a Label.Status in getLabelStatus.
	 */
	public static final Set<String> TOPIC_VIEW_TYPES = ImmutableSet.of(CATEGORY, ADDCATS, ADDCATPRESENT, REMCATS, REMCATGONE);

	/**
		Translate view type names used in SDL labels to the corresponding Label enum values.
	*/
	public static Label.Status getLabelStatus( String type) {
		// defaultString turns null into an empty string, so the switch never throws and null input
		// ends at the default branch, returning null for anything that is not a topic view.
		switch( StringUtils.defaultString( type )) {
			case CATEGORY :
				return Label.Status.Current ;

			case REMCATS  :
				return Label.Status.Removed ;

			case REMCATGONE :
				return Label.Status.RemovedGone ;

			case ADDCATS :
				return Label.Status.Added ;

			case ADDCATPRESENT :
				return Label.Status.AddedPresent ;

			default:
				return null ;
		}
	}
}
