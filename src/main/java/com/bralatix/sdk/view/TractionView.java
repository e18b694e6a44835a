/*
 * Builds the view side of a request. The constructor takes the context, skin and configuration
 * from a ViewAssembly. It then builds the view's journal request in stages, and each stage copies
 * the current request, changes the copy and stores it back, often also as the context's default
 * request. The main entry, main file and target sections sit in holders that load on first access,
 * and loading the main entry can itself rewrite the journal request and URL. Subclasses implement
 * generate and getVolumeIndex and can tune behaviour through configuration hooks that the
 * constructor calls. Error, warning and confirmation messages share one tracker and are exposed as
 * collections or as newline-joined strings.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ListMessageTracker;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
* A <tt>TractionView</tt> represents the logical view portion of a request
* that will result in output being generated to the user.
*
*/
@SuppressWarnings({"LawOfDemeter"})
public abstract class TractionView
{
    // Configuration flag read by enforceRequestTimeout; when true the view opts out of the request
    // timeout.
    private static final String PROP_NAME_IGNORE_REQUEST_TIMEOUT = "ignore_request_timeout";

    // Configuration key for the timeout in milliseconds; getRequestTimeoutDuration returns
    // Long.MIN_VALUE when it is absent.
    private static final String PROP_NAME_REQUEST_TIMEOUT_DURATION_MS = "request_timeout_duration_ms";

    // Read only by hasMultipleEntries, and only after a main entry was found.
    private static final String PROP_NAME_MULTIPLE_ENTRIES = "multiple_entries";

    // Checked once in the constructor; when set, the main entry is loaded lazily from the first
    // entry id in the URL.
    public static final String PROP_MAIN_ENTRY = "mainentry";

    // Checked once in the constructor; when set, the main file is loaded lazily from the URL's
    // path parameter.
    public static final String PROP_MAIN_FILE = "mainfile";

    // Chooses getExactEntry over getEntry in loadMainEntryImpl; when the property is absent it
    // defaults to true only for a configuration whose name equals this same string.
    public static final String PROP_EXACT_ENTRY = "exactentry";

    // When true, loading the main entry moves both the URL and the journal request focus to the
    // entry's date.
    public static final String PROP_MAIN_ENTRY_SETSDATE = "mainentry_setsdate";

    // When set, the constructor widens the request and URL to all projects through
    // forceAllProjects.
    public static final String PROP_FORCE_ALL_PROJECTS = "forceallprojects";

    // Overrides the help link; getHelpLinkUrl falls back to localized messages when it is missing.
    private static final String HELPLINK_PROPERTY = "helplink";

    // Values a subclass returns from getVolumeIndex.
    public static final int VOL_IGNORE = 0;
    public static final int VOL_SINGLE = 1;
    public static final int VOL_RCHRON = 2;
    public static final int VOL_TOPIC  = 3;
    public static final int VOL_CORRECT =4;        
    public static final int VOL_MULTI =5;
    public static final int VOL_ATTACH =6;
    public static final int VOL_SEARCH = 7;
    public static final int VOL_DISCUSS = 8;

    public static final String DEFAULT_VOLUME_SETTINGS = "ynfynnysf";
    public static final String DEFAULT_COMMENT_VOLUME_SETTINGS = "eecceccce";

    // Holder for a main object; get may return null, and isPresent is true only when get returns
    // non-null.
    private static interface MainObject<T> {
        public T get();
        public boolean isPresent();
    }

    // Holder for a value fixed at construction; empty() wraps null and backs the NO_MAIN_*
    // sentinels.
    private static final class StaticMainObject<T> implements MainObject<T> {
        private final T instance;

        public static final <T> StaticMainObject<T> empty() {
            return new StaticMainObject<T>(null);
        }

        private StaticMainObject(T instance) {
            this.instance = instance;
        }

         public final T get() {
            return instance;
        }

        public boolean isPresent() {
            return (instance == null) ? false : true;
        }
    }

    // Shared empty holders, used when the configuration asks for no main entry or file, or when a
    // setter receives null.
    private static final MainObject<Entry> NO_MAIN_ENTRY = StaticMainObject.empty();
    private static final MainObject<com.bralatix.sdk.File> NO_MAIN_FILE = StaticMainObject.empty();
    
    // Kept for later lookups such as the configuration read in getHelpLinkUrl.
    protected final ViewAssembly assembly;
    protected final Context context;
    protected final Skin skin;
    protected final Configuration config;
    // Each change made in this class copies this request, modifies the copy and stores the copy
    // here, often also as the context's default request.
    protected CJournalRequest jreq;

    // Null unless setChunkNavigation was given a navigation.
    private ChunkNavigation chunknav;
    // Created on the first call to getEntryFormat.
    private EntryFormat entryformat;
    
    // Holds the assembly's actions, or ViewActionDisplayCollection.EMPTY when the assembly returns
    // none.
    private final ViewActionDisplayCollection viewActions;

