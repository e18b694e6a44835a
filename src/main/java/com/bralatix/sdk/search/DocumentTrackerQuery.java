/*
 * Builds immutable search queries as a tree of terms. Leaf terms hold the allowed values for one
 * field: status, type, project or document ID prefix. AND, OR and NOT nodes combine them. Each
 * builder wraps its argument in a leaf and asks the current root term to combine with it; a leaf
 * of the same kind merges value sets instead of nesting, and the shared empty term simply yields
 * the other term. A builder returns this when the resulting root is the same object, otherwise a
 * new query with the same maximum, and readers walk the tree with a Visitor.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.QueryTreeVisitor;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Use this to configure a search of {@link DocumentTracker}.</p>
 * 
 * <p>This class allows for search terms to be AND-ed and OR-ed together.</p>
 */
public final class DocumentTrackerQuery
{
    /**
     * Each leaf callback receives that leaf's immutable value set, while onAnd, onOr and onNot,
     * called by the operator terms, come from the inherited QueryTreeVisitor, so an implementation
     * handles both kinds.
     */
    public static interface Visitor extends QueryTreeVisitor
    {
        void onDocumentStatuses(Set<DocumentStatus> statuses);
        void onDocumentTypes(Set<DocumentTracker.SupportedDocumentType> types);
        void onProjects(Set<Project> projects);
        void onDocumentIdPrefixes(Set<String> prefixes);
    }

    /**
     * Immutable tree node whose default combinations always nest: conjunction builds AndTerm(this,
     * other), disjunction OrTerm(this, other), negation NotTerm(this); subclasses override these
     * to merge values or short-circuit.
     */
    private static abstract class Term
    {
        public abstract void visitPreOrder(Visitor visitor);

        public abstract void visitInOrder(Visitor visitor);

        public abstract void visitPostOrder(Visitor visitor);

        public abstract void printInOrder(StringBuilder buff);

        /**
         * The receiver becomes the left operand; the query builders call this on the current root,
         * so each newly added term lands on the right.
         */
        public Term getConjunctionWith(Term otherTerm)
        {
            return new AndTerm(this, otherTerm);
        }

        public Term getDisjunctionWith(Term otherTerm)
        {
            return new OrTerm(this, otherTerm);
        }

        public Term getNegation()
        {
            return new NotTerm(this);
        }
    }

    private static abstract class BinaryOperatorTerm extends Term
    {
        private final Term left;

        private final Term right;

        protected BinaryOperatorTerm(Term left, Term right)
        {
            this.left = left;
            this.right = right;
        }

        /**
         * Pre-order emits the operator before both subtrees, so for (A AND B) the visitor sees
         * onAnd, A, B.
         */
        @Override
        public final void visitPreOrder(Visitor visitor)
        {
            onOperator(visitor);

            left.visitPreOrder(visitor);

            right.visitPreOrder(visitor);
        }

        /**
         * In-order gives the infix sequence A, onAnd, B.
         */
        @Override
        public final void visitInOrder(Visitor visitor)
        {
            left.visitInOrder(visitor);

            onOperator(visitor);

            right.visitInOrder(visitor);
        }

        /**
         * Post-order gives A, B, onAnd, so a visitor has seen both operands before the operator
         * that joins them.
         */
        @Override
        public final void visitPostOrder(Visitor visitor)
        {
            left.visitPostOrder(visitor);

            right.visitPostOrder(visitor);

            onOperator(visitor);
        }

        protected abstract void onOperator(Visitor visitor);

        /**
         * Every binary node adds its own parentheses, so the printed text never relies on operator
         * precedence; a node prints as "(L AND R)" with L and R in the children's own format.
         */
        @Override
        public final void printInOrder(StringBuilder buff)
        {
            buff.append('(');

            left.printInOrder(buff);

            buff.append(' ');

            buff.append(toOperatorString());

            buff.append(' ');

            right.printInOrder(buff);

            buff.append(')');
        }

        protected abstract String toOperatorString();
    }

    private static final class AndTerm extends BinaryOperatorTerm
    {
        private AndTerm(Term left, Term right)
        {
            super(left, right);
        }

        @Override
        protected final void onOperator(Visitor visitor)
        {
            visitor.onAnd();
        }

