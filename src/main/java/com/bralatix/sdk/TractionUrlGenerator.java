package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

@SDL(tag = "url.urlgen")
public interface TractionUrlGenerator {

    /**
     * Root path of every relative URL built here; the path prefixes below are made from it.
     */
    static final String TRACTION = "/traction";
    
    /**
     * Both the read-only and read-write form actions post here, so changing it moves both.
     */
    public static final String SUBMIT = TRACTION;

    /**
     * Returns the HTML form action for the main read-only mode HTML UI
     */
    public static String getReadOnlyFormAction()
    {
        // With a null generator, the path is returned as it is, not fully qualified.
        return getReadOnlyFormAction(null);
    }

    /**
     * Returns the HTML form action for the main read-only mode HTML UI
     */
    public static String getReadOnlyFormAction(TractionUrlGenerator urlgen)
    {
        // Same path as the read-write action; only the generator decides whether it is made
        // absolute.
        return fullyQualify(urlgen, SUBMIT);
    }

    /**
     * Returns the HTML form action for the main read-write mode HTML UI
     */
    public static String getReadWriteFormAction()
    {
        // With a null generator, the relative SUBMIT path is returned.
        return getReadWriteFormAction(null);
    }

    /**
     * Returns the HTML form action for the main read-write mode HTML UI
     */
    public static String getReadWriteFormAction(TractionUrlGenerator urlgen)
    {
        // Same result as getReadOnlyFormAction for the same generator.
        return fullyQualify(urlgen, SUBMIT);
    }

    /**
     * Each prefix ends with "/", so callers can append an id or name straight on, e.g.
     * "/traction/permalink/" plus the id.
     */
    static final String PATH_PREFIX_PERMALINK = TRACTION + "/permalink/";
    static final String PATH_PREFIX_PROFILE = TRACTION + "/profile/";

    /**
     * Relative "/rs/" without the root, used on its own and also joined to make "/traction/rs/".
     */
    static final String PATH_PREFIX_RS = "/rs/";
    static final String PATH_PREFIX_TRACTION_RS = TRACTION + PATH_PREFIX_RS;

    /**
     * Prefixes for project and space paths under the root.
     */
    static final String PATH_PREFIX_PROJECT = TRACTION + "/project/";
    static final String PATH_PREFIX_SPACE = TRACTION + "/space/";
    static final String PATH_PREFIX_TRACKBACK = TRACTION + "/trackback/";

    /**
     * Lies under PATH_PREFIX_PROFILE as well, so a check for the shorter prefix also matches edit
     * paths.
     */
    static final String PATH_PREFIX_PROFILE_EDIT = TRACTION + "/profile/edit/";
    static final String PATH_PREFIX_PAGE = TRACTION + "/page/";
    static final String PATH_PREFIX_GWT = TRACTION + "/gwt/";

    /**
     * One change to the filter stack, used by modifyFilter: ADD appends criteria, REMOVE drops one
     * criterion, and SET replaces them.
     */
    class FilterModification {
        /**
         * The three kinds of change.
         */
        public enum Type { ADD, REMOVE, SET };

        /**
         * The filter text is stored as given; the constructor does not check for null.
         */
        private final String filter;
        private final Type type;

        /**
         * Note that the type comes first in the argument order.
         */
        public FilterModification(final Type type, final String filter) {
            this.type = type;
            this.filter = filter;
        }

        /**
         * Returns the filter text as given to the constructor.
         */
        public String getFilter() {
            return this.filter;
        }

        /**
         * Returns which kind of change this is.
         */
        public Type getType() {
            return this.type;
        }

        /**
         * Shows the type name and filter, e.g. ADD plus filter "x" gives "ADD x". A null type
         * throws NullPointerException here.
         */
        @Override
        public String toString() {
            return this.type.name() + " " + this.filter;
        }
    }

