package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Loop tag that iterates page names from the journal, choosing the query by the "type" attribute
 * and applying sticky project, sort and focus-range attributes to a copy of the current journal
 * request.
 */
public class PageNames extends PageNamesJournalRequestTag {
    public PageNames(Configuration config) {
        super(config);
    }


  public static final String ATTR_TYPE = "type";
  public static final String ATTR_Q = "q";
  public static final String ATTR_MAX_RESULTS = "maxResults";
  public static final String ATTR_SET_INCLUDE_GLOBAL = "setincludeglobal";
  public static final String ATTR_REQUIRE_CURRENT = "requirecurrent";
  public static final String ATTR_REQUIRE_ASSIGNED = "requireassigned";

  public static final String TYPE_ALL = "all";
  public static final String TYPE_ASSIGNED = "assigned";
  public static final String TYPE_UNASSIGNED = "unassigned";
  public static final String TYPE_ORPHANED = "orphaned";
  public static final String TYPE_FIND = "find";

  public static final String VAR_PAGE_NAMES_URL = "pagenames.url";

  public static final JournalRequest
      applyStickyAttributesToJournalRequest(PageNamesJournalRequestTag pnTag,
          Scope scope) {

    // Work on a copy so the scope's current journal request is left untouched by this tag's
    // attributes.
    final JournalRequest jreq = scope.getCurrentJournalRequest().copy();

    applyEffectiveFocusRange(pnTag, scope, jreq);

    applyProjects(pnTag, scope, jreq);

    applySortOrder(pnTag, scope, jreq);

    // Must run after the project and sort steps, since both replace the scope's URL generator and
    // the request URL should reflect them.
    jreq.setUrl(scope.getCurrentUrlGenerator().getUrl(scope.getContext()), true);

    return jreq;
  }

  /**
   * Returns how many results the loop may emit; a negative limit from either branch becomes
   * Integer.MAX_VALUE, meaning unbounded.
   */
  public static final int applyChunkingAndReturnLoopMax(PageNamesJournalRequestTag pnTag,
      JournalRequest jreq, Iterator<?> iter, Scope scope) {

    int max;

    if (supportschunking(pnTag, scope)) {
      TractionView view = scope.getContext().getTractionView();
      ChunkNavigation chunknav = view.getChunkNavigation();
      if (chunknav != null) {
        chunknav.modifyJournalRequest(jreq);
      }
      // Save the JournalRequest on the View
      view.setMainJournalRequest(jreq);
      // Set the maximum loop counter
      max = jreq.getMaxResults() - jreq.getResultsOffset();
    } else {
      // Apply the skip attribute directly to the iterator
      pnTag.applySkipAttribute(scope, iter);

      max = pnTag.getMaxAttribute(scope);
    }

    if (max < 0) {
      max = Integer.MAX_VALUE;
    }

    return max;
  }

  private static final void applyEffectiveFocusRange(PageNamesJournalRequestTag pnTag, Scope scope,
      JournalRequest jreq) {
    QueryBuilder.applyEffectiveFocusRange(jreq, scope, getEffectiveFocusRange(pnTag, scope));
  }

  private static final void applyProjects(PageNamesJournalRequestTag pnTag, Scope scope,
      JournalRequest jreq) {

    // A blank proj leaves the request and URL unchanged; "*" clears the project restriction by
    // setting null projects.
    final String proj = pnTag.getProj(scope);
    // don't affect the JournalRequest in
    // this case
    if (StringUtils.isBlank(proj)) {
      return;
    }

    final Context context = scope.getContext();

    final java.util.Collection<? extends Project> projects;
    final boolean setProjs;

    if ("*".equals(proj)) {
      projects = null;
      setProjs = true;
    } else {
      projects = context.getSdkFactory().createProjectsFromIdsOrNames(proj);
      // If no projects could be created from the value, neither the request nor the URL is
      // changed.
      setProjs = projects != null && !projects.isEmpty();
    }

    if (setProjs) {
      jreq.setProjects(projects);

      // need to update the UrlGenerator in our scope since
      // we've changed the set of projects for this tag query
      TractionUrl url = scope.getCurrentUrlGenerator().getUrl(context).copy();
      url.setProj(proj);
      scope.setCurrentUrlGenerator(url.getUrlGenerator());
    }
  }

  private static final void applySortOrder(PageNamesJournalRequestTag pnTag, Scope scope,
      JournalRequest jreq) {

    // A sort of -1 is the "not given" value from getSort, so the request keeps its existing order.
    final int sort = pnTag.getSort(scope);
    // don't affect the JournalRequest in this case
    if (sort == -1) {
      return;
    }

    jreq.setSortOrder(sort);

    // need to update the UrlGenerator in our scope since
    // we've changed the sort order privately for this tag
    TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
    url.setParameter("sort", String.valueOf(sort));
    // Sticking the parameter keeps the sort on URLs generated later in this scope, such as paging
    // links.
    url.stickParameter("sort");
    scope.setCurrentUrlGenerator(url.getUrlGenerator());
  }

  private static final DateRange getEffectiveFocusRange(PageNamesJournalRequestTag pnTag,
      Scope scope) {
    // Only the slice, the current focus date and the tag's focus range contribute; the first two
    // suppliers are always null here.
    return QueryBuilder.getEffectiveFocusRange(
        () -> null, // no custom range for PageName tags
        () -> null, // irrelevant for pagenames tag
        () -> pnTag.getSlice(scope), () -> scope.getCurrentJournalRequest().getFocusRange()
            .getFocusDate(),
        () -> pnTag.getFocusRange(scope));
  }

