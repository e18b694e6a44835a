/*
 * Decides whether a search expression's function tree can be run as a meta query restricted by
 * index types, projects and authors. A visitor walks the evaluator's tree in post order and keeps
 * a stack of Term values. Each leaf matcher pushes a project, author or index type leaf or an
 * ignored marker, and each AND, OR or NOT pops its operands and pushes their combination. The term
 * left on top is classified into one MetaQueryShapeTestResultType outcome. That outcome is wrapped
 * either in a shared failure result or in a successful result that exposes the surviving project,
 * index type and author sets.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.Stack;

import tsi.config.ConfigurationManager;
import tsi.eval.AND;
import tsi.eval.AuthorMatchingFunction;
import tsi.eval.ContentMatchingFunction;
import tsi.eval.EntryEvalContext;
import tsi.eval.EntryEvalFunction;
import tsi.eval.EntryTypeMatchingFunction;
import tsi.eval.Evaluator;
import tsi.eval.ExpansionFunction;
import tsi.eval.IndexTypeMatchingFunction;
import tsi.eval.ItemIdMatchingFunction;
import tsi.eval.ItemNumberMatchingFunction;
import tsi.eval.LabelMatchingFunction;
import tsi.eval.NOT;
import tsi.eval.OR;
import tsi.eval.ProjectMatchingFunction;
import tsi.eval.SearchFilterMatchingFunction;
import tsi.eval.StatusMatchingFunction;
import tsi.eval.UpdateAuthorMatchingFunction;

/**
 * Holds only static members; testForMetaQueryShapeMatch at the bottom is the only public static
 * method.
 */
public final class TsiDbQueryShapeTests
{
    /**
     * Outcome of a shape test. The two flags come from the result type, while the three set
     * getters are empty for every failed outcome and, for a compatible one, hold what the final
     * term kept.
     */
    public static interface MetaQueryShapeTestResult
    {
        public boolean isCompatible();

        /**
         * False only for the IMPOSSIBLE outcome, where some AND of two terms of one kind left an
         * empty set.
         */
        public boolean isPossible();

        public Set<Project_> getProjects();

        public Set<IndexEntryType> getIndexEntryTypes();

        public Set<User_> getAuthors();

        /**
         * For outcomes that are not compatible, the message starts with a "cannot create meta
         * query" clause.
         */
        public String getLogMessage();

        public String toDetailsString();
    }

    /**
     * Derives toString, both flags and the log message from the single resultType() hook, so
     * subclasses only supply the type and the three sets.
     */
    private abstract static class AbstractMetaQueryShapeTestResult
        implements MetaQueryShapeTestResult
    {
        @Override
        public final String toString()
        {
            // Enum constants print by name, so a successful result shows as "COMPATIBLE (true)"
            // and an incompatible one as "INCOMPATIBLE (false)".
            return resultType() + " (" + isCompatible() + ")";
        }

        @Override
        public final boolean isCompatible()
        {
            return resultType().isCompatible();
        }

        @Override
        public final boolean isPossible()
        {
            return resultType().isPossible();
        }

        @Override
        public final String getLogMessage()
        {
            MetaQueryShapeTestResultType resultType = resultType();
            // IMPOSSIBLE counts as compatible, so its message is returned without the prefix;
            // EMPTY, NO_META_TERMS, NO_META_TERMS_IMPOSSIBLE and INCOMPATIBLE all get it.
            if (resultType.isCompatible())
            {
                return resultType.getLogMessage();
            }
            return "cannot create meta query from search terms: "
                + resultType.getLogMessage();
        }

        protected abstract MetaQueryShapeTestResultType resultType();
    }

    /**
     * Result for every outcome other than COMPATIBLE; it carries no sets, so one shared instance
     * per type suffices.
     */
    private static final class FailedMetaQueryShapeTestResult
        extends AbstractMetaQueryShapeTestResult
    {
        private final MetaQueryShapeTestResultType resultType;

        private FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType resultType
            )
        {
            this.resultType = resultType;
        }

        @Override
        public final Set<Project_> getProjects()
        {
            return ImmutableSet.of();
        }

        @Override
        public final Set<IndexEntryType> getIndexEntryTypes()
        {
            return ImmutableSet.of();
        }

        @Override
        public final Set<User_> getAuthors()
        {
            return ImmutableSet.of();
        }

