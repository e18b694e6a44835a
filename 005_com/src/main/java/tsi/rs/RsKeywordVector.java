/*
 * Maps typed keyword strings to RsKeywordData objects and parses the arguments of show, hide and
 * image@ tokens. init fills this sorted vector with the built-in keywords, often under several
 * aliases that share one data object. insertSimpleKeyword adds further keywords that each set one
 * parameter, and it never replaces an entry that already exists. A data object either carries
 * parameter settings or overrides createState so that each call yields a fresh RsKeywordState.
 * parseImageAt borrows the token vector of an RsLookup and pops the entry spec that parsing pushed
 * onto it. The static matchers reduce a show/hide argument to a string of the code letters 'I' and
 * 'N'.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewType;

import tsi.ui.usersetup.UserSetup;
import tsi.util.TsiSortedVector;

/**
 * Sorted vector which maps user-typed keyword strings to RsKeywordData
 * objects, which contain some data describing the keyword and a method
 * for creating an RsKeywordState object if the keyword appears in a
 * folding string. It also provides helper methods for parsing the
 * show/hide keyword parameters.
 */
public class RsKeywordVector extends TsiSortedVector {

    /**
     * These constants are the exact lookup keys, so other code can name a keyword without
     * repeating the literal. init registers several of them by constant and some by the equal
     * literal, such as "type" for TYPE_KEYWORD. Changing a value here changes what a user must
     * type.
     */
    public static final String TYPE_KEYWORD = "type";
    public static final String LINK_KEYWORD = "link";
    public static final String IMAGE_KEYWORD = "image";
    public static final String TOKEN_KEYWORD = "token";
    public static final String MEDIA_KEYWORD = "media";
    public static final String URL_KEYWORD = "url";

    /**
     * Chronological, added/removed and recency keywords. init maps CHRON_KEYWORD to a type value
     * of "rchron", and it maps DISCUSSIONS_KEYWORD and EDITED_KEYWORD as aliases of
     * ACTIVETHREADS_KEYWORD and UPDATED_KEYWORD.
     */
    public static final String CHRON_KEYWORD = "chron";
    public static final String CAT_ADDED_KEYWORD = "added";
    public static final String CAT_ADDED_PRESENT_KEYWORD = "addedpresent";
    public static final String CAT_REMOVED_KEYWORD = "removed";
    public static final String CAT_REMOVED_GONE_KEYWORD = "removedgone";
    public static final String ACTIVETHREADS_KEYWORD = "activethreads";
    public static final String DISCUSSIONS_KEYWORD = "discussions";
    public static final String UPDATED_KEYWORD = "updated";
    public static final String EDITED_KEYWORD = "edited";

    /**
     * Page-name keywords, each bound in init to an RsResponseTypeKeywordState with its own
     * integer. SETPAGENAME_KEYWORD shares the data of CHANGEPAGENAME_KEYWORD, and
     * DROPPAGENAME_KEYWORD shares the data of REMOVEPAGENAME_KEYWORD.
     */
    public static final String ADDPAGENAME_KEYWORD = "addpagename";
    public static final String CHANGEPAGENAME_KEYWORD = "changepagename";
    public static final String REMAPPAGENAME_KEYWORD = "remappagename";
    public static final String SETPAGENAME_KEYWORD = "setpagename";
    public static final String REMOVEPAGENAME_KEYWORD = "removepagename";
    public static final String DROPPAGENAME_KEYWORD = "droppagename";

    public static final String HOME_KEYWORD = "home";
    public static final String FRONTPAGE_KEYWORD = "frontpage";
    public static final String NEWSPAGE_KEYWORD = "newspage";
    public static final String PROJECTS_KEYWORD = "projects";

    public static final String MILESTONES_KEYWORD = "milestones";
    public static final String TASKS_KEYWORD = "tasks";

    public static final String ALPHABETICAL_SORT_KEYWORD = "alpha";
    public static final String REVERSE_ALPHABETICAL_SORT_KEYWORD = "reversealpha";

    public static final String PUBLISH_KEYWORD = "publish";
    public static final String UNPUBLISH_KEYWORD = "unpublish";
    public static final String LOCK_KEYWORD = "lock";
    public static final String UNLOCK_KEYWORD = "unlock";
    public static final String SET_STATUS_KEYWORD = "set";

