package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.util.StringUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * View types in traction app urls represent the type of view rendered.
 * The view type occurs after the file name in http urls (eg. ".../apps/projecturl/filename/viewType").
 *
 */
public class ViewType
{
    // The separator used when a normal view type is encoded in a gwtrpc chain
    public static final String SUBTYPE_SEPARATOR_NORMAL = "_";
    /**
     * This char is the same as SUBTYPE_SEPARATOR_NORMAL. The two must stay equal, because joining
     * uses the char while concatenation and prefix checks use the String.
     */
    public static final char SUBTYPE_SEPARATOR_NORMAL_CHAR = '_';

    // The separator used when a gwtrpc view type is encoded as a normal type (for some view types which are derived from the gwtrpc chain)
    public static final String SUBTYPE_SEPARATOR_GWTRPC = "/";
    /**
     * This char is the same as SUBTYPE_SEPARATOR_GWTRPC. The two must stay equal, because joining
     * and replacing use the char while concatenation uses the String.
     */
    public static final char SUBTYPE_SEPARATOR_GWTRPC_CHAR = '/';

    public static final String SINGLE = "single";
    public static final String CATEGORY = "cat"; // topic view
    public static final String RCHRON = "rchron";
    public static final String NEWSPAGE = "np"; // project news page
    public static final String CORRECT = "correct";
    public static final String HISTORY = "history";
    public static final String CONTENTS = "contents";
    public static final String MULTI = "multi";
    public static final String ADDCATS = "addcat";
    public static final String REMCATS = "remcat";

    public static final String UPDATES = "updates"; 
    public static final String ACTIVE = "active";
    public static final String ATTACH = "attach";
    public static final String XREFS = "xrefs";
    public static final String HOME = "home";

    public static final String SEARCH = "search"; // basic tag search form

    public static final String RECENT = "recent";
    public static final String ADDCATPRESENT = "addcatpresent";
    public static final String REMCATGONE = "remcatgone";

    public static final String COLLECTION = "collection";
    public static final String AUTHOREDBY = "authoredby";
    public static final String DIFF = "diff";
    public static final String CFI = "cfi"; // used for browsing filesystems
     
    public static final String FILE = "file";
    public static final String FILEDETAILS = "filedetails";
    public static final String FILEDATA = "filedata";

    public static final String COLLECTOR = "collector";
    public static final String EXACTENTRY = "exactentry";
    
    public static final String SDLINCLUDE = "sdlinclude";
    public static final String UPDATED = "updated";
    public static final String ACTIVETHREADS = "activethreads";
    public static final String SECTION = "section"; // is used for accessing sub-parts of entries
    public static final String PAGENAME_HISTORY = "pagenamehistory";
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
    public static final String PAGENOTFOUND = "pagenotfound";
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
    public static final String ALL = "all";

    //welcome page non-gwt view types
    public static final String FEED = "feed";
    public static final String DASHBOARD = "dashboard";
    public static final String DISCUSSIONS = "discussions";

    //other gwt view type values
    public static final String DOWNLOAD_FILE = "downloadfile";
    public static final String FILE_INSPECT = "fileinspect";
    public static final String ACLS_EDITOR = "acleditor";
    public static final String GROUPS_EDITOR = "groupeditor";
    public static final String PRINCIPAL_DETAILS = "principaldetails";

    public static final String USER_DIRECTORY_EDIT = "userdiredit";
    public static final String USER_DIRECTORY_TEST = "userdirtest";
    public static final String USER_DIRECTORY_NAME_LOOKUP = "adchecknames";
    /**
     * The full view type is this prefix followed by an index, for example
     * "userdirectory_login_test_2". The trailing '_' becomes '/' in gwtrpc form.
     */
    public static final String USER_DIRECTORY_LOGIN_TEST = "userdirectory_login_test_"; // append the index number of the UserDirectory when testing logins

    public static final String PLUGIN_SETUP_USER = "pluginedit_user"; // edit a plugin for an authenticated user
    public static final String PLUGIN_SETUP_PROJECT = "pluginedit_project"; // edit a plugin for a project the user MUST be an admin


    public static final String NEWENTRY = "newentry"; // this is a view and is also the lowercase url arguments for one of the "new entry" action urls
    public static final String EDITENTRY = "editentry"; // this is a view and is also the lowercase url arguments for one of the "edit entry" action urls
    public static final String COMMENT = "comment";
    public static final String EMAILREPLY = "emailreply";

    public static final String PROFILE_PICTURE = "profilepictures";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String LOGIN_HISTORY = "loginhistory";
    public static final String PROJECT = "project";
    public static final String MILESTONE = "milestone";
    public static final String TASKS = "tasks";
    public static final String MILESTONES = "milestones";
    public static final String PROJECTS = "projects";
    public static final String PROFILE_CREATE = "newprofile"; // that's where new users create their profiles
    public static final String PROFILE_CREATE_CONFIRMATION = "confirmregistration"; // error/success page when confirming a registration
    public static final String FIRST_LOGIN = "firstlogin";

