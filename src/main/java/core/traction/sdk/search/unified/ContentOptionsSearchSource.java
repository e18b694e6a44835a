/*
 * Offers "search content for this text" choices as unified search results: each option pairs the
 * query text with either no project, meaning all projects, or a single project. find always
 * returns an all-projects option. When the context's default journal request is limited to one
 * project, it also returns a single-project option, and the user's
 * search_content_default_space_scope preference decides which comes first. Every result, found or
 * synthetic, gets the same synthetic hit, one below a prefix match on the standard scale, built
 * from the query text. modifyScope passes the option's text and project scoping into the rendering
 * Scope as variables.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ContentSearchOption;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A simple, generic UnifiedSearchSource implementation for {@link ContentSearchOption} content.
 */
public final class ContentOptionsSearchSource extends UnifiedSearchSource<ContentSearchOption> {

  /**
   * Pairs the search text with the project scoping.
   */
  protected static final class SimpleContentSearchOption
      implements ContentSearchOption, AbstractUnifiedSearchResult.NamedObject<ContentSearchOption> {
    /**
     * Text that the content search will run with.
     */
    private final String queryText;
    /**
     * A null set means no project scoping; it is kept as an immutable set.
     */
    private final ImmutableSet<Project> projects;

    public static final SimpleContentSearchOption createInstance(String queryText, java.util.Collection<Project> projects) {
      // A null collection becomes a null set. An empty one is kept but reads as unscoped too,
      // since getProjectScoping then returns an empty list and singleProject returns null.
      return new SimpleContentSearchOption(queryText, projects == null ? null : ImmutableSet.copyOf(projects));
    }

    public static final SimpleContentSearchOption createInstance(String queryText, Project singleProject) {
      return new SimpleContentSearchOption(queryText, singleProject == null ? null : ImmutableSet.of(singleProject));
    }

    /**
     * Other ContentSearchOption implementations are copied, so every result holds this class's
     * naming and equality rules.
     */
    public static final SimpleContentSearchOption getOrCopy(ContentSearchOption option) {
      if (option instanceof SimpleContentSearchOption) {
        return (SimpleContentSearchOption) option;
      }
      return createInstance(option.getSearchText(), option.getProjectScoping());
    }

    SimpleContentSearchOption(String queryText, ImmutableSet<Project> projects) {
      this.queryText = queryText;
      this.projects = projects;
    }

    @Override
    public final List<Project> getProjectScoping() {
      // Reporting null as an empty list lets equals, hashCode and modifyScope treat null and empty
      // scoping alike.
      if (projects == null) {
        return ImmutableList.<Project>of();
      }
      return projects.asList();
    }

    @Override
    public final String getSearchText() {
      return queryText;
    }

    @Override
    public final String getName() {
      StringBuilder ret = new StringBuilder("content-search-");

      Project singleProject = singleProject();
      // Any scoping other than exactly one project, including several projects, gets the "*" form.
      if (singleProject == null) {
        ret.append("*");
      }
      else {
        // Same project as singleProject; a project whose id is 42 gives the name
        // "content-search-42".
        ret.append(projects.iterator().next().getId());
      }

      return ret.toString();
    }

    @Override
    public final String getDisplayName() {
      Project singleProject = singleProject();
      if (singleProject != null) {
        // Only exactly one project gets the per-project message; two or more projects still use
        // the all-projects message.
        return i18n.core("unified_search_content_options_one_project", singleProject.getDisplayName(), queryText);
      }
      else {
        return i18n.core("unified_search_content_options_all_projects", new String[] { queryText });
      }
    }

    @Override /* Object */
    public final String toString() {
      return getName();
    }

    @Override /* Object */
    public final boolean equals(Object other) {
      if (other instanceof ContentSearchOption) {
        ContentSearchOption otherOption = (ContentSearchOption) other;
        // Equality is against any ContentSearchOption and compares the text and the ordered
        // project list; hashCode hashes the same two values.
        if (Objects.equals(getSearchText(), otherOption.getSearchText())
            && getProjectScoping().equals(otherOption.getProjectScoping())) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override /* Object */
    public final int hashCode() {
      return Objects.hash(getSearchText(), getProjectScoping());
    }

    @Override /* NamedObject */
    public final ContentSearchOption getObject() {
      return this;
    }

    private final Project singleProject() {
      // Only a scoping of exactly one project counts as a single project.
      if (CollectionsUtil.size(projects) == 1) {
        return projects.iterator().next();
      }
      return null;
    }
  }

  /**
   * Used to get a synthetic scoring "hit" for a specific search text query.
   * 
   * @param queryText the current query text
   * @return a synthetic scoring just below a prefix match
   */
  private static final ScoredHit getSyntheticScoredHit(String queryText) {
    // we don't care about the other match info for these -- just need a strong hit
    // for the query text
    return new ScoredHit(CommonScoring.STANDARD_SCORING_SCALE.prefixMatch() - 1, "queryText", queryText);
  }

  /**
   * Non-static, so each result can return the enclosing source from getSource.
   */
  private final class SimpleContentOptionSearchResult
      extends AbstractUnifiedSearchResult<ContentSearchOption>
      implements UnifiedSearchResult<ContentSearchOption> {

    private SimpleContentOptionSearchResult(SimpleContentSearchOption option, ScoredHit scoredHit) {
      super(option, scoredHit);
    }

    @Override
    public final UnifiedSearchSource<ContentSearchOption> getSource() {
      return ContentOptionsSearchSource.this;
    }

    @Override
    public final String getUrl(Context context, TractionUrlGenerator urlgen) {
      // These results have no URL of their own.
      return "";
    }

    @Override
    public final void modifyScope(Scope scope) {
      ContentSearchOption option = getObject();
      // The search text goes into the "rs" variable whether or not the option is scoped.
      scope.setVariable("rs", option.getSearchText());

      List<Project> projects = option.getProjectScoping();
      // Only the first project becomes the scope's current project, while the full list goes into
      // "projects"; unscoped options leave the current project unchanged.
      if (!projects.isEmpty()) {
        scope.setVariable("allProjects", "false");
        // the search is scoped to this project, so make it the current one
        scope.setCurrentProject(projects.iterator().next());
        scope.setVariable("projects", projects);
      }
      else {
        scope.setVariable("allProjects", "true");
      }
      scope.setVariable("displayName", getDisplayName());
    }

  }

  public ContentOptionsSearchSource(Configuration config) {
    super(config);
  }

  @Override
  public final Class<ContentSearchOption> getResultType() {
    return ContentSearchOption.class;
  }

  @Override
  protected final Iterator<UnifiedSearchResult<? extends ContentSearchOption>> find(
      UnifiedSearchFindContext<ContentSearchOption> findContext) {
    UnifiedSearchQuery query = findContext.getQuery();
    // Only a request limited to one project gets a second, single-project option.
    boolean singleProj = isScopedToSingleProject(query);
    if (singleProj) {
      List<UnifiedSearchResult<? extends ContentSearchOption>> list;
      // The preference is "current" by default, which puts the single-project option first; any
      // other value puts the all-projects option first.
      if (preferSingleSpaceMatch(query)) {
        list = ImmutableList.of(getSingleProjectOption(query), getAllProjectsOption(query));
      }
      else {
        list = ImmutableList.of(getAllProjectsOption(query), getSingleProjectOption(query));
      }
      return list.iterator();
    }
    // otherwise, just provide the single version for all projects
    return Iterators.<UnifiedSearchResult<? extends ContentSearchOption>>singletonIterator(getAllProjectsOption(query));
  }

  @Override
  public UnifiedSearchResult<ContentSearchOption> createSyntheticResult(UnifiedSearchQuery query,
      ContentSearchOption option) {
    Objects.requireNonNull(query, "UnifiedSearchQuery");
    Objects.requireNonNull(option, "ContentSearchOption");
    // The hit is built from the query's text, not the option's own text, and no match check is
    // made, so a synthetic result is always returned.
    return createResult(option, getSyntheticScoredHit(query.getText()));
  }

  @Override
  protected final Function<? super ContentSearchOption, ScoredHit> createScoredHitProvider(
      UnifiedSearchFindContext<ContentSearchOption> findContext) {
    String queryText = findContext.getQuery().getText();
    // The query text is captured once, so every option found in this search gets an equal score.
    return option -> getSyntheticScoredHit(queryText);
  }

  @Override
  protected UnifiedSearchResult<? extends ContentSearchOption> createResult(
      UnifiedSearchFindContext<ContentSearchOption> findContext, ContentSearchOption option, ScoredHit hit) {
    // The find context is not needed, because the hit already carries the score.
    return createResult(option, hit);
  }

  private final UnifiedSearchResult<ContentSearchOption> createResult(ContentSearchOption option, ScoredHit hit) {
    // Copies options of other types through getOrCopy, so the result always wraps a
    // SimpleContentSearchOption.
    return new SimpleContentOptionSearchResult(SimpleContentSearchOption.getOrCopy(option), hit);
  }

  private final boolean isScopedToSingleProject(UnifiedSearchQuery query) {
    CJournalRequest jrequest = query.getContext().getDefaultJournalRequest();
    // A request that names one project but still includes all projects is not treated as scoped.
    if (jrequest.getOnlyProject() != null && !jrequest.includesAllProjects()) {
      return true;
    }
    return false;
  }

  private final UnifiedSearchResult<ContentSearchOption> getSingleProjectOption(UnifiedSearchQuery query) {
    return createResult(query.getText(), query.getContext().getDefaultJournalRequest().getOnlyProject());
  }

  private final UnifiedSearchResult<ContentSearchOption> getAllProjectsOption(UnifiedSearchQuery query) {
    // The cast picks the single-Project overload of createResult, since a bare null would be
    // ambiguous between the two overloads.
    return createResult(query.getText(), (Project) null);
  }

  /**
   * Builds both the option and its hit from the same queryText, so the option's text and the
   * score's text always agree.
   */
  final SimpleContentOptionSearchResult createResult(String queryText, Project singleProject) {
    return new SimpleContentOptionSearchResult(
        SimpleContentSearchOption.createInstance(queryText, singleProject),
        getSyntheticScoredHit(queryText));
  }

  private final boolean preferSingleSpaceMatch(UnifiedSearchQuery query) {
    if (SimpleProperties.loadString(query.getContext().getPersonal().getPreferences()
        .getProperties(), "search_content_default_space_scope", "current")
            .equals("current")) {
      return true;
    }
    return false;
  }

}
