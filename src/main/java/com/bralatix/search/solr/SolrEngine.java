package com.bralatix.search.solr;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineResultDocuments;
import com.bralatix.search.shared.tag.SearchEngineSearchTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.search.SearchEngine_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;

import tsi.eval.AND;
import tsi.eval.ContentMatchingFunction;
import tsi.eval.Evaluator;
import tsi.eval.EntryEvalFunction;
import tsi.eval.LabelMatchingFunction;
import tsi.eval.OR;
import tsi.sdk.SearchExpression_;

public class SolrEngine extends SearchEngine_<SolrConnector, SolrConfig>
{
  public SolrEngine(com.bralatix.sdk.Configuration config) {
    super(config);
  }

  public static final SolrEngine get() {
    return (SolrEngine) SearchEngine.get("solr");
  }

  /**
   * Finds if the term is one of the {@code AND}, {@code OR} or {@code NOT}
   * keywords. Such terms, when used as literal queries (e.g. a tag) related to
   * the document need to be quoted when sent to the search engine, otherwise
   * they affect the query compilation itself.
   *
   * @param term
   *          the term in question
   *
   * @return {@code true} if the term is reserved or {@code false} otherwise
   *
   * @see #requiresQuotingIfUsedAsLiteralQueryTerm(String)
   */
  public static final boolean isKeyword(String term) {
    if ("OR".equals(term) || "AND".equals(term)
        || "NOT".equals(term)) {
      return true;
    }

    return false;
  }

  private static final String getFieldScopedQueryTerm(String fieldName, String value) {
    return fieldName + ":\"" + FormUtil.escapeChars(value, '"') + "\"";
  }

  public static final QueryResponse getCurrentQueryResponse(Scope scope) {
    final SolrQueryResult result = SearchEngineSearchTag.getCurrentResult(scope, SolrQueryResult.class);
    if (result == null) {
      return null;
    } else {
      return result.getRawResponse();
    }
  }

  /**
   * Flattens a search function tree into a list of ANDed groups, where each group holds ORed
   * terms. For example "a AND (b OR c)" becomes [[a], [b, c]]. An OR may only sit under ANDs, and
   * an AND inside an OR is rejected. Any function type other than AND, OR, CONTAINS or LABEL
   * throws IllegalArgumentException.
   */
  private static final class ConjunctionOfDisjunctionParser
  {
    /**
     * The current parsing state.
     */
    private static enum State
    {
      /** nothing parsed so far */
      START,
      /** the expression contains only ANDs (no ORs) */
      AND,
      /** the current AND contains an OR. */
      AND_OR,
    }


    /**
     * Holds the parsing result. It is a list of all ANDed OR-ed terms. Each OR-ed
     * part is a list.
     */
    private final List<ArrayList<String>> andedOrTerms = new ArrayList<>();

    /** the currently built OR part. It holds ORed terms. */
    private ArrayList<String> currentOr = null;

    /** the current state */
    private State state = State.START;

    /**
     * Starts the parser for a function tree.
     *
     * @param f
     *          the function to parse
     */
    public final void parse(EntryEvalFunction f) {
      switch (f.getType()) {
        case AND:
          onAnd((AND) f);
          break;

        case OR:
          onOr((OR) f);
          break;

        case CONTAINS:
          onTerm(((ContentMatchingFunction) f).getOriginal());
          break;

        case LABEL:
          onTerm(((LabelMatchingFunction) f).getCategory());
          break;

        // Any unsupported node aborts the whole parse, and the caller then reports no
        // permutations.
        default:
          throw new IllegalArgumentException();
      }
    }

    /**
     * Gets the search permutation of the searched conjunctions. It represents the
     * currently parsed state. Parse all functions first to get the full
     * permutations!
     *
     * @return the ordered backing collection of ANDed OR-ed terms!
     */
    public final List<? extends List<String>> getConjunctionOfDisjunctionPermutations() {
      return andedOrTerms;
    }

    private final void onAnd(AND and) {
      switch (state) {
        case START:
          // there is a first and, go to AND state
          state = State.AND;
          parse(and.getLhs());
          parse(and.getRhs());
          state = State.START;
          break;

        case AND:
          // continue
          parse(and.getLhs());
          parse(and.getRhs());
          break;

        case AND_OR:
          // An AND nested inside an OR cannot be expressed as a conjunction of disjunctions.
          throw new IllegalArgumentException("AND in OR in AND");

        default:
      }

    }