    public static final String PRIVACY_POLICY = "privacypolicy";
    public static final String CAPTCHA = "captcha";
    public static final String TERMS_OF_USE = "termsofuse";
    public static final String RESET_PASSWORD = "resetpassword"; // password reset page
    public static final String OTP_REQUEST =  "otprequest";  // Request login using a one time password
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
    public static final String DOCUMENTS_LIST = "documents"; // documents rendered as a list
    public static final String DOCUMENT = "doc"; /* for viewing an individual document */
    public static final String DOCUMENTS_GRID = "docs_documents"; // documents rendered as a grid
    public static final String DOCUMENT_SINGLE = "doc_single"; /* for viewing an individual document */
    
    public static final String USER_PROFILE = "userprofile"; // the user's home page where you see their entries and comments
    public static final String WORK_IN_PROGRESS = "userprofile_workinprogress"; // WIP view (private drafts, etc)
    public static final String NOTIFICATIONS = "userprofile_notifications"; // user notifications view
    public static final String PERSONAL_DRAFT_PREVIEW = "userprofile_workinprogress_preview"; // reached from WIP (userprofile_workinprogress)
    public static final String WORKLIST = "userprofile_tasks_worklist";// this view shows the tasks assigned to the user.
    
    public static final String FASTSEARCH = "fastsearch";
    public static final String ATTIVIOSEARCH = "attiviosearch";
    public static final String SOLRSEARCH = "solrsearch";
    public static final String EXTSEARCH = "extsearch"; // external search results
    public static final String WELCOME = "welcome";
    
    public static final String AJAXRPC = "ajaxrpc"; // this isn't really a view, it's used when RPCing
    
    /**
     * The entry id is appended directly after the trailing '_', so an id of 42 gives
     * "feedentry_42".
     */
    public static final String EXPANDED_FEED_ENTRY = "feedentry_"; // append the entry id
    /**
     * The entry id is appended directly after the trailing '_', so an id of 42 gives
     * "itemlabels_42".
     */
    public static final String ITEM_LABELS_FRAGMENT = "itemlabels_"; // append the entry id
    
    // these are digests sent to users by the server. These are not navigated to.
    public static final String DIGEST_TEXT = "digest_text";
    public static final String DIGEST_HTML = "digest_html"; 
    
    public static final String SEARCHSETUP = "searchsetup";
    
    // Topic view types
    public static final Set<String> TOPIC_VIEW_TYPES = ImmutableSet.of(CATEGORY, ADDCATS, ADDCATPRESENT, REMCATS,
            REMCATGONE);
    
    /**
     * This set is private and immutable, so membership can only change by editing this list. The
     * literals "status", "cal" and "wiki" have no matching constant in this class.
     */
    private static final Collection<String> PROJECT_CENTRIC_VIEW_TYPES_FOR_SINGLE_PROJECT_URLS =
            new ImmutableSet.Builder<String>()
                    .add(NEWSPAGE)
                    .add(DASHBOARD)
                    .add(RCHRON)
                    .add(ALL)
                    .add(FEED)
                    .add(AUTHOREDBY)
                    .add(UPDATED)
                    .add(ACTIVETHREADS)
                    .add(DISCUSSIONS)
                    .add(TASKS)
                    .add("status")
                    .add("cal")
                    .add("wiki")
                    .add(CATEGORY)
                    .add(ADDCATS)
                    .add(ADDCATPRESENT)
                    .add(REMCATS)
                    .add(REMCATGONE)
                    .add(ADDEDPAGES)
                    .add(RENAMEDPAGES)
                    .add(ORPHANEDPAGES)
                    .add(ADDPAGENAMEOPERATIONS)
                    .add(CHANGEPAGENAMEOPERATIONS)
                    .add(REMOVEPAGENAMEOPERATIONS)
                    .add(ALLPAGENAMES)
                    .add(ASSIGNEDPAGENAMES)
                    .add(UNASSIGNEDPAGENAMES)
                    .add(ORPHANEDPAGENAMES)
                    .add(PUBLISHED)
                    .add(UNPUBLISHED)
                    .add(REJECTED)
                    .add(UNREJECTED)
                    .add(LOCKED)
                    .add(UNLOCKED)
                    .build();

    public static final String TRUST_STORE_MANAGER = "managetruststore";