    /**
     * Sets the URL builder to generate URLs for use in the "live" UI.
     */
    @SDL(ignore=true)
    TractionUrlGenerator setPermalinkMode(boolean permalinkMode);

    /**
     * Sets the URL builder to encode output.
     */
    @SDL(ignore=true)
    TractionUrlGenerator setEncodePermalinksMode(boolean encodePermalinks);

    /**
     * Sets the URL builder to generate skin specific URLs
     */
    @SDL(ignore=true)
    TractionUrlGenerator setSkin(Context context, String skin);

    /**
     * Removes a skin specification from the URL builder
     */
    @SDL(ignore=true)
    default TractionUrlGenerator removeSkin(Context context) {
        // Clears the skin by setting it to null; the Context is passed through so the
        // implementation sees the same context as in setSkin.
        return setSkin(context, null);
    }

    /**
     * Returns the current mode as an int; what each value means is up to the implementation.
     */
    @SDL(ignore=true)
    int getFullyQualifyMode();

    /**
     * Returns the generator, so calls can be chained.
     */
    @SDL(ignore=true)
    TractionUrlGenerator setFullyQualifyMode(int fullyQualify);

    /**
     * Returns a URL referencing the same page we are currently on
     * @return a URL that is mostly "here"
     */
    String here();

    /**
     * URL for today's date.
     */
    String today();

    /**
     * URL centred on the given date.
     */
    @SDL(ignore=true)
    String centerOnDate(Date date);

    /**
     * Generates a URL for a single entry.
     */
    @SDL(ignore=true)
    String singleEntry(TractionId id);

    /**
     * URL for a single item.
     */
    @SDL(ignore=true)
    String singleItem(TractionId id);
    
    /**
     * URL for an attachment.
     */
    @SDL(ignore=true)
    String attachment(TractionId id);
    
    /**
     * Generates URLs for cards ... they have to be fully resolved so we have to be
     * passed the needed atributes.
     */
    @SDL(ignore=true)
    String section(TractionId id);

    /**
     * Generates URLs for cards ... they have to be fully resolved so we have to be
     * passed the needed atributes.
     */
    @SDL(ignore=true)
    String section(TractionId id, Section section);

    /**
     * Return a special entry circle.html URL for entries "related to"
     */
    @SDL(ignore=true)
    String singleEntryRelated(TractionId id, String id8);

    /**
     * Goes from embedded to an edit page for a target that exists only in the
     * master (a draft).  Note, this does not properly handle existing branches
     * and thus to do embedded stuff, we do that on the embedded view.
     *
     * Think like an edit without the master in an exact branch.
     */
    @SDL(ignore=true)
    String target(TractionId id);

    /**
     * Permalink for one entry.
     */
    @SDL(ignore=true)
    String permalink(TractionId id);

    /**
     * Generates link for <em>any</em> depth of permalink
     */
    @SDL(ignore=true)
    String permalink(Project project);
    
    /**
     * URL for the draft of an entry.
     */
    @SDL(ignore=true)
    String draft(TractionId id);

    /**
     * URL for the published form of an entry.
     */
    @SDL(ignore=true)
    String published(TractionId id);

    /**
     * Trackback URL for an entry.
     */
    @SDL(ignore=true)
    String trackback(TractionId id);

    /**
     * URL covering several entries at once; entries() picks this only for two or more ids.
     */
    @SDL(ignore=true)
    String multipleEntries(Collection<? extends TractionId> ids);

    /**
     * Generates a shortened URL for the given entry.
     */
    @SDL(ignore=true)
    String ellipsis(TractionId id8);

    /**
     * URL for a comment.
     */
    @SDL(ignore=true)
    String comment(TractionId id);