    public static final String USER_PROFILE_KEYWORD = "userprofile";
    public static final String PROFILE_KEYWORD = "profile";
    public static final String WORKLIST_KEYWORD = "worklist";

    public static final String USER_ID_KEYWORD = "userid";

    public static final String ADMIN_KEYWORD = "admin";

    public static final String EXCISE_KEYWORD = "excise";

    public static final String PROFILE_EDIT_KEYWORD = "profileedit";
    public static final String USER_PROFILE_EDIT_KEYWORD = "userprofileedit";

    public static final String FQID_KEYWORD = "fqid";

    // Used for both the 'show' and 'hide' keywords
    public static final String IDS = "IDS";
    /**
     * The matchers compare a typed argument against the whole words for prefix matching, but they
     * return only the first characters, 'I' for IDS and 'N' for NUMBERS. ALL expands to both
     * letters, "IN".
     */
    public static final String NUMBERS = "NUMBERS";
    public static final String ALL = "ALL";

    /**
     * Constructor.
     */
    public RsKeywordVector() {
       // The constructor registers no keywords; init must be called to add the built-in ones.
       super(false, 50);
    }

    /**
     * Static helper function.  Tries to parse an RsImageKeywordState from
     * an "image@..." token, using the specified RsLookup object.
     */
    public static RsKeywordState parseImageAt(
       final int tokenNum, final String curToken, final RsLookup lookup) {

       // Matching is case-insensitive because the token is lower-cased first. The lower-cased text
       // is also what reaches RsEntrySpec.parse, so "IMAGE@Foo" is parsed as "@foo".
       final String low = curToken.toLowerCase();

       if (!low.startsWith("image@")) {
          return null;
       }
       // A bare "image@" with nothing after the '@' yields null without calling the parser.
       if (low.length() == 6) { // 'image@'
          return null;
       }

       // The slice starts at index 5, so the '@' is kept. For example, "image@12" gives "@12", and
       // that string is both passed to the parser and converted to the char array the parser also
       // receives.
       final String rest = low.substring(5);
       RsKeywordState ret = null;
       final int r = RsEntrySpec.parse(tokenNum, rest, rest.toCharArray(), lookup);
       if (r != 0) {
          // the parsed entry spec was pushed onto the token vector; take it off again
          final RsProjectEntryID pei = 
             ((RsEntrySpec) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1)).get();
          // Only an entry ID whose type field equals 2 produces an RsImageKeywordState. Any other
          // parsed spec makes the method return null, even though parsing succeeded.
          if (pei.type == 2) {
             ret = new RsImageKeywordState(pei);
          }
          // The pop runs whether or not a state was built, so the token vector never keeps the
          // spec that parseImageAt caused to be pushed.
          lookup.tokenVec.removeLastElement();
       }
       return ret;
    }   

    /**
     * Turns a show/hide argument into code letters, or returns null when some character matches
     * neither word. The whole argument is tried first as a prefix of NUMBERS or IDS, so "NUM"
     * gives "N" and "ID" gives "I". Next it is tried as a prefix of ALL, so "A" gives "IN".
     * Otherwise each character is matched alone: "IN" gives "IN", "NI" gives "NI", and "NX" gives
     * null. An empty argument is a prefix of NUMBERS and gives "N". Matching is case-sensitive, so
     * a lower-case "n" gives null.
     */
    public static String matchShowHideParam(final String next) {
       char cur;
       if ((cur = matchSingleParam(next)) != '\0') {
          return String.valueOf(cur);
       }
       if (ALL.startsWith(next)) {
          // String.valueOf makes this a string concatenation. Adding the two chars directly would
          // sum their numeric codes.
          return String.valueOf(IDS.charAt(0)) + NUMBERS.charAt(0);
       }
       int sz = next.length();
       String ret = "";
       // Per-character fallback. The loop returns null on the first character that is not a prefix
       // of either word, so a partial result is never returned.
       for (int i = 0; i < sz; ++i) {
          cur = matchSingleParam(next.charAt(i));
          if (cur == '\0') {
             return null;
          }
          ret += cur;
       }
       return ret;
    }
   
    /**
     * Returns the code letter of the first word that the argument is a prefix of, or '\0' when
     * neither word matches. NUMBERS is tested before IDS, but their prefixes overlap only in the
     * empty string, which therefore maps to 'N'.
     */
    public static char matchSingleParam(final String p) {
       if (NUMBERS.startsWith(p)) {
          return NUMBERS.charAt(0);
       } else if (IDS.startsWith(p)) {
          return IDS.charAt(0);
       }
       return '\0';
    }
   
    /**
     * Single-character form, used by the per-character loop of matchShowHideParam. For example,
     * 'I' maps to 'I' and 'Z' maps to '\0'.
     */
    public static char matchSingleParam(final char first) {
       return matchSingleParam(String.valueOf(first));
    }        
   
    /**
    * Registers the built-in keywords.
    */
    public void init() {
       RsKeywordData data;
       // time range
       data = new RsKeywordData("edate", "All", "all");
       insert(new RsKeywordEntry("all", data));
       insert(new RsKeywordEntry("a", data));
       data = new RsKeywordData("edate", "Day", "day");
       insert(new RsKeywordEntry("day", data));
       insert(new RsKeywordEntry("d", data));
       data = new RsKeywordData("edate", "Month", "month");
       insert(new RsKeywordEntry("month", data));
       insert(new RsKeywordEntry("m", data));
       data = new RsKeywordData("edate", "Quarter", "quarter");
       insert(new RsKeywordEntry("quarter", data));
       insert(new RsKeywordEntry("q", data));
       data = new RsKeywordData("edate", "Week", "week");
       insert(new RsKeywordEntry("week", data));
       insert(new RsKeywordEntry("w", data));
       data = new RsKeywordData("edate", "Year", "year");
       insert(new RsKeywordEntry("year", data));
       insert(new RsKeywordEntry("y", data));
       data = new RsKeywordData("sdate", "", "today");
       insert(new RsKeywordEntry("t", data));
      
       // brief volume
       data = new RsKeywordData("brief", "y", "brief");
       insert(new RsKeywordEntry("brief", data));
       insert(new RsKeywordEntry("b", data));
       data = new RsKeywordData("brief", "n", "full");
       insert(new RsKeywordEntry("full", data));
       insert(new RsKeywordEntry("f", data));
       data = new RsKeywordData("brief", "f", "feed");
       insert(new RsKeywordEntry("feed", data));
       data = new RsKeywordData("brief", "c", "comments");
       insert(new RsKeywordEntry("comments", data));
       data = new RsKeywordData("brief", "t", "titles");
       insert(new RsKeywordEntry("titles", data));
       data = new RsKeywordData("brief", "d", "details");
       insert(new RsKeywordEntry("details", data));
       data = new RsKeywordData("brief", "s", "snippets");
       insert(new RsKeywordEntry("snippets", data));
      
       // comment volume
       data = new RsKeywordData("cvol", "e", "expanded");
       insert(new RsKeywordEntry("expanded", data));
       data = new RsKeywordData("cvol", "c", "collapsed");
       insert(new RsKeywordEntry("collapsed", data));
       data = new RsKeywordData("cvol", "h", "hidden");
       insert(new RsKeywordEntry("hidden", data));
      
       // Chronological sort
       data = new RsKeywordData("type", "rchron", "chron");
       insert(new RsKeywordEntry(CHRON_KEYWORD, data));
       insert(new RsKeywordEntry("c", data));
      
       // Active threads sort
       data = new RsKeywordData("type", ACTIVETHREADS_KEYWORD, ACTIVETHREADS_KEYWORD);
       insert(new RsKeywordEntry(ACTIVETHREADS_KEYWORD, data));
       insert(new RsKeywordEntry(DISCUSSIONS_KEYWORD, data));
      
       // Updated sort
       data = new RsKeywordData("type", UPDATED_KEYWORD, UPDATED_KEYWORD);
       insert(new RsKeywordEntry(UPDATED_KEYWORD, data));
       insert(new RsKeywordEntry(EDITED_KEYWORD, data));
       
       // help view
       data = new RsKeywordData("help") {public RsKeywordState createState() {return new RsHelpKeywordState();}};
       insert(new RsKeywordEntry("help", data));
      
       // newspage view
       data = new RsKeywordData("type", "np", "newspage");
       insert(new RsKeywordEntry("newspage", data));
       insert(new RsKeywordEntry("np", data));
       insert(new RsKeywordEntry("n", data));
      
       // attachments view
       data = new RsKeywordData("type", "attach", "attachments");
       insert(new RsKeywordEntry("attachments", data));
       data = new RsKeywordData("type", "attach", "resources");
       insert(new RsKeywordEntry("resources", data));
       insert(new RsKeywordEntry("r", data));
      
       // added/removed
       data = new RsKeywordData(CAT_ADDED_KEYWORD) {public RsKeywordState createState() {
          return new RsAddRemState(1);}};
       insert(new RsKeywordEntry(CAT_ADDED_KEYWORD, data));
       insert(new RsKeywordEntry("add", data));
       insert(new RsKeywordEntry("+++", data));
       data = new RsKeywordData(CAT_ADDED_PRESENT_KEYWORD) {public RsKeywordState createState() {
          return new RsAddRemState(2);}};
       insert(new RsKeywordEntry(CAT_ADDED_PRESENT_KEYWORD, data));
       insert(new RsKeywordEntry("addp", data));
       insert(new RsKeywordEntry("++++", data));
       data = new RsKeywordData(CAT_REMOVED_KEYWORD) {public RsKeywordState createState() {
          return new RsAddRemState(-1);}};
       insert(new RsKeywordEntry(CAT_REMOVED_KEYWORD, data));
       insert(new RsKeywordEntry("rem", data));
       insert(new RsKeywordEntry("---", data));
       data = new RsKeywordData(CAT_REMOVED_GONE_KEYWORD) {public RsKeywordState createState() {
          return new RsAddRemState(-2);}};
       insert(new RsKeywordEntry(CAT_REMOVED_GONE_KEYWORD, data));
       insert(new RsKeywordEntry("remg", data));
       insert(new RsKeywordEntry("----", data));
       data = new RsKeywordData("===") {public RsKeywordState createState()
          {return new RsNormalCatState();}};
       insert(new RsKeywordEntry("===", data));
      
       // type
       data = new RsKeywordData("type") {public RsKeywordState createState() {
          return new RsTypeKeywordState();}};
       insert(new RsKeywordEntry("type", data));
      
       // show
       data = new RsKeywordData("show") {public RsKeywordState createState() {
          return new RsShowKeywordState();}};
       insert(new RsKeywordEntry("show", data));
      
       // hide
       data = new RsKeywordData("hide") {public RsKeywordState createState() {
          return new RsHideKeywordState();}};
       insert(new RsKeywordEntry("hide", data));
      
       // view
       data = new RsKeywordData("view") {public RsKeywordState createState() {
          // "view" and "client" share one entry that builds an RsViewKeywordState with "client".
          // "module" below builds the same class with "new_module".
          return new RsViewKeywordState("client");}};
       insert(new RsKeywordEntry("view", data));
       insert(new RsKeywordEntry("client", data));
      
       // skin
       data = new RsKeywordData("skin") {public RsKeywordState createState() {
          // Skin and locale build one state class, distinguished by the integer argument.
          return new RsSkinKeywordState(1);}};
       insert(new RsKeywordEntry("skin", data));
       insert(new RsKeywordEntry("theme", data));
      
       // locale (language)
       data = new RsKeywordData("locale") {public RsKeywordState createState() {
          return new RsSkinKeywordState(2);}};
       insert(new RsKeywordEntry("locale", data));
       insert(new RsKeywordEntry("language", data));
          
       // module
       data = new RsKeywordData("module") {public RsKeywordState createState() {
          return new RsViewKeywordState("new_module");}};
       insert(new RsKeywordEntry("module", data));
      
       // logout
       data = new RsKeywordData("logout") {public RsKeywordState createState() {
          return new RsLogoutKeywordState();}};
       insert(new RsKeywordEntry("logout", data));
       insert(new RsKeywordEntry("signout", data));
      
       // login
       data = new RsKeywordData("login") {public RsKeywordState createState() {
          return new RsLoginKeywordState();}};
       insert(new RsKeywordEntry("login", data));
       insert(new RsKeywordEntry("signin", data));
      
       // xref
       data = new RsKeywordData("type", "xrefs", "xref");
       insert(new RsKeywordEntry("xref", data));
       insert(new RsKeywordEntry("x", data));
      
       // fifo
       data = new RsKeywordData("sort", String.valueOf(1), "fifo");
       insert(new RsKeywordEntry("fifo", data));
       insert(new RsKeywordEntry("lilo", data));
      
       // filo
       data = new RsKeywordData("sort", null, "filo");
       insert(new RsKeywordEntry("filo", data));
       insert(new RsKeywordEntry("lifo", data));
      
       // alphabetical sort
       data = new RsKeywordData("sort", String.valueOf(3), ALPHABETICAL_SORT_KEYWORD);
       insert(new RsKeywordEntry(ALPHABETICAL_SORT_KEYWORD, data));
       insert(new RsKeywordEntry("alphabetical", data));
      
       // reverse alphabetical sort
       data = new RsKeywordData("sort", String.valueOf(5), REVERSE_ALPHABETICAL_SORT_KEYWORD);
       insert(new RsKeywordEntry(REVERSE_ALPHABETICAL_SORT_KEYWORD, data));
       insert(new RsKeywordEntry("reversealphabetical", data));
      
       // chunk
       data = new RsKeywordData("chunk") {public RsKeywordState createState() {
          return new RsChunkKeywordState();}};
       insert(new RsKeywordEntry("chunk", data));
      
       // showall
       data = new RsKeywordData(null, new String[]{"chunkshowall", "offset"}, new String[]{"true", "0"}, "showall");
       insert(new RsKeywordEntry("showall", data));
      
       // newentry
       data = new RsKeywordData("new") {public RsKeywordState createState() {
          return new RsNewEntryKeywordState();}};
       insert(new RsKeywordEntry("new", data));
       insert(new RsKeywordEntry("newentry", data));
      
       // editform
       data = new RsKeywordData("update") {public RsKeywordState createState() {
          return new RsEditEntryKeywordState();}};
       insert(new RsKeywordEntry("update", data));
       insert(new RsKeywordEntry("edit", data));
      
       // rapid selector
       data = new RsKeywordData("rapidselector", "rs");
       insert(new RsKeywordEntry("rs", data));
      
       // home
       data = new RsKeywordData("type", HOME_KEYWORD, "home");
       insert(new RsKeywordEntry(HOME_KEYWORD, data));
       // The alias is the first letter of HOME_KEYWORD, "h". It is derived so that it follows the
       // constant if the constant changes. Link does the same below with "l".
       insert(new RsKeywordEntry(HOME_KEYWORD.substring(0, 1), data));
      
       // frontpage
       data = new RsKeywordData("type", HOME_KEYWORD, FRONTPAGE_KEYWORD);
       insert(new RsKeywordEntry(FRONTPAGE_KEYWORD, data));
       insert(new RsKeywordEntry("fp", data));

       // project setup
       data = new RsKeywordData(ADMIN_KEYWORD, "projectsetup");
       insert(new RsKeywordEntry("projectsetup", data));
       insert(new RsKeywordEntry("projsetup", data));
       insert(new RsKeywordEntry("proj", data));
       insert(new RsKeywordEntry("psetup", data));
       insert(new RsKeywordEntry("space", data));
       insert(new RsKeywordEntry("spacesetup", data));
      
       // server setup
       data = new RsKeywordData("serversetup", "serversetup");
       insert(new RsKeywordEntry("serversetup", data));
       insert(new RsKeywordEntry("ssetup", data));
      
       // user setup
       data = new RsKeywordData("usersetup") {public RsKeywordState createState() {
          return new RsUserSetupState();}};
       insert(new RsKeywordEntry("usersetup", data));
       insert(new RsKeywordEntry("usetup", data));
      
       // user profile
       data = new RsKeywordData(USER_PROFILE_KEYWORD) {public RsKeywordState createState() {
          return new RsUserProfileState();}};
       insert(new RsKeywordEntry(USER_PROFILE_KEYWORD, data));
       insert(new RsKeywordEntry(PROFILE_KEYWORD, data));

       // worklist
       data = new RsKeywordData(WORKLIST_KEYWORD) {public RsKeywordState createState() {
          // Worklist reuses the user-profile state class, built with ViewType.WORKLIST instead of
          // the no-argument constructor.
          return new RsUserProfileState(ViewType.WORKLIST);}};
       insert(new RsKeywordEntry(WORKLIST_KEYWORD, data));
      
       // userid
       data = new RsKeywordData(USER_ID_KEYWORD) {public RsKeywordState createState() {
          return new RsUserIdState();}};
       insert(new RsKeywordEntry(USER_ID_KEYWORD, data));
      
       // profileedit
       data = new RsKeywordData("userprofileedit") {public RsKeywordState createState() {
          return new RsUserProfileEditState();}};
       insert(new RsKeywordEntry(PROFILE_EDIT_KEYWORD, data));
       insert(new RsKeywordEntry(USER_PROFILE_EDIT_KEYWORD, data));
      
       // authoredby
       data = new RsKeywordData("authoredby") {public RsKeywordState createState() {
          return new RsAuthoredByState();}};
       insert(new RsKeywordEntry("authoredby", data));
       insert(new RsKeywordEntry("by", data)); 
      
       // print
       data = new RsKeywordData("skin", "print", "print");
       insert(new RsKeywordEntry("print", data));
      
       // projects
       data = new RsKeywordData("type", "tasks/projects", PROJECTS_KEYWORD);
       insert(new RsKeywordEntry(PROJECTS_KEYWORD, data));
       
       // milestones
       data = new RsKeywordData("type", "tasks/milestones", MILESTONES_KEYWORD);
       insert(new RsKeywordEntry(MILESTONES_KEYWORD, data));

       // tasks
       data = new RsKeywordData("type", "tasks/overview", TASKS_KEYWORD);
       insert(new RsKeywordEntry(TASKS_KEYWORD, data));
      
       // preferences
       data = new RsKeywordData("preferences") {public RsKeywordState createState() {return new RsUserSetupState(UserSetup.PREFS_PAGE);}};
       insert(new RsKeywordEntry("preferences", data));
       insert(new RsKeywordEntry("prefs", data));
      
       // subscriptions
       data = new RsKeywordData("subscriptions") {public RsKeywordState createState() {
          return new RsUserSetupState(UserSetup.SUBSCRIPTIONS_PAGE);}};
       insert(new RsKeywordEntry("subscriptions", data));
      
       // password 
       data = new RsKeywordData("password") {public RsKeywordState createState() {
          return new RsUserSetupState(UserSetup.PASSWORD_PAGE);}};
       insert(new RsKeywordEntry("password", data));
       insert(new RsKeywordEntry("pw", data));
      
       // link to entry 
       data = new RsKeywordData(LINK_KEYWORD) {public RsKeywordState createState() {
          return new RsLinkKeywordState();}};
       insert(new RsKeywordEntry(LINK_KEYWORD, data));
       insert(new RsKeywordEntry(LINK_KEYWORD.substring(0, 1), data));
      
       // add pagename
       data = new RsKeywordData(ADDPAGENAME_KEYWORD) {public RsKeywordState createState() {
          // Each page-name, publish and lock keyword builds RsResponseTypeKeywordState with a
          // distinct integer. Sharing a number would make two keywords produce the same state.
          return new RsResponseTypeKeywordState(22);}};
       insert(new RsKeywordEntry(ADDPAGENAME_KEYWORD, data));
      
       // change pagename
       data = new RsKeywordData(CHANGEPAGENAME_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(23);}};
       insert(new RsKeywordEntry(CHANGEPAGENAME_KEYWORD, data));
       insert(new RsKeywordEntry(SETPAGENAME_KEYWORD, data));
       
       // remap pagename
       data = new RsKeywordData(REMAPPAGENAME_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(31);}};
       insert(new RsKeywordEntry(REMAPPAGENAME_KEYWORD, data));
      
       // remove pagename
       data = new RsKeywordData(REMOVEPAGENAME_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(24);}};
       insert(new RsKeywordEntry(REMOVEPAGENAME_KEYWORD, data));
       insert(new RsKeywordEntry(DROPPAGENAME_KEYWORD, data));
      
       // publish
       data = new RsKeywordData(PUBLISH_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(25);}};
       insert(new RsKeywordEntry(PUBLISH_KEYWORD, data));
      
       // unpublish
       data = new RsKeywordData(UNPUBLISH_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(26);}};
       insert(new RsKeywordEntry(UNPUBLISH_KEYWORD, data));
      
       // lock 
       data = new RsKeywordData(LOCK_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(27);}};
       insert(new RsKeywordEntry(LOCK_KEYWORD, data));

       // unlock 
       data = new RsKeywordData(UNLOCK_KEYWORD) {public RsKeywordState createState() {
          return new RsResponseTypeKeywordState(28);}};
       insert(new RsKeywordEntry(UNLOCK_KEYWORD, data));

       // image
       data = new RsKeywordData(IMAGE_KEYWORD) {public RsKeywordState createState() {
          return new RsImageKeywordState();}};
       insert(new RsKeywordEntry(IMAGE_KEYWORD, data));
      
       // AND 
       data = new RsKeywordData("AND") {public RsKeywordState createState() {
          return new RsEvalTokenState();}};
       insert(new RsKeywordEntry("and", data));
       insert(new RsKeywordEntry("&&", data));
       insert(new RsKeywordEntry("&", data));
      
       // OR
       data = new RsKeywordData("OR") {public RsKeywordState createState() {
          return new RsEvalTokenState();}};
       insert(new RsKeywordEntry("or", data));
       insert(new RsKeywordEntry("||", data));
       insert(new RsKeywordEntry("|", data));
      
       // NOT
       data = new RsKeywordData("NOT") {public RsKeywordState createState() {
          return new RsEvalTokenState();}};
       insert(new RsKeywordEntry("not", data));
      
       // fqid
       data = new RsKeywordData(FQID_KEYWORD) {public RsKeywordState createState() {
          return new RsFqidState();}};
       insert(new RsKeywordEntry("fqid", data));
      
    }

   /**
    * Inserts the keyword entry into this sorted vector.
    */
   public TsiSortedVector.Iterator insert(RsKeywordEntry entry) {
      // Typed entry point used by init and insertSimpleKeyword. It hands the entry to the
      // superclass's sorted insert and returns that call's iterator.
      return super.insert(entry);
   }   
   
   
   /**
    * Inserts the specified keywords, all mapped to one simple keyword which
    * sets the given parameter to the given value. A keyword that already
    * exists with different data is reported and left unchanged.
    */
   public void insertSimpleKeyword(final String[] keywords, final String param, final String value) {
      // A null or empty keyword array, or a null parameter or value, returns silently without
      // inserting anything or printing a message.
      if (keywords == null || keywords.length <= 0 || param == null || value == null) {
         return;
      }
      // One data object serves every keyword in the array. Its name is the first keyword, trimmed,
      // so the names {" foo", "f"} both map to data named "foo".
      RsKeywordData data  = new RsKeywordData(
                                                param, value, keywords[0].trim());
      TsiSortedVector.Iterator iter;
      RsKeywordData curdata;
      RsKeywordEntry entry;
      for (int i = 0; i < keywords.length; i++) {
         // Each keyword is trimmed before both the search and the insert, so surrounding spaces
         // never create a separate key. The probe entry carries null data because only its keyword
         // is needed to locate a match.
         iter = search(new RsKeywordEntry(keywords[i].trim(), null));
         if (iter.isValid()) {
            entry = (RsKeywordEntry)iter.current();
            curdata = entry.getData();
            // An existing entry whose data equals the new data is skipped without a message. A
            // differing one triggers the error message, and the existing mapping is kept rather
            // than overwritten.
            if (!data.equals(curdata)) {
               Debug.err.println("*** A keyword named '" +  
                                 ((RsKeywordEntry)iter.current()).getData().name +
                                 "' already exists.  The " +
                                 "rskeywords" + 
                                 "= value specified in one of the properties files" +
                                 " in config/views/... conflicts with another " + 
                                 "view or a builtin keyword.");
            }
         } else {
            // Only keywords not found by the search are inserted, all sharing the data object
            // built above.
            this.insert(new RsKeywordEntry(keywords[i].trim(), data));
         }
      }
   }

}