    public static final boolean isProjectCenteredViewForSingleProjectUrl(String viewType)
    {
        // The type is normalised first, so "tasks/worklist" and "tasks_worklist" give the same
        // answer. Because of this the set and the prefixes below only need to hold the underscore
        // form.
        viewType = gwtrpcTypeToNormalType(viewType);
        
        // Exact matches against the fixed set come first. The prefix checks below cover sub views
        // such as "feed_x", which the set cannot list one by one.
        if (PROJECT_CENTRIC_VIEW_TYPES_FOR_SINGLE_PROJECT_URLS.contains(viewType))
            return true;
        
        // Each prefix includes the separator, so a bare "posts", "moderation" or "tags" does not
        // match here. Those match only in sub view form, such as "tags_x".
        if (viewType.startsWith(FEED + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith("posts" + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith(ALL + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith("wiki" + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith(TASKS + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith("status" + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith(DOCUMENTS + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith("moderation" + SUBTYPE_SEPARATOR_NORMAL) ||
                viewType.startsWith("tags" + SUBTYPE_SEPARATOR_NORMAL)
           ) 
        {
            return true;
        }
        return false;
    }

    public static final boolean isProjectCenteredAdminViewForSingleProjectUrl(String viewType)
    {
        // The type is normalised so the gwtrpc form of a sub-typed view compares equal to its
        // underscore constant.
        viewType = gwtrpcTypeToNormalType(viewType);
        
        if (ACLS_EDITOR.equals(viewType) || 
                GROUPS_EDITOR.equals(viewType) || 
                PLUGIN_SETUP_PROJECT.equals(viewType))
            return true;
        return false;
    }
    
    public static final boolean isUserCenteredViewForSingleUserUrl(String viewType)
    {
        // viewType must not be null, and it is not normalised here. The prefix check still matches
        // the gwtrpc form "userprofile/notifications", because the check stops before the
        // separator. It also matches any other string that begins with "userprofile".
        if (viewType.startsWith(USER_PROFILE)) // catches userprofile and all the sub views underneath
            return true;
        // AUTHOREDBY also appears in the project-centric set, so this view type answers true to
        // both the project and the user checks.
        if (viewType.equals(AUTHOREDBY))
            return true;
        return false;
    }

    public static final boolean isUserCenteredAdminViewForSingleUserUrl(String viewType)
    {
        // The type is normalised so that "pluginedit/user" matches PLUGIN_SETUP_USER the same way
        // "pluginedit_user" does.
        viewType = gwtrpcTypeToNormalType(viewType);
        
        if (PLUGIN_SETUP_USER.equals(viewType) ||
                PRINCIPAL_DETAILS.equals(viewType)
                )
            return true;
        return false;
    }

    
    public static final boolean isPrivateUserCenteredViewForSingleUserUrl(String viewType)
    {
        // The type is normalised so both "userprofile/workinprogress" and
        // "userprofile_workinprogress" are treated as private.
        viewType = gwtrpcTypeToNormalType(viewType);
        
        if (WORK_IN_PROGRESS.equals(viewType) || NOTIFICATIONS.equals(viewType))
            return true;
        return false;
    }

    /**
     * @return a "gwtrpc/view/type" to a "normal_view_type".
     *         If the provided string contains no subtype separator, this returns the provided string unchanged.
     *         This returns null if the given string is null.
     */
    public static final String gwtrpcTypeToNormalType(String gwtrpcViewType)
    {
        // Sometimes we are passed view types which are already normal, so just replace anything which looks like a GWTRPC
        // separator with the normal one.
        if (gwtrpcViewType == null) {
            return null;
        }
        // Every '/' becomes '_', and an input already in normal form comes back unchanged. For
        // example, "docs/documents" becomes "docs_documents" and so matches DOCUMENTS_GRID.
        return StringUtils.replaceChars(gwtrpcViewType,
                SUBTYPE_SEPARATOR_GWTRPC_CHAR, SUBTYPE_SEPARATOR_NORMAL_CHAR);
    }
    
    /**
     * Create a hierarchical ViewType string from a root type and optional sub types
     * 
     * This creates a GWTRPC style ViewType (the name appears terminologically weird,
     * but it is correct). That is, the String type parts are joined by forward slash
     * characters, not underscore characters. 
     * 
     * The coordinated normalType() method can be used to create the one used by the
     * URL.
     * 
     * @param type the primary type
     * @param subTypes the sub types
     * @return a proper combined view type
     */
    public static final String gwtrpcType(String type, String ... subTypes)
    {
        // A null root type is rejected at once, so callers get a NullPointerException naming
        // "type" rather than a string containing "null".
        Objects.requireNonNull(type, "type");
        // Sub types are joined with '/', so gwtrpcType("tasks", "worklist") gives
        // "tasks/worklist", and gwtrpcType("tasks") with no sub types gives just "tasks".
        String subTypesPart = StringUtil.join(subTypes, SUBTYPE_SEPARATOR_GWTRPC_CHAR);
        
        // With no sub types no separator is appended, so the result never ends in a trailing '/'.
        if (subTypesPart.isEmpty())
            return type;
        else
            return type + SUBTYPE_SEPARATOR_GWTRPC + subTypesPart;
    }
    
    /**
     * Create a normalized ViewType string from a root type and optional sub types
     * 
     * This creates a controller URL style ViewType (the name appears terminologically weird,
     * but it is correct). That is, the String type parts are joined by underscore characters. 
     * 
     * The coordinated gwtrpcType() method can be used to create the one used by the
     * GWTRPC.
     * 
     * @param type the primary type
     * @param subTypes the sub types
     * @return a proper normalized view type
     */
    public static final String normalType(String type, String ... subTypes)
    {
        // A null root type is rejected at once, so callers get a NullPointerException naming
        // "type" rather than a string containing "null".
        Objects.requireNonNull(type, "type");
        // Sub types are joined with '_', so normalType("tasks", "worklist") gives
        // "tasks_worklist", the same parts gwtrpcType joins as "tasks/worklist".
        String subTypesPart = StringUtil.join(subTypes, SUBTYPE_SEPARATOR_NORMAL_CHAR);
        
        // With no sub types no separator is appended, so the result never ends in a trailing '_'.
        if (subTypesPart.isEmpty())
            return type;
        else
            return type + SUBTYPE_SEPARATOR_NORMAL + subTypesPart;
    }
    
    /**
     * @return a "normal_view_type" to a "gwtrpc/view/type".
     *         If the provided string contains no subtype separator, this returns the provided string unchanged.
     *         This returns null if the given string is null.
     */
    public static final String normalTypeToGwtrpcType(String normalViewType)
    {
        // Sometimes we are passed view types which are already gwtrpc, so just replace anything which looks like a normal
        // separator with the GWTRPC one.
        if (normalViewType == null) {
            return null;
        }
        // Every '_' becomes '/', including underscores that belong to a single constant. For
        // example, "licensesetup_confirmation" becomes "licensesetup/confirmation", so the two
        // conversions only round-trip for names built from the separator.
        return StringUtils.replaceChars(normalViewType,
                SUBTYPE_SEPARATOR_NORMAL_CHAR, SUBTYPE_SEPARATOR_GWTRPC_CHAR);
    }
    
    /**
     * Are we viewing a file/directory directly, as opposed to viewing a browsable collection of files/directories.
     */
    public static final boolean isSingleFileOrDirectoryViewType(String viewType)
    {
        // A switch on a null String throws NullPointerException, so null must be handled before
        // the switch.
        if (viewType == null)
            return false;
        
        // The type is normalised so the gwtrpc forms "docs/documents" and "doc/single" hit the
        // DOCUMENTS_GRID and DOCUMENT_SINGLE cases.
        switch (gwtrpcTypeToNormalType(viewType))
        {
            // CFI and DOCUMENTS_GRID also count as directory listings, so a view type can answer
            // true to both this check and isDirectoryListingViewType.
            case ViewType.CFI:
            case ViewType.FILEDETAILS:
            case ViewType.FILEDATA:                
            case ViewType.DOCUMENTS_GRID:            
            case ViewType.DOCUMENT_SINGLE:
                return true;
        }
        return false;
    }
    
    /**
     * Are we viewing a file/directory’s children list/grid.
     */
    public static final boolean isDirectoryListingViewType(String viewType)
    {
        // A switch on a null String throws NullPointerException, so null must be handled before
        // the switch.
        if (viewType == null)
            return false;
        
        // The type is normalised so "docs/documents" matches DOCUMENTS_GRID.
        switch (gwtrpcTypeToNormalType(viewType))
        {
            case ViewType.CFI:
            case ViewType.DOCUMENTS_GRID:
                return true;
        }
        return false;
    }

    /**
     * Get the status of the the label based on a given view type
     * 
     * @param viewType - the view type, can be null
     * @return the status for the label's scope, null when the view type given 
     * doesn't specify a status.
     */
    public static Label.Status getLabelStatus(String viewType)
    {
        // The status stays null for any view type that is not one of the five topic constants.
        Label.Status status = null;
        // Null is mapped to the empty string, so the switch cannot throw. No case matches the
        // empty string, so null yields a null status. The view type is not normalised here, but
        // none of the matched constants contain a separator.
        switch(StringUtils.defaultString(viewType)) {
            case ViewType.CATEGORY:
                status = Label.Status.CURRENT;
                break;
            case ViewType.ADDCATS:
                status = Label.Status.ADDED;
                break;
            case ViewType.ADDCATPRESENT:
                status = Label.Status.ADDED_PRESENT;
                break;
            case ViewType.REMCATS:
                status = Label.Status.REMOVED;
                break;
            case ViewType.REMCATGONE:
                status = Label.Status.REMOVED_GONE;
                break;
        }
        
        return status;
    }

}