    /**
     * Returns null for a null or empty collection, a single-entry URL for exactly one id, and a
     * multiple-entry URL otherwise. Callers must handle null.
     */
    @SDL(ignore=true)
    default String entries(Collection<? extends TractionId> ids) {
        // Checked first, so the size and iterator below never run on null.
        if(CollectionsUtil.isNullOrEmpty(ids)) {
            return null;
        } else {
            int size = ids.size();
            // The one-id case goes to singleEntry instead of a multi-entry URL with one element.
            if(size == 1) {
                return this.singleEntry(ids.iterator().next());
            } else {
                return this.multipleEntries(ids);
            }
        }

    }

    /**
     * Rapid selector URL for a filter.
     */
    @SDL(ignore=true)
    String rapidSelector(String filter);

    /**
     * Embedded form of rapidSelector.
     */
    @SDL(ignore=true)
    String rapidSelectorEmbedded(String filter);

    /**
     * Return a URL (including access to the current context) that updates the filter by clearing all of the current
     * filter criteria and then set the given filter on the provided context.
     * 
     * @param filter the new filter to apply
     * @return a URL that can be used to modify the filter
     * @see #modifyFilter(Iterable)
     * @see #addFilter(String)
     */
    @SDL(ignore=true)
    String filter(String filter);

    /**
     * Update the current filter with the given filter criteria.  The new filter criteria will be added to the current
     * criteria.
     * 
     * @param filter the new filter to add to the current filter
     * @return a URL that represents a change to the current filter criteria
     * @see #modifyFilter(Iterable)
     * @see #filter(String)
     */
    @SDL(ignore=true)
    String addFilter(String filter);
    
    /**
     * Returns the URL to remove a filter from the filter stack but not entirely
     * clear it and all of the filters begin used.
     */
    @SDL(ignore=true)
    String removeFilter(String filter);

    /**
     * Returns a URL to change one or more filter criteria for the current user in their current context.
     * 
     * @param modifications a collection of modifications to the current filter criteria
     * @return a URL that represents the modifications to the filter criteria
     * @see #filter(String)
     * @see #addFilter(String)
     */
    @SDL(ignore=true)
    String modifyFilter(Iterable<FilterModification> modifications);

    /**
     * Creates a URL to change the filter to whatever matches the given label.
     */
    @SDL(ignore=true)
    String label(Label label);

    /**
     * Creates a URL to change the filter to whatever matches the given label name.
     */
    @SDL(ignore=true)
    String label(LabelName labelName);

    /**
     * Creates a URL to change the filter to whatever WOULD match the given label name
     * after a specific date. Used for detecting the last time a label was on an entry.
     */
    @SDL(ignore=true)
    String label(LabelName labelName, Date afterDate);

    /**
     * Creates a URL to change the filter to whatever matches the given label.
     */
    @SDL(ignore=true)
    String labelChanged(LabelName labelName, Label.Status status);

    /** Creates a URL to change the filter to whatever matches the given labels. */
    @SDL(ignore=true)
    String labels(Project project, Collection<? extends LabelName> labelNames);
    
    /** Select only a group changes (modified, added, removed) */
    @SDL(ignore=true)
    String labelsChanged(Project project, Collection<? extends LabelName> labelNames, Label.Status status);
    
    /** Do changes based on a labelstring (e.g., action*, action+@)*/
    @SDL(ignore=true)
    String labelsChanged(Project project, String labelString, Label.Status status);
    
    /**
     * Creates a URL to view the newly added entries with the given label.
     */
    @SDL(ignore=true)
    String labelAdded(LabelName labelName);

    /**
     * Creates a URL to view the newly added items with the given label.
     */
    @SDL(ignore=true)
    String labelsAdded(Project project, Collection<? extends LabelName> labelNames);

    /**
     * URL to view entries from which the label was removed.
     */
    @SDL(ignore=true)
    String labelRemoved(LabelName labelName);

    /** Creates a URL to view the newly removed entries with the given label. */
    @SDL(ignore=true)
    String labelsRemoved(Project project, Collection<? extends LabelName> labelNames);