        @Override
        protected final String toOperatorString()
        {
            return "AND";
        }
    }

    private static final class OrTerm extends BinaryOperatorTerm
    {
        private OrTerm(Term left, Term right)
        {
            super(left, right);
        }

        @Override
        protected final void onOperator(Visitor visitor)
        {
            visitor.onOr();
        }

        @Override
        protected final String toOperatorString()
        {
            return "OR";
        }
    }

    /**
     * Unary node; negating it again unwraps instead of adding another layer.
     */
    private static final class NotTerm extends Term
    {
        private final Term child;

        private NotTerm(Term child)
        {
            this.child = child;
        }

        /**
         * NOT is treated as a prefix operator, so pre-order and in-order both call onNot before
         * the child.
         */
        @Override
        public final void visitPreOrder(Visitor visitor)
        {
            visitor.onNot();

            child.visitPreOrder(visitor);
        }

        @Override
        public final void visitInOrder(Visitor visitor)
        {
            visitor.onNot();

            child.visitInOrder(visitor);
        }

        /**
         * Only post-order reports onNot after the child.
         */
        @Override
        public final void visitPostOrder(Visitor visitor)
        {
            child.visitPostOrder(visitor);

            visitor.onNot();
        }

        /**
         * A binary child prints its own parentheses as well, so NOT over an AND prints as "NOT ((L
         * AND R))".
         */
        @Override
        public final void printInOrder(StringBuilder buff)
        {
            buff.append("NOT (");

            child.printInOrder(buff);

            buff.append(')');
        }

        /*
         * Double negation (i.e. if we have 'NOT A' and we're negating it again)
         * reduces to 'A'. This prevents deeply nested clauses by automatically
         * un-nesting them.
         */
        @Override
        public final Term getNegation()
        {
            return child;
        }
    }

    private static abstract class LeafTerm<T> extends Term
    {
        /**
         * Copied into an ImmutableSet at construction, so later changes to the caller's set never
         * reach the term; Guava's copyOf also rejects null elements with a NullPointerException.
         */
        protected final ImmutableSet<T> values;

        protected LeafTerm(Set<T> values)
        {
            this.values = ImmutableSet.copyOf(values);
        }

        /**
         * A leaf has no children, so all three traversal orders reduce to one visitLeaf call with
         * the stored values.
         */
        @Override
        public final void visitPreOrder(Visitor visitor)
        {
            visitLeaf(visitor, values);
        }

        @Override
        public final void visitInOrder(Visitor visitor)
        {
            visitLeaf(visitor, values);
        }

        @Override
        public final void visitPostOrder(Visitor visitor)
        {
            visitLeaf(visitor, values);
        }

        /**
         * Prints the field label, the set symbol and the values joined with commas by StringUtil's
         * joiner.
         */
        @Override
        public final void printInOrder(StringBuilder buff)
        {
            buff.append(toValueNameString());

            buff.append(" ∈ {");

            StringUtil.getNullSkippingJoiner(',').appendTo(buff, values);

            buff.append('}');
        }

        protected abstract void visitLeaf(Visitor visitor, Set<T> elements);

        /**
         * Factory hook that lets the shared merge code build a new leaf of the same concrete
         * subclass.
         */
        protected abstract LeafTerm<T> createNew(Set<T> newValues);

        /**
         * Sets.intersection returns a view over both immutable sets. An empty result means the
         * conjunction could match nothing, so with emptyIsError it throws
         * IllegalArgumentException, e.g. {A,B} AND {C}; the only caller here passes true.
         */
        protected final Set<T> getIntersection(LeafTerm<T> otherTerm, boolean emptyIsError)
        {
            final Set<T> intersection = Sets.intersection(values, otherTerm.values);

            if(emptyIsError && intersection.isEmpty())
            {
                throw new IllegalArgumentException(
                    "No elements in common for this conjunction (" + values + " and " + otherTerm.values + ")"
                );
            }

            return intersection;
        }

        /**
         * Also a view; createNew copies it into a fresh ImmutableSet through the LeafTerm
         * constructor.
         */
        protected final Set<T> getUnion(LeafTerm<T> otherTerm)
        {
            return Sets.union(values, otherTerm.values);
        }

