package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Date;
import java.util.Set;

/**
 * Only methods not marked SDL(ignore = true) are exposed under the url.urlgen tag.
 */
@SDL(tag = "url.urlgen")
public interface TractionUrlGenerator {

    public static final String TRACTION = "/traction";
    /**
     * Has the same value as TRACTION, so the read-only and read-write form actions are currently
     * the same path.
     */
    public static final String SUBMIT = "/traction";

    public static final String PATH_PREFIX_PERMALINK = "/traction/permalink/";
    public static final String PATH_PREFIX_PROFILE = "/traction/profile/";
    public static final String PATH_PREFIX_RS = "/rs/";
    /**
     * Works out to /traction/rs/.
     */
    public static final String PATH_PREFIX_TRACTION_RS = TRACTION + PATH_PREFIX_RS;
    public static final String PATH_PREFIX_PROJECT = "/traction/project/";
    public static final String PATH_PREFIX_SPACE = "/traction/space/";
    public static final String PATH_PREFIX_TRACKBACK = "/traction/trackback/";
    public static final String PATH_PREFIX_PROFILE_EDIT = "/traction/profile/edit/";
    public static final String PATH_PREFIX_PAGE = "/traction/page/";
    public static final String PATH_PREFIX_GWT = "/traction/gwt/";

    /**
     * Action attribute of the <form> tag when used in the main
     * traction page
     * 
     * @return "/traction"
     */
    public static String getReadOnlyFormAction() {
        // Passing null means the path comes back unqualified, as "/traction".
        return TractionUrlGenerator.getReadOnlyFormAction(null);
    }

    public static String getReadOnlyFormAction(
            final TractionUrlGenerator urlgen) {
        // Goes through the static fullyQualify, so a null generator leaves the path relative.
        return TractionUrlGenerator.fullyQualify(urlgen, TRACTION);
    }

    public static String getReadWriteFormAction() {
        // Passing null means the path comes back unqualified.
        return TractionUrlGenerator.getReadWriteFormAction(null);
    }

    public static String getReadWriteFormAction(
            final TractionUrlGenerator urlgen) {
        // Qualifies SUBMIT, which is read-write, rather than TRACTION.
        return TractionUrlGenerator.fullyQualify(urlgen, SUBMIT);
    }

    /**
     * One step in modifyFilter, adding, removing or setting a filter string. Instances are
     * immutable.
     */
    public static class FilterModification {

        public enum Type {
            ADD, REMOVE, SET;
        }

        private final String filter;
        private final Type type;

        public FilterModification(final Type type, final String filter) {
            this.type = type;
            this.filter = filter;
        }

        public String getFilter() {
            return this.filter;
        }

        public Type getType() {
            return this.type;
        }

        @Override
        public String toString() {
            // Gives, for example, "ADD foo" for type ADD and filter foo.
            return this.type.name() + " " + this.filter;
        }

    }

    /**
     * A null generator returns the URL unchanged instead of throwing.
     */
    public static String fullyQualify(
            final TractionUrlGenerator urlgen, final String url) {
        if (urlgen == null) {
            return url;
        } else {
            return urlgen.fullyQualify(url);
        }
    }

    @SDL(ignore = true)
    TractionUrlGenerator setPermalinkMode(boolean b);

    @SDL(ignore = true)
    TractionUrlGenerator setEncodePermalinksMode(boolean b);

    @SDL(ignore = true)
    TractionUrlGenerator setSkin(String code);

    /**
     * returns the value for fulyqualify mode
     * 
     * @see TractionUrl.FQ
     * 
     * @return one of the types set in {@link TractionUrl.FQ}
     */
    @SDL(ignore = true)
    int getFullyQualifyMode();

    /**
     * Sets whether we should generate fully-qualified urls, otherwise
     * urls that
     * are relative to the webapp context.
     * 
     * @param fullyQualifyMode
     *            one of the types set in {@link TractionUrl.FQ}
     */
    @SDL(ignore = true)
    TractionUrlGenerator setFullyQualifyMode(int fullyQualifyMode);

    // HISTORY SETTINGS

