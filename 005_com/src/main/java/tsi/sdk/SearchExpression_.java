/*
 * Wraps a parsed search Evaluator as a SearchExpression. Static factories parse infix or prefix
 * text against the context's URL, narrowed to the given valid projects, and turn syntax errors
 * into search exceptions. Conjunction and disjunction build a new wrapper around the combined
 * evaluator. Prefix and infix text, search terms and expanded terms are printed or copied from the
 * evaluator on first request and cached in the mutable fields. Equality depends on the evaluator
 * alone.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.search.SimpleSearchFilterSet;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.eval.EvalSyntaxException;
import tsi.eval.Evaluator;
import tsi.eval.EvaluatorBuilder;
import tsi.rs.RsSyntaxException;
import tsi.view.URLspec;

public final class SearchExpression_ implements SearchExpression {

	public static final String PREFIX_EXPRESSION_EMPTY_FILTER = "(f )";
	
	/**
	 * The only state that defines the expression; the other fields are caches derived from it and
	 * stay null until first read.
	 */
	private final Evaluator evaluator;
	/**
	 * Holds caller-supplied prefix text when built from a prefix; otherwise filled by
	 * getPrefixExpression.
	 */
	private String prefixExpr;
	private String infixExpr;
	private ImmutableList<String> terms;
	private ImmutableList<String> expandedTerms;

	/**
	 * The project array only changes the work URL that the builder receives; impliedFlag is passed
	 * through unchanged.
	 */
	public static final Evaluator createEvaluatorFromInfix(Context_ ctx,
			Project[] projects, String infix, int impliedFlag) throws EvalSyntaxException, RsSyntaxException
	{
		return EvaluatorBuilder.createInstanceFromInfixExpression(
				infix, getWorkUrl(ctx, projects), impliedFlag).build();
	}
	
	public static final Evaluator createEvaluatorFromPrefix(Context_ ctx,
			Project[] projects, String prefix) throws EvalSyntaxException, RsSyntaxException
	{
		return EvaluatorBuilder.createInstanceFromPrefixExpression(
				prefix, getWorkUrl(ctx, projects)).build();
	}
	
	/**
	 * Wraps a single project in an array, with null staying null so the plain context URL is used,
	 * and parses the string as a prefix expression.
	 */
	public static final SearchExpression_ createInstanceFromPrefix(Context_ ctx, 
			Project project, String infix) throws InvalidSearchException 
	{
		return createInstanceFromPrefix(ctx, project == null ? null : new Project[] { project }, infix);
	}

	/**
	 * Parses "()" with no projects; a syntax failure here is reported as an unchecked exception
	 * rather than InvalidSearchException.
	 */
	public static final SearchExpression_ createNoOpInstance(Context_ ctx) {
		final Evaluator evaluator;
		try {
			evaluator = createEvaluatorFromInfix(ctx, null, "()", 2);
		} catch (EvalSyntaxException | RsSyntaxException e) {
			throw new TractionRuntimeException("Can't create an empty SearchExpression instance.");
		}
		return new SearchExpression_(evaluator, null, null);
	}

	public static final SearchExpression_ createInstanceFromPrefix(Context_ ctx,
			Project[] projects, String prefix) throws InvalidSearchException 
	{
		final Evaluator evaluator;
		try {
			evaluator = createEvaluatorFromPrefix(ctx, projects, prefix);
		} catch (EvalSyntaxException | RsSyntaxException e) {
			throw new InvalidSearchException(e.getMessage());
		}
		// Keeps the given prefix text, so getPrefixExpression returns it as written instead of
		// reprinting from the evaluator.
		return new SearchExpression_(evaluator, prefix, null);
	}
	
	public static final SearchExpression_ createInstanceFromInfix(Context_ ctx,
			Project project, String infix, int impliedFlag) throws InvalidSearchException 
	{
		return createInstanceFromInfix(ctx, 
				project == null ? null : new Project[] { project }, infix, impliedFlag);
	}
	
	public static final SearchExpression_ createInstanceFromInfix(Context_ ctx,
			Project[] projects, String infix, int impliedFlag) throws InvalidSearchException 
	{
		final Evaluator evaluator;
		try {
			evaluator = createEvaluatorFromInfix(ctx, projects, infix, impliedFlag);
		} catch (EvalSyntaxException | RsSyntaxException e) {
			throw new InvalidSearchException(e.getMessage());
		}		
		// The infix text is not kept, so getInfixExpression later prints it from the evaluator.
		return new SearchExpression_(evaluator, null, null);
	}
	
	public static final SearchExpression_ getCombinationAsConjunction(
			SearchExpression_ exp1, SearchExpression_ exp2)
	{
		// A null first operand yields the second as is, which may also be null; a null second
		// operand is handled in the instance method, which returns this.
		if (exp1 == null) {
			return exp2;
		}
		return exp1.getConjunctionWithImpl(exp2);
	}

	public static final SearchExpression_ getCombinationAsDisjunction(
			SearchExpression_ exp1, SearchExpression_ exp2) 
	{
		if (exp1 == null) {
			return exp2;
		}
		return exp1.getDisjunctionWithImpl(exp2);
	}

	public static final SearchExpression_ createInstance(Evaluator eval) {
		return new SearchExpression_(Objects.requireNonNull(eval, "Evaluator"), null, null);
	}

	/**
	 * Builds a filter from the requested authors, entry types and projects, or returns null when
	 * none apply or parsing fails. For example, types {task, note} give "x(task,note)" and
	 * projects named Docs and Wiki give "(::Docs OR ::Wiki)".
	 */
	public static final SearchExpression_ createInstanceForBasicRequestParameters(
			JournalRequest_ jreq)
	{
		String authorsSearch = getInfixExpressionForAuthors(jreq.getRequestedAuthors());
		String typesSearch = getInfixExpressionForIndexEntryTypeNames(jreq.getRequestedIndexEntryTypeNames());
		String projsSearch = getInfixExpressionForProjects(jreq.includesAllProjects(), jreq.getProjectsAsSet());
		
		// we'll combine the non-blank results with "AND", so if all are blank the result will be
		// blank and we can return null to indicate that there's no search expression
		String fullSearch = StringUtil.join(Arrays.asList(authorsSearch, typesSearch, projsSearch), " AND ");
		if (StringUtils.isBlank(fullSearch)) {
			return null;
		}
		
		try {
			return createInstanceFromInfix(jreq.ctx, 
				jreq.getProjects(), fullSearch, 2);
		} catch (InvalidSearchException e) {
			// Parse failure is logged and treated like an empty request, so callers see null in
			// both cases.
			Debug.logError(e, "Unable to make a search expression for authors and/or index types " + fullSearch);
		}
		return null;
	}
	
	/**
	 * Null or empty sets give null so the caller's join leaves out the author clause.
	 */
	public static final String getInfixExpressionForAuthors(Set<? extends User> authors) {
		if (CollectionsUtil.isNullOrEmpty(authors)) {
			return null;
		}
		return "a(" + StringUtil.join(authors, " OR ") + ")";
	}
	
	public static final String getInfixExpressionForIndexEntryTypes(Set<? extends IndexEntryType> types) {
		if (CollectionsUtil.isNullOrEmpty(types)) {
			return null;
		}
		// The linked set keeps the types' iteration order and collapses types that share a name.
		LinkedHashSet<String> typeNames = new LinkedHashSet<>(types.size());
		types.stream().map(ConfiguredElement::getName).forEach(typeNames::add);
		return getInfixExpressionForIndexEntryTypeNames(typeNames);
	}
	
	public static final String getInfixExpressionForIndexEntryTypeNames(Set<String> typeNames) {
		if (CollectionsUtil.isNullOrEmpty(typeNames)) {
			return null;
		}
		return "x(" + StringUtil.join(typeNames, ',') + ")";
	}

	public static final String getInfixExpressionForProjects(
		boolean includesAllProjects, Set<? extends Project> projects) 
	{
		// When all projects are included no clause is needed; otherwise projects must be non-null,
		// because it is streamed without a check.
		if (includesAllProjects) {
			return null;
		}
		return "(" + StringUtil.join(projects.stream().map(p -> "::"+p.getName()).iterator(), " OR ") + ")";
	}
	
	/**
	 * Narrows the context URL to the keys of valid projects, e.g. keys A and B give proj "A,B". If
	 * there is no array or no valid project, the context URL is returned unchanged.
	 */
	private static final URLspec getWorkUrl(Context_ ctx, Project[] projects) {
		URLspec work = ctx.urlspec;
		if (projects != null) {
			String projs = StringUtil.join(
				Arrays.stream(projects).filter(Project::isValid).map(Project::getKey).iterator(), ',');
			if (StringUtils.isNotBlank(projs)) {
				// Copies before setProj so the shared ctx.urlspec is not modified.
				work = work.copy();
				work.setProj(projs);
			}
		}
		return work;
	}
	
	private SearchExpression_(Evaluator evaluator, String prefixExpr, String infixExpr) {
		this.evaluator = evaluator;
		this.prefixExpr = prefixExpr;
		this.infixExpr = infixExpr;
	}
	
	@Override
	public final boolean equals(Object other) {
		// Cached strings are ignored, so a prefix-built and an infix-built expression with equal
		// evaluators are equal; hashCode matches this.
		if (other instanceof SearchExpression_ otherExpr) {
			return this.evaluator.equals(otherExpr.evaluator);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(this.evaluator);
	}
	
	@Override
	public final String toString() {
		return "prefix=" + this.getPrefixExpression()
			+ " infix=" + this.getInfixExpression();
	}
	
	@Override
	public final boolean test(Entry entry) {
		// Entry implementations are tested against the evaluator's function tree; any other Entry
		// decides for itself through matchesSearch.
		if (entry instanceof AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entryImpl) {
			// Entry implementations are tested with the evaluator's predicate directly
			// instead of delegating to Entry.matchesSearch.
			return evaluator.getFunctionTree().asPredicate().test(entryImpl);
		}
		return entry.matchesSearch(this);
	}

	@Override
	public final String getDisplayText() {
		return evaluator.printDisplayText();
	}

	@Override
	public final String getPrefixExpression() {
		// Printed once from the evaluator and reused; the evaluator is final, so the cached text
		// cannot go stale.
		if (prefixExpr == null) {
			prefixExpr = evaluator.printPreorder();
		}
		return prefixExpr;
	}

	@Override
	public final String getInfixExpression() {
		if (infixExpr == null) {
			infixExpr = evaluator.printInorder();
		}
		return infixExpr;
	}

	@Override
	public final List<String> getSearchTerms() {
		if (terms == null) {
			// Copied into an immutable list so callers cannot change the cached terms.
			terms = ImmutableList.copyOf(this.evaluator.getSearchExpressions().getSuppliedFulltextExpressions());
		}
		return terms;
	}

	@Override
	public final List<String> getLabels() {	
		// Builds a new list on every call, with ":" put before each topic, e.g. topic news gives
		// ":news".
		return this.evaluator.getSearchExpressions().getTopics().stream()
				.map(topic -> ":" + topic).collect(Collectors.toList());
	}

	@Override
	public final List<String> getLabelTerms() {
		return this.evaluator.getSearchExpressions().getTopicTerms();
	}

	@Override
	public final boolean isFulltext() {
		// True only when the evaluator supplied at least one full-text term.
		if (CollectionsUtil.isNullOrEmpty(this.getSearchTerms())) {
			return false;
		}
		return true;
	}

	public final List<String> getExpandedSearchTerms() {
		if (expandedTerms == null) {
			// Cached separately from terms, since the expanded form comes from a different
			// evaluator list.
			expandedTerms = ImmutableList.copyOf(this.evaluator.getSearchExpressions().getExpandedFulltextExpressions());
		}
		return expandedTerms;
	}

	@Override
	public final SearchFilterSet getFilters() {
		return new SimpleSearchFilterSet(this.evaluator.getFilter());
	}

	@Override
	public final SearchExpression getConjunctionWith(SearchExpression other) {
		// The cast requires other to be this class or null; another SearchExpression
		// implementation raises ClassCastException.
		return getConjunctionWithImpl((SearchExpression_) other);
	}

	@Override
	public final SearchExpression_ getDisjunctionWith(SearchExpression other) {
		// Goes through the static helper, which for a non-null this goes on to
		// getDisjunctionWithImpl.
		return getCombinationAsDisjunction(this, (SearchExpression_) other);
	}

	public final Evaluator evaluator() {
		return evaluator;
	}

	private final SearchExpression_ getConjunctionWithImpl(SearchExpression_ other) {
		if (other == null) {
			return this;
		}		
		Evaluator newEvaluator = this.evaluator.getConjunctionWith(other.evaluator);
		// If combining leaves the evaluator unchanged, this is returned, keeping its cached
		// strings and avoiding a new object.
		if (newEvaluator == this.evaluator) {
			return this;
		}
		return new SearchExpression_(newEvaluator, null, null);
	}

	private final SearchExpression_ getDisjunctionWithImpl(SearchExpression_ other) {
		if (other == null) {
			return this;
		}		
		Evaluator newEvaluator = this.evaluator.getDisjunctionWith(other.evaluator);
		// The same identity check as for conjunction: an unchanged evaluator returns this.
		if (newEvaluator == this.evaluator) {
			return this;
		}
		return new SearchExpression_(newEvaluator, null, null);
	}
}