    /*
     * Error, warning and confirmation messages collected
     * while this view operates.
     */
    private final ListMessageTracker messages = new ListMessageTracker();
        
    // The constructor replaces this with a deferred loader when the configuration asks for a main
    // entry; setMainEntry swaps in a static holder.
    private MainObject<Entry> mainEntry = NO_MAIN_ENTRY;

    private MainObject<com.bralatix.sdk.File> mainFile = NO_MAIN_FILE;

    // Always a deferred loader, so target sections are computed only when getTargetSections first
    // asks, using the request as it stands then.
    private final MainObject<SectionList> targetSections;

  //-----------------------------------------------------------------
  //
  // construction
  //

    public TractionView(ViewAssembly assembly) {
        this.assembly = assembly;
        this.context = assembly.getContext();
        this.skin = assembly.getSkin();
        this.config = assembly.getConfiguration();

        // grab the default journal request.  This will be copied
        // and modified through the filters and so on.
        this.jreq = context.getDefaultJournalRequest();

        // initialize the entry actions
        final ViewActionDisplayCollection actions = assembly.getActions(); 
        // Substituting EMPTY keeps this field non-null, so the action getters below do not reach
        // their IllegalStateException branch.
        if (actions == null) {
            viewActions = ViewActionDisplayCollection.EMPTY;
        } else {
            viewActions = actions;
        }

        // The hooks called here (supportsChunking, shouldHaveMainEntry, shouldHaveMainFile,
        // shouldForceAllProjects, supportsUrlOverrides) run before any subclass constructor body,
        // so overrides must not rely on subclass fields. Chunking changes only this.jreq; the
        // context default picks it up in a later step.
        if (supportsChunking()) {
            setChunkNavigation(SimpleChunkNavigation.getInstance(this));
        }
        
        // Only installs a loader; nothing is fetched until getMainEntry, hasMainEntry,
        // setMainObjects or getViewActionsForTools asks for it.
        if (shouldHaveMainEntry()) {
            mainEntry = new DeferredLoadingMainEntry();
        }
        
        if (shouldHaveMainFile()) {
            mainFile = new DeferredLoadingMainFile();
        }

        // Runs before initRequestFilters, so the filtered request is built from the all-projects
        // copy.
        if (shouldForceAllProjects()) {
            forceAllProjects(this);
        }
        // Copies the request as it stands after chunking and project forcing, attaches the filter
        // provider, and publishes the copy as both the view's and the context's default request.
        initRequestFilters();
        this.targetSections = new DeferredLoadingTargetSections();

        // fill in any optional elements from the view configuration
        if (supportsUrlOverrides()) {
            // Last step, so configured overrides are applied on top of the chunked, filtered
            // request.
            acceptUrlOverrides();
        }
    }

    @Override
    public String toString() {
        return defaultToString();
    }

    // Appends the context user when a context exists, giving text of the form "SomeView:<config>
    // as <user>".
    public String defaultToString() {
        final String view = viewToString();
        if (context == null) {
            return view;
        } else {
            return view + " as " + context.getUser();
        }
    }

    public String viewToString() {
        return getClass().getName() + ":" + config.toString();
    }

    /*
     * Returns the context of this view.
     */
    public final Context getContext() {
        return context;
    }

    // Read from the supportschunking key; the constructor consults it once to decide whether to
    // install navigation.
    public boolean supportsChunking() {
        return SimpleProperties.loadBoolean(config, "supportschunking");
    }

    public CJournalRequest getMainJournalRequest() {
        return jreq;
    }

    // Replaces only the view's request; the context default is unchanged unless the caller sets it
    // too, as setMainAndDefaultJournalRequest does.
    public void setMainJournalRequest(CJournalRequest jreq) {
        this.jreq = jreq;
    }

    // Joins the error messages with newlines and returns null, not an empty string, when the
    // joined text is empty or only whitespace.
    public String getErrorMessage() {
        return StringUtils.trimToNull(StringUtil.join(messages.getErrorMessages(), '\n'));
    }
    
    public final boolean hasErrors() {
        return messages.hadErrors();
    }
    
    public final Collection<String> getErrorMessages() {
        return messages.getErrorMessages();
    }
    
    public final void addErrorMessage(String errorMessage) {
        messages.addErrorMessage(errorMessage);
    }
    
    public final void addErrorMessages(Collection<String> errorMessages) {
        messages.addErrorMessages(errorMessages);
    }
    
    public final boolean hasWarnings() {
        return messages.hadWarnings();
    }
    
    // Same joining rule as getErrorMessage: null when the joined warnings are empty or blank.
    public final String getWarningMessage() {
        return StringUtils.trimToNull(StringUtil.join(messages.getWarningMessages(), '\n'));
    }

    public final Collection<String> getWarningMessages() {
        return messages.getWarningMessages();
    }
    
    public final void addWarningMessage(String warningMessage) {
        messages.addWarningMessage(warningMessage);
    }
    
