package tsi.eval;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.token.ProjectNameEntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Function class for matching entries whose space is one of a set of spaces.
 * Each space carries a score, which is the entry match score for entries in that space; entries in other spaces
 * score 0.
 */
public final class ProjectMatchingFunction extends ScorableEntryEvalFunction {

    /**
     * INVALID is reported only to server admins; other users get a message that does not reveal
     * whether the space exists.
     */
    private enum RequestedProjectStatus { OK, INVALID, INVALID_OR_INVISIBLE }

    /**
     * Create a filter function for the spaces found by name or display name for the given term. A trailing "*"
     * in the term value is removed before searching.
     *
     * @param term the filter term with the name to search for
     * @param c for function evaluation
     * @param url containing user's context
     * @return matching function for the found spaces, or a known-false function when none are found
     */
    public static final EntryEvalFunction createFilterForNameSearch(final SearchFilterTerm term,
        final EntryEvalContext c, final URLspec url)
    {
        final Context_ ctx = url.getUserContext().getContext();
        // A trailing "*" is stripped so a wildcard-style term searches by its plain prefix text.
        final Iterator<UnifiedSearchResult<? extends Project>> results =
                ProjectNameEntryField.findProjects(ctx, StringUtils.removeEnd(term.getValue(), "*"));

        if( !results.hasNext() ) {
            Debug.logWarning(Debug.eval,
                new InvalidSearchException(term.getValue()),
                "No spaces can be matched by name or display name for this term.");

            // No spaces matched, so the filter folds to a constant false and a warning is logged
            // instead of an error being raised.
            return DefaultFunctionFactory.createKnownValueFunction(c, false);
        }

        final ImmutableMap.Builder<Project_, Integer> builder = ImmutableMap.builder();

        while(results.hasNext())
        {
            final UnifiedSearchResult<? extends Project> result = results.next();
            // Each found space keeps its search hit score as its entry match score;
            // ImmutableMap.Builder rejects a duplicate key when the map is built.
            builder.put((Project_)result.getObject(), result.getScoredHit().getScore());
        }

        return new ProjectMatchingFunction(c, builder.build());
    }

    /**
     * Create function instance for a space-permission filter for the given projects.
     *
     * @param c for function evaluation
     * @param projects of interest (in general must be visible by user, but this does not check for that).
     * @return matching function for the valid given projects, or null if none of them is valid
     */
    public static final ProjectMatchingFunction createInstanceForAnyProject(final EntryEvalContext c,
            final Set<Project_> projects)
    {
        final ImmutableMap.Builder<Project_, Integer> builder = ImmutableMap.builder();

        for(final Project_ project : projects)
        {
            // Null and invalid spaces are skipped silently; each kept space gets score -1.
            if( project != null && project.isValid() )
                builder.put(project, Integer.valueOf(-1));
        }

        final ImmutableMap<Project_,Integer> project2score = builder.build( );

        if( project2score.isEmpty() )
            return null;

        return new ProjectMatchingFunction(c, project2score);
    }

    /**
     * Create the evaluation function for the space with the given name.
     *
     * @param c for function evaluation
     * @param url containing user's context
     * @param projName the name of the space
     *
     * @return matching function for the given space
     * @throws EvalSyntaxException if the space is invalid or not visible to the user
     */
    public static final ProjectMatchingFunction createInstanceForSingleProject(final EntryEvalContext c, final
        URLspec url, final String projName) throws EvalSyntaxException
    {
        return
            createInstanceForSingleProject(c, url, Engine.atoms.getProject(projName), "space name " + projName);
    }

    public static final EntryEvalFunction createFilterInstanceForSingleProject(final SearchFilterTerm term,
        final EntryEvalContext c, final URLspec url) throws EvalSyntaxException
    {
        return createInstanceForSingleProject(c, url, Engine.atoms.getProjectFromIdOrName(term.getSearchValue()),
            "space ID or name from filter " + term.getEncoding());
    }

    private static final RequestedProjectStatus getRequestedProjectStatus(final Project project,
        final TractionSecurityManager_ security)
    {
        if( project.isValid() )
        {
            // A valid space still needs an access check for the user.
            if( security.checkAccessQ(project) )
                return RequestedProjectStatus.OK;

            // A valid but inaccessible space is reported as invalid or invisible, so its existence
            // is not disclosed.
            return RequestedProjectStatus.INVALID_OR_INVISIBLE;
        }

        if( security.checkServerAdminQ() )
            return RequestedProjectStatus.INVALID;

        return RequestedProjectStatus.INVALID_OR_INVISIBLE;
    }