    /**
     * Builds a URL for generating the GET UI for a interface-specific UI for a backing store object
     */
    @SDL(ignore=true)
    String handlerAdminObject(Context context, String pluginsDir, String plugin, String name, String type, String param);
    
    /**
     * Collection form of handlerAdminObject.
     */
    @SDL(ignore=true)
    String handlerAdminObjectCollection(Context context, String pluginsDir, String plugin, String collection, String type, String param);

    /**
     * Builds a URL for generating an administrative view for any application object type, currently the type is
     * either "Entity" or "StringBuffer".
     * @param type the type of object, currently either "Entity" or "StringBuffer"
     * @param name the name of the object to retrieve
     * @param param optional parameter that can be used to modify the view
     * @return the constructed URL path
     */
    @SDL(ignore=true)
    String viewAdminObject(Context context, String pluginsDir, String plugin, String name, String type, String param);
    
    /**
     * Collection form of viewAdminObject.
     */
    @SDL(ignore=true)
    String viewAdminObjectCollection(Context context, String pluginsDir, String plugin, String collection, String type, String param);
    
    /**
     * Admin view URL for a plugin.
     */
    @SDL(ignore=true)
    String viewAdmin(Context context, String pluginsDir, String plugin, String name);

    /**
     * Server setup URL with no tab chosen.
     */
    @SDL(ignore=true)
    String serverSetup();

    /**
     * Visible to SDL: when the tab is not given, it is taken from the page attribute, defaulting
     * to general.
     */
    String serverSetup(@SDL(argumentFormula = "attribute:page:general") String tab);

    /**
     * Project setup URL with no project or tab given.
     */
    @SDL(ignore=true)
    String projectSetup();

    /**
     * Setup URL for the given project.
     */
    @SDL(ignore=true)
    String projectSetup(Project project);
    
    /**
     * Setup URL for the given project and tab.
     */
    @SDL(ignore=true)
    String projectSetup(Project project, String tab);

    /**
     * Visible to SDL: when the tab is not given, it is taken from the page attribute, defaulting
     * to settings.
     */
    String projectSetup(@SDL(argumentFormula = "attribute:page:settings") String tab);

    /**
     * Provides access to the tabbed settings pages
     */
    @SDL(ignore=true)
    String userSettings(User user);
    
    /**
     * Settings URL opening on the given tab.
     */
    @SDL(ignore=true)
    String userSettings(User user, String tab);

    /**
     * Permissions page URL for a project.
     */
    @SDL(ignore=true)
    String projectPermissions(Project project);
    
    /**
     * Provides access to the settings pages without specifying the name of the user, defaulting to the current user.
     * The last tab visited will be displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String userPreferences(User user);

    /**
     * Provides access to the settings pages without specifying the name of the user, defaulting to the current user.
     * The last tab visited will be displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String digestSettings(User user);

    /**
     * Digest un-subscribe page builder from email.
     */
    @SDL(ignore=true)
    String digestUnsubscribe(User user);

    /**
     * Provides access to the settings pages without specifying the name of the user, defaulting to the current user.
     * The last tab visited will be displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String subscriptionSettings(User user);

    /**
     * Allows access to the watchlist configuration and labels the skill sets.
     */
    @SDL(ignore=true)
    String watchlistSettings(User user);

    /**
     * Provides access to the settings pages without specifying the name of the user, defaulting to the current user.
     * The last tab visited will be displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String personalInfoSettings(User user);

    /**
     * Provides access to the settings pages without specifying the name of the user, defaulting to the current user.
     * The last tab visited will be displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String permissionsSettings(User user);

    /**
     * Provides access to the create/edit user profile settings panel
     */
    @SDL(ignore=true)
    String createOrEditUserProfile(User user);
    
    /**
     * Details page URL for a user.
     */
    @SDL(ignore=true)
    String userDetails(User user);

    /**
     * Permalink for a user.
     */
    @SDL(ignore=true)
    String userPermalink(User user);