  /**
   * Chunking is opt-in: an absent or unparsable attribute counts as false.
   */
  public static final boolean supportschunking(Tag tag, Scope scope) {
    return NativeTypeConversion
        .stringToBoolean(tag.getAttributeValue("supportschunking", scope), false);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {

    eval(scope, out, applyStickyAttributesToJournalRequest(this, scope), false);
  }

  /**
   * Evaluates this tag, iterating over the {@link PageName}s retrieved with the passed-in
   * {@link JournalRequest}. In distinction from {@link #eval(Scope, PrintWriter)}, this method
   * does not apply the tag's sticky attributes to the passed-in {@link JournalRequest}.
   *
   * @param scope the {@link Scope} for the current request
   * @param out the {@link PrintWriter} for the current request
   * @param jreq a {@link JournalRequest} to use for the retrieval of {@link PageName}s
   * @param setCurrentJournalRequest the flag indicating whether or not the passed-in
   *        {@link JournalRequest} should be stored as the current journal request for the tag's body
   *        iterations.
   */
  public void eval(Scope scope, PrintWriter out, JournalRequest jreq,
      boolean setCurrentJournalRequest) throws IOException {
    Context context = scope.getContext();
    Journal journal = context.getJournal();

    // Global scope is only ever switched on here, never switched off.
    if (NativeTypeConversion
        .stringToBoolean(getAttributeValue(ATTR_SET_INCLUDE_GLOBAL, scope), false)) {
      jreq.setIncludeGlobalScope(true);
    }

    PageNameIterator iter;
    String viewType;

    String type = getType(scope);

    if (TYPE_ASSIGNED.equals(type)) {
      iter = journal.getAssignedPageNames(jreq);
      viewType = "assignedpagenames";
    } else if (TYPE_UNASSIGNED.equals(type)) {
      iter = journal.getUnassignedPageNames(jreq);
      viewType = "unassignedpagenames";
    } else if (TYPE_ORPHANED.equals(type)) {
      iter = journal.getOrphanedPageNames(jreq);
      viewType = "orphanedpagenames";
    } else if (TYPE_FIND.equals(type)) {

      // Find mode defaults: empty query, at most 10 results, current pages required, assigned
      // pages not required.
      String q = getAttributeValue(ATTR_Q, scope, "");
      int maxResults = NativeTypeConversion.string2int(getAttributeValue(ATTR_MAX_RESULTS, scope),
          10);
      boolean requireCurrent =
          NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_CURRENT, scope), true);
      boolean requireAssigned = NativeTypeConversion
          .stringToBoolean(getAttributeValue(ATTR_REQUIRE_ASSIGNED, scope), false);

      iter = journal.findPageNames(jreq, q, maxResults, requireCurrent, requireAssigned);

      viewType = "undefined";

    } else {
      iter = journal.getAllPageNames(jreq);
      viewType = TYPE_ALL + "pagenames";
    }

    int loopCounter = 0;

    // Body iterations use a child scope, so variables set for them do not leak into the caller's
    // scope.
    Scope s = scope.create(this);

    if (setCurrentJournalRequest) {
      s.setCurrentJournalRequest(jreq);
    }

    // Override the URL to pick up the PageNames type
    TractionUrl pageNamesURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
    pageNamesURL.setType(viewType);
    String title = getTitle(scope);
    if (title != null) {
      pageNamesURL.setParameter("title", title);
      pageNamesURL.stickParameter("title");
    }
    scope.setCurrentUrlGenerator(pageNamesURL.getUrlGenerator());

    // Have the URL in scope for body evaluation
    Entries.setDocumentType(s, DocumentType.pageNameType());
    s.setVariable(VAR_PAGE_NAMES_URL, pageNamesURL.toString());

    // Apply chunking and determine the maximum loop counter
    int loopMax = applyChunkingAndReturnLoopMax(this, jreq, iter, s);

    ChunkNavigation chunkNav = getChunkNavigation(scope);

    // loop over the page names
    while (iter.hasNext()) {
      // update the scope
      final PageName pn = iter.nextPageName();
      // The variable is set before the stop check, so it holds the last fetched page name even
      // when the loop breaks.
      s.setVariable("current.PageName", pn);
      // check for done
      if (!shouldContinueLoop(loopCounter++, iter.hasNext() || jreq.hadMoreResults(), s, loopMax)) {
        break;
      }
      if (chunkNav != null) {
        chunkNav.countResult();
      }
      evalChildren(s, out);
    }

    // evaluate any none children
    evalNones(loopCounter, s, out);
  }

  /*
   * Overridable methods used in the eval()
   */

  protected String getType(Scope scope) {
    return getAttributeValue(ATTR_TYPE, scope, TYPE_ALL);
  }

  @Override
  public String getSlice(Scope scope) {
    return getAttributeValue("slice", scope);
  }

  @Override
  public DateRange getFocusRange(Scope scope) {
    return null;
  }

  @Override
  public String getProj(Scope scope) {
    return getAttributeValue("proj", scope);
  }

  @Override
  public int getSort(Scope scope) {
    // -1 when the attribute is missing or unparsable, which applySortOrder treats as "leave sort
    // unchanged".
    return NativeTypeConversion.string2int(getAttributeValue("sort", scope), -1);
  }

  public String getTitle(Scope scope) {
    return getAttributeValue("title", scope);
  }

  private final ChunkNavigation getChunkNavigation(Scope scope) {
    return supportschunking(this, scope) ? scope.getContext().getTractionView().getChunkNavigation()
        : null;
  }
}