    private static final ProjectMatchingFunction createInstanceForSingleProject(final EntryEvalContext c, final URLspec url, final
        Project_ project, final String suppliedDescription) throws EvalSyntaxException
    {
        switch( getRequestedProjectStatus(project, url.getUserContext().getSecurityManager()) )
        {
            case OK:
                // A single visible space matches with score -1, the same value used for spaces not
                // found by name search.
                return new ProjectMatchingFunction(c, ImmutableMap.of(project, Integer.valueOf(-1)));

            case INVALID:
                throw new EvalSyntaxException("Invald " + suppliedDescription + ".");

            case INVALID_OR_INVISIBLE:
                throw new EvalSyntaxException("Invalid or invisible " + suppliedDescription + ".");

            default:
                // Unreachable: all enum values are handled above.
                throw new MatchException(null, null);
        }
    }

    /**
     * @param c context for this evaluation function
     * @param project2score map of spaces and their scores.
     */
    private ProjectMatchingFunction(final EntryEvalContext c, final ImmutableMap<Project_, Integer> project2score)
    {
        super(c);
        this.project2score = project2score;
    }

    @Override
    public final boolean equals(final Object other)
    {
        if( other instanceof ProjectMatchingFunction )
        {
            final ProjectMatchingFunction otherFunction = (ProjectMatchingFunction)other;

            // Equality uses only the space-to-score map, so the evaluation context is ignored;
            // hashCode likewise adds only the node type.
            if( project2score.equals(otherFunction.project2score))
                return true;

            return false;
        }

        return false;
    }

    @Override
    public final int hashCode() { return Objects.hash(NodeType.PROJECT, project2score); }

    @Override
    public final NodeType getType() { return NodeType.PROJECT; }

    @Override
    public void printPreorder(final StringBuilder result, final EntryEvalContext prev)
    {
        final boolean contextChange = contextChange(result, prev);
        // Space selectors that are null are skipped, so a space with no rapid selector adds
        // nothing to the output.
        StringUtil.getNullSkippingJoiner(' ').appendTo(result, project2score.keySet().stream().map(Project:: getRapidSelectorFormat).iterator());

        if( contextChange )
            result.append(")");
    }

    @Override
    public final void printInorder(final StringBuilder result, final EntryEvalContext prev)
    {
        final boolean contextChange = inorderContextChange(result, prev);
        StringUtil.getNullSkippingJoiner(' ').appendTo(result, projectRsIterator());

        if( contextChange )
            result.append(")");
    }

    @Override
    public final void printDisplayText(final StringBuilder result, final EntryEvalContext prev)
    {
        printInorder(result, prev);
    }

    @Override
    public final SearchExpressionList getSearchExpressions(final SearchExpressionList ret, final EntryEvalContext prev)
    {
        ret.addFunction(FunctionType.PROJECT);
        return ret;
    }

    @Override
    public final void getNonLeafTokens(final NonLeafTokenSet set, final EntryEvalContext prev)
    {
        boolean c = inOrderContextChange(set.curToken, prev);
        // A space ends the current token: the accumulated text is stored and a fresh token is
        // started.
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        if (c)
            set.curToken.append(")");
    }

    @Override
    public final boolean visitPreOrder(final Visitor visitor) { return visitor.onProjectMatchingFunction(this); }

    @Override
    public final boolean visitInOrder(final Visitor visitor)
    {
        return visitor.onProjectMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(final Visitor visitor)
    {
        return visitor.onProjectMatchingFunction(this);
    }

    @Override
    public final int getWorstCaseCost(final JournalRequest_ jreq) { return 0; }

    public final Set<Project_> projects() { return project2score.keySet(); }

    @Override
    protected final String toInfoString() { return StringUtil.join(projectRsIterator(), ','); }

    @Override
    protected final int getEntryMatchScore(final Operand o)
    {
        // Entries in spaces absent from the map score 0, the no-match value; kept spaces score
        // non-zero.
        final Integer score = project2score.get(o.entry.project());

        if( score == null )
            return 0;

        return score;
    }

    /**
     * An iterator to go over the project matches.
     *
     * @return iterator of the rapid selector format strings of the matched projects
     */
    private final Iterator<String> projectRsIterator()
    {
        return project2score.keySet().stream().map(Project::getRapidSelectorFormat).iterator();
    }

    // Matched spaces and the score for entries in each of them.
    private final ImmutableMap<Project_, Integer> project2score;
}