        @Override
        public final String toDetailsString()
        {
            // Only the type name is printed, for example "INCOMPATIBLE", since there are no sets
            // to show.
            return this.resultType.toString();
        }

        @Override
        protected final MetaQueryShapeTestResultType resultType()
        {
            return this.resultType;
        }
    }

    /**
     * Shared instances returned by MetaQueryShapeTester.createResult; each holds only an enum
     * constant, so every call can hand out the same object.
     */
    private final static FailedMetaQueryShapeTestResult RESULT_EMPTY =
        new FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType.EMPTY);

    private final static FailedMetaQueryShapeTestResult RESULT_IMPOSSIBLE =
        new FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType.IMPOSSIBLE);

    private final static FailedMetaQueryShapeTestResult RESULT_NO_META_TERMS_IMPOSSIBLE =
        new FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType.NO_META_TERMS_IMPOSSIBLE);

    private final static FailedMetaQueryShapeTestResult RESULT_NO_META_TERMS =
        new FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType.NO_META_TERMS);

    private final static FailedMetaQueryShapeTestResult RESULT_INCOMPATIBLE =
        new FailedMetaQueryShapeTestResult(
            MetaQueryShapeTestResultType.INCOMPATIBLE);
    
    /**
     * Wraps the final MetaCompatibleTerm and reads each set straight from it, so a lone leaf fills
     * one set and a conjunction fills up to three.
     */
    private static final class SucceessfulMetaQueryShapeTestResult
        extends AbstractMetaQueryShapeTestResult
    {
        private final MetaCompatibleTerm metaTerm;

        /**
         * Formats index types by their configured names rather than their toString; two types give
         * "[nameA, nameB]".
         */
        private final static String indexTypesToNames(
            Collection<IndexEntryType> types
            )
        {
            return "[" + StringUtil.join(
                types.stream().map(ConfiguredElement::getName).iterator(), ", "
                ) + "]";
        }

        private SucceessfulMetaQueryShapeTestResult(
            MetaCompatibleTerm metaTerm)
        {
            this.metaTerm = metaTerm;
        }

        @Override
        public final Set<Project_> getProjects()
        {
            return this.metaTerm.projects();
        }

        @Override
        public final Set<IndexEntryType> getIndexEntryTypes()
        {
            return this.metaTerm.indexTypes();
        }

        @Override
        public final Set<User_> getAuthors()
        {
            return this.metaTerm.authors();
        }

        @Override
        public final String toDetailsString()
        {
            // Sets are joined in the fixed order projects, index types, authors, each replaced by
            // "(none)" when empty; an index-type-only result reads "COMPATIBLE: {(none); [name];
            // (none)}".
            return MetaQueryShapeTestResultType.COMPATIBLE + ": {"
                + StringUtil.join(
                    Arrays.asList(
                        this.toProjectSetsString(),
                        this.toIndexTypeSetsString(),
                        this.toAuthorSetsString()
                        ),
                    "; "
                    )
                + "}";
        }

        @Override
        protected final MetaQueryShapeTestResultType resultType()
        {
            return MetaQueryShapeTestResultType.COMPATIBLE;
        }

        private final String toProjectSetsString()
        {
            Set<Project_> projects = this.getProjects();
            if (projects.isEmpty())
            {
                return "(none)";
            }
            return projects.toString();
        }

        private final String toIndexTypeSetsString()
        {
            Set<IndexEntryType> indexTypes = this.getIndexEntryTypes();
            if (indexTypes.isEmpty())
            {
                return "(none)";
            }
            return indexTypesToNames(indexTypes);
        }

        private final String toAuthorSetsString()
        {
            Set<User_> authors = this.getAuthors();
            if (authors.isEmpty())
            {
                return "(none)";
            }
            return authors.toString();
        }
    }

    /**
     * Each constant pairs a compatible flag, a possible flag and a log message. Only COMPATIBLE
     * and IMPOSSIBLE are compatible, and only IMPOSSIBLE is not possible.
     */
    private static enum MetaQueryShapeTestResultType
    {
        EMPTY(
            false, true,
            "the search expression did not appear to contain any terms"),

        NO_META_TERMS(
            false, true,
            "the search expression does not contain any index type or author "
                + "search terms"),

        NO_META_TERMS_IMPOSSIBLE(
            false, true,
            "the search expression does not contain any index type or author "
                + "search terms, but represents an impossible query"),

        INCOMPATIBLE(
            false, true,
            "the search expression cannot be expressed as a meta query"),

        COMPATIBLE(true, true, "okay"),

        IMPOSSIBLE(
            true, false,
            "the search expression contains at least one combination of terms "
                + "that can never be matched");

        private final boolean compatible;
        private final boolean possible;
        private final String logMessage;

        private MetaQueryShapeTestResultType(
            boolean compatible,
            boolean possible,
            String logMessage
            )
        {
            this.compatible = compatible;
            this.possible = possible;
            this.logMessage = logMessage;
        }

        public final boolean isCompatible()
        {
            return this.compatible;
        }

        public final boolean isPossible()
        {
            return this.possible;
        }

        public final String getLogMessage()
        {
            return this.logMessage;
        }
    }

    /**
     * Value the tester keeps for a subtree. combineAnd and combineOr are called on the left
     * operand with the right one, so each implementation decides the result for every kind of
     * partner; invert handles NOT.
     */
    private static interface Term
    {
        public Term combineAnd(Term other);

        public Term combineOr(Term other);

        public boolean isMetaCompatible();

        public Term invert();
    }

    /**
     * Base for terms that can still be expressed as a meta query: single-kind leaves and
     * conjunctions of them. The set getters default to empty, and each subclass overrides the ones
     * it fills.
     */
    private static abstract class MetaCompatibleTerm
        implements Term
    {
        @Override
        public final boolean isMetaCompatible()
        {
            return true;
        }

        @Override
        public final Term invert()
        {
            // A negated restriction is wrapped in a NotTerm, which reports itself incompatible;
            // inverting that NotTerm again returns this very term.
            return new NotTerm(this);
        }

        public final SucceessfulMetaQueryShapeTestResult createResult()
        {
            return new SucceessfulMetaQueryShapeTestResult(this);
        }

        public ImmutableSet<Project_> projects()
        {
            return ImmutableSet.of();
        }

        public ImmutableSet<IndexEntryType> indexTypes()
        {
            return ImmutableSet.of();
        }

        public ImmutableSet<User_> authors()
        {
            return ImmutableSet.of();

        }
    }

    /**
     * Leaf holding a set of allowed values for one kind. AND of two leaves of the same kind
     * intersects their sets and OR unions them.
     */
    private static abstract class MetaCompatibleLeafTerm<T>
        extends MetaCompatibleTerm
    {
        protected final Set<T> values;

        MetaCompatibleLeafTerm(Set<T> values)
        {
            this.values = values;
        }
    }
    
    /**
     * Index type restriction; together with ATerm it is one of the two kinds that set the tester's
     * trigger flag.
     */
    private static final class XTerm
        extends MetaCompatibleLeafTerm<IndexEntryType>
    {
        static final Term createInstance(IndexTypeMatchingFunction function)
        {
            return new XTerm(function.getRequestedTypes());
        }

        /**
         * Null stands for an empty conjunction slot and acts as no constraint: and(null, x) is x,
         * and(null, null) is null, and only two present terms are intersected.
         */
        static final Term and(XTerm a, XTerm b)
        {
            if (a == null) { return b; }
            if (b == null) { return a; }
            return a.andX(b);
        }

        private XTerm(Set<IndexEntryType> types)
        {
            super(types);
        }

        @Override
        public final Term combineAnd(Term other)
        {
            // Same kind intersects; a different meta kind starts a conjunction; a conjunction
            // absorbs this term; TERM_DEFINITELY_FALSE stays false. Any other operand, such as
            // TERM_IGNORED or a NotTerm, is dropped and this term is returned, so "X AND content"
            // keeps X.
            if (other instanceof XTerm)
            {
                XTerm otherXTerm = (XTerm)other;
                return this.andX(otherXTerm);
            }
            else if (other instanceof PTerm)
            {
                return new MetaCompatibleConjunction(this, (PTerm)other, null);
            }
            else if (other instanceof ATerm)
            {
                return new MetaCompatibleConjunction(this, null, (ATerm)other);
            }
            else if (other instanceof MetaCompatibleConjunction)
            {
                MetaCompatibleConjunction and =
                    (MetaCompatibleConjunction)other;
                // Delegating lets the conjunction merge this term into its own index type slot,
                // intersecting if that slot is already set.
                return and.combineAnd(this);
            }
            else if (other == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            return this;
        }

        @Override
        public final Term combineOr(Term other)
        {
            // Only two index type leaves merge into one set, {A} OR {B} giving {A, B}; OR with any
            // other term, including TERM_DEFINITELY_FALSE, yields TERM_IGNORED.
            if (other instanceof XTerm)
            {
                XTerm otherXTerm = (XTerm)other;
                return new XTerm(
                    ImmutableSet.copyOf(Sets.union(this.values, otherXTerm.values))
                    );
            }
            return TERM_IGNORED;
        }

        public final Term andX(XTerm other)
        {
            // Uses the configured index entry types' effective intersection rather than
            // Sets.intersection, so the overlap is whatever that configuration reports for the two
            // sets.
            Set<IndexEntryType> intersection =
                ConfigurationManager.getIndexEntryTypes().getEffectiveIntersection(
                    ImmutableList.of(this.values, other.values)
                    ).getResult();
            // An empty overlap means no entry can satisfy both sides, so TERM_DEFINITELY_FALSE is
            // returned instead of an XTerm; callers that cast the result must check for it first.
            if (intersection.isEmpty())
            {
                return TERM_DEFINITELY_FALSE;
            }
            return new XTerm(ImmutableSet.copyOf(intersection));
        }

        /**
         * Unlike combineOr this always returns an XTerm; MetaCompatibleConjunction uses it to
         * widen its index type slot.
         */
        public final XTerm orX(XTerm other)
        {
            return new XTerm(
                ImmutableSet.copyOf(Sets.union(this.values, other.values))
                );
        }

        @Override
        public final ImmutableSet<IndexEntryType> indexTypes()
        {
            return ImmutableSet.copyOf(this.values);
        }
    }

    /**
     * Author restriction. AND uses plain Sets.intersection, unlike XTerm, and author leaves set
     * the tester's trigger flag.
     */
    private static final class ATerm
        extends MetaCompatibleLeafTerm<User_>
    {
        static final ATerm createInstance(AuthorMatchingFunction function)
        {
            // ImmutableSet.copyOf keeps this term from seeing later changes to the function's
            // author collection.
            return new ATerm(ImmutableSet.copyOf(function.getAuthors()));
        }

        static final Term and(ATerm a, ATerm b)
        {
            if (a == null) { return b; }
            if (b == null) { return a; }
            return a.andA(b);
        }

        private ATerm(Set<User_> authors)
        {
            super(authors);
        }

        @Override
        public final Term combineAnd(Term other)
        {
            // Mirrors XTerm.combineAnd with this term in the author slot: a different kind builds
            // a conjunction, the same kind intersects, and unrelated operands are dropped.
            if (other instanceof XTerm)
            {
                XTerm xterm = (XTerm)other;
                return new MetaCompatibleConjunction(xterm, null, this);
            }
            else if (other instanceof PTerm)
            {
                return new MetaCompatibleConjunction(null, (PTerm)other, this);
            }
            else if (other instanceof ATerm)
            {
                ATerm otherATerm = (ATerm)other;
                return this.andA(otherATerm);
            }
            else if (other instanceof MetaCompatibleConjunction)
            {
                MetaCompatibleConjunction and =
                    (MetaCompatibleConjunction)other;
                return and.combineAnd(this);
            }
            else if (other == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            return this;
        }

        @Override
        public final Term combineOr(Term other)
        {
            if (other instanceof ATerm)
            {
                ATerm otherATerm = (ATerm)other;
                return new ATerm(
                    ImmutableSet.copyOf(
                        Sets.union(this.values, otherATerm.values)
                        ));
            }
            return TERM_IGNORED;
        }

        public final Term andA(ATerm other)
        {
            // Sets.intersection returns a view, which is copied below into a standalone set. For
            // example {u1, u2} AND {u2} gives {u2}, while {u1} AND {u2} gives
            // TERM_DEFINITELY_FALSE.
            Set<User_> intersection =
                Sets.intersection(this.values, other.values);
            if (intersection.isEmpty())
            {
                return TERM_DEFINITELY_FALSE;
            }
            return new ATerm(ImmutableSet.copyOf(intersection));
        }

        public final ATerm orA(ATerm other)
        {
            return new ATerm(
                ImmutableSet.copyOf(Sets.union(this.values, other.values))
                );
        }

        @Override
        public final ImmutableSet<User_> authors()
        {
            return ImmutableSet.copyOf(this.values);
        }
    }

    /**
     * Project restriction. Project leaves join conjunctions like the other kinds, but the tester
     * does not count them as triggers, so a project-only expression ends as NO_META_TERMS.
     */
    private static final class PTerm
        extends MetaCompatibleLeafTerm<Project_>
    {
        static final PTerm createInstance(ProjectMatchingFunction matcher)
        {
            return new PTerm(matcher.projects());
        }

        static final Term and(PTerm a, PTerm b)
        {
            if (a == null) { return b; }
            if (b == null) { return a; }
            return a.andP(b);
        }

        private PTerm(Set<Project_> projects)
        {
            super(projects);
        }

        @Override
        public final Term combineAnd(Term other)
        {
            // Same shape as the other leaves: a different kind opens a conjunction with this term
            // in the project slot.
            if (other instanceof XTerm)
            {
                XTerm xterm = (XTerm)other;
                return new MetaCompatibleConjunction(xterm, this, null);
            }
            else if (other instanceof PTerm)
            {
                PTerm otherPTerm = (PTerm)other;
                return this.andP(otherPTerm);
            }
            else if (other instanceof ATerm)
            {
                return new MetaCompatibleConjunction(null, this, (ATerm)other);
            }
            else if (other instanceof MetaCompatibleConjunction)
            {
                MetaCompatibleConjunction and =
                    (MetaCompatibleConjunction)other;
                return and.combineAnd(this);
            }
            else if (other == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            return this;
        }

        @Override
        public final Term combineOr(Term other)
        {
            if (other instanceof PTerm)
            {
                PTerm otherPTerm = (PTerm)other;
                return new PTerm(
                    ImmutableSet.copyOf(Sets.union(this.values, otherPTerm.values)));
            }
            return TERM_IGNORED;
        }

        public final Term andP(PTerm other)
        {
            // Plain set intersection of the two project sets; if it is empty, the ANDed projects
            // never overlap and the branch becomes TERM_DEFINITELY_FALSE.
            Set<Project_> intersection =
                Sets.intersection(this.values, other.values);
            if (intersection.isEmpty())
            {
                return TERM_DEFINITELY_FALSE;
            }
            return new PTerm(ImmutableSet.copyOf(intersection));
        }

        public final PTerm orP(PTerm other)
        {
            return new PTerm(
                ImmutableSet.copyOf(Sets.union(this.values, other.values))
                );
        }

        @Override
        public final ImmutableSet<Project_> projects()
        {
            return ImmutableSet.copyOf(this.values);
        }
    }

    /**
     * AND of at most one leaf of each kind, with a slot left null when that kind is unconstrained.
     * Since each slot is a single leaf, ANDing in another leaf of that kind only narrows the slot.
     */
    private static final class MetaCompatibleConjunction
        extends MetaCompatibleTerm
    {
        /**
         * Null slots mean no restriction of that kind; the set getters below turn them into empty
         * sets.
         */
        private final XTerm xterm;
        private final PTerm pterm;
        private final ATerm aterm;
        
        private MetaCompatibleConjunction(
            XTerm xterm,
            PTerm pterm,
            ATerm aterm
            )
        {
            this.xterm = xterm;
            this.pterm = pterm;
            this.aterm = aterm;
        }

        @Override
        public final Term combineAnd(Term other)
        {
            // An empty slot just takes the new leaf; an occupied slot is intersected, and an empty
            // intersection turns the whole conjunction into TERM_DEFINITELY_FALSE. For example,
            // (X{A}, P{p}) AND X{B} gives TERM_DEFINITELY_FALSE when A and B have no effective
            // overlap.
            if (other instanceof XTerm)
            {
                XTerm otherXTerm = (XTerm)other;
                if (this.xterm == null)
                {
                    return new MetaCompatibleConjunction(
                        otherXTerm, this.pterm, this.aterm);
                }
                Term andX = this.xterm.andX(otherXTerm);
                if (andX == TERM_DEFINITELY_FALSE)
                {
                    return TERM_DEFINITELY_FALSE;
                }
                // The cast holds because andX returns either an XTerm or TERM_DEFINITELY_FALSE,
                // and the latter was handled above.
                return new MetaCompatibleConjunction(
                    (XTerm)andX, this.pterm, this.aterm);
            }
            else if (other instanceof PTerm)
            {
                PTerm otherPTerm = (PTerm)other;
                if (this.pterm == null)
                {
                    return new MetaCompatibleConjunction(
                        this.xterm, otherPTerm, this.aterm);
                }
                Term andP = this.pterm.andP(otherPTerm);
                if (andP == TERM_DEFINITELY_FALSE)
                {
                    return TERM_DEFINITELY_FALSE;
                }
                return new MetaCompatibleConjunction(
                    this.xterm, (PTerm)andP, this.aterm);
            }
            else if (other instanceof ATerm)
            {
                ATerm otherATerm = (ATerm)other;
                if (this.aterm == null)
                {
                    return new MetaCompatibleConjunction(
                        this.xterm, this.pterm, otherATerm);
                }
                Term andA = this.aterm.andA(otherATerm);
                if (andA == TERM_DEFINITELY_FALSE)
                {
                    return TERM_DEFINITELY_FALSE;
                }
                return new MetaCompatibleConjunction(
                    this.xterm, this.pterm, (ATerm)andA);
            }
            else if (other instanceof MetaCompatibleConjunction)
            {
                MetaCompatibleConjunction otherAnd =
                    (MetaCompatibleConjunction)other;
                return this.andAnd(otherAnd);
            }
            else if (other == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            // TERM_IGNORED and NotTerm operands are dropped, leaving this conjunction unchanged.
            return this;
        }

        /**
         * An OR is applied to the slot of the same kind only when the other slots are empty;
         * otherwise it cannot be held as one conjunction and becomes ignored.
         */
        @Override
        public final Term combineOr(Term other)
        {
            if (other instanceof XTerm && this.pterm == null && this.aterm == null)
            {
                XTerm otherXTerm = (XTerm)other;
                return new MetaCompatibleConjunction(
                    this.xterm.orX(otherXTerm),
                    this.pterm,
                    this.aterm
                    );
            }
            else if (other instanceof PTerm && this.xterm == null && this.aterm == null)
            {
                PTerm otherPTerm = (PTerm)other;
                return new MetaCompatibleConjunction(
                    this.xterm,
                    this.pterm.orP(otherPTerm),
                    this.aterm
                    );
            }
            else if (other instanceof ATerm && this.xterm == null && this.pterm == null)
            {
                ATerm otherATerm = (ATerm)other;
                return new MetaCompatibleConjunction(
                    this.xterm,
                    this.pterm,
                    this.aterm.orA(otherATerm)
                    );
            }
            else if (other == TERM_DEFINITELY_FALSE)
            {
                // OR with a never-matching branch leaves only this side, matching
                // TERM_DEFINITELY_FALSE.combineOr.
                return this;
            }
            // An OR with any other term gives the ignored sentinel, like the leaf terms.
            return TERM_IGNORED;
        }

        /**
         * Merges two conjunctions slot by slot and stops at the first slot whose intersection is
         * empty. For example, (X{A}, P{p}, null) AND (null, P{p, q}, A{u}) gives (X{A}, P{p},
         * A{u}).
         */
        public final Term andAnd(MetaCompatibleConjunction other)
        {
            Term newXTerm = XTerm.and(this.xterm, other.xterm);
            if (newXTerm == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            Term newPTerm = PTerm.and(this.pterm, other.pterm);
            if (newPTerm == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            Term newATerm = ATerm.and(this.aterm, other.aterm);
            if (newATerm == TERM_DEFINITELY_FALSE)
            {
                return TERM_DEFINITELY_FALSE;
            }
            // Each cast holds since its helper returned null, a leaf of that kind, or
            // TERM_DEFINITELY_FALSE, and the last was ruled out above.
            return new MetaCompatibleConjunction(
                (XTerm)newXTerm, (PTerm)newPTerm, (ATerm)newATerm);
        }

        @Override
        public final ImmutableSet<Project_> projects()
        {
            // An empty set for an absent slot makes a successful result show "(none)" for that
            // kind.
            if (this.pterm == null)
            {
                return ImmutableSet.of();
            }
            return this.pterm.projects();
        }

        @Override
        public final ImmutableSet<IndexEntryType> indexTypes()
        {
            if (this.xterm == null)
            {
                return ImmutableSet.of();
            }
            return this.xterm.indexTypes();
        }

        @Override
        public final ImmutableSet<User_> authors()
        {
            if (this.aterm == null)
            {
                return ImmutableSet.of();
            }
            return this.aterm.authors();
        }
    }

    /**
     * Negation of a meta-compatible term. It is never meta compatible, AND or OR called on it
     * yields TERM_IGNORED, and only a second NOT recovers the wrapped term.
     */
    private static final class NotTerm
        implements Term
    {
        private final MetaCompatibleTerm term;

        private NotTerm(MetaCompatibleTerm term)
        {
            this.term = term;
        }

        @Override
        public final Term combineAnd(Term that)
        {
            return TERM_IGNORED;
        }

        @Override
        public final Term combineOr(Term that)
        {
            return TERM_IGNORED;
        }

        @Override
        public final boolean isMetaCompatible()
        {
            return false;
        }

        @Override
        public final Term invert()
        {
            return this.term;
        }
    }

    /**
     * Marks a combination that can never match, such as two index type terms whose effective
     * intersection is empty. AND and invert keep it, while OR with it returns the other operand.
     */
    private final static Term TERM_DEFINITELY_FALSE = new Term()
    {
        @Override
        public final Term combineAnd(Term that)
        {
            // A combination that can never match stays unmatchable whatever it is ANDed with.
            return TERM_DEFINITELY_FALSE;
        }

        @Override
        public final Term combineOr(Term that)
        {
            return that;
        }

        @Override
        public final boolean isMetaCompatible()
        {
            return false;
        }

        @Override
        public final Term invert()
        {
            return TERM_DEFINITELY_FALSE;
        }
    };

    /**
     * Stands for a subterm the meta query cannot express, such as a content or label matcher. AND
     * with it returns the other operand, so that side's restriction survives. OR with it stays
     * ignored, because the other side alone no longer bounds the matches. NOT keeps it ignored.
     */
    private final static Term TERM_IGNORED = new Term()
    {
        @Override
        public final Term combineAnd(Term that)
        {
            return that;
        }

        @Override
        public final Term combineOr(Term that)
        {
            return TERM_IGNORED;
        }

        @Override
        public final boolean isMetaCompatible()
        {
            return false;
        }

        @Override
        public final Term invert()
        {
            return TERM_IGNORED;
        }
    };

    /**
     * Post-order visitor over the function tree. Leaf callbacks push one Term each and operator
     * callbacks pop their operands and push the combination, so a complete walk leaves the root's
     * term on top.
     */
    private static final class MetaQueryShapeTester
        implements EntryEvalFunction.Visitor
    {
        /**
         * Operand stack; after both children of a binary operator are visited, the right operand
         * is on top.
         */
        private final Stack<Term> terms = new Stack<>();
        /**
         * Set only by author and index type leaves, wherever they sit in the tree, even under a
         * NOT or inside an OR that became ignored; it separates the NO_META_TERMS outcomes from
         * the rest.
         */
        private boolean sawAtLeastOneMetaQueryTriggerTerm;
        /**
         * Cached outcome; null until getResult first runs the walk.
         */
        private MetaQueryShapeTestResult result = null;
        private final EntryEvalFunction root;

        private MetaQueryShapeTester(EntryEvalFunction root)
        {
            this.root = root;
        }

        @Override
        public final boolean onAnd(AND and)
        {
            // Post order pushes the left child first, so the first pop is the right operand. The
            // order matters because the left operand's combineAnd decides the result, and NotTerm
            // versus leaf gives different answers by side.
            Term rhs = this.terms.pop();
            Term lhs = this.terms.pop();
            this.terms.push(lhs.combineAnd(rhs));
            return true;
        }

        @Override
        public final boolean onOr(OR or)
        {
            Term rhs = this.terms.pop();
            Term lhs = this.terms.pop();
            this.terms.push(lhs.combineOr(rhs));
            return true;
        }

        @Override
        public final boolean onNot(NOT not)
        {
            // NOT has one operand, so one term is popped and replaced by its inversion; this
            // callback returns false, unlike the other callbacks.
            this.terms.push(this.terms.pop().invert());
            return false;
        }

        @Override
        public final boolean onProjectMatchingFunction(
            ProjectMatchingFunction matcher
            )
        {
            // Project leaves are pushed without setting sawAtLeastOneMetaQueryTriggerTerm.
            this.terms.push(PTerm.createInstance(matcher));
            return true;
        }

        @Override
        public final boolean onLabelMatchingFunction(
            LabelMatchingFunction matcher
            )
        {
            // Label matching has no place in the meta query, so it is pushed as ignored, as are
            // the other matchers below that are not project, author or index type matchers.
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onTypeMatchingFunction(
            EntryTypeMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onStatusMatchingFunction(
            StatusMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onAuthorMatchingFunction(
            AuthorMatchingFunction function
            )
        {
            this.terms.push(ATerm.createInstance(function));
            this.sawAtLeastOneMetaQueryTriggerTerm = true;
            return true;
        }

        @Override
        public final boolean onUpdateAuthorMatchingFunction(
            UpdateAuthorMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onContentMatchingFunction(
            ContentMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onItemIdMatchingFunction(
            ItemIdMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onExpansionFunction(
            ExpansionFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onItemNumberFunction(
            ItemNumberMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onIndexTypeMatchingFunction(
            IndexTypeMatchingFunction function
            )
        {
            this.terms.push(XTerm.createInstance(function));
            this.sawAtLeastOneMetaQueryTriggerTerm = true;
            return true;
        }

        @Override
        public final boolean onSearchFilterMatchingFunction(
            SearchFilterMatchingFunction function
            )
        {
            this.terms.push(TERM_IGNORED);
            return true;
        }

        @Override
        public final boolean onKnownValue(
            boolean knownValue,
            EntryEvalContext evalContext
            )
        {
            // A known constant is ignored too, so "X AND true" keeps X, while "X OR true" becomes
            // TERM_IGNORED.
            this.terms.push(TERM_IGNORED);
            return true;
        }

        public final MetaQueryShapeTestResult getResult()
        {
            // createResult pops the stack, so the walk must run only once; caching makes repeated
            // calls return the same object.
            if (this.result == null)
            {
                this.root.visitPostOrder(this);
                this.result = this.createResult();
            }
            return this.result;
        }

        private final MetaQueryShapeTestResult createResult()
        {
            // An empty stack means the walk pushed nothing at all.
            if (this.terms.isEmpty())
            {
                return RESULT_EMPTY;
            }
            // Only the top term is read; after a complete walk it is the root's term.
            Term term = this.terms.pop();
            // Checked before the trigger flag, so an unmatchable expression is reported as
            // impossible even when it has no author or index type terms.
            if (term == TERM_DEFINITELY_FALSE)
            {
                if (this.sawAtLeastOneMetaQueryTriggerTerm)
                {
                    return RESULT_IMPOSSIBLE;
                }
                return RESULT_NO_META_TERMS_IMPOSSIBLE;
            }
            // Without any author or index type leaf the expression is not treated as a meta query,
            // even if the top term is, for example, a PTerm.
            if (!this.sawAtLeastOneMetaQueryTriggerTerm)
            {
                return RESULT_NO_META_TERMS;
            }
            // For "index type A AND author u", XTerm{A} and ATerm{u} are pushed, AND builds a
            // conjunction, and this branch returns COMPATIBLE. For "index type A OR content", the
            // OR gives TERM_IGNORED and the code falls through to INCOMPATIBLE.
            if (term instanceof MetaCompatibleTerm)
            {
                MetaCompatibleTerm metaTerm = (MetaCompatibleTerm)term;
                return metaTerm.createResult();
            }
            return RESULT_INCOMPATIBLE;
        }
    }

    // Checks whether the evaluator's search expression, reduced to its
    // index type, project and author terms, can be run as a meta query.
    public final static MetaQueryShapeTestResult testForMetaQueryShapeMatch(
        Evaluator eval
        )
    {
        // Each call builds a new tester, so no stack or cached result is shared between calls.
        MetaQueryShapeTester tester =
            new MetaQueryShapeTester(eval.getFunctionTree());
        return tester.getResult();
    }
}
