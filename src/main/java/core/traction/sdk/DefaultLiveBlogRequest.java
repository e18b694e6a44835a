/*
 * Builds the request state for a stream of liveblog or status entries and the rules for posting
 * new ones to it. createInstance stores a copy of the incoming journal request together with a
 * Mode (initial, more or refresh) and an Owner chosen from the view: the main entry, else the
 * target user, else no owner. The Owner is consulted at each step: it narrows the query, decides
 * whether posting is allowed, supplies a default post project and stamps new entries. The entry
 * type name is read from the view property "liveblog_type", defaulting to "status", and it selects
 * the entry class, the indexed type, the prompts and the server-wide default project.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LiveBlogRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SearchApplyResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewType;

import core.traction.sdk.edit.NewEntry_;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public final class DefaultLiveBlogRequest implements LiveBlogRequest
{
    /**
     * View configuration key read by getEntryTypeName; when it is absent every type-dependent
     * choice falls back to "status".
     */
    private static final String VIEW_PROP_NAME_LIVEBLOG_ENTRY_TYPE = "liveblog_type";

    /**
     * Mode and owner are derived from the original request's context, while the instance keeps
     * jrequest.copy(); a null request fails at once with a NullPointerException labelled "Journal
     * Request".
     */
    public static final DefaultLiveBlogRequest createInstance(CJournalRequest jrequest)
    {
        Objects.requireNonNull(jrequest, "Journal Request");
        return new DefaultLiveBlogRequest(jrequest.copy(), getMode(jrequest.getContext()), createOwner(jrequest));
    }

    /**
     * The refresh URL flag wins over chunk position, so refresh=true on chunk 3 gives REFRESH;
     * otherwise any chunk other than 1 gives MORE, and no chunk navigation or chunk 1 gives
     * INITIAL.
     */
    private static final Mode getMode(Context context)
    {
        if (context.getOriginalUrl().getBooleanProperty("refresh", false))
            return Mode.REFRESH;
        
        var chunkNav = context.getTractionView().getChunkNavigation();
        if (chunkNav != null && chunkNav.getCurrentChunkNumber() != 1)
            return Mode.MORE;
        
        return Mode.INITIAL;
    }

    /**
     * Per-owner strategy: modifyJournalRequest returns false when no query should run, checkPostQ
     * is the boolean posting test, checkBeforeNewEntryX is its throwing counterpart, and
     * applyToNewEntry stamps owner data onto a new entry.
     */
    private static interface Owner
    {
        default Entry getEntry() { return null; }
        default User getUser() { return null; }

        boolean modifyJournalRequest(JournalRequest jreq);

        boolean checkPostQ(Context context);

        void checkBeforeNewEntryX(Context context);

        void applyToNewEntry(NewEntry_ newEntry) throws AuthenticationException;

        default Project getCustomOnlyProject(Context context) { return null; }

        Project getCustomDefaultPostProject(Context context, String entryClassName);
    }

    /**
     * Imposes no restriction: the query runs unchanged, posting is not blocked by the owner, and
     * there is no owner-specific default project.
     */
    private static final Owner NO_OWNER = new Owner()
    {
        public final boolean modifyJournalRequest(JournalRequest jreq) { return true; }

        public final boolean checkPostQ(Context context) { return true; }

        public final void checkBeforeNewEntryX(Context context) {}

        public final void applyToNewEntry(NewEntry_ newEntry) {}

        public final Project getCustomDefaultPostProject(Context context, String entryClassName) { return null; }
    };

    private static abstract class AbstractOwner<T> implements Owner
    {
        protected final T owner;

        private AbstractOwner(T owner)
        {
            this.owner = owner;
        }
    }

    private static final class EntryOwner extends AbstractOwner<Entry>
    {
        private EntryOwner(Entry entry)
        {
            super(entry);
        }

        public final Entry getEntry()
        {
            return owner;
        }

        /**
         * Project limits are cleared so the label search spans every project; an unsaved label
         * cannot be searched, and only a search that was actually applied yields true, so every
         * other path makes createJournalRequestForQuery return null.
         */
        public final boolean modifyJournalRequest(JournalRequest jreq)
        {
            jreq.setProjects(null);

            var entryLabelName = owner.getLabelName();
            if (entryLabelName.isNew())
            {
                Debug.logInfo(Debug.sdk, null, entryLabelName + " doesn't yet exist, and can't be used to query or search");
                return false;
            }

            SearchApplyResult result = SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(jreq, ImmutableSet.of(entryLabelName));
            if (result.didApplySearch())
            {
                jreq.setSearchActive(true);
                return true;
            }
            else if (result.hadError())
            {
                Debug.logWarning(Debug.sdk, new ConfigurationException(), "Failed to apply search for " + entryLabelName);
                return false;
            }
            else
            {
                Debug.logInfo(Debug.sdk,  null, "No search was applied for " + entryLabelName);
                return false;
            }
        }

        /**
         * New entries posted here get the owner's label, so the requesting user needs reclassify
         * permission on that label.
         */
        public final boolean checkPostQ(Context context)
        {
            return context.getSecurityManager().checkReclassifyQ(owner.getLabelName());
        }

        public final void checkBeforeNewEntryX(Context context) {}

        public final void applyToNewEntry(NewEntry_ newEntry) throws AuthenticationException
        {
            // The permission check throws before the label is attached, so an entry is never
            // labelled without reclassify rights.
            newEntry.getContext().getSecurityManager().checkReclassifyX(owner.getLabelName());      
            newEntry.setEntryLabels(ImmutableList.of(owner.getOriginalId()));
        }

        /**
         * New posts default to the project that holds the owning entry; getDefaultPostProject
         * still checks author rights there.
         */
        public final Project getCustomDefaultPostProject(Context context, String entryClassName)
        {
            return owner.getContainingProject();
        }
    }

    private static final class UserOwner extends AbstractOwner<User>
    {
        private UserOwner(User user)
        {
            super(user);
        }

        public final User getUser()
        {
            return owner;
        }

        /**
         * The stream covers all projects but only entries authored by this user; built-in accounts
         * are refused with a logged warning, giving a null query.
         */
        public final boolean modifyJournalRequest(JournalRequest jreq)
        {
            jreq.setProjects(null);
            if (owner.isBuiltInAccount())
            {
                Debug.logWarning(Debug.sdk, new ConfigurationException(), owner.getDisplayName() + " can't have liveblog/status updates");
                return false;
            }
            else
            {
                jreq.setRequestedAuthors(ImmutableSet.of(owner));
                return true;
            }
        }

        public final boolean checkPostQ(Context context)
        {
            // Posting is allowed only when the owner is the requesting user and has a named
            // account.
            return
                    owner.isRequestingUser(context) &&
                    owner.isNamedAccount() &&
                    true;
        }

        /**
         * A different requesting user gets "Only <name> can add entries here"; the owner themself
         * is refused only when the account is built-in.
         */
        public final void checkBeforeNewEntryX(Context context)
        {
            if (owner.isRequestingUser(context))
            {
                if (owner.isBuiltInAccount())
                {
                    throw new MessageException("Only registered users can create these entries.");
                }
            }
            else
            {
                throw new MessageException("Only " + owner.getDisplayName() + " can add entries here.");
            }
        }

        public final void applyToNewEntry(NewEntry_ newEntry)
        {
        }

        public final Project getCustomDefaultPostProject(Context context, String entryClassName)
        {
            // "liveblog" uses the user's liveblog project; any other name, null included, falls to
            // the status project.
            switch (entryClassName)
            {
                case "liveblog":            return owner.getLiveblogProject(context);
                case null, default:         return owner.getStatusProject(context);
            }
        }
    }

    /**
     * The main entry takes priority, so a view with both a main entry and a target user gets an
     * EntryOwner.
     */
    private static final Owner createOwner(CJournalRequest jrequest)
    {
        Entry entry = jrequest.getContext().getTractionView().getMainEntry();
        if (entry != null)
            return new EntryOwner(entry);

        User user = jrequest.getContext().getTractionView().getMainJournalRequest().getTargetUser();
        if (user != null)
            return new UserOwner(user);

        return NO_OWNER;
    }

    private final JournalRequest jreq;
    private final Mode mode;
    private final Owner owner;

    private DefaultLiveBlogRequest(JournalRequest jreq, Mode mode, Owner owner)
    {
        this.jreq = jreq;
        this.mode = mode;
        this.owner = owner;
    }

    public final Context getContext()
    {
        return this.jreq.getContext();
    }

    /**
     * Only REFRESH requests can be preview refreshes, signalled by the "preview" URL flag.
     */
    public final boolean isPreviewRefresh()
    {
        switch (mode)
        {
            case REFRESH:
                return getContext().getOriginalUrl().getBooleanProperty("preview", false);
            default:
                return false;
        }
    }

    /**
     * When the view configures data_viewtype, a copy of the original URL gets the matching gwtrpc
     * type; otherwise the original URL string is returned as is.
     */
    public final String getBaseUrl()
    {
        Context context = getContext();
        CTractionUrl originalUrl = context.getOriginalUrl();
        String dataViewType = context.getViewAssembly().getConfiguration().getProperty("data_viewtype");
        if (dataViewType == null)
            return originalUrl.toString();

        TractionUrl url = originalUrl.copy();
        url.setType(ViewType.normalTypeToGwtrpcType(dataViewType));
        return url.toString();
    }

    /**
     * Returns null when the owner refuses the query, for example an unsaved label or a built-in
     * account, so callers must handle null.
     */
    public final JournalRequest createJournalRequestForQuery()
    {
        JournalRequest jreq = createBaseJournalRequest();
        
        if (owner.modifyJournalRequest(jreq))
            return jreq;
        else
            return null;
    }

    public final Mode getRequestMode()
    {
        return mode;
    }

    public final Entry getOwningEntry()
    {
        return owner.getEntry();
    }

    public final User getOwningUser()
    {
        return owner.getUser();
    }

    public final EntryClass getEntryClass()
    {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(getEntryClassName());
    }

    /**
     * None of the owners here override getCustomOnlyProject, so this falls through; entry-owned
     * streams search across projects and so report no single project.
     */
    public final Project getOnlyProject()
    {
        Project customOnlyProject = owner.getCustomOnlyProject(getContext());
        if (customOnlyProject != null)
            return customOnlyProject;

        if (owner.getEntry() == null)
            return this.jreq.getOnlyProject();
        else
            return null;
    }

    /**
     * Candidates in order: the owner's project, the request's only project, then the user's
     * server-wide project for the entry type; the first two are used only if the user may author
     * there. Example: a request limited to projects A and B with the user's status project C
     * returns null.
     */
    public final Project getDefaultPostProject()
    {
        Context context = getContext();
        TractionSecurityManager security = context.getSecurityManager();
        String entryClassName = getEntryClassName();

        Project customDefault = owner.getCustomDefaultPostProject(context, entryClassName);
        if (customDefault != null && security.checkAuthorQ(customDefault))
            return customDefault;

        Project onlyProject = this.jreq.getOnlyProject();
        if (onlyProject != null && security.checkAuthorQ(onlyProject))
            return onlyProject;

        Project defaultServerWide;
        switch (entryClassName)
        {
            case "liveblog":    defaultServerWide = context.getUser().getLiveblogProject(context); break;
            default:            defaultServerWide = context.getUser().getStatusProject(context); break;
        }

        if (this.jreq.includesAllProjects())
            return defaultServerWide;

        if (this.jreq.getProjects().contains(defaultServerWide))
            return defaultServerWide;
        else
            return null;
    }

    /**
     * All three tests must pass: the owner rule, general author permission and the entry class's
     * authoring rule, the last two asked with null.
     */
    public final boolean checkCreateNewEntryQ()
    {
        Context context = getContext();
        if (owner.checkPostQ(context) &&
            context.getSecurityManager().checkAuthorQ(null) &&
            getEntryClass().canAuthor(context, null))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean checkCreateNewCommentQ(TractionId target)
    {
        return false;
    }

    /**
     * The prompt comes from the only project's settings when there is one, else from the
     * journal-wide properties.
     */
    public final String getPromptText()
    {
        Project onlyProject = getOnlyProject();
        if (onlyProject != null)
            return getPromptText(onlyProject);
        else
            return getDefaultPromptText();
    }

    public final String getSaveNewEntryText()
    {
        return i18n.core("gwtrpc_status_post_update_link_text");
    }

    /**
     * The owner check runs first, so a refused user fails before any entry is built in the default
     * post project.
     */
    public final NewEntry createNewEntry() throws AuthenticationException
    {
        owner.checkBeforeNewEntryX(getContext());
        
        NewEntry_ newEntry = createBaseNewEntry();
        modifyNewEntry(newEntry);

        return newEntry;
    }

    /**
     * Same sequence as createNewEntry, but the base object is a comment on target.
     */
    @Override
    public final NewEntry createNewComment(TractionId target) throws AuthenticationException
    {
        owner.checkBeforeNewEntryX(getContext());

        NewEntry_ newEntry = createBaseNewComment(target);
        modifyNewEntry(newEntry);

        return newEntry;
    }

    private final NewEntry_ createBaseNewEntry() throws AuthenticationException
    {
        Context context = getContext();
        return (NewEntry_) context.getSdkFactory().createNewEntry(getDefaultPostProject());
    }

    private final NewEntry_ createBaseNewComment(TractionId target) throws AuthenticationException
    {
        Context context = getContext();
        return (NewEntry_) context.getSdkFactory().createNewComment(getDefaultPostProject(), target);
    }

    /**
     * The class is set and its author permission checked before the owner hook, so an entry that
     * fails the class check never receives owner labels.
     */
    private final void modifyNewEntry(NewEntry_ newEntry) throws AuthenticationException
    {
        EntryClass entryClass = getEntryClass();
        newEntry.setEntryClass(entryClass);
        newEntry.checkEntryClassAuthorPermissionX();
        
        owner.applyToNewEntry(newEntry);
    }

    /**
     * Works on a copy of the stored request. REFRESH drops chunking and takes the range 0 to
     * Integer.MAX_VALUE; other modes chunk per the view and set a focus range built from today's
     * date.
     */
    private final JournalRequest createBaseJournalRequest()
    {
        JournalRequest jreq = this.jreq.copy();
        jreq.setRequestedIndexEntryTypeNames(ImmutableSet.of(getIndexEntryTypeName()));
        
        if (this.mode == Mode.REFRESH)
        {
            QueryBuilder.modifyJournalRequestForNoChunking(jreq, 0, Integer.MAX_VALUE);
        }
        else
        {
            Context context = getContext();
            QueryBuilder.modifyJournalRequestForChunking(jreq, context.getTractionView());
        
            jreq.setFocusRange(StandardDateRange.createSimpleAllInstance(context.getTodaysDate()));
        }

        // Any incoming search is cleared so that only an owner's modifyJournalRequest can add one
        // afterwards.
        jreq.setSearch(null);
        jreq.setSearchActive(false);

        jreq.setSortOrder(CJournalRequest.SORT_NEWEST_FIRST);
        jreq.setVolume('n');

        return jreq;
    }

    /**
     * The indexed type name and the entry class name are both the entry type name.
     */
    private final String getIndexEntryTypeName()
    {
        return getEntryTypeName();
    }

    private final String getEntryClassName()
    {
        return getEntryTypeName();
    }

    /**
     * Read from the view configuration on each call rather than cached.
     */
    private final String getEntryTypeName()
    {
        Context context = getContext();
        return SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),
                                           VIEW_PROP_NAME_LIVEBLOG_ENTRY_TYPE,
                                           "status");
    }

    private final String getPromptText(Project project)
    {
        // The settings key follows the entry type: "liveblog_prompt" for liveblog, "status_prompt"
        // for anything else.
        switch (getEntryClassName())
        {
            case "liveblog":            return project.getSettings().getProperty("liveblog_prompt");
            case null, default:         return project.getSettings().getProperty("status_prompt");
        }
    }

    private final String getDefaultPromptText()
    {
        // Same key choice as the project variant, but read from the journal's properties.
        switch (getEntryClassName())
        {
            case "liveblog":            return getContext().getJournal().getJournalProperties().getProperty("liveblog_prompt");
            case null, default:         return getContext().getJournal().getJournalProperties().getProperty("status_prompt");
        }
    }
}
