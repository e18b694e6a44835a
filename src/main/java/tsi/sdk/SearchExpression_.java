/*
 * Wraps an Evaluator as a SearchExpression. Static factories parse prefix or infix text through
 * EvaluatorBuilder, against the context URLspec narrowed to the given projects, and turn syntax
 * errors into InvalidSearchException. Conjunction and disjunction build new instances around the
 * combined evaluator. Printed forms and term lists are computed from the evaluator on first use
 * and then cached, while equality and hashing depend only on the evaluator.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.search.SimpleSearchFilterSet;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.eval.EvalSyntaxException;
import tsi.eval.Evaluator;
import tsi.eval.EvaluatorBuilder;
import tsi.eval.ProjectMatchingFunction;
import tsi.rs.RsSyntaxException;
import tsi.view.URLspec;

/**
Represents a parsed search expression backed by an Evaluator.
*/

public final class SearchExpression_ implements SearchExpression
{

    public final static String PREFIX_EXPRESSION_EMPTY_FILTER = "(f )";
    
    /**
     * The evaluator matches only the given project and uses the context URLspec unchanged; a null
     * context or project throws NullPointerException carrying the name given.
     */
    public final static  SearchExpression createInstanceForProjectSearch(Context_ ctx, Project_ project)
    {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(project, "Project");
        return SearchExpression_.createInstance(Evaluator.createInstance(ProjectMatchingFunction.createFilterInstanceForSingleProject(project), ctx.urlspec));
    }

    /**
     * impliedFlag is passed straight to the builder, and the URLspec comes from getWorkUrl, so
     * only valid projects narrow the search.
     */
    public final static Evaluator createEvaluatorFromInfix(Context_ ctx, Set<? extends Project> projects, String infix, int impliedFlag)
            throws EvalSyntaxException, RsSyntaxException
    {
        return EvaluatorBuilder.createInstanceFromInfixExpression(infix, getWorkUrl(ctx, projects), impliedFlag).build();
    }

    public final static Evaluator createEvaluatorFromPrefix(Context_ ctx, Set<? extends Project> projects, String prefix)
            throws EvalSyntaxException, RsSyntaxException
    {
        return EvaluatorBuilder.createInstanceFromPrefixExpression(prefix, getWorkUrl(ctx, projects)).build();
    }

    public final static SearchExpression_ createNoOpInstance(Context_ ctx)
    {
        Evaluator evaluator;
        try
        {
            // Null projects make getWorkUrl return ctx.urlspec unchanged, so the empty "()"
            // expression is parsed with no project restriction.
            evaluator = SearchExpression_.createEvaluatorFromInfix(ctx, null, "()", 2);
        }
        catch (EvalSyntaxException | RsSyntaxException e)
        {
            // The fixed text is expected to parse, so a syntax failure here becomes an unchecked
            // exception instead of an InvalidSearchException.
            throw new TractionRuntimeException("Can't create an empty SearchExpression instance.");
        }
        // No text is cached, so both printed forms are produced by the evaluator when first
        // requested.
        return new SearchExpression_(evaluator, null, null);
    }

    public final static SearchExpression_ createInstanceFromPrefix(Context_ ctx, Project project, String prefix) throws InvalidSearchException
    {
        if (project == null)
        {
            // A null project becomes an empty set, whose joined key string is blank, so getWorkUrl
            // leaves the context URLspec as it is.
            return createInstanceFromPrefix(ctx, ImmutableSet.of(), prefix);
        }
        else
        {
            return createInstanceFromPrefix(ctx, ImmutableSet.of(project), prefix);
        }
    }

    public final static SearchExpression_ createInstanceFromPrefix(Context_ ctx, Set<? extends Project> projects, String prefix) throws InvalidSearchException
    {
        Evaluator evaluator;
        try
        {
            evaluator = createEvaluatorFromPrefix(ctx, projects, prefix);
        }
        catch (EvalSyntaxException | RsSyntaxException e)
        {
            // Only the parser's message is carried into InvalidSearchException; the original
            // exception is not attached.
            throw new InvalidSearchException(e.getMessage());
        }
        // The caller's prefix text is cached as given, so getPrefixExpression returns it rather
        // than the evaluator's reprint.
        return new SearchExpression_(evaluator, prefix, null);
    }