        /**
         * Set.equals compares contents only, so a Guava view equals an ImmutableSet holding the
         * same elements regardless of order.
         */
        protected final boolean hasSameValues(Set<T> otherValues)
        {
            if(otherValues.equals(values))
            {
                return true;
            }

            return false;
        }

        protected abstract String toValueNameString();
    }

    /**
     * Shared merge logic for leaf kinds whose same-kind AND and OR reduce to plain set
     * intersection and union.
     */
    private static abstract class ExclusiveValuesLeafTerm<T> extends LeafTerm<T>
    {
        protected ExclusiveValuesLeafTerm(Set<T> values)
        {
            super(values);
        }

        /**
         * Reuses an existing term whenever possible so the identity check in and() can return the
         * unchanged query. With this {A} and other {A,B}, the intersection {A} equals this and
         * this is returned; {A,B} with {A} returns otherTerm; {A,B} with {B,C} builds a new leaf
         * {B}.
         */
        protected final LeafTerm<T> getConjunctionFromIntersection(LeafTerm<T> otherTerm)
        {
            final Set<T> intersection = getIntersection(otherTerm, true);

            if(hasSameValues(intersection))
            {
                return this;
            }
            else
            {
                if(otherTerm.hasSameValues(intersection))
                {
                    return otherTerm;
                }
                else
                {
                    return createNew(intersection);
                }
            }
        }

        /**
         * With {A} OR {A,B}, the union {A,B} equals otherTerm, which is returned; {A} OR {B}
         * builds a new leaf {A,B}. A union of two non-empty sets is never empty, so there is no
         * error case.
         */
        protected final LeafTerm<T> getDisjunctionFromUnion(LeafTerm<T> otherTerm)
        {
            final Set<T> union = getUnion(otherTerm);

            if(hasSameValues(union))
            {
                return this;
            }
            else
            {
                if(otherTerm.hasSameValues(union))
                {
                    return otherTerm;
                }
                else
                {
                    return createNew(union);
                }
            }
        }

    }

    /**
     * Merging happens only when both the receiver and the other term are status leaves. If the
     * root is already an AndTerm, e.g. status AND type, a further andWithStatus nests another
     * AndTerm instead of merging into the existing status leaf.
     */
    private static final class DocumentStatusesTerm extends ExclusiveValuesLeafTerm<DocumentStatus>
    {
        private DocumentStatusesTerm(Set<DocumentStatus> statuses)
        {
            super(statuses);
        }