    /**
     * This implementation has some assumptions!
     *
     * @param or
     */
    private final void onOr(OR or) {
      switch (state) {
        case START:
          // there is only or: (a OR b), cleanup
          state = State.AND_OR;
          currentOr = new ArrayList<>();
          // parse it
          parse(or.getLhs());
          parse(or.getRhs());

          // there is only one OR
          andedOrTerms.add(currentOr);

          // back to start, no more terms expected
          currentOr = null;
          state = State.START;
          break;

        case AND:
          // just reset the OR state
          state = State.AND_OR;
          currentOr = new ArrayList<>();
          parse(or.getLhs());
          parse(or.getRhs());

          // next term will be OR again
          andedOrTerms.add(currentOr);
          currentOr = null;
          state = State.AND;
          break;

        // Nested ORs all feed the same current group, so "(a OR b) OR c" gives the single group
        // [a, b, c].
        case AND_OR:
          // extend the or
          parse(or.getLhs());
          parse(or.getRhs());
          break;

        default:
      }

    }

    private final void onTerm(String term) {
      switch (state) {
        // A lone term at the top level becomes a one-element group.
        case START:
          // first term
          currentOr = new ArrayList<>();
          addTerm(term);
          andedOrTerms.add(currentOr);
          currentOr = null;
          break;

        case AND:
          // starts new OR
          currentOr = new ArrayList<>();
          addTerm(term);
          // add that - it is the next term
          andedOrTerms.add(currentOr);
          currentOr = null;
          break;

        case AND_OR:
          // binds to current OR
          addTerm(term);
          break;

        default:
      }
    }

    private final void addTerm(String term) {
      currentOr.add(term);
    }
  }

  protected final boolean usageRequiresLicensed() {
    return false;
  }

  public final boolean hasBeenMarkedEnabled() {
    return SolrUtil.hasBeenMarkedEnabled();
  }

  protected final boolean mayBeUsed() {
    return SolrUtil.mayBeUsed();
  }

  public final boolean isLicensed() {
    return SolrUtil.isLicensed();
  }

  public final boolean isPlusLicensed() {
    return SolrUtil.isPlusLicensed();
  }

  @Override
  public final SolrQuery createQuery(Context context, SearchQuery.Parameters parameters) {
    final SolrQuery ret = createQuery(context);
    applyParameters(context, parameters, ret);
    return ret;
  }

  @Override
  public final SolrQuery createDefaultBaseQuery(Context context) {
    return createQuery(context);
  }

  public final SolrQuery createQuery(Context context) {
    return new SolrQuery(context);
  }

  /**
   * An internal query (no permission, status, template or attribute filters) with the parameters
   * applied.
   */
  public final SolrQuery createInternalQuery(Context context, SearchQuery.Parameters parameters) {
    final SolrQuery ret = new SolrQuery(context, true);
    applyParameters(context, parameters, ret);
    return ret;
  }

  /**
   * Its permutations are those of the query's conjunction of disjunctions; the other helpers are
   * the common ones. The Solr index holds no goal relations, so it offers no goal filters.
   */
  private final QueryHelper queryHelper = new QueryHelper() {
    @Override
    public final List<? extends List<String>> getConjunctionOfDisjunctionPermutations(Context context, String queryText) {
      return SolrEngine.this.getConjunctionOfDisjunctionPermutations(context, queryText);
    }

    @Override
    public final SearchFilter getFilterNoGoal() {
      throw new UnsupportedOperationException("The Solr engine has no goal filters.");
    }

    @Override
    public final SearchFilter getFilterSpecificGoal(TractionId goalId) {
      throw new UnsupportedOperationException("The Solr engine has no goal filters.");
    }

    @Override
    public final SearchFilter getFilterSpecificGoalOrNoGoal(TractionId goalId) {
      throw new UnsupportedOperationException("The Solr engine has no goal filters.");
    }
  };

  @Override
  public final QueryHelper getQueryHelper() {
    return queryHelper;
  }

  /**
   * Operations not handled by the search admin page are ignored for Solr.
   */
  @Override
  protected final void requestOtherOperation(Context context, OperationType type, GetProperty parameters) {
  }

  /**
   * No product display: "N/A".
   */
  @Override
  protected final ProductDisplay getProductDisplayImpl(Context context) {
    return null;
  }

  final String getClientConnectStringRoot() {
    final SolrConfig searchConfig = getSearchConfig();
    // A blank host or a port of zero or less counts as not configured. This also stops any client
    // from being created.
    if (StringUtils.isBlank(searchConfig.host) || (searchConfig.port <= 0)) {
      throw new ConfigurationException("The Solr server connection details have not been configured.");
    }
    return (searchConfig.secure ? "https" : "http") + "://" + searchConfig.host + ":" + searchConfig.port + '/'
        + "solr" + '/';
  }