    public final static SearchExpression_ createInstanceFromInfix(Context_ ctx, Project project, String infix, int impliedFlag)
            throws InvalidSearchException
    {
        if (project == null)
        {
            return createInstanceFromInfix(ctx, ImmutableSet.of(), infix, impliedFlag);
        }
        else
        {
            return createInstanceFromInfix(ctx, ImmutableSet.of(project), infix, impliedFlag);
        }
    }

    public final static SearchExpression_ createInstanceFromInfix(Context_ ctx, Set<? extends Project> projects, String infix, int impliedFlag)
            throws InvalidSearchException
    {
        Evaluator evaluator;
        try
        {
            evaluator = createEvaluatorFromInfix(ctx, projects, infix, impliedFlag);
        }
        catch (EvalSyntaxException | RsSyntaxException e)
        {
            throw new InvalidSearchException(e.getMessage());
        }
        // Unlike the prefix factory, the infix text is not kept; getInfixExpression later prints
        // it from the evaluator.
        return new SearchExpression_(evaluator, null, null);
    }

    /**
     * Either side may be null: a null exp1 yields exp2, which may itself be null, and a null exp2
     * yields exp1 unchanged.
     */
    public final static SearchExpression_ getCombinationAsConjunction(SearchExpression_ exp1, SearchExpression_ exp2)
    {
        if (exp1 == null)
        {
            return exp2;
        }
        else
        {
            return exp1.getConjunctionWithImpl(exp2);
        }
    }

    public final static SearchExpression_ getCombinationAsDisjunction(SearchExpression_ exp1, SearchExpression_ exp2)
    {
        if (exp1 == null)
        {
            return exp2;
        }
        else
        {
            return exp1.getDisjunctionWithImpl(exp2);
        }
    }

    public final static SearchExpression_ createInstance(Evaluator eval)
    {
        Objects.requireNonNull(eval, "Evaluator");
        return new SearchExpression_(eval, null, null);
    }

    // Builds a search expression from the request's authors, index entry types and projects,
    // or returns null if none of them apply.
    public final static SearchExpression_ createInstanceForBasicRequestParameters(JournalRequest_ jreq)
    {
        // The author, index entry type and project parts are joined with AND; a blank result means
        // no basic parameter applies.
        String basicParamsSearchExpr = (SearchExpressionBuilder.getJoined(SearchExpressionBuilder.StandardBinaryOperator.AND,
                Arrays.asList(SearchExpressionBuilder.getAnyAuthorExpression(jreq.getRequestedAuthors()),
                SearchExpressionBuilder.getIndexEntryTypesExpression((Collection) jreq.getRequestedIndexEntryTypeNames()),
                SearchExpressionBuilder.getAnyProjectExpression(jreq.includesAllProjects(), jreq.getProjects()))));
        if (StringUtils.isBlank(basicParamsSearchExpr))
        {
            return null;
        }
        try
        {
            return SearchExpression_.createInstanceFromInfix(jreq.ctx, jreq.getProjects(), basicParamsSearchExpr, 2);
        }
        catch (InvalidSearchException e)
        {
            // A request whose parameters do not parse is logged and treated as having no basic
            // filter.
            Debug.logError(e, "Unable to make a search expression for authors and/or index types " + basicParamsSearchExpr);
            return null;
        }
    }
    
    // Returns a copy of the context's URLspec restricted to the given valid projects, if any.
    private final static URLspec getWorkUrl(Context_ ctx, Set<? extends Project> projects)
    {
        // This starts as the shared context URLspec and is replaced by a copy only when a project
        // restriction applies.
        URLspec work = ctx.urlspec;
        if (projects != null)
        {
            // Invalid projects are dropped before joining; for example, a valid project with key
            // "a" and an invalid one give "a", and no valid projects give a blank string.
            String projs = StringUtil.join(projects.stream().filter(Project::isValid).map(Project::getKey), ',');
            if (StringUtils.isNotBlank(projs))
            {
                // setProj is applied to the result of copy(), not to ctx.urlspec itself.
                work = work.copy();
                work.setProj(projs);
            }
        }
        return work;
    }
    
    /**
     * The evaluator is the only state used by equals and hashCode.
     */
    private final Evaluator evaluator;

    // These are lazy:
    
    private String prefixExpr;
    /**
     * Null means not yet computed; the getters fill these from the evaluator on first call.
     */
    private String infixExpr;
    private ImmutableList<String> terms;
    private ImmutableList<String> expandedTerms;
    