    /**
     * Generate a value appropriate for the view parameter in the
     * query string. This is used to implement navigation within the
     * current page. The generated url should ideally support as many
     * as possible of the following:
     * <ul>
     * <li>different named hierarchies flattened vs. nested</li>
     * <li>date sorted, category sorted or project text based sorted</li>
     * <li>view without labels, app level or user level labels</li>
     * <li>show/hide displayed numbers</li>
     * <li>historical (editable history)</li>
     * <li>volume mode</li>
     * <li>user style sheet</li> ...
     * </ul>
     */
    String here();

    /**
     * Generates a url to get all entries for "today"
     * 
     * @return
     */
    String today();

    @SDL(ignore = true)
    String centerOnDate(Date date);

    @SDL(ignore = true)
    String singleEntry(TractionId entry);

    @SDL(ignore = true)
    String singleItem(TractionId entry);

    @SDL(ignore = true)
    String attachment(TractionId entry);

    @SDL(ignore = true)
    String section(TractionId entry);

    @SDL(ignore = true)
    String section(TractionId entry, Section section);

    /**
     * Same as as
     * {@link TractionUrlGenerator#singleEntry(TractionId) singleEntry}
     * only allows a specific view to be provided, such as categories
     * or children or setup.
     * 
     * @param entry
     *            a valid entry id
     * @param view
     *            a view id. If null, entry is full text search
     */
    @SDL(ignore = true)
    String singleEntryRelated(TractionId entry, String view);

    @SDL(ignore = true)
    String target(TractionId entry);

    @SDL(ignore = true)
    String permalink(TractionId entry);

    @SDL(ignore = true)
    String permalink(Project project);

    @SDL(ignore = true)
    String draft(TractionId entry);

    @SDL(ignore = true)
    String published(TractionId entry);

    @SDL(ignore = true)
    String trackback(TractionId entry);

    /**
     * Same as
     * {@link TractionUrlGenerator#multipleEntries(TractionId[]) multipleEntries}
     * only handles the special case when there is only one item
     * 
     * @param entries
     *            a set of valid TractionIds
     * 
     * @return a valid url to show the given entries as a group, or
     *         null if there are no entries
     */
    @SDL(ignore = true)
    default String entries(final Set<? extends TractionId> entries) {
        // Returns null for a null or empty set, not an empty URL.
        if (CollectionsUtil.isNullOrEmpty(entries)) {
            return null;
        }
        final int size = entries.size();
        // A single entry is sent to singleEntry, so a one-element set never produces a group URL.
        if (size == 1) {
            return singleEntry(entries.iterator().next());
        }
        // For sets of two or more, the entries are copied into an array sized to match.
        return multipleEntries(entries.toArray(new TractionId[size]));
    }

    /**
     * Generates a url to show the given entries as a group
     * 
     * @param entries
     *            a non-null array of valid TractionIds
     * 
     * @return a valid url to show the given entries as a group
     */
    @SDL(ignore = true)
    String multipleEntries(TractionId[] entries);

    @SDL(ignore = true)
    String ellipsis(TractionId entry);

    @SDL(ignore = true)
    String comment(TractionId entry);

    @SDL(ignore = true)
    String rapidSelector(String selector);

    @SDL(ignore = true)
    String rapidSelectorEmbedded(String selector);

    /**
     * Generate a string to replace the filter string with the given
     * string.
     * 
     * @param filter
     *            the filter filter, as it would appear in the url
     */
    @SDL(ignore = true)
    String filter(String filter);

    @SDL(ignore = true)
    String addFilter(String filter);

    @SDL(ignore = true)
    String removeFilter(String filter);

    /**
     * Generate a string to iteratively add/remove the given list of
     * filters
     * 
     * @param mods
     *            various modifications to make
     */
    @SDL(ignore = true)
    String modifyFilter(Iterable<FilterModification> mods);

    @SDL(ignore = true)
    String label(Label label);

    @SDL(ignore = true)
    String label(LabelName label);

    @SDL(ignore = true)
    String label(LabelName label, Date targetDate);

    @SDL(ignore = true)
    String labelChanged(LabelName label, int daysBack);

    @SDL(ignore = true)
    String labels(Project project, LabelName[] labels);

    @SDL(ignore = true)
    String labelsChanged(Project project, LabelName[] labels, int daysBack);

    @SDL(ignore = true)
    String labelsChanged(Project project, String filter, int daysBack);

