/*
 * Turns a search request's evaluator into filters for an already fetched set of raw entry results.
 * The inner adapter visits the evaluator's function tree post-order, pushing one Node per leaf
 * function onto a stack; for AND and OR it pops two operands and pushes their combination, and for
 * NOT it negates the top node. A node is either a known boolean, a lazily supplied result set from
 * another lookup (labels, authors, index types or full text), an FQID predicate, or an entry
 * predicate. Combining nodes folds known values and merges result sets by set algebra where it
 * can. The final top node yields an FQID predicate and an entry predicate, which go with the raw
 * results into TsiDbFilteredEntryResults. Empty or small raw results, and requests without an
 * evaluator, skip the translation and come back as raw results.
 */
package tsi.sdk;

import static com.bralatix.sdk.util.log.Debug.explain;
import static com.bralatix.sdk.util.log.Debug.logWarning;
import static com.bralatix.sdk.util.log.Debug.sdk;
import static com.tractionsoftware.commons.util.ObjectsUtil.castIfAssignmentCompatible;
import static tsi.config.ConfigurationManager.getIndexEntryTypes;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Status;

import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.AbstractEntryPredicate;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbUser;
import tsi.config.IndexEntryTypeFactory_;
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
 * Supports using a set of results from other searches to fulfill searches on the
 * main entries table.
 * 
 * This walks the evaluator tree of a request and turns each function into a
 * node that filters the raw results either by FQID, by entry predicate, or by
 * a known value.
 */
public final class TsiDbSearchResultsBuilder<R extends EntryResult> {

    /**
     * Stands for an expression whose result does not depend on the entry. It offers neither an
     * FQID nor an entry predicate and costs nothing, so it only ever disappears into, or replaces,
     * whatever it is combined with. Its value after negation comes from getEffectiveValue.
     */
    private static final class KnownValueNode extends Node {
        /**
         * The value before negation; the inherited negated flag is applied on read, so onNot can
         * flip it in place.
         */
        private final boolean isTrue;

