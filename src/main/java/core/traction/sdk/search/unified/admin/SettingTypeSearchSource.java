package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.SettingTypeSearchSubSource;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.UnifiedSearchUtil;

import core.traction.Engine;
import core.traction.sdk.search.SearchEngine_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;

/**
 * {@link UnifiedSearchSource} for {@link AdminObject}s.  
 * Handles searching for admin objects of a particular type.
 */
public class SettingTypeSearchSource extends UnifiedSearchSource<AdminObject> {

    private static final String PROP_NAME_TYPE = "type";

    /**
     * Property used to indicate that we should also find the 'default' settings for the target (server, 
     * journal, or user) if those are accessible and visible.  The value will be different, on return, than
     * those in a specific target, if that returned result is 'overridable'
     */
    public static final String PROP_NAME_FIND_DEFAULTS = "defaults";

    private final SettingType type;
    
    public SettingTypeSearchSource(Configuration config) {
        super(config);
        String typeName = SimpleProperties.loadString(config, PROP_NAME_TYPE);
        if (StringUtils.isBlank(typeName)) {
            // The type property is required, and a missing or whitespace-only value fails at
            // construction rather than at search time.
            throw missingOrBlankRequiredPropertyException(config, PROP_NAME_TYPE);
        }
        
        type = BootstrapConfiguration.getInstance().getSettingFactory().getSettingType(
        		SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE));
        