    @SDL(ignore = true)
    String labelAdded(LabelName label);

    @SDL(ignore = true)
    String labelsAdded(Project project, LabelName[] labels);

    @SDL(ignore = true)
    String labelRemoved(LabelName label);

    @SDL(ignore = true)
    String labelsRemoved(Project project, LabelName[] labels);

    // ADMIN VIEW AND HANDLERS
    @SDL(ignore = true)
    String handlerAdminObject(Context context, String targetObject,
            String targetId, String targetMethod, String target,
            String ordinal);

    @SDL(ignore = true)
    String handlerAdminObjectCollection(Context context, String targetObject,
            String targetMethod, String target, String ordinal, String extra);

    @SDL(ignore = true)
    String viewAdminObject(Context context, String targetObject,
            String targetId,
            String targetMethod, String op, String extra);

    @SDL(ignore = true)
    String viewAdminObjectCollection(Context context, String targetObject,
            String targetMethod, String op, String extra1, String extra2);

    @SDL(ignore = true)
    String viewAdmin(Context context, String targetObject, String targetId,
            String targetMethod);

    // VIEW-SPECIFIC URLS

    @SDL(ignore = true)
    String serverSetup();

    /**
     * Exposed to SDL, where the page argument defaults through the formula to general.
     */
    String serverSetup(
            @SDL(argumentFormula = "attribute:page:general") String page);

    @SDL(ignore = true)
    String projectSetup();

    @SDL(ignore = true)
    String projectSetup(Project project);

    @SDL(ignore = true)
    String projectSetup(Project project, String page);

    /**
     * Exposed to SDL, with page defaulting to settings. The other overloads are hidden.
     */
    String projectSetup(
            @SDL(argumentFormula = "attribute:page:settings") String page);

    @SDL(ignore = true)
    String userSettings(User settingsUser);

    @SDL(ignore = true)
    String userSettings(User settingsUser, String page);

    @SDL(ignore = true)
    String projectPermissions(Project project);

    @SDL(ignore = true)
    String userPreferences(User user);

    @SDL(ignore = true)
    String digestSettings(User user);

    @SDL(ignore = true)
    String digestUnsubscribe(User user);

    @SDL(ignore = true)
    String subscriptionSettings(User user);

    @SDL(ignore = true)
    String watchlistSettings(User user);

    @SDL(ignore = true)
    String personalInfoSettings(User user);

    @SDL(ignore = true)
    String permissionsSettings(User user);

    @SDL(ignore = true)
    String createOrEditUserProfile(User user);

    @SDL(ignore = true)
    String userDetails(User user);

    @SDL(ignore = true)
    String userPermalink(User user);

    @SDL(ignore = true)
    String singleUser(User user, String action);

    @SDL(ignore = true)
    String file(File file);

    @SDL(ignore = true)
    String fileDetails(File file);

    @SDL(ignore = true)
    String fileHistory(File file);

    @SDL(ignore = true)
    String authoredBy(User user);

    @SDL(ignore = true)
    String authoredBy(User[] user);

    @SDL(ignore = true)
    String slice(int days);

    /**
     * Exposed to SDL, together with forwardSlice, for paging through the date range.
     */
    String backSlice();

    String forwardSlice();

    /**
     * The volume is taken from the volume attribute when called through SDL.
     */
    String volume(
            @SDL(argumentFormula = "attribute:volume") char volumeNumber);

    /**
     * The type is taken from the type attribute when called through SDL.
     */
    String view(@SDL(argumentFormula = "attribute:type") String type);

    @SDL(ignore = true)
    String view(String type, Project project);

    @SDL(ignore = true)
    String view(String type, String historyId);

    @SDL(ignore = true)
    String view(String type, Project project, String historyId);

    @SDL(ignore = true)
    String newentry();

    @SDL(ignore = true)
    String newentry(ContentRenderer knownEditor);

    @SDL(ignore = true)
    String update(TractionId entry);

    /**
     * Exposed to SDL.
     */
    String collector(Context context);

    @SDL(ignore = true)
    String history(TractionId startAt, TractionId endAt);

    @SDL(ignore = true)
    String exactEntry(TractionId entry);

    @SDL(ignore = true)
    String diff(TractionId target, TractionId baseline);

    String search();