    public final void addWarningMessages(Collection<String> warningMessages) {
        messages.addWarningMessages(warningMessages);
    }
    
    public final boolean hasConfirmations() {
        return messages.hadConfirmations();
    }
    
    // Same joining rule as getErrorMessage, applied to confirmations.
    public final String getConfirmationMessage() {
        return StringUtils.trimToNull(StringUtil.join(messages.getConfirmationMessages(), '\n'));
    }

    public final void addConfirmationMessage(String confirmationMessage) {
        messages.addConfirmationMessage(confirmationMessage);
    }
    
    public final Collection<String> getConfirmationMessages() {
        return messages.getConfirmationMessages();
    }

    public final void addConfirmationMessages(Collection<String> confirmationMessages) {
        messages.addConfirmationMessages(confirmationMessages);
    }

    // Forces the deferred main entry to load, with every side effect of loadExpectedMainEntry,
    // including a possible change of journal request or a ViewCompleteException.
    public final boolean hasMainEntry() {
        return getMainEntry() != null ? true : false;
    }

    public final Entry getMainEntry() {
        return mainEntry.get();
    }

    // With no main entry the view counts as showing many. With one, it counts as multiple only if
    // multiple_entries or supportschunking is set; a main entry with both flags false gives false.
    @Beta
    public boolean hasMultipleEntries() {
        Entry main = getMainEntry();
        if (main == null)           
            return true;
        if(!SimpleProperties.loadBoolean(config, PROP_NAME_MULTIPLE_ENTRIES, false) && !SimpleProperties.loadBoolean(config, "supportschunking", false))                
            return false;
        return true;
    }

    // A non-null entry replaces any pending deferred load, which then never runs; null restores
    // the empty sentinel.
    public final void setMainEntry(Entry mainEntry) {
        if (mainEntry == null) {
            this.mainEntry = NO_MAIN_ENTRY;
        } else {
            this.mainEntry = new StaticMainObject<Entry>(mainEntry);
        }
    }

    public final boolean hasMainFile() {
        return getMainFile() != null ? true : false;
    }

    public final com.bralatix.sdk.File getMainFile() {
        return mainFile.get();
    }

    public final void setMainFile(com.bralatix.sdk.File mainFile) {
        if (mainFile == null) {
            this.mainFile = NO_MAIN_FILE;
        } else {
            this.mainFile = new StaticMainObject<com.bralatix.sdk.File>(mainFile);
        }
    }

    // The first call runs loadTargetSections; its result, null included, is cached for later
    // calls.
    public final SectionList getTargetSections() {
        return targetSections.get();
    }

    // True unless the configuration sets ignore_request_timeout.
    public boolean enforceRequestTimeout() {
        if (SimpleProperties.loadBoolean(config, PROP_NAME_IGNORE_REQUEST_TIMEOUT, false)) {
            return false;
        } else {
            return true;
        }
    }

    // Long.MIN_VALUE marks that no duration is configured, so callers must treat it as a sentinel
    // rather than as a real timeout.
    public long getRequestTimeoutDuration() {
        return SimpleProperties.loadLong(config, PROP_NAME_REQUEST_TIMEOUT_DURATION_MS, Long.MIN_VALUE);
    }
    
    // interface all views must implement
    
    public abstract void generate() throws IOException;

    /**
     * Return one of the volume types for this view.  These indicate in general terms
     * whether this view is returning one, many entries/items in a flat list, in a
     * board-like chunk, under a treelike page, etc.
     */

    public abstract int getVolumeIndex();

    // Creates the format once through the overridable factory and returns the same instance after
    // that.
    public final EntryFormat getEntryFormat() {
        if (entryformat == null) {
            entryformat = createDefaultEntryFormat();
        }
        return entryformat;
    }

    protected EntryFormat createDefaultEntryFormat() {
        return new EntryFormat();
    }

    public ChunkNavigation getChunkNavigation() {
        return chunknav;
    }

    // Works on a copy of the current request. Without navigation the copy asks for all results
    // from offset 0 with max -1; otherwise the navigation adjusts it. Only the view's request is
    // replaced, not the context default.
    public void setChunkNavigation(ChunkNavigation nav) {
        final JournalRequest jreq = this.jreq.copy();

        if (nav == null) {
            // can't chunk, use all results
            jreq.setResultsOffset(0);
            jreq.setMaxResults(-1);
        } else {
            nav.modifyJournalRequest(jreq);
        }

        chunknav = nav;
        this.jreq = jreq;
    }

    /**
     * Indicate whether the user can execute a search in the context
     * of this view or not.  By default this is allowed; views can
     * override this to turn it off.
     */
    public boolean canExecuteSearch() {
        return true;
    }

    // Ignores the URL by default; a subclass can override this to decide per URL.
    public boolean requiresCurrentProject(CTractionUrl url) {
        return requiresCurrentProject();
    }
    
    /**
     * Indicate whether this view can operate properly in the absence of
     * a current project.  By default one is required.
     */
    public boolean requiresCurrentProject() {
        return true;
    }