    /**
     * Provides access to the settings pages without specifying the name of the
     * user, defaulting to the current user.  The last tab visited will be
     * displayed (if appropriate based on permissions).
     */
    @SDL(ignore=true)
    String singleUser(User user, String id8);

    /**
     * URL for a file.
     */
    @SDL(ignore=true)
    String file(File file);

    /**
     * Details URL for a file.
     */
    @SDL(ignore=true)
    String fileDetails(File file);

    /**
     * History URL for a file.
     */
    @SDL(ignore=true)
    String fileHistory(File file);

    /**
     * Generates a URL for a single user id
     */
    @SDL(ignore=true)
    String authoredBy(User user);
    
    /**
     * Generates a URL for multiple user ids
     */
    @SDL(ignore=true)
    String authoredBy(Collection<? extends User> users);

    /**
     * Generates the URL to page by the given offset from the current page.
     */
    @SDL(ignore=true)
    String slice(int offset);

    /**
     * Generates the back slice URL and returns null if slice isn't available
     */
    String backSlice();

    /**
     * Generates the forward slice URL and returns null if slice isn't available
     */
    String forwardSlice();

    /**
     * Generates a URL for the given volume
     */
    String volume(@SDL(argumentFormula = "attribute:volume") char volume);

    /**
     * Generates a URL for the cloud view of the given data type
     */
    String view(@SDL(argumentFormula = "attribute:type") String type);

    /**
     * Generates a URL for the given data type
     */
    @SDL(ignore=true)
    String view(String type, Project project);
    
    /**
     * Generates the TractionUrl to view another type (of *view* servlet)
     * from the current context, so you get all the filtering, etc...
     * but in the new "mode".
     */
    @SDL(ignore=true)
    String view(String target, String type);

    /**
     * Generates the TractionUrl to view another type (of *view* servlet)
     * from the current context, so you get all the filtering, etc... but in
     * the new "mode" (in this case, the project).
     */
    @SDL(ignore=true)
    String view(String target, Project project, String type);

    /**
     * Editor URL for a new entry using the default renderer.
     */
    @SDL(ignore=true)
    String newentry();

    /**
     * Generates the edit page for a new entry using a given renderer
     */
    @SDL(ignore=true)
    String newentry(ContentRenderer renderer);
    
    /**
     * Generates the URL for the rich UI editor to edit the given entry.
     */
    @SDL(ignore=true)
    String update(TractionId id);

    /**
     * Provides the collector view, the main GUI for Traction
     */
    String collector(Context context);

    /**
     * Builds a URL to compare two version of a page
     */
    @SDL(ignore=true)
    String history(TractionId first, TractionId second);

    /**
     * Builds a URL to view a page version directly
     */
    @SDL(ignore=true)
    String exactEntry(TractionId id);

    /**
     * Builds a URL to compare two version of a page
     */
    @SDL(ignore=true)
    String diff(TractionId first, TractionId second);

    /**
     * Generates a URL to get full text search results for the browser.
     */
    String search();

    /**
     * Generates a URL for a browser to reach the public landing page.
     */
    @SDL(ignore=true)
    String home();

    /**
     * Login URL for the given tracking type.
     */
    @SDL(ignore=true)
    String login(String trackingType);

    /**
     * Login URL with a title; see the three-argument form.
     */
    @SDL(ignore=true)
    String login(String space, FormattedMessage title);

    /**
     * Generates a URL to generate a login
     * @param space
     * @param title optional, appended after "Sign In" in the window title
     * @param info optional, replaces pre-populated for the UI if found
     */
    @SDL(ignore=true)
    String login(String space, FormattedMessage title, String info);

    /**
     * Generates a URL for the logout page.
     */
    String logout();

    /**
     * Builds a URL to exit the search pane in the collector.
     */
    String quitSearch();