        @Override
        public final Term getConjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentStatusesTerm)
            {
                return getConjunctionFromIntersection((DocumentStatusesTerm) otherTerm);
            }
            else
            {
                return super.getConjunctionWith(otherTerm);
            }
        }

        @Override
        public final Term getDisjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentStatusesTerm)
            {
                return getDisjunctionFromUnion((DocumentStatusesTerm) otherTerm);
            }
            else
            {
                return super.getDisjunctionWith(otherTerm);
            }
        }

        @Override
        protected final DocumentStatusesTerm createNew(Set<DocumentStatus> newStatuses)
        {
            return new DocumentStatusesTerm(newStatuses);
        }

        @Override
        protected final void visitLeaf(Visitor visitor, Set<DocumentStatus> statuses)
        {
            visitor.onDocumentStatuses(statuses);
        }

        @Override
        protected final String toValueNameString()
        {
            return "status";
        }
    }

    /**
     * Same merge rules as the status leaf, applied to document types.
     */
    private static final class DocumentTypesTerm extends ExclusiveValuesLeafTerm<DocumentTracker.SupportedDocumentType>
    {
        private DocumentTypesTerm(Set<DocumentTracker.SupportedDocumentType> types)
        {
            super(types);
        }

        @Override
        public final Term getConjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentTypesTerm)
            {
                return getConjunctionFromIntersection((DocumentTypesTerm) otherTerm);
            }
            else
            {
                return super.getConjunctionWith(otherTerm);
            }
        }

        @Override
        public final Term getDisjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentTypesTerm)
            {
                return getDisjunctionFromUnion((DocumentTypesTerm) otherTerm);
            }
            else
            {
                return super.getDisjunctionWith(otherTerm);
            }
        }

        @Override
        protected final DocumentTypesTerm createNew(Set<DocumentTracker.SupportedDocumentType> newTypes)
        {
            return new DocumentTypesTerm(newTypes);
        }

        @Override
        protected final void visitLeaf(Visitor visitor, Set<DocumentTracker.SupportedDocumentType> types)
        {
            visitor.onDocumentTypes(types);
        }

        @Override
        protected final String toValueNameString()
        {
            return "type";
        }
    }

    /**
     * Same merge rules as the status leaf, applied to projects.
     */
    private static final class ProjectsTerm extends ExclusiveValuesLeafTerm<Project>
    {
        private ProjectsTerm(Set<Project> projects)
        {
            super(projects);
        }

        @Override
        public final Term getConjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof ProjectsTerm)
            {
                return getConjunctionFromIntersection((ProjectsTerm) otherTerm);
            }
            else
            {
                return super.getConjunctionWith(otherTerm);
            }
        }

        @Override
        public final Term getDisjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof ProjectsTerm)
            {
                return getDisjunctionFromUnion((ProjectsTerm) otherTerm);
            }
            else
            {
                return super.getDisjunctionWith(otherTerm);
            }
        }

        @Override
        protected final ProjectsTerm createNew(Set<Project> newProjects)
        {
            return new ProjectsTerm(newProjects);
        }

        @Override
        protected final void visitLeaf(Visitor visitor, Set<Project> projects)
        {
            visitor.onProjects(projects);
        }

        @Override
        protected final String toValueNameString()
        {
            return "project";
        }
    }

    /**
     * Extends LeafTerm directly, so it does not use plain intersection or union; same-kind
     * combinations go through StringUtil's prefix helpers instead.
     */
    private static final class DocumentIdPrefixesTerm extends LeafTerm<String>
    {
        private DocumentIdPrefixesTerm(Set<String> prefixes)
        {
            super(prefixes);
        }

        @Override
        protected final void visitLeaf(Visitor visitor, Set<String> prefixes)
        {
            visitor.onDocumentIdPrefixes(prefixes);
        }

        @Override
        public final Term getConjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentIdPrefixesTerm)
            {
                return getConjunctionFromCommonPrefixes((DocumentIdPrefixesTerm) otherTerm);
            }
            else
            {
                return super.getConjunctionWith(otherTerm);
            }
        }

        @Override
        public final Term getDisjunctionWith(Term otherTerm)
        {
            if(otherTerm instanceof DocumentIdPrefixesTerm)
            {
                return getDisjunctionFromCombinedPrefixes((DocumentIdPrefixesTerm) otherTerm);
            }
            else
            {
                return super.getDisjunctionWith(otherTerm);
            }
        }

        @Override
        protected final DocumentIdPrefixesTerm createNew(Set<String> newPrefixes)
        {
            return new DocumentIdPrefixesTerm(newPrefixes);
        }

        /*
         * Combines the two lists of prefixes into their prefix intersection instead of
         * nesting the two terms; an empty intersection is an error.
         */
        private final DocumentIdPrefixesTerm getConjunctionFromCommonPrefixes(DocumentIdPrefixesTerm otherTerm)
        {
            // This path checks for an empty result itself because it does not use getIntersection.
            final Set<String> commonPrefixes = StringUtil.getPrefixIntersection(values, otherTerm.values);

            if(commonPrefixes.isEmpty())
            {
                throw new IllegalArgumentException(
                    "No prefix intersection for this conjunction (" + values + " and " + otherTerm.values + ")"
                );
            }

            // Same reuse order as the other leaves: this, then otherTerm, then a new leaf, so an
            // unchanged result keeps object identity.
            if(hasSameValues(commonPrefixes))
            {
                return this;
            }
            else
            {
                if(otherTerm.hasSameValues(commonPrefixes))
                {
                    return otherTerm;
                }
                else
                {
                    return new DocumentIdPrefixesTerm(commonPrefixes);
                }
            }
        }

        /*
         * Takes the prefix spanning set of the union of the two lists of prefixes.
         */
        private final DocumentIdPrefixesTerm getDisjunctionFromCombinedPrefixes(DocumentIdPrefixesTerm otherTerm)
        {
            // The union view of both prefix sets is reduced by StringUtil.getPrefixSpanningSet
            // before being compared with either operand.
            final Set<String> spanningPrefixes = StringUtil.getPrefixSpanningSet(getUnion(otherTerm));

            if(hasSameValues(spanningPrefixes))
            {
                return this;
            }
            else
            {
                if(otherTerm.hasSameValues(spanningPrefixes))
                {
                    return otherTerm;
                }
                else
                {
                    return new DocumentIdPrefixesTerm(spanningPrefixes);
                }
            }
        }

        @Override
        protected final String toValueNameString()
        {
            return "document ID";
        }
    }

    /**
     * A null set throws NullPointerException with desc as its message, and an empty set throws
     * IllegalStateException("empty " + desc). The public set builders run this before building a
     * leaf, so leaves made from caller input start with at least one value.
     */
    private static final void checkNotEmptyX(Set<?> set, String desc)
    {
        Objects.requireNonNull(set, desc);

        if(set.isEmpty())
        {
            throw new IllegalStateException("empty " + desc);
        }
    }

    /**
     * StringUtils.isBlank is true for empty and whitespace-only strings, so "  " fails here with
     * IllegalStateException, while null fails earlier with NullPointerException.
     */
    private static final void checkNotBlankX(String value, String desc)
    {
        Objects.requireNonNull(value, desc);

        if(StringUtils.isBlank(value))
        {
            throw new IllegalStateException("blank " + desc);
        }
    }

    /**
     * Identity element of the tree. Visiting emits nothing, combining returns the other term, and
     * hasAnyFilters recognizes it by reference, so there must be exactly this one instance.
     */
    private static final Term EMPTY_TERM = new Term()
    {
        @Override
        public final void visitPreOrder(Visitor visitor)
        {
            // no-op
        }

        @Override
        public final void visitInOrder(Visitor visitor)
        {
            // no-op
        }

        @Override
        public final void visitPostOrder(Visitor visitor)
        {
            // no-op
        }

        @Override
        public final void printInOrder(StringBuilder buff)
        {
            buff.append("[no query]");
        }

        // Starting from getInstance(), the first builder call makes the new leaf the root instead
        // of wrapping it in an AndTerm.
        @Override
        public final Term getConjunctionWith(Term otherTerm)
        {
            return otherTerm;
        }

        @Override
        public final Term getDisjunctionWith(Term otherTerm)
        {
            return otherTerm;
        }

        /*
         * The following is probably not accurate to conventional boolean
         * logic but it feels like 'not nothing' is still nothing...
         */
        @Override
        public final Term getNegation()
        {
            return this;
        }
    };

    /**
     * Must stay below EMPTY_TERM, because static fields initialize in textual order and
     * createInstance would otherwise receive null.
     */
    private static final DocumentTrackerQuery EMPTY_INSTANCE = createInstance(EMPTY_TERM);

    /**
     * One shared query with no filter and no maximum; sharing works because all query fields are
     * final and terms are never modified.
     */
    public static final DocumentTrackerQuery getInstance()
    {
        return EMPTY_INSTANCE;
    }

    /**
     * Will not throw exceptions. Should only be called with values created from
     * methods that carry their own validation.
     */
    private static final DocumentTrackerQuery createInstance(Term term)
    {
        // Uses -1 as the no-maximum marker, the same value withMaximum stores for non-positive
        // input.
        return new DocumentTrackerQuery(term, -1);
    }

    /**
     * The set itself must be non-null and non-empty. Each element is validated, and duplicates
     * collapse in the collected set before the spanning-set reduction and the final immutable
     * copy.
     */
    private static final Set<String> getDocumentIdPrefixesX(Set<String> prefixes)
    {
        checkNotEmptyX(prefixes, "prefixes");

        Set<String> validated = prefixes
                                    .stream()
                                    .map(DocumentTrackerQuery::getValidDocumentIdPrefixX)
                                    .collect(Collectors.toSet());

        /*
         * Simplify the prefixes to their spanning set so that prefixes superseded
         * by others are not kept.
         */
        validated = StringUtil.getPrefixSpanningSet(validated);

        return ImmutableSet.copyOf(validated);
    }

    /**
     * A null element fails here with NullPointerException; blank elements are passed to
     * StringUtil.checkNotBlankX, not to the local helper.
     */
    private static final String getValidDocumentIdPrefixX(String documentIdPrefix)
    {
        Objects.requireNonNull(documentIdPrefix, "prefix");

        StringUtil.checkNotBlankX(documentIdPrefix, "document ID prefix");

        return documentIdPrefix;
    }

    /**
     * Holds either -1 for no maximum or a positive limit: createInstance passes -1, withMaximum
     * maps every value ≤ 0 to -1, and the combining methods copy it unchanged.
     */
    private final int max;

    /**
     * Root of the term tree; it is EMPTY_TERM when no filter has been added.
     */
    private final Term term;

    private DocumentTrackerQuery(Term term, int max)
    {
        this.term = term;

        this.max = max;
    }

    /**
     * The empty query prints "[no query]; no maximum", and a query with limit 10 ends with ";
     * maximum = 10".
     */
    @Override
    public final String toString()
    {
        final StringBuilder ret = new StringBuilder();

        term.printInOrder(ret);

        if(max == -1)
        {
            ret.append("; no maximum");
        }
        else
        {
            ret.append("; maximum = ").append(max);
        }

        return ret.toString();
    }

    /**
     * Reference comparison with the shared empty term. Negating an empty term returns that same
     * term, so negate() on an empty query still reports no filters.
     */
    public final boolean hasAnyFilters()
    {
        if(term == EMPTY_TERM)
        {
            return false;
        }

        return true;
    }

    public final void visitPreOrder(Visitor visitor)
    {
        term.visitPreOrder(visitor);
    }

    public final void visitInOrder(Visitor visitor)
    {
        term.visitInOrder(visitor);
    }

    public final void visitPostOrder(Visitor visitor)
    {
        term.visitPostOrder(visitor);
    }

    /**
     * Returns -1 when no maximum is set, otherwise a positive count.
     */
    public final int getMaximumResults()
    {
        return max; // may not be positive
    }

    /**
     * Each single-value builder wraps its argument in a one-element ImmutableSet and delegates to
     * the set variant, which re-checks emptiness.
     */
    public final DocumentTrackerQuery andWithStatus(DocumentStatus status)
    {
        Objects.requireNonNull(status, "status");

        return andWithAnyStatus(ImmutableSet.of(status));
    }

    public final DocumentTrackerQuery andWithAnyStatus(Set<DocumentStatus> statuses)
    {
        checkNotEmptyX(statuses, "statuses");

        return and(new DocumentStatusesTerm(statuses));
    }

    public final DocumentTrackerQuery andWithType(DocumentTracker.SupportedDocumentType type)
    {
        Objects.requireNonNull(type, "type");

        return andWithAnyType(ImmutableSet.of(type));
    }

    public final DocumentTrackerQuery andWithAnyType(Set<DocumentTracker.SupportedDocumentType> types)
    {
        checkNotEmptyX(types, "types");

        return and(new DocumentTypesTerm(types));
    }

    public final DocumentTrackerQuery andWithProject(Project project)
    {
        Objects.requireNonNull(project, "project");

        return andWithAnyProject(ImmutableSet.of(project));
    }

    public final DocumentTrackerQuery andWithAnyProject(Set<Project> projects)
    {
        checkNotEmptyX(projects, "projects");

        return and(new ProjectsTerm(projects));
    }

    /**
     * A blank prefix is rejected here by the local helper with IllegalStateException before the
     * set path runs its own per-element validation.
     */
    public final DocumentTrackerQuery andWithDocumentIdPrefix(String prefix)
    {
        checkNotBlankX(prefix, "prefix");

        return andWithAnyDocumentIdPrefix(ImmutableSet.of(prefix));
    }

    /**
     * The prefix set is validated and reduced to its spanning set before the leaf is built, then
     * conjoined with the current root.
     */
    public final DocumentTrackerQuery andWithAnyDocumentIdPrefix(Set<String> prefixes)
    {
        return and(new DocumentIdPrefixesTerm(getDocumentIdPrefixesX(prefixes)));
    }

    public final DocumentTrackerQuery orWithStatus(DocumentStatus status)
    {
        Objects.requireNonNull(status, "status");

        return orWithAnyStatus(ImmutableSet.of(status));
    }

    public final DocumentTrackerQuery orWithAnyStatus(Set<DocumentStatus> statuses)
    {
        checkNotEmptyX(statuses, "statuses");

        return or(new DocumentStatusesTerm(statuses));
    }

    public final DocumentTrackerQuery orWithType(DocumentTracker.SupportedDocumentType type)
    {
        Objects.requireNonNull(type, "type");

        return orWithAnyType(ImmutableSet.of(type));
    }

    public final DocumentTrackerQuery orWithAnyType(Set<DocumentTracker.SupportedDocumentType> types)
    {
        checkNotEmptyX(types, "types");

        return or(new DocumentTypesTerm(types));
    }

    public final DocumentTrackerQuery orWithProject(Project project)
    {
        Objects.requireNonNull(project, "project");

        return orWithAnyProject(ImmutableSet.of(project));
    }

    public final DocumentTrackerQuery orWithAnyProject(Set<Project> projects)
    {
        checkNotEmptyX(projects, "projects");

        return or(new ProjectsTerm(projects));
    }

    /**
     * Only null is checked here; blank values reach getValidDocumentIdPrefixX through the set
     * variant.
     */
    public final DocumentTrackerQuery orWithDocumentIdPrefix(String prefix)
    {
        Objects.requireNonNull(prefix, "prefix");

        return orWithAnyDocumentIdPrefix(ImmutableSet.of(prefix));
    }

    public final DocumentTrackerQuery orWithAnyDocumentIdPrefix(Set<String> prefixes)
    {
        return or(new DocumentIdPrefixesTerm(getDocumentIdPrefixesX(prefixes)));
    }

    /**
     * Unifies two queries into a combined query. If both queries are terms on the
     * same field, the values of that field are reduced to their intersection.
     */
    public final DocumentTrackerQuery and(DocumentTrackerQuery otherQuery)
    {
        // The other query's maximum is ignored, and the result keeps this query's maximum.
        Objects.requireNonNull(otherQuery, "other query");

        final Term newTerm = term.getConjunctionWith(otherQuery.term);

        // An unchanged root, e.g. {A} AND {A,B} on a status leaf, returns this query instead of
        // allocating a new one.
        if(newTerm == this.term)
        {
            return this;
        }

        return new DocumentTrackerQuery(newTerm, max);
    }

    /**
     * Finds the union of two queries. If both queries are terms on the same
     * field, the values of that field are combined into one list.
     */
    public final DocumentTrackerQuery or(DocumentTrackerQuery otherQuery)
    {
        Objects.requireNonNull(otherQuery, "other query");

        // Like and(), the other query's maximum is ignored.
        final Term newTerm = term.getDisjunctionWith(otherQuery.term);

        if(newTerm == this.term)
        {
            return this;
        }

        return new DocumentTrackerQuery(newTerm, max);
    }

    /**
     * NotTerm unwraps double negation and the empty term negates to itself. For a query q with
     * root T, q.negate().negate() returns a new query whose root is the same T object, with q's
     * maximum.
     */
    public final DocumentTrackerQuery negate()
    {
        final Term newTerm = term.getNegation();

        if(newTerm == this.term)
        {
            return this;
        }

        return new DocumentTrackerQuery(newTerm, max);
    }

    /**
     * Normalizes before comparing, so withMaximum(0) on a query without a maximum returns this
     * because both values are -1.
     */
    public final DocumentTrackerQuery withMaximum(int max)
    {
        if(max <= 0)
        {
            max = -1;
        }

        if(this.max == max)
        {
            return this;
        }

        return new DocumentTrackerQuery(term, max);
    }

    /**
     * Same as passing any non-positive value to withMaximum.
     */
    public final DocumentTrackerQuery withoutMaximum()
    {
        return withMaximum(-1);
    }

    /**
     * Used by the typed builders with a freshly built leaf; it follows the same identity shortcut
     * as the public and().
     */
    private final DocumentTrackerQuery and(Term otherTerm)
    {
        final Term newTerm = term.getConjunctionWith(otherTerm);

        if(newTerm == this.term)
        {
            return this;
        }

        return new DocumentTrackerQuery(newTerm, max);
    }

    /**
     * Disjunction counterpart used by the or… builders; it keeps this query's maximum.
     */
    private final DocumentTrackerQuery or(Term otherTerm)
    {
        final Term newTerm = term.getDisjunctionWith(otherTerm);

        if(newTerm == this.term)
        {
            return this;
        }

        return new DocumentTrackerQuery(newTerm, max);
    }
}