    /**
     * Return a iterator to run over the view actions passed in on the
     * view assembly.  We will not set up a filter here, so the caller
     * is responsible for calling. <code>canExecute()</code>.
     */
    public ViewActionDisplayIterator getViewActionsForView() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        } else {
            return viewActions.getViewActions();
        }
    }

    /**
     * Return a iterator to run over the entry actions passed in on the
     * view assembly.  We will not set up a filter here, so the caller
     * is responsible for calling <code>canExecute()</code>.
     */
    public ViewActionDisplayIterator getViewActionsForEntries() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        } else {
            return viewActions.getEntryActions();
        }
    }

    /**
     * Return a iterator to run over the item actions passed in on the
     * view assembly.  We will not set up a filter here, so the caller
     * is responsible for calling <code>canExecute()</code>.
     */
    public ViewActionDisplayIterator getViewActionsForItems() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        } else {
            return viewActions.getItemActions();
        }
    }
    
    /**
     * Return a iterator to run over the tool actions passed in on the
     * view assembly.  We will not set up a filter here, so the caller
     * is responsible for calling <code>canExecute()</code>.
     */
    public ViewActionDisplayIterator getViewActionsForTools() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        } else {
            // The three flag calls make this load the main entry and main file if they are still
            // deferred.
            return viewActions.getToolActions(hasMainEntry(), hasMainFile(), hasMultipleEntries());
        }
    }
    
    // Falls back from the helplink property to a message keyed "help_view_" plus the original
    // URL's type, and from there to the "help_link_default" message. The default message is looked
    // up even when an earlier level wins, because it is an eagerly evaluated argument.
    public String getHelpLinkUrl() {
        return SimpleProperties.loadString(assembly.getConfiguration(), HELPLINK_PROPERTY,
                i18n.msg("@helplinks", "help_view_" + context.getOriginalUrl().getType(),
                        i18n.msg("@helplinks", "help_link_default")));
    }
    
    protected boolean supportsUrlOverrides() {
        return SimpleProperties.loadBoolean(config, "overrideurl");
    }
    
    protected boolean shouldHaveMainEntry() {
        return SimpleProperties.loadBoolean(config, PROP_MAIN_ENTRY);
    }
    
    protected boolean shouldHaveMainFile() {
        return SimpleProperties.loadBoolean(config, PROP_MAIN_FILE);
    }

    protected boolean shouldForceAllProjects() {
        return SimpleProperties.loadBoolean(config, PROP_FORCE_ALL_PROJECTS);
    }

    /**
     * handle any request overrides that are present in the
     * view configuration.  All of these are properties of the view.
     */
    protected void acceptUrlOverrides() {
        // copy the request we're moderating
        JournalRequest modjreq = jreq.copy();
        // Changes go to copies of the request and URL, which are published together at the end, so
        // an exception thrown partway leaves the context untouched.
        TractionUrl modurl = context.getUrl().copy();
                
        // first the focus range
        String edate = config.getProperty("edate");
        // A focus range is set only when edate is present; a missing sdate is passed to
        // StandardDateRange as null.
        if (edate != null) {
            String sdate = config.getProperty("sdate");
            DateRange range = new StandardDateRange(sdate, edate);
            modjreq.setFocusRange(range);
        }

        // now the project
        String proj = config.getProperty("proj");
        // Sets both the request's projects and the URL's proj so the two stay consistent.
        if (proj != null) {
            modjreq.setProjects(context.getSdkFactory().createProjectsForJournalRequest(proj));
            modurl.setProj(proj);
        }

        // now sort
        int sort = SimpleProperties.loadInt(config, "sort", -1);
        // -1 is also the default for a missing sort, so a configured sort of -1 is treated as no
        // sort override.
        if (sort != -1) {
            modjreq.setSortOrder(sort);
        }

        // now volume
        String brief = config.getProperty("brief");
        // Only the first character is used; for example, brief "full" gives volume 'f'.
        if (StringUtils.isNotEmpty(brief)) {
            // the first letter is used as the volume
            modjreq.setVolume(brief.charAt(0));
        }

        // now category if present
        String cat = config.getProperty("cat");
        // The category changes only the URL, not the request.
        if (cat != null) {
            modurl.setCat(cat);
        }

        // now the find expression if present
        String find = config.getProperty("find");
        if (find != null) {
            // this is a simple infix search
            try {
                // Built against the request's project after any proj override above, so the
                // project block must stay before this one.
                SearchExpression expr =
                        context.getSdkFactory().createInfixExpression(find, 2,
                                modjreq.getProject());
                modjreq.setSearch(expr);
                modjreq.setSearchActive(true);
            } catch (InvalidSearchException e) {
                Debug.logWarning(Debug.sdk, e, "Failed to process find expression '"+find+"'");
            }
        }
        
        // set the URL and the journal request objects
        context.setUrl(modurl);
        modjreq.setUrl(modurl);
        context.setDefaultJournalRequest(modjreq);
        setMainJournalRequest(modjreq);
    }
    
    // Static, so it can be applied to any view: the URL's proj becomes "*" and the request's
    // projects are cleared to null, and both are published to the context and the view.
    public static final void forceAllProjects(TractionView v) {
        Context context = v.context;
        
        final TractionUrl url = context.getUrl().copy();
        final JournalRequest jreq = v.getMainJournalRequest().copy();
        
        url.setProj("*");
        context.setUrl(url);
        
        jreq.setProjects(null);
        context.setDefaultJournalRequest(jreq);
        v.setMainJournalRequest(jreq);
    }

    /**
     * Build the list of target sections requested by the form, matched
     * by id, title or index against the candidate sections.  Returns
     * null if nothing was requested or nothing matches.
     */
    protected final SectionList loadTargetSectionsDefault() {
        final List<String> requestedSectionIds = context.getFormParser().getTargetSections();
        
        if (CollectionsUtil.isNullOrEmpty(requestedSectionIds)) {
            return null;
        }

        final SectionList candidateSectionList = getCandidateSectionList();
        if(candidateSectionList == null || candidateSectionList.isEmpty()) {
            return null;
        }
        
        final List<? extends Section> candidateSections = candidateSectionList.get();
        if(candidateSections == null || candidateSections.isEmpty()) {
            return null;
        }
        
        // Works on a copy so that matched names can be removed. For example, with requested
        // ["intro", "2"] and candidates A (id "intro"), B, C: A takes "intro"; B at index 1 does
        // not match "2"; C at index 2 does, giving [A, C]. Results follow candidate order, not
        // request order.
        List<String> workingRequestedSectionIds = new ArrayList<String>(requestedSectionIds);
        
        final List<Section> sections = new ArrayList<Section>();
        final int sz = candidateSections.size();
        for (int i=0; i<sz; i++) {
            final Section s = candidateSections.get(i);
            
            for (Iterator<String> requestedSectionIterator = workingRequestedSectionIds.iterator();
                 requestedSectionIterator.hasNext();) {
                final String sectionIdTitleName = requestedSectionIterator.next();
                
                if(sectionMatches(s, i, sectionIdTitleName)) {
                    sections.add(s);

                    // Removing the name keeps a later candidate with the same id or title from
                    // also being picked.
                    requestedSectionIterator.remove();

                    break; // while other requested sections may match the current candidate, they'll be matched against other candidates
                }
            }

            // Stops scanning candidates once every requested name has been matched.
            if (workingRequestedSectionIds.isEmpty()) {
                break;
            }
        }

        if(sections.isEmpty()) {
            return null;
        }
        
        // The new list keeps the type of the candidate list it was drawn from.
        return SimpleStaticSectionList.createInstance(context, candidateSectionList.getType(), sections);
    }
    
    /**
     * Returns the SectionList containing the candidate sections for the current view
     * @return The SectionList which contains the candidate sections for the current view
     */
    protected final SectionList getCandidateSectionList() {
        // Returns null when the section type has no source in the current request: a newspage
        // request spanning all projects or having no single project, or a user-profile request
        // with no target user.
        switch(getSectionPropertyType()) {
        case NEWSPAGE:
            return (jreq.includesAllProjects() || jreq.getOnlyProject() == null) ? null : jreq.getOnlyProject().getSettings().getNewspageSections(context);
        case FRONTPAGE:
            return context.getJournal().getJournalProperties().getFrontpageSections(context);
        case USER_PROFILE:
            return (!jreq.hasTargetUser()) ? null :jreq.getTargetUser().getUserPreferences(context).getProfileSections();
        case ENTRY:
            // May load the main entry if it is deferred; see getEntryForSections.
            final Entry entry = getEntryForSections();
            
            return (entry == null) ? null : entry.getSections();
        default:
            return null;
        }
    }
    
    // Id and title are compared before position. A name that is not an int becomes -1 and so never
    // matches an index, since i starts at 0. For example, "0" matches the first candidate by
    // position, and being consumed, is not offered to later candidates titled "0".
    private final boolean sectionMatches(Section s, int i, String sectionIdTitleName)
    {
        return Objects.equals(s.getId(), sectionIdTitleName)
            || Objects.equals(s.getTitle(), sectionIdTitleName)
            // only try matching by array index if requested section id/title doesn't match
            || (NativeTypeConversion.stringToInt(sectionIdTitleName, -1) == i);
    }

    // Reads sectionlisttype from the view configuration on each call.
    private final SectionList.Type getSectionPropertyType() {
        return SectionList.Type.fromString(SimpleProperties.loadString(config, "sectionlisttype"));
    }
    
    // Prefers the main entry, loading it if deferred. Otherwise it loads the first URL entry
    // directly, without the draft-mode and date side effects of loadMainEntryFromId and without
    // caching. Authentication failures are logged at info level, others as warnings, and both
    // yield null.
    private final Entry getEntryForSections() {
        final Entry main = getMainEntry();
        
        if (main != null)
            return main;
        
        final java.util.SequencedSet<? extends TractionId> ids = context.getUrl().getEntries();

        if (ids.isEmpty())
            return null;
        
        final TractionId id = ids.getFirst();
        
        try {
            return context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        } catch (AuthenticationException e) {
            Debug.logInfo(Debug.sdk, e, "Unable to retrieve the main entry " + id);
        } catch(Exception e) {
            Debug.logWarning(Debug.sdk, e, "Unable to retrieve the main entry " + id);
        }
        
        return null;
    }

    // Only the first entry id of the URL is used; any further ids are ignored here.
    protected Entry loadExpectedMainEntry() {
        final java.util.SequencedSet<? extends TractionId> ids = context.getUrl().getEntries();

        if (ids.isEmpty()) {
            return null;
        }
        
        final TractionId id = ids.getFirst();
        
        try
        {
            return loadMainEntryFromId(id);
        }
        catch (AuthenticationException e)
        {
            // With login forcing on, the prompt is sent and ViewCompleteException ends the view.
            // The exception leaves the deferred holder after it has marked itself as tried, so
            // later gets return null rather than retry.
            if(skin.getSingleEntryForcesLogin())
            {
                Debug.view.println("Forcing login for single entry centered request (", e, ") for ", id, ".");

                TractionSecurityException.sendLoginPrompt(e, context);

                // the login prompt has been sent, so stop the view here
                throw new ViewCompleteException();
            }
            
            // Without login forcing, the failure is logged and the view continues with no main
            // entry.
            Debug.logWarning(Debug.view, e, "Failed to load " + id + " for single entry centered request.");
        }
        catch(JournalException e)
        {
            Debug.logWarning(Debug.view, e, "Failed to load " + id + " for single entry centered request.");
        }
        
        return null;
    }

    protected File loadExpectedMainFile() {
        final String path = context.getUrl().getParameter("path");

        // A missing path parameter means there is no main file.
        if (path == null) {
            return null;
        }
        
        try
        {
            return loadMainFileFromPath(path);
        }
        catch (AuthenticationException e)
        {
            // Follows the same login-forcing rule as entries and uses the same skin setting.
            if(skin.getSingleEntryForcesLogin())
            {
                Debug.view.println("Forcing login for single file centered request (", e, ") for ", path, ".");

                TractionSecurityException.sendLoginPrompt(e, context);

                // the login prompt has been sent, so stop the view here
                throw new ViewCompleteException();
            }
            
            Debug.logWarning(Debug.view, e, "Failed to load " + path + " for single file centered request.");
        }
        catch(DocumentLoadFailedException e)
        {
            Debug.logWarning(Debug.view, e, "Failed to load " + path + " for single file centered request.");
        }
        
        return null;
    }

    // Default source for the target-section holder; a subclass can override it to supply sections
    // another way.
    @SuppressWarnings("unused")
    protected SectionList loadTargetSections() {
        return loadTargetSectionsDefault();
    }

    protected final Entry loadMainEntryFromId(TractionId id) throws AuthenticationException, JournalException {
        // Besides loading, this may switch the request and context into draft preview and may
        // refocus the URL and request on the entry's day.
        final Entry mainEntry = loadMainEntryImpl(id);
        
        // Skipped when already in draft preview, so the request is not copied again needlessly.
        if (mainEntry.isDraft() && !jreq.isDraftPreviewMode()) {
            // if the loaded entry is a draft, switch the journal
            // request and context into draft preview mode.
            final JournalRequest copy = jreq.copy();
            copy.setDraftPreviewMode(true);
            context.setDraftPreviewMode(true);
            context.setDefaultJournalRequest(copy);
            setMainJournalRequest(copy);
        }
        
        if(SimpleProperties.loadBoolean(config, TractionView.PROP_MAIN_ENTRY_SETSDATE, false)) {
            final Date msgdate = mainEntry.getDate();
        
            // point the URL at the day of the entry
            final TractionUrl url = context.getUrl().copy();
            SimpleDateFormat dateformat = DateFormats.getUrlDateFormat();
            url.setSdate(dateformat.format(msgdate));
            url.setEdate("day");
            context.setUrl(url);
            
            // also focus the journal request on that date
            final JournalRequest copy = jreq.copy();
            copy.setFocusRange(new StandardDateRange(msgdate, 10));
            context.setDefaultJournalRequest(copy);
            setMainJournalRequest(copy);
        }
        
        return mainEntry;
    }

    protected final com.bralatix.sdk.File loadMainFileFromPath(String path) throws AuthenticationException, DocumentLoadFailedException {
        return context.getJournal().getFile(path, context.getDefaultJournalRequest());
    }

    // Never returns normally: after the exception writes its response, ViewCompleteException stops
    // the view.
    protected final void bail(TractionSecurityException ex) throws IOException {
        ex.bail(context);
        
        // the response has been handled, so stop the view here
        throw new ViewCompleteException();
    }

    // isPresent forces any deferred entry or file to load, so this has the same side effects as
    // getMainEntry and getMainFile.
    protected final void setMainObjects(Scope scope) {
        if (mainEntry.isPresent()) {
            scope.setCurrentEntry(mainEntry.get());
        }
        
        if (mainFile.isPresent()) {
            scope.setCurrentFile(mainFile.get());
        }
    }

    // this loads the entry based on the exact entry property
    private final Entry loadMainEntryImpl(TractionId id) throws AuthenticationException, JournalException {
        // Both branches read through the context's default request, which earlier steps may have
        // filtered, chunked or switched to draft preview.
        if (SimpleProperties.loadBoolean(config, PROP_EXACT_ENTRY, PROP_EXACT_ENTRY.equals(config.getName()))) {
            return context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
        } else {
            return context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        }
    }
    
    /**
     * Initialize the filter(s) used on the current view.
     */
    private final void initRequestFilters() {
        final JournalRequest jreq = this.jreq.copy();

        jreq.setFilters(filterProvider());
        setMainAndDefaultJournalRequest(jreq);
    }

    private JournalRequest.FilterProvider filterProvider() {
        return new ViewFilterProvider(context);
    }

    // Lets form input take precedence over the view configuration for authors and entry types, and
    // falls back to the configuration-driven superclass otherwise.
    private final class ViewFilterProvider extends ViewConfigurationFilterProvider {
        public ViewFilterProvider(Context context) {
            super(context);
        }
        
        @Override
        public final JournalRequest.AuthorFilterType getAuthorFilterType() {
            // Any non-null requested author set, even an empty one, selects CUSTOM.
            return context.getFormParser().getRequestedAuthors() != null ? JournalRequest.AuthorFilterType.CUSTOM : super.getAuthorFilterType();
        }

        @Override
        public final Set<? extends User> getCustomAuthors() {
            Set<? extends User> authors = context.getFormParser().getRequestedAuthors();
            
            return (authors != null) ? authors : super.getCustomAuthors();
        }
        
        @Override
        public final Set<String> getEntryTypes() {
            // Form-requested types are also saved as the user's preference for this view family.
            // An empty request saves the empty set and falls back to the configuration default.
            // Without form input, a saved preference wins over the configuration.
            Set<String> entryTypes = context.getFormParser().getRequestedEntryTypes();
            
            if (entryTypes != null) {
                TractionView.this.setUserPreferredIndexEntryTypes(entryTypes);
                
                return entryTypes.isEmpty() ? super.getEntryTypes() : entryTypes;
            } else {
                Set<String> userPreferredTypes = TractionView.this.getUserPreferredIndexEntryTypes();
                return userPreferredTypes != null ? userPreferredTypes : super.getEntryTypes();
            }
        }
    }
    
    // Leaves the view's request and the context default pointing at the same object.
    private final void setMainAndDefaultJournalRequest(JournalRequest jreq) {
        setMainJournalRequest(jreq);
        context.setDefaultJournalRequest(jreq);
    }
    
    // A blank view family gives a null property name, which makes both the read and the write of
    // the preference do nothing.
    private final String getPreferredFilterTypesUserPropertyName() {
        final String viewFamily = viewFamily();
        
        if (StringUtils.isBlank(viewFamily)) {
            return null;
        }
        
        return SimplePropertyNameMapper.ns(viewFamily, "tf_default");
    }
    
    // Returns null when there is no user or no view family; otherwise it returns what loadSet
    // gives for the namespaced property.
    public final Set<String> getUserPreferredIndexEntryTypes() {
        final User user = context.getUser();
        
        if (user == null) {
            return null;
        }
        
        final String propName = getPreferredFilterTypesUserPropertyName();
        
        if (propName == null) {
        	return null;
        }
        
        return SimpleProperties.loadSet(user.getUserPreferences(context).getProperties(), propName);
    }
    
    // Returns silently for a missing or non-named user, for a view without a family, or when the
    // current user fails checkUserAdminQ against their own account. The types are stored as a list
    // string and submitted, and failures are logged rather than thrown.
    private final void setUserPreferredIndexEntryTypes(Collection<String> preferredTypes) {
        final User user = context.getUser();

        if (user == null || !user.isNamedAccount()) {
            return;
        }

        final String propName = getPreferredFilterTypesUserPropertyName();

        if (propName == null) {
            return;
        }

        if (!context.getSecurityManager().checkUserAdminQ(context.getUser())) {
            // can't set it as we lack the authority
            return;
        }
        
        try {
            final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(user);

            final String newPropValue = NativeTypeConversion.listToString(preferredTypes, true);
            
            change.getPropStore().putProperty(propName, newPropValue);
            change.submit();
        } catch (AuthenticationException e) {
            Debug.logWarning(Debug.sdk, e, "Can't set preferred entry type filter for " + viewFamily() + " view family");
        } catch (SettingsChangeException e) {
            Debug.logError(e, "Unexpected exception attempting to set preferred entry type filter for " + viewFamily() + " view family");
        }
    }
    
    // Each loader calls the overridable loadExpected* or loadTargetSections method, so subclass
    // overrides are used.
    private final class DeferredLoadingMainEntry extends DeferredLoadingMainObject<Entry> {
        public final Entry load() {
            return TractionView.this.loadExpectedMainEntry();
        }            
    }
    
    private final class DeferredLoadingMainFile extends DeferredLoadingMainObject<File> {
        public final File load() {
            return TractionView.this.loadExpectedMainFile();
        }            
    }
    
    private final class DeferredLoadingTargetSections extends DeferredLoadingMainObject<SectionList> {
        public final SectionList load() {
            return TractionView.this.loadTargetSections();
        }            
    }
    
    // Remembers the first load attempt, including a null result: after triedLoading is set, load
    // is never called again, so a missing object is not fetched again even if the URL later
    // changes.
    private static abstract class DeferredLoadingMainObject<T> implements MainObject<T> {
        private boolean triedLoading;
        private T main;
        
        public DeferredLoadingMainObject() {
            this.triedLoading = false;
            this.main = null;
        }

        public final T get() {
            if (!triedLoading) {
                // Set before load so that a load that throws, or a reentrant get during load, does
                // not run load a second time; the reentrant call sees null.
                triedLoading = true;

                this.main = load();
            }
            
            return main;
        }

        /**
         * Triggers the load if it has not run yet.
         */
        public final boolean isPresent() {
            return get() == null ? false : true;
        }
        
        abstract T load();
    }

    public final Configuration getViewConfiguration() {
        return config;
    }

    public final Skin getSkin() {
        return skin;
    }
    
    // Empty by default, which turns off per-family entry type preferences.
    protected String viewFamily() {
        return SimpleProperties.loadString(config, "view_family", "");
    }
    
    // Returns null when the area is blank; the default area "main" is resolved per request in
    // getConfiguredTabsForArea.
    public List<? extends Tab> getTabs() {
        String area = tabsArea();
        
        if (StringUtils.isBlank(area)) {
            return null;
        }
          
        return getConfiguredTabsForArea(area);
    }
    
    protected String tabsArea() {
        return SimpleProperties.loadString(config, "area", "main");
    }
    
    protected List<? extends Tab> getConfiguredTabsForArea(String area) {
        if ("main".equals(area)) {
            // "main" becomes "server" when the request has no single project or spans all
            // projects, and "project" otherwise.
            area = context.getDefaultJournalRequest().getOnlyProject() == null ||
                    context.getDefaultJournalRequest().includesAllProjects() ? "server" : "project";
        }

        final List<String> specificTabNames = getSelectedTabsForArea(area);

        final List<Tab> tabs;
        
        // A null list of names uses the factory's whole-area lookup; otherwise only the named tabs
        // are requested.
        if (specificTabNames == null) {
          tabs = ServerConfiguration.getInstance().getTabFactory().getTabs(area);
        } else {
            tabs = ServerConfiguration.getInstance().getTabFactory().getTabs(area, specificTabNames);
        }
        
        return tabs;
    }
    
    /**
     * Template for subclasses to override if they wish to introduce custom tab areas. By default
     * delegates to {@link #getSelectedTabsForStandardAreas(String)}.
     */
    protected List<String> getSelectedTabsForArea(String area) {
        return getSelectedTabsForStandardAreas(area);
    }

    // Maps each standard area to a property source and name. "project" and "userprofile" fall back
    // to server-wide defaults when the request has no single project or target user. Any other
    // area yields null, which leads the caller to the whole-area tab lookup.
    protected final List<String> getSelectedTabsForStandardAreas(String area) {
        final GetProperty source;
        final String propName;
        
        if ("project".equals(area)) {
            final Project targetProject = context.getDefaultJournalRequest().getOnlyProject();

            if (targetProject == null) {
                source = context.getServer().getDefaultProjectSettings();
            } else {
                source = targetProject.getSettings();
            }

            propName = "tabs";
        } else if ("server".equals(area)) {
            source = context.getJournal().getJournalProperties();
            propName = "server_tabs";
        } else if ("userprofile".equals(area)) {
            final User targetUser = context.getDefaultJournalRequest().getTargetUser();

            if (targetUser == null) {
                source = context.getServer().getDefaultUserPreferences(context).getProperties();
            } else {
                source = targetUser.getUserPreferences(context).getProperties();
            }
            
            propName = "profile_tabs";
        } else if ("projects".equals(area)) {
            source = context.getJournal().getJournalProperties();
            propName = "projects_tabs";
        } else {
            source = null;
            propName = null;
        }
        
        if (source == null) {
            return null;
        }
        
        // A null result from loadList also sends the caller to the whole-area tab lookup.
        return SimpleProperties.loadList(source, propName);
    }
}