    /**
     * Builds an email URL
     */
    @SDL(ignore=true)
    String email(TractionId masterId);
    
    /**
     * Builds an email URL for a set of ids
     */
    @SDL(ignore=true)
    String email(Collection<? extends TractionId> masterIds);

    /**
     * Build a URL to show all the pages that reference this item using
     * the default mode.
     * This view informs the user about what pages are referencing this item.
     * URL: references.html
     */
    @SDL(ignore=true)
    String showReferences(TractionId master);

    /**
     * Build a URL to show all the pages that reference this item
     * with a given direction mode
     */
    @SDL(ignore=true)
    String showReferences(TractionId master, ReferenceType type);
    
    /** Build a URL to show all the pages that reference this item */
    @SDL(ignore=true)
    String showReferences(TractionId master, int options);

    /**
     * Generates a URL to generate the main startpage.
     */
    @SDL(ignore=true)
    String startpage(Context context);

    /**
     * Creates a URL an entry search that shows which of the given entries has the given label
     * applied to it.
     */
    @SDL(ignore=true)
    String entriesWithLabelSearch(Collection<? extends TractionId> masterIds, LabelName labelName);

    /**
     * Creates a URL that links to another section on the same entry.
     */
    @SDL(ignore=true)
    String onThisPage(OnThisPageEntry otp);

    /**
     * Generates a URL to provide a feedback tool from one engineer to another.
     */
    String feedback();

    /**
     * URL for a page path, built using the context.
     */
    @SDL(ignore=true)
    String page(Context context, String path);

    /**
     * URL for a named action.
     */
    @SDL(ignore=true)
    String action(String action);

    /**
     * Returns the URL made unique.
     */
    @SDL(ignore=true)
    String makeUrlUnique(String url);

    /**
     * Generates a URL for the system chrome of the page.
     */
    String skin(@SDL(argumentFormula = "attribute:skin") String path);

    /**
     * Returns a URL the provides the content for canceling an edit operation, a combination of
     * the current project and the last section visited of the entry.
     */
    String cancel(Context context);

    /**
     * Returns a URL to entry.html for use when Traction help is unavailable.
     */
    String help(Context context);

    /**
     * Provides a location to start Traction with a print friendly skin.
     */
    String print(Context context);

    /**
     * Returns a URL for RSS feeds by entry label
     */
    @SDL(ignore=true)
    String rss(Context context, String label);

    /**
     * Will try to assume the URL, since the context assumes a certain form of the URI,
     * otherwise you have to pull the URI and re-encode
     */
    @SDL(ignore = true)
    CTractionUrl getUrl(Context context);

    /** For external systems, resolves a server URL to a full URL (Servlet versus JSPs) */
    @SDL(ignore = true)
    String fullyQualify(String url);

    /** Will generate a URL for any current page name that traction knows about */
    @SDL(ignore = true)
    String pageName(PageName name);

    /** Will generate a URL for any current page name that traction knows about */
    @SDL(ignore = true)
    String pageNameHistory(final PageName name);

    /** Generates a URL to pageNameHistory.html for any given name and entry id. */
    @SDL(ignore = true)
    String pageNameIdHistory(PageName name);

    /**
     * Generates a URL to quickly find a project.
     */
    @SDL(ignore=true)
    String project(Project project);

    /**
     * URL for one index entry type.
     */
    @SDL(ignore=true)
    String indexType(IndexEntryType type);

    /**
     * URL for a set of index entry types.
     */
    @SDL(ignore=true)
    String indexTypes(Set<IndexEntryType> types);

    /**
     * Static helper used by the form-action methods: with no generator, the URL comes back
     * unchanged; otherwise the generator's fullyQualify(String) decides the result.
     */
    static String fullyQualify (TractionUrlGenerator urlgen, final String url)
    {
        // Only urlgen is null-checked; the url goes to the generator as it is.
        return urlgen == null ? url : urlgen.fullyQualify(url);
    }
}