    @SDL(ignore = true)
    String home();

    @SDL(ignore = true)
    String login(String username);

    @SDL(ignore = true)
    String login(String username, FormattedMessage failedMessage);

    @SDL(ignore = true)
    String login(String username, FormattedMessage failedMessage, String popup);

    String logout();

    String quitSearch();

    @SDL(ignore = true)
    String email(TractionId entry);

    @SDL(ignore = true)
    String email(TractionId[] entries);

    @SDL(ignore = true)
    String showReferences(TractionId entryId);

    @SDL(ignore = true)
    String showReferences(TractionId entryId, ReferenceType referenceType);

    @SDL(ignore = true)
    String showReferences(TractionId entryId, int referenceType);

    @SDL(ignore = true)
    String startpage(User user);

    @SDL(ignore = true)
    String entriesWithLabelSearch(TractionId[] entryIds, LabelName labelName);

    @SDL(ignore = true)
    String onThisPage(OnThisPageEntry entry);

    String feedback();

    @SDL(ignore = true)
    String page(Context context, String title);

    // GENERIC ACTION IMPLEMENTATIONS

    /**
     * This service is a generic way to create a url to invoke a
     * dashboard action from a selected {@link Dashboard}
     * 
     * Use this url to launch an action with the same restrictions
     * (volume,
     * filter, project) as the current page.
     * 
     */
    @SDL(ignore = true)
    String action(String dashboardActionKey);

    // GENERIC APPLICATION PATHS

    @SDL(ignore = true)
    String makeUrlUnique(String baseUrl);

    /**
     * Generate a link to set the skin to the given string. This url
     * will still need to be S-replaced in a view to work.
     * 
     * @param code
     */
    String skin(@SDL(argumentFormula = "attribute:skin") String code);

    /**
     * Cancel edit/popup and return to original page
     * 
     * @param context
     * @return
     */
    String cancel(Context context);

    /**
     * Help
     * 
     * @param context
     * @return
     */
    String help(Context context);

    /**
     * Exposed to SDL.
     */
    String print(Context context);

    @SDL(ignore = true)
    String rss(Context context, String action);

    /**
     * Returns a URL representation of the current page state (view
     * and query params)
     * 
     * @param context
     * @return
     */
    @SDL(ignore = true)
    CTractionUrl getUrl(Context context);

    /**
     * Return a fully qualified string (with http-scheme, host, and
     * port). Otherwise,
     * call baseurl.fullyQualify if baseurl was set, or else return
     * the URL.
     * 
     * @param url
     * @return
     */
    @SDL(ignore = true)
    String fullyQualify(String url);

    @SDL(ignore = true)
    String pageName(PageName name);

    /**
     * creates a url for viewing and editing the history of a page
     * 
     * @param name
     *            the wiki page name
     * @return
     */
    @SDL(ignore = true)
    String pageNameHistory(PageName name);

    /**
     * creates a url for viewing and editing the history of a page
     * 
     * @param name
     *            the name id
     * @return
     */
    @SDL(ignore = true)
    String pageNameIdHistory(PageName name);

    /**
     * Creates a url for viewing the main entry point for the project
     * 
     * @param project
     *            the project
     */
    @SDL(ignore = true)
    String project(Project project);

    /**
     * Create a URL for showing the browse page of the type (like
     * /type or /indextype). If the type is TYPE_ENTRY, then the URL
     * will be the base traction servlet without any params.
     *
     * @param t the type; must not be null
     *
     * @return the URL for the given type
     */
    @SDL(ignore = true)
    String indexType(IndexEntryType t);

    /**
     * Create a URL for showing an index page for the aggregated types
     * of what combination
     * are passed in.
     * <ul>
     * <li><code>Set(IndexEntryType.PROJECT)</code > : /types</li>
     * <li><code>Set(IndexEntryType.USER</code>> : /users</li>
     * <li><code>Set(IndexEntryType.CATEGORY)</code>: /names</li>
     * <li><code>Set(IndexEntryType.FILE)</code>: /files</li>
     * <li>everything else (including default and entries only):
     * /contents</li>
     * </ul>
     * 
     * @param types the types to make the index page for
     * 
     * @return the URL
     */
    @SDL(ignore = true)
    String indexTypes(Set<IndexEntryType> types);

}