        private KnownValueNode(boolean isTrue) {
            this.isTrue = isTrue;
        }

        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof KnownValueNode)) {
                return false;
            }

            if (this.isTrue == ((KnownValueNode) other).isTrue) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return Objects.hash(isTrue);
        }

        @Override
        public final String toString() {
            return "[always " + getEffectiveValue() + "]";
        }

        /**
         * Always reports a value, never null. Evaluator2SearchAdapter.get therefore returns these
         * nodes as they are, and getResultsWithFilter takes its true or false branch when one
         * reaches the top of the stack.
         */
        @Override
        public final Boolean getKnownValue() {
            return getEffectiveValue();
        }

        @Override
        public final FilterMode getFilterMode() {
            return FilterMode.NONE;
        }

        @Override
        public final int getWorstCaseCost() {
            return 0;
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            return null;
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            return null;
        }

        /**
         * AND truth rules: two known values fold into one (true AND false gives false); a known
         * true yields the other node unchanged; a known false yields this node and discards the
         * other side entirely.
         */
        @Override
        protected final Node getEfficientConjuntionWith(Node other) {
            if (other instanceof KnownValueNode) {
                boolean newEffectiveValue = this.getEffectiveValue()
                        && ((KnownValueNode) other).getEffectiveValue();
                explain.println("TsiDbSearchResultsBuilder: conjunction of two known values ",
                        this, " ", other, " => ", newEffectiveValue);
                return new KnownValueNode(newEffectiveValue);
            }

            if (this.getEffectiveValue()) {
                explain.println(
                        "TsiDbSearchResultsBuilder: conjunction with known true value, ignoring it and deferring to other node ",
                        other);
                return other;
            }

            explain.println(
                    "TsiDbSearchResultsBuilder: conjunction with known false value, ignoring ",
                    other);
            return this;
        }

        /**
         * OR truth rules mirror the AND case: two known values fold (false OR true gives true); a
         * known true wins and discards the other node; a known false yields the other node
         * unchanged.
         */
        @Override
        protected final Node getEfficientDisjuntionWith(Node other) {
            if (other instanceof KnownValueNode) {
                boolean newEffectiveValue = this.getEffectiveValue()
                        || ((KnownValueNode) other).getEffectiveValue();
                explain.println("TsiDbSearchResultsBuilder: disjunction of two known values ",
                        this, " ", other, " => ", newEffectiveValue);
                return new KnownValueNode(newEffectiveValue);
            }

            if (this.getEffectiveValue()) {
                explain.println("TsiDbSearchResultsBuilder: disjunction with known true value, ignoring ",
                        other);
                return this;
            }

            explain.println(
                    "TsiDbSearchResultsBuilder: disjunction with known false value, ignoring it and deferring to other node ",
                    other);
            return other;
        }

        /**
         * Applies negation: a node built as true and then negated once by onNot reports false, and
         * a second negation brings it back to true.
         */
        private final boolean getEffectiveValue() {
            if (this.negated) {
                return !this.isTrue;
            } else {
                return this.isTrue;
            }
        }
    }

    /**
     * Matches entries whose FQID is in a RawResultSet produced by another lookup, or entries
     * outside it when negated. The set comes from a supplier and is fetched only when asked for,
     * so building the node costs nothing until a known value or a predicate is needed.
     */
    private static final class ResultsNode extends Node {
        private final Supplier<RawResultSet> resultsSupplier;

        private ResultsNode(Supplier<RawResultSet> resultsSupplier) {
            this.resultsSupplier = resultsSupplier;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            if (this.negated) {
                ret.append("NOT contained in ");
            } else {
                ret.append("contained in ");
            }

            ret.append(this.resultsSupplier);

            return ret.toString();
        }

        /**
         * Calling this runs the supplier. An empty set decides the node outright: plain membership
         * in nothing is false, and negated membership is true. Any non-empty set leaves the value
         * unknown (null).
         */
        @Override
        public final Boolean getKnownValue() {
            RawResultSet results = this.resultsSupplier.get();
            if (results.isEmpty()) {
                if (this.negated) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }

            return null;
        }

        @Override
        public final FilterMode getFilterMode() {
            return FilterMode.FQID;
        }

        /**
         * A result set costs 1, the same as a plain FQID predicate, so it is preferred over entry
         * predicates when ordering.
         */
        @Override
        public final int getWorstCaseCost() {
            return 1;
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            // Each call goes back to the supplier; for combined suppliers the join is recomputed.
            return this.resultsSupplier.get().asFqidPredicate();
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            // The entry predicate is derived from the FQID predicate, so this set can still take
            // part in an entry-level OR.
            return this.asFqidPredicateImpl().toAbstractEntryPredicate();
        }

        /**
         * Cheap combinations for AND. With another result set it becomes one set through
         * intersection or difference. With an FQID predicate node it becomes one FQID predicate.
         * With a known value, the known value's rules decide. Any other partner returns null,
         * letting Node.conjunctionWith try the partner's side and then build an AndNode.
         */
        @Override
        protected final Node getEfficientConjuntionWith(Node other) {
            if (other instanceof ResultsNode) {
                return this.getIntersectionWith((ResultsNode) other);
            }

            if (other instanceof FqidPredicateNode) {
                return this.getConjunctionWith((FqidPredicateNode) other);
            }

            if (other instanceof KnownValueNode) {
                return other.getEfficientConjuntionWith(this);
            }

            return null;
        }

        /**
         * Same dispatch as for AND, but using union, FQID OR and the known-value OR rules;
         * getUnionWith may itself return null when the negations differ.
         */
        @Override
        protected final Node getEfficientDisjuntionWith(Node other) {
            if (other instanceof ResultsNode) {
                return this.getUnionWith((ResultsNode) other);
            }

            if (other instanceof FqidPredicateNode) {
                return this.getDisjunctionWith((FqidPredicateNode) other);
            }

            if (other instanceof KnownValueNode) {
                return other.getEfficientDisjuntionWith(this);
            }

            return null;
        }

        /**
         * Both sides are read through asFqidPredicate, which applies each side's negation, so the
         * new node starts un-negated. This call runs the result supplier now. The partner's
         * requiresMetaLookup flag is carried over, keeping the combined cost at 3 when the partner
         * needed a meta lookup.
         */
        private final FqidPredicateNode getConjunctionWith(FqidPredicateNode other) {
            FqidPredicateNode combined = new FqidPredicateNode(
                    FqidPredicate.and(this.asFqidPredicate(), other.asFqidPredicate()),
                    other.requiresMetaLookup);
            explain.println("TsiDbSearchResultsBuilder: combined ", this, " AND ", other,
                    " => FQID filter ", combined);
            return combined;
        }

        /**
         * Same construction as getConjunctionWith, joined with OR instead of AND.
         */
        private final FqidPredicateNode getDisjunctionWith(FqidPredicateNode other) {
            FqidPredicateNode combined = new FqidPredicateNode(
                    FqidPredicate.or(this.asFqidPredicate(), other.asFqidPredicate()),
                    other.requiresMetaLookup);
            explain.println("TsiDbSearchResultsBuilder: combined ", this, " OR ", other,
                    " => FQID filter ", combined);
            return combined;
        }

        /**
         * Set algebra for AND, chosen by the two negation flags: NOT A AND NOT B becomes NOT (A ∪
         * B); NOT A AND B becomes B − A; A AND NOT B becomes A − B; A AND B becomes A ∩ B. The
         * difference supplier always gets the non-negated side first. Nothing is fetched here; the
         * new supplier joins its inputs on demand.
         */
        private final ResultsNode getIntersectionWith(ResultsNode other) {
            ResultsNode combined;
            if (this.negated) {
                if (other.negated) {
                    combined = new ResultsNode(
                            new UnionHitsSupplier(this.resultsSupplier, other.resultsSupplier));
                    // The negation is needed because the new node starts un-negated, while the
                    // union only describes what both sides exclude.
                    combined.negate();
                    explain.println("TsiDbSearchResultsBuilder: combined ", this, " AND ", other,
                            " using negated union => ", combined);
                    return combined;
                }

                combined = new ResultsNode(
                        new DifferenceHitsSupplier(other.resultsSupplier, this.resultsSupplier));
                explain.println("TsiDbSearchResultsBuilder: combined ", this, " AND ", other,
                        " using difference => ", combined);
                return combined;
            }

            if (other.negated) {
                combined = new ResultsNode(
                        new DifferenceHitsSupplier(this.resultsSupplier, other.resultsSupplier));
                explain.println("TsiDbSearchResultsBuilder: combined ", this, " AND ", other,
                        " using difference => ", combined);
                return combined;
            }

            combined = new ResultsNode(
                    new IntersectionHitsSupplier(this.resultsSupplier, other.resultsSupplier));
            explain.println("TsiDbSearchResultsBuilder: combined ", this, " AND ", other,
                    " using intersection => ", combined);
            return combined;
        }

        /**
         * Set algebra for OR: NOT A OR NOT B becomes NOT (A ∩ B), and A OR B becomes A ∪ B. A mix
         * of negated and plain sides cannot be written as one set, so null is returned and the
         * caller falls back to an OR node.
         */
        private final ResultsNode getUnionWith(ResultsNode other) {
            ResultsNode combined;
            if (this.negated) {
                if (other.negated) {
                    // NOT A OR NOT B equals NOT (A ∩ B) by De Morgan.
                    combined = new ResultsNode(
                            new IntersectionHitsSupplier(this.resultsSupplier, other.resultsSupplier));
                    combined.negate();
                    explain.println("TsiDbSearchResultsBuilder: combined ", this, " OR ", other,
                            " using negated intersection => ", combined);
                    return combined;
                }

                explain.println("TsiDbSearchResultsBuilder: can't combine ", this, " OR ", other);
                return null;
            }

            if (other.negated) {
                explain.println("TsiDbSearchResultsBuilder: can't combine ", this, " OR ", other);
                return null;
            }

            combined = new ResultsNode(
                    new UnionHitsSupplier(this.resultsSupplier, other.resultsSupplier));
            explain.println("TsiDbSearchResultsBuilder: combined ", this, " OR ", other,
                    " using union => ", combined);
            return combined;
        }
    }

    /**
     * Filters by a predicate over the FQID alone. requiresMetaLookup only affects the worst-case
     * cost, 3 instead of 1. That cost decides evaluation order in BinaryOperationNode and is
     * carried into result sets merged with this node.
     */
    private static final class FqidPredicateNode extends Node {
        private final FqidPredicate predicate;
        private final boolean requiresMetaLookup;

        private FqidPredicateNode(FqidPredicate predicate, boolean requiresMetaLookup) {
            this.predicate = predicate;
            this.requiresMetaLookup = requiresMetaLookup;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            if (this.negated) {
                ret.append("NOT ");
            }

            ret.append(this.predicate);

            return ret.toString();
        }

        @Override
        public final FilterMode getFilterMode() {
            return FilterMode.FQID;
        }

        @Override
        public final int getWorstCaseCost() {
            if (this.requiresMetaLookup) {
                return 3;
            }

            return 1;
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            return this.predicate;
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            // Derived from the FQID predicate so the node can still take part in an entry-level
            // OR.
            return this.asFqidPredicateImpl().toAbstractEntryPredicate();
        }
    }

    /**
     * Filters by a predicate that needs the whole entry. It has no FQID form, so inside an AND its
     * sibling alone supplies the FQID filter, and inside an OR the whole OR loses its FQID filter.
     * The slow flag raises the cost from 5 to 7.
     */
    private static final class EntryPredicateNode extends Node {
        private final AbstractEntryPredicate predicate;
        private final boolean slow;

        private EntryPredicateNode(AbstractEntryPredicate predicate, boolean slow) {
            this.predicate = predicate;
            this.slow = slow;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            if (this.negated) {
                ret.append("NOT ");
            }

            ret.append(this.predicate);

            return ret.toString();
        }

        @Override
        public final FilterMode getFilterMode() {
            return FilterMode.ENTRY;
        }

        @Override
        public final int getWorstCaseCost() {
            if (this.slow) {
                return 7;
            }

            return 5;
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            return null;
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            return this.predicate;
        }
    }

    /**
     * Contributes no predicate and no known value (getKnownValue stays null), so get never folds
     * it. Under an AndNode, joinedFqidPredicate uses the other side's FQID predicate in its place.
     */
    private static final class NoOpNode extends Node {
        @Override
        public final String toString() {
            return "No-op (true)";
        }

        @Override
        public final FilterMode getFilterMode() {
            return FilterMode.NONE;
        }

        @Override
        public final int getWorstCaseCost() {
            return 0;
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            return null;
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            return null;
        }
    }

    /**
     * Combines two child nodes that could not be merged more cheaply. Subclasses supply the
     * joining operator and two policy flags that decide how a child without a predicate is
     * handled. Negation applies to the joined predicate as a whole.
     */
    private static abstract class BinaryOperationNode extends Node {
        protected final Node left;
        protected final Node right;

        private BinaryOperationNode(Node left, Node right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            if (this.negated) {
                ret.append("NOT ");
            }

            ret.append("(");
            ret.append(this.left);
            ret.append(") ");

            ret.append(this.getOperationName());
            ret.append(" (");
            ret.append(this.right);
            ret.append(")");

            return ret.toString();
        }

        protected abstract String getOperationName();

        /**
         * Takes the highest mode by enum order NONE < FQID < ENTRY. For example, an FQID child and
         * an ENTRY child give ENTRY, so the combined node is treated as needing entry-level
         * filtering.
         */
        @Override
        public final FilterMode getFilterMode() {
            FilterMode leftMode = this.left.getFilterMode();
            FilterMode rightMode = this.right.getFilterMode();

            if (leftMode.ordinal() >= rightMode.ordinal()) {
                return leftMode;
            }

            return rightMode;
        }

        @Override
        public final int getWorstCaseCost() {
            // Sums the children, so a nested node's cost grows with its size: an AND of a slow
            // entry predicate (7) and a meta-lookup FQID predicate (3) costs 10.
            return this.left.getWorstCaseCost() + this.right.getWorstCaseCost();
        }

        @Override
        protected final FqidPredicate asFqidPredicateImpl() {
            return this.joinedFqidPredicate();
        }

        @Override
        protected final AbstractEntryPredicate asEntryPredicateImpl() {
            return this.joinedEntryPredicate();
        }

        /**
         * When one child has no FQID predicate, AND keeps the other child's predicate, a necessary
         * condition whose gap the entry predicate closes. OR returns null, because filtering by
         * one disjunct alone would drop entries matching the other. With both present, the cheaper
         * child goes first and ties favour the left: left cost 3 against right cost 1 puts the
         * right predicate first.
         */
        private final FqidPredicate joinedFqidPredicate() {
            FqidPredicate leftPredicate = this.left.asFqidPredicate();
            FqidPredicate rightPredicate = this.right.asFqidPredicate();

            if (leftPredicate == null) {
                if (this.skipFqidPredicateOnMissingChild()) {
                    return null;
                }

                return rightPredicate;
            }

            if (rightPredicate == null) {
                if (this.skipFqidPredicateOnMissingChild()) {
                    return null;
                }

                return leftPredicate;
            }

            int leftCost = this.left.getWorstCaseCost();
            int rightCost = this.right.getWorstCaseCost();

            if (leftCost <= rightCost) {
                explain.println("TsiDbSearchResultsBuilder: " + this.getOperationName()
                        + " - first evaluate ", leftPredicate, " cost ", leftCost, " <= ",
                        rightPredicate, " cost ", rightCost);

                return this.getJoinedFqidPredicate(leftPredicate, rightPredicate);
            }

            explain.println("TsiDbSearchResultsBuilder: " + this.getOperationName()
                    + " - first evaluate ", rightPredicate, " cost ", rightCost, " < ",
                    leftPredicate, " cost ", leftCost);

            return this.getJoinedFqidPredicate(rightPredicate, leftPredicate);
        }

        /**
         * For AND, a child in FQID mode is taken as already enforced by the FQID filter and left
         * out of the entry predicate. Two FQID children give null, and one gives the other child's
         * entry predicate alone. OR includes both children. A null child predicate at that point
         * logs a warning and the other side is used; otherwise ordering follows cost as in
         * joinedFqidPredicate.
         */
        private final AbstractEntryPredicate joinedEntryPredicate() {
            if (this.assumeFqidPredicateTrueForEntryPredicate()) {
                if (this.left.getFilterMode() == FilterMode.FQID) {
                    if (this.right.getFilterMode() == FilterMode.FQID) {
                        return null;
                    }

                    return this.right.asEntryPredicate();
                }

                if (this.right.getFilterMode() == FilterMode.FQID) {
                    return this.left.asEntryPredicate();
                }
            }

            AbstractEntryPredicate leftPredicate = this.left.asEntryPredicate();
            AbstractEntryPredicate rightPredicate = this.right.asEntryPredicate();

            if (leftPredicate == null) {
                logWarning(sdk,
                        new NullPointerException("Left hand entry predicate component"),
                        "Entry predicate components should not be null if they're being combined via "
                                + this.getOperationName());
                return rightPredicate;
            }

            if (rightPredicate == null) {
                logWarning(sdk,
                        new NullPointerException("Right hand entry predicate component"),
                        "Entry predicate components should not be null if they're being combined via "
                                + this.getOperationName());
                return leftPredicate;
            }

            int leftCost = this.left.getWorstCaseCost();
            int rightCost = this.right.getWorstCaseCost();

            if (leftCost <= rightCost) {
                explain.println("TsiDbSearchResultsBuilder: " + this.getOperationName()
                        + " - first evaluate ", leftPredicate, " cost ", leftCost, " <= ",
                        rightPredicate, " cost ", rightCost);

                return this.getJoinedEntryPredicate(leftPredicate, rightPredicate);
            }

            explain.println("TsiDbSearchResultsBuilder: " + this.getOperationName()
                    + " - first evaluate ", rightPredicate, " cost ", rightCost, " < ",
                    leftPredicate, " cost ", leftCost);

            return this.getJoinedEntryPredicate(rightPredicate, leftPredicate);
        }

        /**
         * first is the child chosen to run first by worst-case cost.
         */
        protected abstract FqidPredicate getJoinedFqidPredicate(FqidPredicate first,
                FqidPredicate second);

        protected abstract AbstractEntryPredicate getJoinedEntryPredicate(
                AbstractEntryPredicate first, AbstractEntryPredicate second);

        /**
         * True means a child with no FQID predicate drops the joined FQID predicate to null.
         */
        protected abstract boolean skipFqidPredicateOnMissingChild();

        /**
         * True means children in FQID mode are left out of the joined entry predicate.
         */
        protected abstract boolean assumeFqidPredicateTrueForEntryPredicate();
    }

    /**
     * Conjunction: a partial FQID filter is allowed, and FQID-mode children are left out of the
     * entry predicate.
     */
    private static final class AndNode extends BinaryOperationNode {
        private AndNode(Node left, Node right) {
            super(left, right);
        }

        @Override
        protected final String getOperationName() {
            return "AND";
        }

        @Override
        protected final FqidPredicate getJoinedFqidPredicate(FqidPredicate first,
                FqidPredicate second) {
            return first.and(second);
        }

        @Override
        protected final AbstractEntryPredicate getJoinedEntryPredicate(AbstractEntryPredicate first,
                AbstractEntryPredicate second) {
            return first.and(second);
        }

        @Override
        protected final boolean skipFqidPredicateOnMissingChild() {
            return false;
        }

        @Override
        protected final boolean assumeFqidPredicateTrueForEntryPredicate() {
            return true;
        }
    }

    /**
     * Disjunction: any child without an FQID predicate removes the FQID filter, and both children
     * enter the entry predicate.
     */
    private static final class OrNode extends BinaryOperationNode {
        private OrNode(Node left, Node right) {
            super(left, right);
        }

        @Override
        protected final String getOperationName() {
            return "OR";
        }

        @Override
        protected final FqidPredicate getJoinedFqidPredicate(FqidPredicate first,
                FqidPredicate second) {
            return first.or(second);
        }

        @Override
        protected final AbstractEntryPredicate getJoinedEntryPredicate(AbstractEntryPredicate first,
                AbstractEntryPredicate second) {
            return first.or(second);
        }

        @Override
        protected final boolean skipFqidPredicateOnMissingChild() {
            return true;
        }

        @Override
        protected final boolean assumeFqidPredicateTrueForEntryPredicate() {
            return false;
        }
    }

    /**
     * Caches the results of one entries request: the first get runs req.getSearchResults(), and
     * later calls return the stored set. The two-argument constructor seeds the cache with results
     * already fetched, so get does not run the request again.
     */
    private static final class TsiDbEntriesRequestSearchResultsSupplier
            implements Supplier<RawResultSet> {
        private final TsiDbEntriesRequest<?> req;
        private RawResultSet results;

        private TsiDbEntriesRequestSearchResultsSupplier(TsiDbEntriesRequest<?> req) {
            this(req, null);
        }

        private TsiDbEntriesRequestSearchResultsSupplier(TsiDbEntriesRequest<?> req,
                RawResultSet alreadyComputed) {
            this.req = req;
            this.results = alreadyComputed;
        }

        @Override
        public final String toString() {
            return this.req.toString();
        }

        @Override
        public final RawResultSet get() {
            // While the cached value is null, each call runs the request again.
            if (this.results == null) {
                this.results = this.req.getSearchResults();
            }
            return this.results;
        }
    }

    /**
     * Classifies the raw results by their reported upper size bound. A bound of 0 means none. A
     * bound at or below AbstractJournalImpl.getMaxSmallResultSetUpperSizeBound() sends the caller
     * to plain predicate filtering. A larger bound with no next result also means none, and
     * anything else is large enough to justify building filters. The size checks run before
     * hasNext.
     */
    private static final ResultsSetSizeLevel getBaseResultsStatus(EntryResultIterator<?> results) {
        int rawResultsUpperSizeBound = results.getUpperSizeBound();
        if (rawResultsUpperSizeBound == 0) {
            explain.println("TsiDbSearchResultsBuilder: received empty results ", results,
                    " (known size 0)");
            return ResultsSetSizeLevel.NONE;
        }

        if (rawResultsUpperSizeBound <= AbstractJournalImpl.getMaxSmallResultSetUpperSizeBound()) {
            explain.println("TsiDbSearchResultsBuilder: received a small results ", results,
                    " (upper size bound=", results.getUpperSizeBound(),
                    "), falling back to predicate filtering");
            return ResultsSetSizeLevel.UPPER_BOUND_SMALL;
        }

        if (!results.hasNext()) {
            explain.println("TsiDbSearchResultsBuilder: received results ", results,
                    " reporting no next result");
            return ResultsSetSizeLevel.NONE;
        }

        explain.println("TsiDbSearchResultsBuilder: received results ", results,
                " (upper size bound=", results.getUpperSizeBound(), ")");
        return ResultsSetSizeLevel.UPPER_BOUND_LARGE;
    }

    /**
     * Entry point. A null iterator is replaced by an empty one for the modified journal request.
     * NONE and UPPER_BOUND_SMALL results, and requests whose evaluator is null, come back as raw
     * results without translating the search. The covered date range is passed as a method
     * reference, so it is read from the iterator only when a lookup is built.
     */
    public static final <R extends EntryResult> TsiDbFilteredEntryResults<R> getFilteredResults(
            TsiDbEntriesRequest<R> req, EntryResultIterator<R> results) {
        if (results == null) {
            results = SimpleEntryResultIterator.createEmptyInstance(req.getModifiedJournalRequest());
        }

        switch (getBaseResultsStatus(results)) {
            case NONE:
            case UPPER_BOUND_SMALL:
                return TsiDbFilteredEntryResults.createForRawResults(req, results);

            default:
                break;
        }

        TsiDbSearchResultsBuilder<R> builder = createInstance(req, results::getCoveredDateRange);
        if (builder == null) {
            return TsiDbFilteredEntryResults.createForRawResults(req, results);
        }

        return builder.getResultsWithFilter(results);
    }

    /**
     * Returns null, and logs that, when the modified journal request has no evaluator; the
     * constructor relies on this check because it reads the evaluator's search expressions at
     * once.
     */
    private static final <R extends EntryResult> TsiDbSearchResultsBuilder<R> createInstance(
            TsiDbEntriesRequest<R> req, Supplier<DateRange> coveredDateRange) {
        Evaluator eval = req.getModifiedJournalRequest().evaluator();
        if (eval != null) {
            explain.println("TsiDbSearchResultsBuilder: processing evaluator ", eval);
        } else {
            explain.println("TsiDbSearchResultsBuilder: no search to process");
            return null;
        }

        return new TsiDbSearchResultsBuilder<>(req, coveredDateRange);
    }

    /**
     * Same as createInstance, including its null result for a request without an evaluator.
     */
    public static final TsiDbSearchResultsBuilder<?> createInstanceForTesting(
            TsiDbEntriesRequest<?> req, Supplier<DateRange> coveredDateRange) {
        return createInstance(req, coveredDateRange);
    }

    /**
     * Maps search entry type numbers to index entry types. -1 adds both the normal and the system
     * index type, while any other type with no index equivalent makes the whole mapping null so
     * the caller falls back. The LinkedHashSet drops duplicates and keeps insertion order before
     * simplifyTypes rewrites the set in place.
     */
    private static final Set<IndexEntryType> getQueryableEquivalentIndexEntryTypes(
            Set<Integer> requestedEntryTypes) {
        Set<IndexEntryType> indexTypes = new LinkedHashSet<>();
        IndexEntryTypeFactory_ indexTypeFactory = getIndexEntryTypes();
        for (int type : requestedEntryTypes) {
            if (type == -1) {
                indexTypes.add(indexTypeFactory.getNormalType());
                indexTypes.add(indexTypeFactory.getSystemType());
                continue;
            }

            IndexEntryType indexType = indexTypeFactory.getIndexEntryTypeForSearchType(type);
            if (indexType == null) {
                // One unmappable type invalidates the whole set, since a partial set would match
                // fewer entries than were requested.
                return null;
            }

            indexTypes.add(indexType);
        }

        indexTypeFactory.simplifyTypes(indexTypes);
        return indexTypes;
    }

    /**
     * Decides how an index-type test is handled. An empty type set is EMPTY. Exactly the normal
     * and system types, when the request asked for no hidden types, is NO_OP. A set containing any
     * of the listed common types is PREDICATE, and any other set is decided by TsiDbMetaRequest.
     */
    private static final QueryHandlingMode getIndexTypeFunctionQueryHandlingMode(
            Set<IndexEntryType> requestedIndexTypes, Set<IndexEntryType> searchIndexTypes) {
        if (searchIndexTypes.isEmpty()) {
            return QueryHandlingMode.EMPTY;
        }

        IndexEntryTypeFactory_ indexTypeFactory = getIndexEntryTypes();
        // The comparison is exact set equality, so {normal, system, article} is not a no-op and
        // falls to the next check, where it becomes PREDICATE.
        if (!indexTypeFactory.containsHiddenTypes(requestedIndexTypes)
                && (searchIndexTypes.equals(ImmutableSet.of(indexTypeFactory.getNormalType(),
                        indexTypeFactory.getSystemType())))) {
            return QueryHandlingMode.NO_OP;
        }

        /*
         * Any of these types is filtered by predicate; only the remaining
         * types are left to the meta request.
         */
        if (searchIndexTypes.contains(indexTypeFactory.getNormalType())
                || searchIndexTypes.contains(indexTypeFactory.getSystemType())
                || searchIndexTypes.contains(indexTypeFactory.getArticleType())
                || searchIndexTypes.contains(indexTypeFactory.getCommentType())
                || searchIndexTypes.contains(indexTypeFactory.getReceivedEmailType())
                || searchIndexTypes.contains(indexTypeFactory.getNamedType())) {
            return QueryHandlingMode.PREDICATE;
        }

        return TsiDbMetaRequest.getQueryHandlingModeForIndexEntryTypeFilter(searchIndexTypes);
    }

    /**
     * Joins two result suppliers lazily. get evaluates both inputs and applies the joiner on every
     * call without keeping the result; any caching happens in the leaf suppliers.
     */
    private static abstract class CombinedHitsSupplier implements Supplier<RawResultSet> {
        private final Supplier<RawResultSet> first;
        private final Supplier<RawResultSet> second;

        CombinedHitsSupplier(Supplier<RawResultSet> first, Supplier<RawResultSet> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public final String toString() {
            // Builds a readable expression such as (A ∪ B) from the inputs' own toString.
            return "(" + this.first + " " + this.getOperatorCharacter() + " " + this.second + ")";
        }

        @Override
        public final RawResultSet get() {
            // The method reference is applied with the first input as receiver and the second as
            // argument, for example first.getUnionWith(second).
            return this.getJoiner().apply(this.first.get(), this.second.get());
        }

        protected abstract String getOperatorCharacter();

        protected abstract BinaryOperator<RawResultSet> getJoiner();
    }

    private static final class UnionHitsSupplier extends CombinedHitsSupplier {
        private UnionHitsSupplier(Supplier<RawResultSet> first, Supplier<RawResultSet> second) {
            super(first, second);
        }

        @Override
        protected final String getOperatorCharacter() {
            return "\u222A";
        }

        @Override
        protected final BinaryOperator<RawResultSet> getJoiner() {
            return RawResultSet::getUnionWith;
        }
    }

    private static final class IntersectionHitsSupplier extends CombinedHitsSupplier {
        private IntersectionHitsSupplier(Supplier<RawResultSet> first,
                Supplier<RawResultSet> second) {
            super(first, second);
        }

        @Override
        protected final String getOperatorCharacter() {
            return "\u2229";
        }

        @Override
        protected final BinaryOperator<RawResultSet> getJoiner() {
            return RawResultSet::getIntersectionWith;
        }
    }

    /**
     * Printed as first − second; ResultsNode.getIntersectionWith always puts the non-negated set
     * first.
     */
    private static final class DifferenceHitsSupplier extends CombinedHitsSupplier {
        private DifferenceHitsSupplier(Supplier<RawResultSet> first, Supplier<RawResultSet> second) {
            super(first, second);
        }

        @Override
        protected final String getOperatorCharacter() {
            return "\u2212";
        }

        @Override
        protected final BinaryOperator<RawResultSet> getJoiner() {
            return RawResultSet::getDifferenceFrom;
        }
    }

    /**
     * A single project uses the single-id filter. Any other count, including zero, collects the
     * project ids into a set for the set-based filter.
     */
    private static final FqidPredicate getFqidProjectIdMatcher(Set<Project_> projects) {
        if (projects.size() == 1) {
            return EntryFilters.getEntryProjectFilter(projects.iterator().next().getId());
        }

        return EntryFilters.getEntryProjectFilter(
                projects.stream().mapToInt(Project_::getId).boxed().collect(Collectors.toSet()));
    }

    /**
     * Returns null when 0 or 30 is among the types, which sends the caller to an entry predicate.
     * Otherwise -3 is swapped for the fixed system type list, so {-3, 5} becomes {5, 1, 2, 3, 8,
     * 9, 10, 11, 12, 13, 14}. Reassigning the local leaves the caller's set unchanged.
     */
    private static final FqidPredicate getFqidRequestedTypesMatcher(Set<Integer> requestedTypes) {
        if (requestedTypes.contains(0) || requestedTypes.contains(30)) {
            return null;
        }

        // -3 stands for all system types
        if (requestedTypes.contains(-3)) {
            requestedTypes = ImmutableSet.copyOf(Sets.union(
                    Sets.difference(requestedTypes, ImmutableSet.of(-3)),
                    getSystemTypes()));
        }

        return TsiDbEntryFilters.getRequestedEntryTypesFilter(requestedTypes);
    }

    /**
     * The fixed type numbers used in place of -3; a new immutable set is built on each call.
     */
    private static final Set<Integer> getSystemTypes() {
        return ImmutableSet.of(1, 2, 3, 8, 9, 10, 11, 12, 13, 14);
    }

    /**
     * Joins the node's entry predicate with the item-level required predicate. Either may be null,
     * in which case the other is returned, and both null gives null. A single slow entry predicate
     * costs 7 and runs first, while an AND of two plain entry predicates costs 10 and runs after
     * the required predicate.
     */
    private static final AbstractEntryPredicate combineEntryPredicates(Node node,
            AbstractEntryPredicate itemLevelPredicate) {
        AbstractEntryPredicate entryPredicate = node.asEntryPredicate();

        if (entryPredicate == null) {
            return itemLevelPredicate;
        }

        // No item-level search? Use just the entry predicate
        if (itemLevelPredicate == null) {
            return entryPredicate;
        }

        // Run the node's predicate first unless its worst-case cost is above 7
        if (node.getWorstCaseCost() <= 7) {
            return entryPredicate.and(itemLevelPredicate);
        }

        return itemLevelPredicate.and(entryPredicate);
    }

    /**
     * True when at least one requested type number is one that entry filters drop unless asked for
     * explicitly; an empty set gives false.
     */
    private static final boolean hasAnyTypesDiscardedUnlessExplicitlyRequested(
            Set<Integer> requestedEntryTypes) {
        return requestedEntryTypes.stream()
                .anyMatch(entryType -> EntryFilters.isDiscardedTypeUnlessExplicitlyRequested(
                        entryType.intValue()));
    }

    /**
     * Declaration order matters: BinaryOperationNode.getFilterMode picks the child mode with the
     * higher ordinal, so reordering these changes which mode wins.
     */
    private static enum FilterMode {
        NONE,
        FQID,
        ENTRY
    }

    /**
     * Outcome of getBaseResultsStatus; only UPPER_BOUND_LARGE leads to building filters.
     */
    private static enum ResultsSetSizeLevel {
        NONE,
        UPPER_BOUND_SMALL,
        UPPER_BOUND_LARGE
    }

    /**
     * Base of the expression tree. Subclasses return their predicates without negation through the
     * Impl methods, and the public wrappers apply the negated flag, so onNot can negate any node
     * in place without rebuilding it.
     */
    private static abstract class Node {
        protected boolean negated = false;

        /**
         * Toggles rather than sets, so NOT NOT x leaves the node as it was.
         */
        public final void negate() {
            this.negated = !this.negated;
        }

        /**
         * Null means the value depends on the entry; only KnownValueNode and ResultsNode override
         * this.
         */
        public Boolean getKnownValue() {
            return null;
        }

        public abstract FilterMode getFilterMode();

        public abstract int getWorstCaseCost();

        protected abstract FqidPredicate asFqidPredicateImpl();

        /**
         * A null predicate stays null whatever the negation, so a node without an FQID form never
         * becomes a negated filter.
         */
        public final FqidPredicate asFqidPredicate() {
            FqidPredicate predicate = this.asFqidPredicateImpl();

            if (predicate == null) {
                return null;
            }

            if (this.negated) {
                return predicate.negate();
            }

            return predicate;
        }

        protected abstract AbstractEntryPredicate asEntryPredicateImpl();

        public final AbstractEntryPredicate asEntryPredicate() {
            AbstractEntryPredicate predicate = this.asEntryPredicateImpl();

            if (predicate == null) {
                return null;
            }

            if (this.negated) {
                return predicate.negate();
            }

            return predicate;
        }

        /**
         * Tries this node's shortcut, then the other node's with the operands swapped, and only
         * then builds a generic AndNode. The swap lets an FQID predicate node on the left still
         * merge with a result set on the right.
         */
        public final Node conjunctionWith(Node other) {
            Node combinedWith = this.getEfficientConjuntionWith(other);
            if (combinedWith != null) {
                return combinedWith;
            }

            combinedWith = other.getEfficientConjuntionWith(this);
            if (combinedWith != null) {
                return combinedWith;
            }

            return new AndNode(this, other);
        }

        /**
         * Same three-step fallback as conjunctionWith, ending in an OrNode.
         */
        public final Node disjunctionWith(Node other) {
            Node combinedWith = this.getEfficientDisjuntionWith(other);
            if (combinedWith != null) {
                return combinedWith;
            }

            combinedWith = other.getEfficientDisjuntionWith(this);
            if (combinedWith != null) {
                return combinedWith;
            }

            return new OrNode(this, other);
        }

        /**
         * Default: no shortcut, so nodes without an override merge only when their partner's
         * override accepts them.
         */
        protected Node getEfficientConjuntionWith(Node other) {
            return null;
        }

        protected Node getEfficientDisjuntionWith(Node other) {
            return null;
        }
    }

    /**
     * Post-order visitor that builds the Node tree. Each leaf function pushes one node; AND and OR
     * pop their two operands and push the combination, and NOT negates the top node. After the
     * traversal, the top of the stack is the node for the whole expression. The visitor also
     * records whether any visited function runs in an item context.
     */
    private final class Evaluator2SearchAdapter implements EntryEvalFunction.Visitor {
        private final Stack<Node> nodes = new Stack<>();
        /**
         * Set once any visited function or known value has an ITEM context; it then adds the
         * raw-results search filter as a required predicate.
         */
        private boolean hasItemLevelSearch = false;

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder("Evaluator2SearchAdapter: ");

            // Shows "-" for an empty stack, the node itself when there is one, and the whole stack
            // otherwise.
            switch (this.nodes.size()) {
                case 0:
                    ret.append("-");
                    break;
                case 1:
                    ret.append(this.nodes.peek());
                    break;
                default:
                    ret.append(this.nodes);
            }

            return ret.toString();
        }

        @Override
        public final boolean onAnd(AND and) {
            this.checkItemLevelSearch(and);

            // Post-order visits the left operand before the right, so the right operand is on top
            // and is popped first. get also replaces any operand whose value is already known with
            // a KnownValueNode, letting the combination fold it.
            Node right = this.get();
            Node left = this.get();

            this.push(left.conjunctionWith(right));

            return true;
        }

        @Override
        public final boolean onOr(OR or) {
            this.checkItemLevelSearch(or);

            Node right = this.get();
            Node left = this.get();

            this.push(left.disjunctionWith(right));

            return true;
        }

        @Override
        public final boolean onNot(NOT not) {
            this.checkItemLevelSearch(not);

            // Negates the operand in place without popping it, so no known-value simplification
            // happens until a parent operator pops it.
            this.last().negate();

            return true;
        }

        @Override
        public final boolean onProjectMatchingFunction(ProjectMatchingFunction matcher) {
            this.checkItemLevelSearch(matcher);

            // Project tests become a plain FQID predicate with no meta lookup, cost 1.
            FqidPredicate fqidProjectMatcher = getFqidProjectIdMatcher(matcher.projects());

            explain.println("Evaluator2SearchAdapter: ", matcher, " => ", fqidProjectMatcher);
            this.push(new FqidPredicateNode(fqidProjectMatcher, false));

            return true;
        }

        @Override
        public final boolean onLabelMatchingFunction(LabelMatchingFunction matcher) {
            this.checkItemLevelSearch(matcher);

            // Only a TsiDbLabelName can be looked up here; anything else yields a no-op node and
            // no label filter at this stage.
            TsiDbLabelName labelName = castIfAssignmentCompatible(matcher.getLabelName(),
                    TsiDbLabelName.class);

            if (labelName == null) {
                explain.println("Evaluator2SearchAdapter: ", matcher, " => no-op");
                this.push(new NoOpNode());
            } else {
                // The labeled request is only created here; it runs when the node's value or
                // predicate is first asked for.
                Supplier<RawResultSet> resultsSupplier = getHitsSupplierForLabelName(labelName);
                explain.println("Evaluator2SearchAdapter: ", matcher, " => ", resultsSupplier);
                this.push(new ResultsNode(resultsSupplier));
            }

            return true;
        }

        @Override
        public final boolean onTypeMatchingFunction(EntryTypeMatchingFunction function) {
            this.checkItemLevelSearch(function);

            Set<Integer> requestedTypes = function.getTypes();

            Set<IndexEntryType> originalRequestedIndexEntryTypes = modifiedJreq()
                    .getRequestedIndexEntryTypes();

            // When the function matches all types and a requested type is one that filters drop
            // unless asked for, the test is treated as always true.
            if (function.matchingAllTypes() && hasAnyTypesDiscardedUnlessExplicitlyRequested(
                    requestedTypes)) {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => always true (matching all types)");
                this.push(new KnownValueNode(true));
                return true;
            }

            // Check to see if we can convert t() to index entry types
            Set<IndexEntryType> equivalentIndexTypes = getQueryableEquivalentIndexEntryTypes(
                    requestedTypes);
            // A null mapping skips this block and goes to the FQID path below.
            if (equivalentIndexTypes != null) {
                switch (getIndexTypeFunctionQueryHandlingMode(originalRequestedIndexEntryTypes,
                        equivalentIndexTypes)) {
                    case NO_OP:
                        explain.println("Evaluator2SearchAdapter: ", function,
                                " => effectively matches all types");
                        this.push(new KnownValueNode(true));
                        return true;

                    // EMPTY only logs and breaks, falling through to the FQID path below, as do
                    // modes not listed here.
                    case EMPTY:
                        logWarning(explain,
                                new IllegalArgumentException(
                                        "Empty index types set from t() function?"),
                                "This is not expected to happen when converting a t() predicate to a set of index entry types; "
                                        + "falling back to predicate filtering");
                        break;

                    case EXECUTABLE:
                        // This runs the meta lookup now, not lazily. A null supplier means no
                        // lookup could be built or it gave null results, and the type test is then
                        // checked per entry.
                        Supplier<RawResultSet> resultsSupplier = getHitsSupplierForIndexEntryTypes(
                                equivalentIndexTypes);
                        if (resultsSupplier == null) {
                            explain.println("Evaluator2SearchAdapter: ", function,
                                    " => entry predicate filter");
                            this.push(new EntryPredicateNode(function.asPredicate(), false));
                        } else {
                            explain.println("Evaluator2SearchAdapter: ", function, " => ",
                                    resultsSupplier);
                            this.push(new ResultsNode(resultsSupplier));
                        }

                        return true;
                }
            }

            // Not meta IDs; try and build a predicate
            FqidPredicate fqidTypesMatcher = getFqidRequestedTypesMatcher(requestedTypes);
            if (fqidTypesMatcher == null) {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => entry predicate filter");
                this.push(new EntryPredicateNode(function.asPredicate(), false));
            } else {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => FQID predicate filter");
                this.push(new FqidPredicateNode(fqidTypesMatcher, true));
            }

            return true;
        }

        @Override
        public final boolean onStatusMatchingFunction(StatusMatchingFunction function) {
            this.checkItemLevelSearch(function);

            Set<Status> requestedStatuses = function.getStates();
            // An empty status set yields a no-op node instead of a predicate.
            if (requestedStatuses.isEmpty()) {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => no-op (no statuses?)");
                this.push(new NoOpNode());
            } else {
                FqidPredicate fqidStatusesMatcher = getFqidRequestedStatusesMatcher(
                        requestedStatuses);
                explain.println("Evaluator2SearchAdapter: ", function, " => ", fqidStatusesMatcher);
                this.push(new FqidPredicateNode(fqidStatusesMatcher, true));
            }

            return true;
        }

        @Override
        public final boolean onAuthorMatchingFunction(AuthorMatchingFunction function) {
            this.checkItemLevelSearch(function);

            // Authors are resolved against the journal's atoms. When none are valid, no entry can
            // match, so the node is known false.
            Set<TsiDbUser> authors = function.getAuthors(journalInfo().atoms());
            if (authors.isEmpty()) {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => known value FALSE (no valid authors?)");
                this.push(new KnownValueNode(false));
            } else {
                // The meta lookup runs now; if it gives no results, an FQID author filter with
                // meta-lookup cost 3 is used instead.
                Supplier<RawResultSet> resultsSupplier = getHitsSupplierForAuthor(authors);
                if (resultsSupplier == null) {
                    FqidPredicate fqidAuthorsMatcher = getRequestedAuthorsMatcher(authors);
                    explain.println("Evaluator2SearchAdapter: ", function, " => ",
                            fqidAuthorsMatcher);
                    this.push(new FqidPredicateNode(fqidAuthorsMatcher, true));
                } else {

                    explain.println("Evaluator2SearchAdapter: ", function, " => ",
                            resultsSupplier);
                    this.push(new ResultsNode(resultsSupplier));
                }
            }

            return true;
        }

        @Override
        public final boolean onUpdateAuthorMatchingFunction(UpdateAuthorMatchingFunction function) {
            this.checkItemLevelSearch(function);

            // Empty resolved authors make the test false; otherwise update authors are only
            // checked per entry, at plain cost 5.
            if (function.getAuthors(journalInfo().atoms()).isEmpty()) {
                explain.println("Evaluator2SearchAdapter: ", function,
                        " => known value FALSE (no valid authors?)");
                this.push(new KnownValueNode(false));
            } else {
                explain.println("Evaluator2SearchAdapter: ", function, " => entry predicate filter");
                this.push(new EntryPredicateNode(function.asPredicate(), false));
            }

            return true;
        }

        @Override
        public final boolean onContentMatchingFunction(ContentMatchingFunction function) {
            this.checkItemLevelSearch(function);

            // Without a full-text hits supplier, a slow entry predicate remains. With hits, the
            // entry predicate requires both membership in the hits and the original test. The node
            // is in ENTRY mode, so set algebra never merges it with other result sets.
            Supplier<RawResultSet> ftHitsSupplier = getHitsSupplierForWords(function);
            if (ftHitsSupplier == null) {
                explain.println("Evaluator2SearchAdapter: ", function, " => entry predicate filter");
                this.push(new EntryPredicateNode(function.asPredicate(), true));
            } else {
                // Keep the raw predicate on top of the full-text hits to discard false positives
                explain.println("Evaluator2SearchAdapter: ", function, " => ", ftHitsSupplier,
                        " (with predicate to discard false positives)");
                // Calling asEntryPredicate on this temporary node runs the full-text request
                // immediately.
                ResultsNode resultsNode = new ResultsNode(ftHitsSupplier);
                this.push(new EntryPredicateNode(AbstractEntryPredicate
                        .and(resultsNode.asEntryPredicate(), function.asPredicate()), true));
            }

            return true;
        }

        @Override
        public final boolean onItemIdMatchingFunction(ItemIdMatchingFunction function) {
            this.checkItemLevelSearch(function);

            explain.println("Evaluator2SearchAdapter: ", function, " => entry predicate filter");
            // Item id tests add no filter at this level; the node is a no-op.
            this.push(new NoOpNode());

            return true;
        }

        /**
         * Unlike the other handlers, this one does not check the context, so an expansion function
         * never sets hasItemLevelSearch.
         */
        @Override
        public final boolean onExpansionFunction(ExpansionFunction function) {
            explain.println("Evaluator2SearchAdapter: ", function, " => entry predicate filter");
            this.push(new EntryPredicateNode(function.asPredicate(), false));

            return true;
        }

        @Override
        public final boolean onItemNumberFunction(ItemNumberMatchingFunction function) {
            this.checkItemLevelSearch(function);

            explain.println("Evaluator2SearchAdapter: ", function, " => entry predicate filter");
            this.push(new NoOpNode());

            return true;
        }

        @Override
        public final boolean onIndexTypeMatchingFunction(IndexTypeMatchingFunction function) {
            this.checkItemLevelSearch(function);

            Set<IndexEntryType> requestedTypes = function.getRequestedTypes();

            // NO_OP becomes known true and EMPTY known false. EXECUTABLE runs a meta lookup now
            // and falls back to the entry predicate if that gives nothing. Any other mode, such as
            // PREDICATE, uses the entry predicate directly.
            switch (getIndexTypeFunctionQueryHandlingMode(
                    modifiedJreq().getRequestedIndexEntryTypes(), requestedTypes)) {
                case NO_OP:
                    explain.println("Evaluator2SearchAdapter: ", function,
                            " => always true (no effective filter, matches all types)");
                    this.push(new KnownValueNode(true));
                    break;

                case EMPTY:
                    explain.println("Evaluator2SearchAdapter: ", function,
                            " => always false (no requested types)");
                    this.push(new KnownValueNode(false));
                    break;

                case EXECUTABLE:
                    Supplier<RawResultSet> resultsSupplier = getHitsSupplierForIndexEntryTypes(
                            requestedTypes);
                    if (resultsSupplier == null) {
                        explain.println("Evaluator2SearchAdapter: ", function,
                                " => entry predicate filter");
                        this.push(new EntryPredicateNode(function.asPredicate(), false));
                    } else {
                        explain.println("Evaluator2SearchAdapter: ", function, " => ",
                                resultsSupplier);
                        this.push(new ResultsNode(resultsSupplier));
                    }

                    break;

                default:
                    explain.println("Evaluator2SearchAdapter: ", function,
                            " => entry predicate filter");
                    this.push(new EntryPredicateNode(function.asPredicate(), false));
                    break;
            }

            return true;
        }

        @Override
        public final boolean onSearchFilterMatchingFunction(SearchFilterMatchingFunction function) {
            this.checkItemLevelSearch(function);

            AbstractEntryPredicate entryPredicate = function.asPredicate();

            explain.println("Evaluator2SearchAdapter: ", entryPredicate, " => entry predicate filter");
            // Search filters are always checked per entry and marked slow, cost 7.
            this.push(new EntryPredicateNode(entryPredicate, true));

            return true;
        }

        @Override
        public final boolean onKnownValue(boolean knownValue, EntryEvalContext evalContext) {
            this.checkItemLevelSearch(evalContext);

            explain.println("Evaluator2SearchAdapter: encountered always ", knownValue);
            // A constant from the evaluator becomes a KnownValueNode so AND and OR can fold it.
            this.push(new KnownValueNode(knownValue));

            return true;
        }

        private final void checkItemLevelSearch(EntryEvalFunction function) {
            this.checkItemLevelSearch(function.getContext());
        }

        /**
         * Sticky: once true it is never reset, so one item-context function anywhere in the tree
         * is enough.
         */
        private final void checkItemLevelSearch(EntryEvalContext evalContext) {
            if (evalContext.getType() == EntryEvalContext.Type.ITEM && !this.hasItemLevelSearch) {
                this.hasItemLevelSearch = true;
            }
        }

        private final void push(Node node) {
            this.nodes.push(node);
        }

        private final Node last() {
            return this.nodes.peek();
        }

        /**
         * Pops the next operand and, if its value is already known, swaps it for a KnownValueNode.
         * A label result node whose set is empty becomes known false, so an AND with it then folds
         * to false. Checking the value of a ResultsNode runs its lookup.
         */
        private final Node get() {
            Node node = this.nodes.pop();

            if (node instanceof KnownValueNode) {
                // Nothing to simplify, this node is already simplest form
                return node;
            }

            Boolean knownValue = node.getKnownValue();
            if (knownValue == null) {
                // Nothing to simplify
                return node;
            }

            explain.println("Evaluator2SearchAdapter: simplified ", node, " to ", knownValue);
            return new KnownValueNode(knownValue);
        }

        public final TsiDbFilteredEntryResults<R> getResultsWithFilter(EntryResultIterator<R> results) {
            // Reads the top node without popping; adapter() has already run the traversal, so this
            // node stands for the whole expression.
            Node node = this.last();
            Boolean knownValue = node.getKnownValue();

            AbstractEntryPredicate requiredPredicate = getRequiredPredicate();

            // Unknown value: filter by the node's FQID predicate and by its entry predicate joined
            // with any required predicate.
            if (knownValue == null) {
                FqidPredicate fqidPredicate = node.asFqidPredicate();
                AbstractEntryPredicate entryPredicate = combineEntryPredicates(node,
                        requiredPredicate);

                explain.println("Evaluator2SearchAdapter: results filtered by FQID: ", fqidPredicate,
                        "; by entry: ", entryPredicate,
                        "; (required predicate: ", Objects.toString(requiredPredicate, "none"), ")");
                return new TsiDbFilteredEntryResults<>(TsiDbSearchResultsBuilder.this.req, results,
                        fqidPredicate, entryPredicate);
            }

            // Known true: no FQID filter and only the required predicate, which may be null.
            if (knownValue.booleanValue()) {
                explain.println(
                        "Evaluator2SearchAdapter: simplified search expression to always TRUE - returning unfiltered results (required predicate: ",
                        Objects.toString(requiredPredicate, "none"), ")");
                return new TsiDbFilteredEntryResults<>(TsiDbSearchResultsBuilder.this.req, results,
                        null, requiredPredicate);
            }

            explain.println(
                    "Evaluator2SearchAdapter: simplified search expression to always FALSE - returning empty results");
            // Known false: an empty copy of the results is wrapped, so no entries come back
            // whatever the required predicate.
            return new TsiDbFilteredEntryResults<>(TsiDbSearchResultsBuilder.this.req,
                    results.emptyCopy(), null, requiredPredicate);
        }

        private final AbstractEntryPredicate getRequiredPredicate() {
            // If there is an item-level search, always do the predicate filter
            if (this.hasItemLevelSearch) {
                return TsiDbSearchResultsBuilder.this.getRawResultsSearchFilter();
            }

            return null;
        }
    }

    private final TsiDbEntriesRequest<R> req;

    /**
     * Read on each lookup that needs it; getFilteredResults binds it to the raw iterator's covered
     * date range.
     */
    private final Supplier<DateRange> coveredDateRange;

    /**
     * True when the evaluator's search expressions contain a negation; it turns off the full-text
     * lookup in getHitsSupplierForWords.
     */
    private final boolean hasNot;

    /**
     * Built on first use by adapter(); null until then.
     */
    private Evaluator2SearchAdapter adapter;

    private TsiDbSearchResultsBuilder(TsiDbEntriesRequest<R> req,
            Supplier<DateRange> coveredDateRange) {
        this.req = req;
        this.coveredDateRange = coveredDateRange;
        // Requires a non-null evaluator on the modified journal request, which createInstance
        // checks before calling.
        this.hasNot = this.eval().getSearchExpressions().hasNot;
    }

    @Override
    public final String toString() {
        return "TsiDbSearchResultsBuilder wrapping " + this.req.toString();
    }

    /**
     * Forces the traversal, and with it any eager lookups, if it has not run yet.
     */
    public final String toDebugString() {
        return this + " - " + this.adapter().toString();
    }

    /**
     * Runs the post-order traversal once and keeps the adapter, so the lookups it triggers are not
     * repeated on later calls.
     */
    private final Evaluator2SearchAdapter adapter() {
        if (this.adapter == null) {
            this.adapter = this.new Evaluator2SearchAdapter();
            Evaluator eval = this.eval();
            eval.getFunctionTree().visitPostOrder(this.adapter);

            explain.println("eval: ", eval.printInorder(), " => ", this.adapter);
        }

        return this.adapter;
    }

    private final Evaluator eval() {
        return this.modifiedJreq().evaluator();
    }

    private final JournalRequest_ modifiedJreq() {
        return this.req.getModifiedJournalRequest();
    }

    private final TsiDbJournalInfo journalInfo() {
        return this.req.getJournalInfo();
    }

    private final AbstractEntryPredicate getRawResultsSearchFilter() {
        return this.req.getRawResultsSearchFilter();
    }

    private final TsiDbFilteredEntryResults<R> getResultsWithFilter(EntryResultIterator<R> results) {
        return this.adapter().getResultsWithFilter(results);
    }

    /**
     * Builds a meta request restricted to the given index types and the covered date range, and
     * runs it at once. A request that cannot be created, or null results, gives null so the caller
     * falls back to a predicate; otherwise the supplier is seeded with the fetched results.
     */
    private final Supplier<RawResultSet> getHitsSupplierForIndexEntryTypes(
            Set<IndexEntryType> indexTypes) {
        TsiDbMetaRequest req = TsiDbMetaRequest.createInstanceForSearchLookup(this.journalInfo(),
                this.modifiedJreq(), indexTypes, null, null, this.coveredDateRange.get());
        if (req == null) {
            return null;
        }

        RawResultSet results = req.getSearchResults();
        if (results == null) {
            return null;
        }

        return new TsiDbEntriesRequestSearchResultsSupplier(req, results);
    }

    /**
     * Same as for index types, but restricted to the given authors.
     */
    private final Supplier<RawResultSet> getHitsSupplierForAuthor(Set<TsiDbUser> authors) {
        TsiDbMetaRequest req = TsiDbMetaRequest.createInstanceForSearchLookup(this.journalInfo(),
                this.modifiedJreq(), null, null, authors, this.coveredDateRange.get());
        if (req == null) {
            return null;
        }

        RawResultSet results = req.getSearchResults();
        if (results == null) {
            return null;
        }

        return new TsiDbEntriesRequestSearchResultsSupplier(req, results);
    }

    /**
     * Unlike the meta lookups, this one is lazy and never returns null; the labeled request runs
     * on the supplier's first get.
     */
    private final Supplier<RawResultSet> getHitsSupplierForLabelName(TsiDbLabelName labelName) {
        TsiDbLabeledRequest req = TsiDbLabeledRequest.createInstanceForSearchLookup(
                this.journalInfo(), this.modifiedJreq(), labelName, this.coveredDateRange.get());

        return new TsiDbEntriesRequestSearchResultsSupplier(req);
    }

    /**
     * Returns null, meaning the content test is checked per entry, in three cases: the expression
     * contains a negation, the request is itself a native full-text request, or no full-text
     * request could be created. The full-text request is lazy and runs on the first get.
     */
    private final Supplier<RawResultSet> getHitsSupplierForWords(ContentMatchingFunction function) {
        // If there is any negation in the search expression, skip the full-text lookup
        if (this.hasNot) {
            return null;
        }

        // Don't try this for the native fulltext request
        if (this.req instanceof TsiDbNativeFulltextRequest) {
            return null;
        }

        JournalRequest_ originalJreq = this.modifiedJreq();

        /*
         * If we can include all projects, make sure the full-text request
         * doesn't have any project restrictions.
         */
        if (this.req.canIncludeResultsFromAllProjects() && !originalJreq.includesAllProjects()) {
            // The projects are cleared on the value returned by copy(), not on the request reached
            // through modifiedJreq().
            originalJreq = (JournalRequest_) originalJreq.copy();
            originalJreq.setProjects(null);
        }

        TsiDbNativeFulltextRequest ftRequest = TsiDbNativeFulltextRequest.createInstanceForSearchLookup(
                this.journalInfo(), originalJreq, function.getSearchExpressionList(),
                this.coveredDateRange.get());
        if (ftRequest == null) {
            return null;
        }

        return new TsiDbEntriesRequestSearchResultsSupplier(ftRequest);
    }

    private final FqidPredicate getRequestedAuthorsMatcher(Set<TsiDbUser> authors) {
        // FQID filter for the resolved authors, used when the author meta lookup gives no results.
        return EntryFilters.getRequestedAuthorsFilter(this.journalInfo(), this.modifiedJreq(), authors);
    }

    private final FqidPredicate getFqidRequestedStatusesMatcher(Set<Status> requestedStatuses) {
        // FQID filter for the requested statuses; onStatusMatchingFunction calls it only with a
        // non-empty set.
        return EntryFilters.getRequestedStatusesFilter(this.journalInfo(), this.modifiedJreq(),
                requestedStatuses);
    }
}
