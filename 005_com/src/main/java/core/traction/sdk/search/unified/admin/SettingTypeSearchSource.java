/*
 * Runs unified search over admin objects of one setting type, which is named by the
 * configuration's "type" property. validateConfiguration checks that the type exists, and
 * setConfiguration resolves it into the volatile type field. find and createSyntheticResult read
 * that field, so setConfiguration must run first. find keeps server, journal, search and
 * "userdirectory" types from anyone who is not a server admin. It then lets each sub-source from
 * getSubSources append results and sorts them by matched score. Sub-sources cover handler pages,
 * views, optional plugins, the current user directory and per-engine setup pages. TargetKey values
 * mark which user or project an admin object applies to. AdminObjectSearchResult adapts a
 * LocatedAdminObject into a result by delegating URL, window and scope calls to it.
 */
package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import tsi.config.ConfigurationManager;

/**
 * Provide unified search for admin objects by setting type.
 */
public class SettingTypeSearchSource extends UnifiedSearchSource<AdminObject> {
  /** The property key with the setting type name value. */
  private static final String PROP_NAME_TYPE = "type";

  /** The property name for whether to search for default setting types. */
  public static final String PROP_NAME_FIND_DEFAULTS = "defaults";
  
  /** The type this source searches; set from the configuration. */
  private volatile SettingType type;
  
  @Override
  public boolean validateConfiguration(
      Configuration config, 
      PrintWriter errorStream) {
    // check if config type is instantiable
    if (requireProperty(PROP_NAME_TYPE, config, errorStream)) {
      // Both early exits return true: one when requireProperty returns true, the other after
      // printing that the type name is unknown. Only when neither applies does the check go on to
      // the superclass.
      return true;
    }
    String typeName = SimpleProperties.loadString(config, PROP_NAME_TYPE);
    SettingType tryType = BootstrapConfiguration.getInstance().getSettingTypeProvider().getSettingType(typeName);
    if (tryType == null) {
      errorStream.println("No such setting type as '" + typeName + "'");
      return true;
    }
    return super.validateConfiguration(config, errorStream);
  }
  