  private final String getClientConnectString() {
    return getClientConnectStringRoot() + getSearchConfig().getCollectionName();
  }

  /**
   * Each call returns a new client, which the caller must close.
   */
  public final SolrClient getClient() {
    return new HttpSolrClient(getClientConnectString());
  }

  @Override
  protected final SolrConfig createSearchConfiguration() {
    return new SolrConfig();
  }

  @Override
  protected final SolrConnector createSearchConnector() {
    return new SolrConnector(this);
  }


  @Override
  public final SolrQueryResult getCachedQueryResult(Scope scope, String variableName) {
    return scope.getGlobalVariable(variableName, SolrQueryResult.class);
  }

  @Override
  public final SolrQueryResult getCurrentQueryResult(Scope scope) {
    return SearchEngineSearchTag.getCurrentResult(scope, SolrQueryResult.class);
  }

  @Override
  public final SolrSearchResult getCurrentSearchResult(Scope scope) {
    return SearchEngineResultDocuments.getCurrentSearchResult(scope, SolrSearchResult.class);
  }

  /**
   * Scopes the query to the id field. Any '"' in the id is escaped, so the id stays one quoted
   * phrase.
   */
  @Override
  public final SolrQuery getSingleDocumentBaseQuery(Context context, String documentId) {
    final SolrQuery q = createDefaultBaseQuery(context);
    q.setSearchType("adv");
    q.setQuery(getFieldScopedQueryTerm("id", documentId));
    applySingleProjectToSingleDocumentBaseQuery(q, documentId);
    return q;
  }

  protected IndexAdminData createIndexAdminData() {
    return new SolrIndexAdminData(this);
  }

  public final Facet getOrCreateFacet(FacetField rawFacet) {
    final String fieldName = rawFacet.getName();
    return getOrCreateFacet(fieldName, fieldName);
  }

  /**
   * Examines the given query part and reveals if it needs to be quoted in order
   * not to affect the parsing of the query if used as a literal. The affected
   * parts are
   *
   * <ul>
   *
   * <li>{@code AND}, {@code OR} or {@code NOT} keywords</li>
   *
   * </ul>
   *
   * @param queryPart
   *          the query part to check
   *
   * @return {@code true} if the part needs quoting if it can mean a literal and
   *         {@code false} if the given part does not need quoting.
   *
   * @see #isKeyword(String)
   */
  public final boolean requiresQuotingIfUsedAsLiteralQueryTerm(String queryPart) {
    if (isKeyword(queryPart)) {
      return true;
    }

    // such value is OK
    return false;
  }

  protected final Collection<String> getKeepCustomUrlParameterNames() {
    return Collections.emptyList();
  }

  /**
   * Returns an empty list when the query cannot be parsed or does not have the
   * conjunction-of-disjunctions shape. A null query throws before that fallback applies.
   */
  public final List<? extends List<String>> getConjunctionOfDisjunctionPermutations(Context context, String query) {
    Objects.requireNonNull(query, "query");
    try {
      // The value 2 passed to the infix expression factory is passed through as is.
      final SearchExpression expr = context.getSdkFactory()
          .createInfixExpression(query, 2, context.getProjects().getAccess());
      final Evaluator eval = ((SearchExpression_) expr).evaluator();

      final ConjunctionOfDisjunctionParser parser = new ConjunctionOfDisjunctionParser();
      parser.parse(eval.getFunctionTree());
      return parser.getConjunctionOfDisjunctionPermutations();
    } catch (Exception e) {
      Debug.logWarning(Debug.extsearch, e,
          "Can't find a conjunction of disjunctions in the expression '" + query + "'");
      // and report no permutations
      return Collections.emptyList();
    }
  }

  public final String getConjunctionQuery(List<String> terms) {
    return getJoinedWithOperator(terms, "AND");
  }

  public final String getDisjunctionQuery(List<String> terms) {
    return getJoinedWithOperator(terms, "OR");
  }

  /**
   * Terms go through the safe literal provider. The result is "" for null or empty lists, a single
   * converted term for one term, and for example "a AND b" for several.
   */
  private final String getJoinedWithOperator(List<String> terms, String operator) {
    final String query;
    switch (CollectionsUtil.size(terms)) {
      case 0:
        query = "";
        break;

      case 1:
        query = getQueryHelper().getSafeLiteralQueryText(terms.iterator().next());
        break;

      default:
        query = FormUtil.join(Iterables.transform(terms, getQueryHelper()::getSafeLiteralQueryText),
            ' ' + operator + ' ');
    }
    return query;
  }
}