        // A name that the setting factory does not recognise is a configuration error, so no
        // source can exist without a type.
        if (type == null) {
            throw new ConfigurationException("No such setting type as '" + typeName + "'");
        }
    }

    @Override
    public final Class<AdminObject> getResultType() { return AdminObject.class; }

    @Override
    protected Iterator<UnifiedSearchResult<? extends AdminObject>> find(UnifiedSearchFindContext<AdminObject> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();
        
        // server-level setting types are only searchable by server admins
        boolean serverAdmin = query.getContext().getSecurityManager().checkServerAdminQ(); 
        // These four types are server-wide settings, and non-admins get an empty result rather
        // than a filtered one.
        if (Strings.CS.equalsAny(type.getName(),
        		new CharSequence[] {
        				"server",
                        "journal",
                        "search",
                        "userdirectory"}) && 
                        !serverAdmin) {
            return Collections.emptyIterator();
        }

        // get all the results for all our sub-sources -- these are based on
        //  the given type & the target user, project, etc given in the query
        List<UnifiedSearchResult<? extends AdminObject>> results = new ArrayList<>();
        
        // Defaults are only looked for when the caller is a server admin and the configuration
        // enables the defaults property, so non-admins never see default settings.
        boolean findDefaults = serverAdmin && SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_FIND_DEFAULTS);
        
        for (SettingTypeSearchSubSource subSource : getSubSources(query)) {
            // safeAddResults appends into the shared list, so the order of sub-sources is
            // irrelevant once the list is sorted below.
            AbstractSettingTypeSearchSubSource.safeAddResults(subSource, findContext, this.type, findDefaults, results);
        }
    
        results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        return results.iterator();
    }
    
    @Override
    public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(UnifiedSearchQuery query, AdminObject object) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(object, "AdminObject");
        
        boolean serverAdmin = query.getContext().getSecurityManager().checkServerAdminQ(); 
        // findDefaults is computed here but not passed to createSyntheticResult below.
        boolean findDefaults = serverAdmin && SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_FIND_DEFAULTS);
        
        GetProperty sourceQueryProps = getSourceQueryProperties(query);
        
        // The first sub-source that recognises the object wins, so the order of sub-sources in
        // getSubSources decides precedence.
        for (SettingTypeSearchSubSource subSource : getSubSources(query)) {
            UnifiedSearchResult<? extends AdminObject> result = subSource.createSyntheticResult(
                        query, sourceQueryProps, this.type, object);
            if (result != null)
                return result;
        }
        
        // No sub-source could locate the object, so the object itself is reported as the invalid
        // argument.
        throw new IllegalArgumentException(Objects.toString(object));
    }
    
    @Override
    protected final Function<? super AdminObject, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<AdminObject> findContext) {
        return ScoredHitProviders.getDefaultAdminObjectHitProvider(
                                            findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    /**
     * Results come from the sub-sources, so this never creates one.
     * 
     * @return always NULL
     */
    @Override
    protected final UnifiedSearchResult<? extends AdminObject> createResult(UnifiedSearchFindContext<AdminObject> findContext, 
                                                       AdminObject object, ScoredHit hit) {
        return null;
    }

    /**
     * @return an Iterable of {@link SettingTypeSearchSubSource} objects that we use 
     *  to perform the actual searching.
     */
    protected Iterable<SettingTypeSearchSubSource> getSubSources(UnifiedSearchQuery query) {
        List<SettingTypeSearchSubSource> ret = new ArrayList<>();
        
        // easy ones first: handler pages and views
        ret.add(HandlerPageAdminObjects.handlerSubSource(this));
        ret.add(ViewAdminObjects.viewAdminSubSource(this));

        // plugins can be turned on or off by the query
        if (SimpleProperties.loadBoolean(query.getProperties(), "include_plugins", true)) {
            ret.add(PluginAdminObjects.pluginAdminSubSource(this));
        }
        
        // we handle the user directories we currently have, only, 
        ret.add(CurrentUserDirectoryAdminObjects.currentUserDirectorySubSource(this));
        
        // and then we ask all the search engines for more . . .
        for (SearchEngine engine : ConfigurationManager.getSearchFactory().getAllSearchEngines()) {
            // Only engines of the core SearchEngine_ implementation can supply view admin objects.
            // Other engines, and engines that return null, add nothing.
            if (engine instanceof SearchEngine_) {
                ViewAdminObjects forEngine = ((SearchEngine_)engine).getViewAdminObjects(this);
                if (forEngine != null) {
                    ret.add(forEngine);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * @return the SettingType this source searches
    */
    protected final SettingType getSettingType() { return type; }
    
    // ------------------------------------------------------------------------------------
    // methods to return to the caller the 'target' type and the key to this specific type

    /**
     * @return the User targeted by the query's {@code user_id} property, or by the
     *  {@code userid} URL parameter on the personal setup page; otherwise the request's
     *  target user or the current user.
     */
    private final User getTargetUser(UnifiedSearchQuery query) {
        int userId = SimpleProperties.loadInt(query.getProperties(), "user_id", -1);
        // -1 is the default meaning absent. The userid URL parameter is consulted only on the
        // personalsetup handler.
        if (userId == -1) {
            CTractionUrl url = query.getContext().getUrl();
            if ("personalsetup".equals(SimpleProperties.loadString(url, "handler", ""))) {
                userId = SimpleProperties.loadInt(url, "userid", -1);
            }
        }

        if (userId == -1) {
            // If no explicit id is given, the request's target user is preferred over the
            // logged-in user, so an admin viewing another user searches that user's settings.
            if (query.getContext().getDefaultJournalRequest().hasTargetUser()) {
                return query.getContext().getDefaultJournalRequest().getTargetUser();
            } else {
                return query.getContext().getUser();
            }
        }
        
        // An explicit id is resolved without checking whether it matches the current user.
        return Engine.atoms.getUser(userId);
    }

    /**
     * @return the Project targeted by the query's {@code project_id} property,
     *  otherwise the project of the default journal request.
     */
    private final Project getTargetProject(UnifiedSearchQuery query) {
        int projectId = SimpleProperties.loadInt(query.getProperties(), "project_id", -1);
        // An explicit project id takes precedence. Otherwise the default journal request's project
        // is used, which may be null.
        if (projectId == -1) {
            return query.getContext().getDefaultJournalRequest().getProject();
        }
        
        return Engine.atoms.getProject(projectId);
    }
    
    /**
     * Simple interface for retrieving a key for the target of this search query
     */
    protected interface TargetKey {
        
        /**
         * @return the string to use to identify the key
         */
        String getValue();
    }
    
    /**
     * Internal base class for targets
     */
    private abstract static class WrappedObjectKey<T> implements TargetKey {
        
        private final T object;
        
        protected WrappedObjectKey(T object) {
            this.object = object;
        }

        @Override
        public final String getValue() { return getValue(object); }

        @Override
        public final String toString()  { return "for " + getName(object); } 
        
        @Override
        public final boolean equals(Object other) {
            // Keys compare by the wrapped object, so a ProjectKey and a UserKey are equal only if
            // they wrap equal objects. The object must be non-null, or equals and hashCode fail.
            if (!(other instanceof WrappedObjectKey))
                return false;
            return object.equals(((WrappedObjectKey)other).object);
        }

        @Override
        public final int hashCode() { return object.hashCode(); }

        protected abstract String getValue(T object);
        protected abstract String getName(T object);
   }

    private final static class ProjectKey extends WrappedObjectKey<Project> {
        private ProjectKey(Project project) { super(project); }

        @Override protected final String getValue(Project project)  { return project.getKey(); }
        @Override protected final String getName (Project project)  { return project.getName(); }
   }

    private final static class UserKey extends WrappedObjectKey<User> {
        private UserKey(User user) { super(user); }

        @Override protected final String getValue(User user)    { return String.valueOf(user.getId()); }
        @Override protected final String getName (User user)    { return user.getName(); }
        
    }

    
    /**
     * Get the key for a project
     */
    protected static final TargetKey keyForProject(Project project) {
        return new ProjectKey(project);
    }

    /**
     * Get the key for a user
     */
    protected static final TargetKey keyForUser(User user) {
        return new UserKey(user);
    }

    /**
     * @return the key for the 'target user' of the setting type 
     */
    protected TargetKey getUserKey(UnifiedSearchQuery query) {
        return keyForUser(getTargetUser(query));
    }

    /**
     * @return the key for the 'target project' of the setting type 
     */
    protected TargetKey getProjectKey(UnifiedSearchQuery query) {
        return keyForProject(getTargetProject(query));
    }

    /**
     * Internal interface that wraps an AdminObject for the top-level container
     * object holding it (the user directory, project, the server, etc).  The 
     * behavior is generic across all this stuff and specifically relevant to URL 
     * generation and such
     */
    protected interface LocatedAdminObject<T extends AdminObject>
                extends AbstractUnifiedSearchResult.NamedObject<T> {
        
        SettingType getType();

        String getUrl(Context context, TractionUrlGenerator urlgen);

        String getWindowName(Context context);

        String getWindowFeatures(Context context);

        int getWindowWidth(Context context);

        int getWindowHeight(Context context);

        /**
         * allow the types to fill in scope values as needed when the
         * search result is rendered
         */
        void modifyScopeForSearchResultRendering(Scope scope);
    }
    
    /**
     * Key to use when there is no 'key', but only a journal in our context
     */
    protected static final TargetKey NO_KEY = new TargetKey() {
        // A null value means the target is the server, the journal or the defaults, rather than
        // any particular user or project.
        @Override public final String getValue() { return null; }
        @Override public final String toString()  { return "for server/journal/default"; } 
    };
    
    /**
     * helper to create static result types, always
     */
    protected <T extends AdminObject> UnifiedSearchResult<AdminObject> createResult(
                                            final LocatedAdminObject<T> locatedSetting, 
                                            final ScoredHit hit) {
        return new AdminObjectSearchResult<T>(locatedSetting, hit);
    }
    
    /**
     * core implementation of the UnifiedSearchResult
     */
    private final class AdminObjectSearchResult<T extends AdminObject> 
            extends AbstractUnifiedSearchResult<AdminObject>
                implements UnifiedSearchResult<AdminObject> {
        
        private final LocatedAdminObject<T> locatedObject;
        
        private AdminObjectSearchResult(LocatedAdminObject<T> locatedObject, ScoredHit scoredHit) {
            super(locatedObject, scoredHit);
            this.locatedObject = locatedObject;
        }

        @Override
        public final UnifiedSearchSource<AdminObject> getSource() { return SettingTypeSearchSource.this; }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            return locatedObject.getUrl(context, urlgen);
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            // This renders as, for example, "name (title => 0.8)" and is used for debugging.
            ret.append(locatedObject.toString());
            ret.append(" (");
            ret.append(getScoredHit().getHitPropertyName());
            ret.append(" => ")
               .append(getScoredHit().getScore());
            ret.append(")");
            return ret.toString();
        }

        @Override
        public final void modifyScope(Scope scope) {
            locatedObject.modifyScopeForSearchResultRendering(scope);
        }

        @Override
        public final String getWindowName(Context context) { return locatedObject.getWindowName(context); }

        @Override
        public final String getWindowFeatures(Context context) { return locatedObject.getWindowFeatures(context); }

        @Override
        public final int getWindowWidth(Context context) { return locatedObject.getWindowWidth(context); }

        @Override
        public final int getWindowHeight(Context context) { return locatedObject.getWindowHeight(context); }
    }
}
