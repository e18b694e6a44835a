package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.InvalidSearchException;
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
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.ListMessageTracker;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class TractionView {

    private static final String PROP_NAME_IGNORE_REQUEST_TIMEOUT = "ignore_request_timeout";
    private static final String PROP_NAME_REQUEST_TIMEOUT_DURATION_MS = "request_timeout_duration_ms";
    private static final String PROP_NAME_MULTIPLE_ENTRIES = "multiple_entries";
    private static final String HELPLINK_PROPERTY = "helplink";

    public static final String DEFAULT_VOLUME_SETTINGS = "ynfynnysf";
    public static final int VOL_IGNORE  = 0;
    public static final int VOL_SINGLE  = 1;
    public static final int VOL_RCHRON  = 2;
    public static final int VOL_TOPIC   = 3;
    public static final int VOL_CORRECT = 4;
    public static final int VOL_MULTI   = 5;
    public static final int VOL_ATTACH  = 6;
    public static final int VOL_SEARCH  = 7;
    public static final int VOL_DISCUSS = 8;

    public static final String DEFAULT_COMMENT_VOLUME_SETTINGS = "eecceccce";

    protected Context context;
    protected CJournalRequest jreq;
    private ChunkNavigation chunknav;
    private EntryFormat entryformat;
    private ViewActionDisplayCollection viewActions;
    
    /**
     * Will override the URL so that any all-project-aware screens
     * will use 'proj=*'. This isn't the same as requesting the ALL
     * project because no ALL journal gets setup.
     * 
     * XXX Arguably this shouldn't be in the View.
     * 
     * @param tview the view to change projects for
     */
    public static final void forceAllProjects(TractionView tview) {
        // The URL and journal request are copied before being changed so that objects shared with
        // other views or the context are left as they were; only the copies get proj "*" and a
        // null project list.
        Context c = tview.context;
        TractionUrl url = c.getUrl().copy();
        JournalRequest copyjr =  tview.getMainJournalRequest().copy();
        url.setProj("*");
        
        c.setUrl(url);
        
        // Clearing the projects on the copied request is what makes it cover every project without
        // building an ALL journal.
        copyjr.setProjects(null);
        c.setDefaultJournalRequest(copyjr);
        
        // have to assume this is the main dj (doesn't have to be
        // though and could be wrong).
        tview.setMainJournalRequest(copyjr);
    }
    
    /**
     * Request-form values take precedence over the view configuration for authors and entry types;
     * when the form names none, the configured filters from the superclass apply.
     */
    private final class ViewFilterProvider extends
                    ViewConfigurationFilterProvider {

        public ViewFilterProvider(Context context) {
            super(context);
        }

        @Override
        public final JournalRequest.AuthorFilterType getAuthorFilterType() {
            if (context.getFormParser().getRequestedAuthors() != null) {
                return JournalRequest.AuthorFilterType.CUSTOM;
            }
    
            return super.getAuthorFilterType();
        }

        @Override
        public final Set<User> getCustomAuthors() {
            Set<User> uset = context.getFormParser().getRequestedAuthors();
            if (uset != null) {
                return uset;
            }
            return super.getCustomAuthors();
        }

        @Override
        public final Set<String> getEntryTypes() {
            Set<String> reqTypes = context.getFormParser().getRequestedEntryTypes();
            if (reqTypes != null) {
                TractionView.this.setUserPreferredIndexEntryTypes(reqTypes);
                if (reqTypes.isEmpty()) {
                    // This is a request to clear the filter
                    return super.getEntryTypes();
                }
                return reqTypes;
            }
            Set<String> typesFromUser = TractionView.this
                            .getUserPreferredIndexEntryTypes();
            if (typesFromUser != null) {
                return typesFromUser;
            }
            return super.getEntryTypes();
        }

    }

    @Override
    public String toString() {
        
        // Before init the context is null, and viewConfiguration() would throw, so the default
        // description is used.
        if (context == null) {
            return super.toString();
        }
        return getClass().getName() + ":" + viewConfiguration().toString() + " as " + context.getUser();
    }
    
    public final Context getContext() {
        return this.context;
    }
    
    /**
     * Only one init per instance is allowed: viewActions set to non-null marks it done, and a null
     * argument becomes EMPTY so a second call still throws. The order matters: jreq is taken from
     * the context first, then chunking, filters, target sections and URL overrides each replace it
     * with a modified copy, and the subclass hook init(Context) runs last on the finished request.
     */
    public final void init(Context context, ViewActionDisplayCollection viewActions) {
        
        if (this.viewActions != null) {
            throw new IllegalStateException("Already initialized " + this + '.');
        }
        
        if (viewActions == null) {
            this.viewActions = ViewActionDisplayCollection.EMPTY;
        } else {
            this.viewActions = viewActions;
        }
        
        this.context = context;
        jreq = context.getDefaultJournalRequest();
        // Chunk navigation adjusts the results offset and limit on a copied request, so it has to
        // run before the filter and section steps that copy jreq again.
        if (supportsChunking()) {
            setChunkNavigation(SimpleChunkNavigation.getInstance(this));
        }

        // we split this out so that the main method can be subclassed
        // but so that the request filters will still be set, regardless.
        initRequestFilters();
        
        // sets a set of target sections in the journal request
        initTargetSections();
        
        // XXX See comments for this method for moving this out of the base
        // class.
        if (supportsUrlOverrides()) {
            acceptUrlOverrides();
        }
        
        // method that can be overridden to apply per-view changes
        init(context);
    }
    
    /**
     * Called at the end of init(Context, ViewActionDisplayCollection), after the journal request
     * has been fully set up.
     */
    protected void init(Context context) {
        // empty by default, but can be used to refine view behavior.
    }

    public boolean supportsChunking() {
        return SimpleProperties.loadBoolean(viewConfiguration(),
                        "supportschunking", false);
    }
    
    // XXX This is the url override style used by views that are
    // outside the URL world and can't easily just create a URL.
    // Really these things should be breaking out into their own
    // View subclasses (from a base class with that logic in it)
    // so they can clearly declare their usability.
    //
    // Also, we only ever want to use a URL like this for input.  It
    // should never be shared.
    protected boolean supportsUrlOverrides() {
        return SimpleProperties.loadBoolean(viewConfiguration(),
                        "overrideurl", false);
    }

    public CJournalRequest getMainJournalRequest() {
        return this.jreq;
    }
    
    public void setMainJournalRequest(CJournalRequest jreq) {
        this.jreq = jreq;
    }

    private final ListMessageTracker messages = new ListMessageTracker();

    /**
     * @return the error messages for this view joined by newlines, if any.
     */
    public String getErrorMessage() {
        
        return StringUtils.trimToNull(StringUtil.join(messages.getErrorMessages(), '\n'));
    }

    /**
     * @return true if the view had any errors.
     */
    public final boolean hasErrors() {
        return messages.hadErrors();
    }
    
    /**
     * @return all the error messages
     */
    public final Collection <String> getErrorMessages() {
        return messages.getErrorMessages();
    }
    
    public final void addErrorMessage(String s) {
        messages.addErrorMessage(s);
    }

    public final void addErrorMessages(Collection<String> c) {
        messages.addErrorMessages(c);
    }

    /**
     * @return true if views have warnings, false otherwise.
     */
    public final boolean hasWarnings() {
        return messages.hadWarnings();
    }

    /**
     * @return the warning messages for this view joined by newlines, if any.
     */
    public final String getWarningMessage() {
        return StringUtils.trimToNull(StringUtil.join(messages.getWarningMessages(), '\n'));
    }

    /**
     * @return all warning messages for this view, if any.
     */
    public final Collection<String> getWarningMessages() {
        return messages.getWarningMessages();
    }

    public final void addWarningMessage(String s) {
        messages.addWarningMessage(s);
    }

    public final void addWarningMessages(Collection<String> c) {
        messages.addWarningMessages(c);
    }

    public final boolean hasConfirmations() {
        return messages.hadConfirmations();
    }

    /**
     * @return the confirmation messages for this view joined by newlines, if any.
     */
    public final String getConfirmationMessage() {
        return StringUtils.trimToNull(StringUtil.join(messages.getConfirmationMessages(), '\n'));
    }

    public final void addConfirmationMessage(String s) {
        messages.addConfirmationMessage(s);
    }

    /**
     * @return any confirmation messages.
     */
    public final Collection<String> getConfirmationMessages() {
        return messages.getConfirmationMessages();
    }

    public final void addConfirmationMessages(Collection<String> c) {
        messages.addConfirmationMessages(c);
    }

    public Entry getMainEntry() {
        return null;
    }
    
    public File getMainFile() {
        return null;
    }

    public void setMainEntry(Entry e) {
        Debug.view.println( "TractionView::setMainEntry does nothing by default.");
    }
    
    public void setMainFile(File f) {
        Debug.view.println( "TractionView::setMainFile does nothing by default.");
    }

    /**
     * True unless the view configuration sets ignore_request_timeout.
     */
    public boolean enforceRequestTimeout() {
        if (SimpleProperties.loadBoolean(viewConfiguration(), 
                PROP_NAME_IGNORE_REQUEST_TIMEOUT, false)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns Long.MIN_VALUE when request_timeout_duration_ms is not configured.
     */
    public long getRequestTimeoutDuration() {
        return SimpleProperties.loadLong(viewConfiguration(), 
                PROP_NAME_REQUEST_TIMEOUT_DURATION_MS, Long.MIN_VALUE);
    }
    
    /**
     * This method is called to actually "do what you're going to do".
     * It can be called several times, so long as the View behaves
     * sanely in each case based on what it might have written.
     * It's okay to e.g. need to reset or set request parameters or
     * other things based on e.g. what kind of tool is being run.
     * 
     */
    public abstract void generate() throws IOException;

    /**
     * Return a code indicating the nominal data volume of the view - how
     * much output the view is capable of generating.
     * 
     * @see VOL_* constants.
     */
    public abstract int getVolumeIndex();
    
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

    /**
     * A null navigator resets the request to offset 0 and maxResults -1, dropping any paging left
     * by an earlier navigator. The request is always replaced by a copy, never changed in place.
     */
    public void setChunkNavigation(ChunkNavigation chunkNav) {
        JournalRequest mod = jreq.copy();
        if (chunkNav == null) {
            mod.setResultsOffset(0);
            mod.setMaxResults(-1);
        }
        else {
            chunkNav.modifyJournalRequest(mod);
        }
        this.chunknav = chunkNav;
        this.jreq = mod;
    }
    
    public boolean canExecuteSearch() {
        return true;
    }
    
    public boolean requiresCurrentProject(CTractionUrl tu) {
        return requiresCurrentProject();
    }
    
    public boolean requiresCurrentProject() {
        return true;
    }
    
    /**
     * These accessors throw until init has run, because viewActions is only set there.
     */
    public ViewActionDisplayIterator getViewActionsForView() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        }
        return viewActions.getViewActions();
    }
    
    public ViewActionDisplayIterator getViewActionsForEntries() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        }
        return viewActions.getEntryActions();
    }

    public ViewActionDisplayIterator getViewActionsForItems() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        }
        return viewActions.getItemActions();
    }
    
    public ViewActionDisplayIterator getViewActionsForTools() {
        if (viewActions == null) {
            throw new IllegalStateException("View actions have not yet been initialized for this view.");
        }
        return viewActions.getToolActions(getMainEntry() != null, 
                                          getMainFile() != null, 
                                          hasMultipleEntries());
    }
    
    @Beta
    public boolean hasMultipleEntries() {
        // We'll consider a null main entry to be "has multiple" entries because
        // the semantic of that is essentially "primarily a more general view", like an index.
        final Entry me = getMainEntry();
        // A null main entry means a general, index-like view, which counts as having multiple
        // entries. A view with a main entry counts as multiple only when multiple_entries or
        // supportschunking is set.
        if (me == null) {
            return true;
        }
        
        // Chunking implies multiple, but some views might not support chunking but
        // still behave like they have multiple, so we have this extra property.
        return SimpleProperties.loadBoolean(viewConfiguration(), 
                                            PROP_NAME_MULTIPLE_ENTRIES, 
                                            false)
            || SimpleProperties.loadBoolean(viewConfiguration(), "supportschunking", false);
    }
    
    public String getHelpLinkUrl() {
        final Configuration configuration = context.getViewAssembly().getConfiguration();

        return SimpleProperties.loadString(configuration,
                                           HELPLINK_PROPERTY,
                                           i18n.msg("@helplinks",
                                                    "help_view_" + context.getOriginalUrl().getType(),
                                                    i18n.msg("@helplinks",
                                                             "help_link_default")));
    }
    
    /** 
     * XXX This really looks like a bunch of view-dependent logic. There's no
     * reason you couldn't break it out into a View subclass whose idea was to
     * behave like this "URL" style, but simply for view flexibility. 
     */
    protected void acceptUrlOverrides() {
        // The request and URL are changed as copies and installed together at the end, so a bad
        // find expression still leaves the other overrides applied.
        JournalRequest modjreq = jreq.copy();
        TractionUrl modurl = context.getUrl().copy(); 
        
        // allows for overriding date, project, etc constraints
        // so you can "import" a particular view. If new mods are
        // to be added, put them here.
        Configuration config = viewConfiguration();

        String edate = config.getProperty("edate");
        // sdate is read only when edate is set; a configuration with only sdate sets no range.
        if (edate != null) {
            String sdate = config.getProperty("sdate");
            DateRange range = new StandardDateRange(sdate, edate);
            modjreq.setFocusRange(range);
        }

        String proj = config.getProperty("proj");
        if (proj != null) {
            modjreq.setProjects(
                    context
                    .getSdkFactory()
                    .createProjects(context, proj));
            modurl.setProj(proj);
        }
                
        // -1 means no sort override, so a configured sort of -1 cannot be applied.
        int sort = SimpleProperties.loadInt(config,"sort",-1);
        if (sort != -1) {
            modjreq.setSortOrder(sort);
        }
        
        String brief = config.getProperty("brief");
        // Only the first character of brief is used as the volume; an empty value is skipped.
        if (StringUtils.isNotEmpty(brief)) {
            modjreq.setVolume(brief.charAt(0));
        }
        
        String cat = config.getProperty("cat");
        if (cat != null) {
            modurl.setCat(cat);
        }

        String find = config.getProperty("find");
        if (find != null) {
            // Searches within the project of the request after any proj override above has been
            // applied. An invalid expression is logged and the search stays inactive.
            try {
                SearchExpression expr = context
                .getSdkFactory()
                .createInfixExpression(find, 
                                       2, 
                                       modjreq.getProject(), 
                                       context);
                modjreq.setSearch(expr);
                modjreq.setSearchActive(true);
            } catch (InvalidSearchException ise) {
                Debug.logWarning(Debug.sdk, ise, "Failed to process find expression '" + find + "'");
            }
        }
            
        context.setUrl(modurl);
        modjreq.setUrl(modurl);
        
        context.setDefaultJournalRequest(modjreq);            
        setMainJournalRequest(modjreq);
    }

    private final void initRequestFilters() {
        // The filter provider is set on a copy, which becomes both the main and the context
        // default request so that they stay in step.
        JournalRequest jreq = this.jreq.copy(); 
        jreq.setFilters(filterProvider());
        setMainAndDefaultJournalRequest(jreq);    
    }
    
    private final void setMainAndDefaultJournalRequest(JournalRequest njreq) {
        setMainJournalRequest(njreq);
        context.setDefaultJournalRequest(njreq);
    }
    
    private final void initTargetSections() {
        List<String> sections = context.getFormParser()
                        .getTargetSections(this.context);
        // No requested sections, or no candidates to match against, leaves the request unchanged.
        if (sections == null || sections.isEmpty()) {
            return;
        }

        List<? extends Section> secs = getCandidateSections();
        
        if (CollectionsUtil.isNullOrEmpty(secs)) {
            // Can't filter without knowing the candidates
            return;
        }
        
        // We will modify this list as we find matches (to remove unfound
        // items)
        sections = new ArrayList<String>(sections);

        ArrayList<Section> targetsections = new ArrayList<Section>();
        final int sz = secs.size();
        // Candidates are visited in order, so the target list follows candidate order, not request
        // order.
        for (int i = 0; i < sz; i++) {
            Section s = secs.get(i);

            // Check to see if it's requested by id/title/index
            for (Iterator <String> it = sections.iterator(); it.hasNext();) {
                String sectionIdTitleName = it.next();
                if (sectionMatches(s, i, sectionIdTitleName)) {
                    targetsections.add(s);
                    it.remove();
                    break;
                }
            }
            if (sections.isEmpty()) {
                break;
            }
        }

        if (targetsections.isEmpty()) {
            // This really means that we sent something to filter by and it
            // didn't match ANY sections. So a no-op really.
            return;
        }
        
        // Make sure a copy is being made because that's what we assume
        // won't mutate other contexts.
        JournalRequest mjreq = jreq.copy();
        mjreq.setTargetSections(targetsections);
        setMainAndDefaultJournalRequest(mjreq);
    }


    private final Section.PropertyType getSectionPropertyType() {
        return Section.PropertyType.fromString(SimpleProperties.loadString(viewConfiguration(),
                        "sectionlisttype"));
    }

    private final List<? extends Section> getCandidateSections() {
        final Section.PropertyType propType = getSectionPropertyType();
        // A null property type would make this switch throw a NullPointerException. Types not
        // listed here give no candidates.
        switch (propType) {
        case NEWSPAGE:
            // There is no newspage unless you have explicit projects
            if (!jreq.includesAllProjects() && jreq.getOnlyProject() != null) {
                return jreq.getOnlyProject().getSettings()
                                .getNewspageSections(context);
            }
            return null;
        case FRONTPAGE:
            return context.getJournal().getJournalProperties()
                            .getFrontpageSections(context);
        case USER_PROFILE:
            // You can only filter the target user profile. Your own sections
            // are assumed to be visible already.
            if (jreq.hasTargetUser()) {
                return jreq.getTargetUser().getUserPreferences(context)
                                .getProfileSections();
            }
            return null;
        case ENTRY:
            // We assume you can always act on your "main entry" and so
            // it's the only entry that we'll use for the defaults.
            Entry e = getEntryForSections();
            if (e != null) {
                return e.getSections();
            }
            return null;
        }

        return null;
    }

    /**
     * A name matches by section id, by title, or as the zero-based position in the candidate list;
     * a name that is not a number converts to -1 and never matches a position.
     */
    private final boolean sectionMatches(Section s, int i, String sectionIdTitleName) {
        // make sure to short-circuit this if statement if we get a match
        if (Objects.equals(s.getId(), sectionIdTitleName)
                        || Objects.equals(s.getTitle(), sectionIdTitleName)
                        || NativeTypeConversion.stringToInt(sectionIdTitleName,
                                        -1) == i) {
            return true;
        }
        return false;
    }

    // Just gets the entry we would use as our entry for section checking
    private final Entry getEntryForSections() {
        Entry e = getMainEntry();
        if (e != null) {
            return e;
        }

        // With no main entry, the first entry id in the URL is used; any failure to load it is
        // logged and yields null, so section filtering is skipped.
        TractionId[] eids = context.getUrl().getEntries();
        if (eids == null || eids.length == 0) {
            return null;
        }
        try {
            return context.getJournal().getEntry(eids[0],
                            context.getDefaultJournalRequest());
        } catch (AuthenticationException ae) {
            // Typically we should have failed already if there's an
            // authorization issue
            Debug.logInfo(Debug.sdk, ae,
                            "Unable to retrieve the main entry " + eids[0]);
        } catch (Exception ex) {
            // If nullpointer otherwise or similar attempt to continue
            // but log it
            Debug.logWarning(Debug.sdk, ex,
                            "Unable to retrieve the main entry " + eids[0]);
        }

        return null;
    }
    
    private final JournalRequest.FilterProvider filterProvider() {
        return new ViewFilterProvider(context);
    }

    /**
     * A blank view family gives no property name, which turns off reading and storing the
     * preference.
     */
    private final String getPreferredFilterTypesUserPropertyName() {
        String vf = viewFamily();
        if (StringUtils.isBlank(vf)) {
            return null;
        }
        return SimplePropertyNameMapper.ns(vf, "tf_default");
    }

    /**
     * This method attempts to load default entry filter types for a view. In
     * short, these are the types of entries you always want to see when
     * viewing a particular view family.
     * 
     */
    public final Set<String> getUserPreferredIndexEntryTypes() {
        User u = context.getUser();
        if (u == null) {
            return null;
        }
        String propName = getPreferredFilterTypesUserPropertyName();
        if (propName == null) {
            return null;
        }

        // The property is namespaced by view family with tf_default, so each family keeps its own
        // default entry types.
        return SimpleProperties.loadSet(u.getUserPreferences(context)
                .getProperties(), propName);
    }

    private final void setUserPreferredIndexEntryTypes(Collection<String> types) {
        User u = context.getUser();
        // Anonymous users and users failing checkUserAdminQ have nothing stored; failures while
        // saving are only logged, so filtering still goes ahead.
        if (u == null || !u.isNamedAccount()) {
            // No reason to try to change settings or anything like that if
            // we aren't logged in.
            return;
        }
        String propName = getPreferredFilterTypesUserPropertyName();
        if (propName == null) {
            return;
        }
        if (!context.getSecurityManager().checkUserAdminQ(context.getUser())) {
            return;
        }
        
        try {
            UserSettingsChange usc = context.getSdkFactory()
                            .createUserSettingsChange(context, u);
            // Types are stored as one delimited string in the user's settings.
            String val = NativeTypeConversion.listToString(types, true);
            usc.getPropStore().putProperty(propName, val);
            usc.submit();
        }
        catch (AuthenticationException ae) {
            Debug.logWarning(Debug.sdk, ae,
                            "Can't set preferred entry type filter for "
                            + viewFamily() + " view family");
        }
        catch (SettingsChangeException sce) {
            Debug.logError(sce,
                           "Unexpected exception attempting to set preferred entry type filter for "
                           + viewFamily() + " view family");
        }
    }

    protected final Configuration viewConfiguration() {
        return context.getViewAssembly().getConfiguration();
    }
    
    protected final Skin skin() {
        return context.getViewAssembly().getSkin();
    }

    protected String viewFamily() {
        return SimpleProperties.loadString(viewConfiguration(), "view_family",
                        "");
    }

    /**
     * Returns an array of tabs associated with this view. The area comes from
     * the "area" property of your view configuration, defaulting to "main".
     * If you want to override this, subclass and override {@link #tabsArea()}
     * or, for per-view customizations to where things get their tabs,
     * override {@link #getConfiguredTabsForArea(String)}.
     * 
     * @return the tabs, or null if there is no area or no tabs.
     */
    public Tab[] getTabs() {
        String area = tabsArea();
        if (StringUtils.isBlank(area)) {
            return null;
        }
        return getConfiguredTabsForArea(area);
    }

    /**
     * Provide the area name in the tab configuration.
     * 
     * @return A string that indicates the area
     * @see #getConfiguredTabsForArea(String)
     * 
     */
    protected String tabsArea() {
        return SimpleProperties.loadString(viewConfiguration(), "area", "main");
    }

    /**
     * This returns the configured tabs for an area name. If you'd like to
     * override the default behavior to always be based on configured tab
     * properties, you can override here and modify the area name or just create
     * them.
     * 
     * @param area
     * @return The list of tabs to render for the passed in area or null if
     * there aren't any.
     */
    protected Tab[] getConfiguredTabsForArea(String area) {
        // The "main" area resolves to "project" when the request names exactly one project and
        // does not cover all projects, and to "server" otherwise.
        if ("main".equals(area)) {
            if (context.getDefaultJournalRequest().getOnlyProject() != null
                 && !context.getDefaultJournalRequest().includesAllProjects()) {
                area = "project";
            }
            else {
                // We could assume ALL PROJECTS here, but this is more about the general
                // project context and whether or not you're looking at it with a focus
                // on a single project or looking at multiple.
                area = "server";
            }
        }
        List<String> tabnames = getSelectedTabsForArea(area);
        List<Tab> tabs;
        // Null selected names means no preference, so all tabs for the area are used, in factory
        // order.
        if (tabnames == null) {
            tabs = ServerConfiguration.getInstance().getTabFactory()
                            .getTabs(area);
        }
        else {
            tabs = ServerConfiguration.getInstance().getTabFactory()
                            .getTabs(area, tabnames);
        }
        if(tabs == null) {
            return null;
        }
        return tabs.toArray(new Tab[tabs.size()]);
    }

    /**
     * Tab ordering is based on preferences at the source. These are just the
     * names of the tabs, ordered in the same way the settings specify. The
     * tab names are related to the area you're in.
     * <p>
     * This method chooses which preference to return based on the area name
     * passed in. If you expect an area name to be overloaded, or set up
     * additional pseudo-areas, override this method and handle it.
     * 
     * @param area The name of the area we need the tab names for.
     * @return The list of target tabs for the given area, or null if you are
     * supposed to use the defaults.
     */
    protected List<String> getSelectedTabsForArea(String area) {
        return getSelectedTabsForStandardAreas(area);
    }

    protected final List<String> getSelectedTabsForStandardAreas(String area) {
        GetProperty source = null;
        String propName = null;
        // Each standard area reads its own property from its own source; an area not listed here
        // gives null, which means default tabs. A missing project or target user falls back to the
        // server defaults.
        if ("project".equals(area)) {
            Project targetProject = context.getDefaultJournalRequest()
                            .getOnlyProject();
            if (targetProject == null) {
                source = context.getServer().getDefaultProjectSettings();
            }
            else {
                source = targetProject.getSettings();
            }
            propName = "tabs";
        }
        else if ("server".equals(area)) {
            source = context.getJournal().getJournalProperties();
            propName = "server_tabs";
        }
        else if ("userprofile".equals(area)) {
            User targetUser = context.getDefaultJournalRequest().getTargetUser();
            if (targetUser == null) {
                source = context.getServer().getDefaultUserPreferences(context).getProperties();
            }
            else {
                source = targetUser.getUserPreferences(context).getProperties();
            }
            propName = "profile_tabs";
        }
        else if ("projects".equals(area)) {
            source = context.getJournal().getJournalProperties();
            propName = "projects_tabs";
        }
        
        if (source == null) {
            return null;
        }
        return SimpleProperties.loadList(source, propName);        
    }
    
    /**
     * Lets the security exception report itself for the user not having the
     * right permissions for a given operation, then ends the view by throwing
     * a {@link ViewCompleteException}.
     * 
     * @param exception An exception of type TractionSecurityException.
     *            Subclasses have more specific information about what the
     *            permissions were and how to modify the error message
     *            accordingly.
     */
    protected final void bail(TractionSecurityException exception) throws IOException {
        // The exception reports itself first; throwing ViewCompleteException then ends the view,
        // so this method never returns normally.
        exception.bail(context);
        throw new ViewCompleteException();
    }

}