    private SearchExpression_(Evaluator evaluator, String prefixExpr, String infixExpr)
    {
        this.evaluator = evaluator;
        this.prefixExpr = prefixExpr;
        this.infixExpr = infixExpr;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof SearchExpression_ otherExpr)
        {
            // Two expressions built from different text but with equal evaluators are equal, which
            // matches hashCode's use of the evaluator alone.
            return this.evaluator.equals(otherExpr.evaluator);
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(evaluator);
    }

    @Override
    public final String toString()
    {
        return "prefix=" + getPrefixExpression() + " infix=" + getInfixExpression();
    }

    @Override
    public final boolean test(Entry entry)
    {
        // Entries of the SDK's own AbstractEntry type are tested directly with the evaluator's
        // function tree; any other Entry is asked to match itself through matchesSearch.
        if (entry instanceof AbstractEntry<?, ?, ?, ?, ?, ?, ?,?> entryImpl)
        {
            return evaluator.getFunctionTree().asPredicate().test(entryImpl);
        }
        else
        {
            return entry.matchesSearch(this);
        }
    }

    @Override
    public final String getDisplayText()
    {
        return evaluator.printDisplayText();
    }

    @Override
    public final String getPrefixExpression()
    {
        if (prefixExpr == null)
        {
            // Printed once from the evaluator's preorder form and reused by later calls and
            // toString.
            prefixExpr = evaluator.printPreorder();
        }
        return prefixExpr;
    }

    @Override
    public final String getInfixExpression()
    {
        if (infixExpr == null)
        {
            infixExpr = evaluator.printInorder();
        }
        return infixExpr;
    }

    @Override
    public final List<String> getSearchTerms()
    {
        if (terms == null)
        {
            // Copied into an immutable list once, so callers cannot change the cached terms.
            terms = ImmutableList.copyOf(evaluator.getSearchExpressions().getSuppliedFulltextExpressions());
        }
        return terms;
    }

    @Override
    public final List<String> getLabels()
    {
        // Not cached: each call builds a new list with every topic prefixed by a colon, for
        // example topic "news" becomes ":news".
        return evaluator.getSearchExpressions().getTopics().stream().map(topic -> ":" + topic).collect(Collectors.toList());
    }

    @Override
    public final List<String> getLabelTerms()
    {
        return evaluator.getSearchExpressions().getTopicTerms();
    }

    @Override
    public final SearchFilterSet getFilters()
    {
        // Each call wraps the evaluator's filter in a new SimpleSearchFilterSet.
        return new SimpleSearchFilterSet(evaluator.getFilter());
    }

    @Override
    public final SearchExpression getConjunctionWith(SearchExpression other)
    {
        // Another SearchExpression implementation causes a ClassCastException; a null argument
        // returns this.
        return getConjunctionWithImpl((SearchExpression_) other);
    }

    @Override
    public final SearchExpression_ getDisjunctionWith(SearchExpression other)
    {
        // Since this is never null here, the call always reaches getDisjunctionWithImpl.
        return getCombinationAsDisjunction(this, (SearchExpression_) other);
    }

    public final List<String> getExpandedSearchTerms()
    {
        if (expandedTerms == null)
        {
            // Like getSearchTerms, but from the evaluator's expanded fulltext expressions.
            expandedTerms = ImmutableList.copyOf(evaluator.getSearchExpressions().getExpandedFulltextExpressions());
        }
        return expandedTerms;
    }

    public final Evaluator evaluator()
    {
        return evaluator;
    }

    private final SearchExpression_ getConjunctionWithImpl(SearchExpression_ other)
    {
        if (other == null)
        {
            return this;
        }
        Evaluator newEvaluator = this.evaluator.getConjunctionWith(other.evaluator);
        // When combining leaves the evaluator unchanged, this instance and its cached strings are
        // returned instead of a new object.
        if (newEvaluator == this.evaluator)
        {
            return this;
        }
        // The combined expression starts with no cached text, so its printed forms are produced
        // from the new evaluator.
        return new SearchExpression_(newEvaluator, null, null);
    }

    private final SearchExpression_ getDisjunctionWithImpl(SearchExpression_ other)
    {
        if (other == null)
        {
            return this;
        }
        Evaluator newEvaluator = this.evaluator.getDisjunctionWith(other.evaluator);
        // Same reuse as in conjunction: an unchanged evaluator returns this instance.
        if (newEvaluator == this.evaluator)
        {
            return this;
        }
        return new SearchExpression_(newEvaluator, null, null);
    }
}