  @Override
  public void setConfiguration(Configuration config) {
    // The superclass must store config first, because the type name is read back through
    // getConfiguration().
    super.setConfiguration(config);
    SettingType configType = BootstrapConfiguration.getInstance().getSettingTypeProvider().getSettingType(
        SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE));
    // If the name does not resolve, type may end up null, and find would then fail on type.equals.
    type = configType;
    
  }
  
  @Override
  public final Class<AdminObject> getResultType() {
    return AdminObject.class;
  }
  
  @Override
  protected Iterator<UnifiedSearchResult<? extends AdminObject>> find(
      UnifiedSearchFindContext<AdminObject> findContext) {
    UnifiedSearchQuery query = findContext.getQuery();
    boolean serverAdmin = query.getContext().getSecurityManager().checkServerAdminQ();
    // These four types are visible only to server admins. Every other setting type is searched for
    // any user.
    if ((type.equals(SettingType.SERVER) 
        || type.equals(SettingType.JOURNAL)
        || type.equals(SettingType.SEARCH)
        || type.getName().equals("userdirectory"))
        && !serverAdmin) {
      return Collections.emptyIterator();
    }
    List<UnifiedSearchResult<? extends AdminObject>> results = new ArrayList<>();
    // Defaults are searched only for server admins, whatever the "defaults" property says.
    boolean findDefaults = serverAdmin && SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_FIND_DEFAULTS);
    for (SettingTypeSearchSubSource subSource : getSubSources(query)) {
      // All sub-sources append into the same results list, which is sorted only once every
      // sub-source has run. That way results from different sub-sources interleave by score.
      AbstractSettingTypeSearchSubSource.safeAddResults(
          subSource, 
          findContext, 
          type, 
          findDefaults, 
          results);
    }
    results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
    return results.iterator();
  }
  
  @Override
  public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(
      UnifiedSearchQuery query, 
      AdminObject object) {
    Objects.requireNonNull(query, "UnifiedSearchQuery");
    Objects.requireNonNull(object, "AdminObject");
    boolean serverAdmin = query.getContext().getSecurityManager().checkServerAdminQ();
    boolean findDefaults = serverAdmin && SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_FIND_DEFAULTS);
    GetProperty sourceQueryProps = getSourceQueryProperties(query);
    // Sub-sources are asked in getSubSources order, and the first non-null result wins.
    for (SettingTypeSearchSubSource subSource : getSubSources(query)) {
      UnifiedSearchResult<? extends AdminObject> result = subSource.createSyntheticResult(query, sourceQueryProps, type, object);
      if (result != null) {
        return result;
      }
    }
    // Reached when no sub-source recognises the object; the message is the object's string form.
    throw new IllegalArgumentException(Objects.toString(object));
  }
  
  @Override
  protected final Function<? super AdminObject, ScoredHit> createScoredHitProvider(
      UnifiedSearchFindContext<AdminObject> findContext) {
    return ScoredHitProviders.getDefaultAdminObjectHitProvider(
        findContext.getQuery(),
        findContext.getSourceQueryProperties());
  }
  
  @Override
  protected final UnifiedSearchResult<? extends AdminObject> createResult(
      UnifiedSearchFindContext<AdminObject> findContext, 
      AdminObject object, 
      ScoredHit hit) {
    // We end up using the sub-sources, so this never gets called.
    return null;
  }
  
  protected Iterable<SettingTypeSearchSubSource> getSubSources(UnifiedSearchQuery query) {
    // A fresh list is built on every call. Handler, view and current-user-directory sub-sources
    // are always included.
    List<SettingTypeSearchSubSource> ret = new ArrayList<>();
    ret.add(HandlerPageAdminObjects.handlerSubSource(this));
    ret.add(ViewAdminObjects.viewAdminSubSource(this));
    // Plugins are included unless the query sets include_plugins to false; an absent property
    // counts as true.
    if (SimpleProperties.loadBoolean(query.getProperties(), "include_plugins", true)) {
      ret.add(PluginAdminObjects.pluginAdminSubSource(this));
    }
    ret.add(CurrentUserDirectoryAdminObjects.currentUserDirectorySubSource(this));
    // Find the setup page admin objects for each applicable search engine.
    for (SearchEngine<?, ?> engine : ConfigurationManager.getSearchFactory().getAllSearchEngines()) {
      // Engines that are not SearchEngine_ add nothing, and a SearchEngine_ that returns null view
      // admin objects is skipped.
      if (engine instanceof SearchEngine_) {
        ViewAdminObjects forEngine = ((SearchEngine_)engine).getViewAdminObjects(this);
        if (forEngine != null) {
          ret.add(forEngine);
        }
      }
    }
    return ret;
  }
  
  protected final SettingType getSettingType() {
    return type;
  }
  
  private final User getTargetUser(UnifiedSearchQuery query) {
    // -1 marks "not given". The user is chosen in this order: the query's user_id, then the URL's
    // userid when the handler is "personalsetup", then the default journal request's target user,
    // then the context user. For example, with no user_id, handler=personalsetup and userid=42,
    // the method returns Engine.atoms.getUser(42).
    int userId = SimpleProperties.loadInt(query.getProperties(), 
        "user_id", -1);
    if (userId == -1) {
      CTractionUrl url = query.getContext().getUrl();
      if ("personalsetup".equals(SimpleProperties.loadString(url, "handler", ""))) {
        userId = SimpleProperties.loadInt(url, "userid", -1);
      }
    }
    if (userId == -1) {
      if (query.getContext().getDefaultJournalRequest().hasTargetUser()) {
        return query.getContext().getDefaultJournalRequest().getTargetUser();
      }
      return query.getContext().getUser();
    }
    return Engine.atoms.getUser(userId);
  }
  
  private final Project getTargetProject(UnifiedSearchQuery query) {
    // With no project_id in the query (-1), the project of the default journal request is used.
    int projectId = SimpleProperties.loadInt(query.getProperties(), 
        "project_id", -1);
    if (projectId == -1) {
      return query.getContext().getDefaultJournalRequest().getProject();
    }
    return Engine.atoms.getProject(projectId);
  }
  
  /**
   * A key identifying the target (such as a user or project) of admin objects.
   */
  protected interface TargetKey {
    /**
     * @return null if an object has no key value applied to it
     */
    String getValue();
  }

  /**
   * Keys compare and hash by the wrapped object, so two keys made separately for the same user or
   * project are equal.
   */
  private static abstract class WrappedObjectKey<T> implements TargetKey {
    private final T object;
    protected WrappedObjectKey(T object) {
      this.object = object;
    }
    
    @Override
    public final String getValue() {
      return getValue(object);
    }
    
    protected abstract String getValue(T object);
    
    @Override
    public final String toString() {
      // Renders as "for " followed by the wrapped object's name.
      return "for " + getName(object);
    }
    
    protected abstract String getName(T object);
    
    @Override
    public final boolean equals(Object other) {
      if (!(other instanceof WrappedObjectKey<?>)) {
        return false;
      } else {
        return object.equals(((WrappedObjectKey<?>)other).object);
      }
    }
    
    @Override
    public final int hashCode() {
      return object.hashCode();
    }
  }
  
  private static final class ProjectKey extends WrappedObjectKey<Project> {
    private ProjectKey(Project project) {
      super(project);
    }

    @Override
    protected final String getValue(Project project) {
      return project.getKey();
    }

    @Override
    protected final String getName(Project project) {
      return project.getName();
    }
  }
  
  private static final class UserKey extends WrappedObjectKey<User> {
    private UserKey(User user) {
      super(user);
    }

    @Override
    protected final String getValue(User user) {
      // The user's numeric id as a decimal string; for example, id 42 gives "42".
      return String.valueOf(user.getId());
    }

    @Override
    protected final String getName(User user) {
      return user.getName();
    }
  }

  /**
   * A key with no value, for server, journal and default objects.
   */
  protected static final TargetKey NO_KEY = new TargetKey() {
    @Override
    public final String getValue() {
      return null;
    }

    @Override
    public final String toString() {
      return "for server/journal/default";
    }
  };

  protected static final TargetKey keyForProject(Project project) {
    return new ProjectKey(project);
  }
  
  protected static final TargetKey keyForUser(User user) {
    return new UserKey(user);
  }
  
  protected TargetKey getUserKey(UnifiedSearchQuery query) {
    return keyForUser(getTargetUser(query));
  }

  protected TargetKey getProjectKey(UnifiedSearchQuery query) {
    return keyForProject(getTargetProject(query));
  }
  
  /**
   * Holds what AdminObjectSearchResult needs to locate and open an admin object; each result
   * method delegates to one of these.
   */
  protected interface LocatedAdminObject<T extends AdminObject> 
    extends AbstractUnifiedSearchResult.NamedObject<T> {
    SettingType getType();
    String getUrl(Context context, TractionUrlGenerator urlgen);
    String getWindowName(Context context);
    String getWindowFeatures(Context context);
    int getWindowWidth(Context context);
    int getWindowHeight(Context context);
    void modifyScopeForSearchResultRendering(Scope scope);
  }
  
  /**
   * Wraps a located object and its hit into a result whose source is this search source.
   */
  protected <T extends AdminObject> UnifiedSearchResult<AdminObject> createResult(
      LocatedAdminObject<T> locatedSetting, ScoredHit scoredHit) {
    return new AdminObjectSearchResult<>(locatedSetting, scoredHit);
  }
  
  /**
   * An inner class, so getSource can return the enclosing SettingTypeSearchSource.
   */
  private final class AdminObjectSearchResult<T extends AdminObject> 
    extends AbstractUnifiedSearchResult<AdminObject> 
    implements UnifiedSearchResult<AdminObject> {
    private final LocatedAdminObject<T> locatedObject;

    private AdminObjectSearchResult(LocatedAdminObject<T> locatedObject,
        ScoredHit scoredHit) {
      super(locatedObject, scoredHit);
      this.locatedObject = locatedObject;
    }

    @Override
    public final UnifiedSearchSource<AdminObject> getSource() {
      return SettingTypeSearchSource.this;
    }

    @Override
    public final String getUrl(Context context, TractionUrlGenerator urlgen) {
      return locatedObject.getUrl(context, urlgen);
    }

    @Override
    public final String toString() {
      // Builds, for example, "<located object> (<hit property name> => <score>)".
      StringBuilder ret = new StringBuilder();
      ret.append(locatedObject.toString());
      ret.append(" (");
      ret.append(getScoredHit().getHitPropertyName());
      ret.append(" => ");
      ret.append(getScoredHit().getScore());
      ret.append(")");
      return ret.toString();
    }

    @Override
    public final void modifyScope(Scope scope) {
      locatedObject.modifyScopeForSearchResultRendering(scope);
    }

    @Override
    public final String getWindowName(Context context) {
      return locatedObject.getWindowName(context);
    }

    @Override
    public final String getWindowFeatures(Context context) {
      return locatedObject.getWindowFeatures(context);
    }

    @Override
    public final int getWindowWidth(Context context) {
      return locatedObject.getWindowWidth(context);
    }

    @Override
    public final int getWindowHeight(Context context) {
      return locatedObject.getWindowHeight(context);
    }

  }
}
