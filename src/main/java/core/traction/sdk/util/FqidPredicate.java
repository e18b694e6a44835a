/*
 * Tests long fqids with predicates that compose into AND, OR and NOT trees, flattening nested
 * nodes of the same kind and printing the tree as a readable expression in toString. Plain
 * LongPredicates are wrapped when combined, metadata predicates are bridged through a provider
 * lookup, and any tree can be turned into a predicate over TractionIds, AbstractEntries or Entries
 * that tests their fqid. Null operands are treated as absent rather than as true or false.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.BasicEntryMetadataProvider;
import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

/**
 * and, or and negate override the LongPredicate defaults with FqidPredicate results, so
 * combinations keep flattening and stay printable.
 */
public abstract class FqidPredicate implements LongPredicate {

	/**
	 * Lets any plain LongPredicate join a tree; its toString is the wrapped predicate's toString.
	 */
	private static final class DelegatingFqidPredicate extends FqidPredicate {

		private final LongPredicate predicate;

		private DelegatingFqidPredicate(final LongPredicate predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return predicate.toString();
		}

		@Override
		public final boolean test(final long fqid) {
			return predicate.test(fqid);
		}
	}

	private static abstract class CombinedFqidPredicate extends FqidPredicate {

		/**
		 * Drops null arguments and lets the expander splice same-kind nodes inline, e.g.
		 * and(and(a, b), c) yields children [a, b, c] instead of [and(a, b), c].
		 */
		protected final static ImmutableList<FqidPredicate> getExpandedChildren(
				final BiConsumer<ImmutableList.Builder<FqidPredicate>, FqidPredicate> expander,
				final FqidPredicate... predicates) {
			final ImmutableList.Builder<FqidPredicate> expandedChildrenBuilder = ImmutableList.builder();
			Arrays.stream(predicates).filter(Objects::nonNull)
					.forEach(predicate -> expander.accept(expandedChildrenBuilder, predicate));
			return expandedChildrenBuilder.build();
		}

		private final String operator;

		protected final ImmutableList<FqidPredicate> children;

		CombinedFqidPredicate(final ImmutableList<FqidPredicate> children, final String operator) {
			this.children = children;
			this.operator = operator;
		}

		@Override
		public final String toString() {
			// Each child is parenthesised, so children [a, b] under AND print as "(a) AND (b)".
			return StringUtil.join(Iterables.transform(children, (child) -> "(" + child + ")"), " " + operator + " ");
		}
	}

	private static final class AndFqidPredicate extends CombinedFqidPredicate {

		private static final AndFqidPredicate apply(final FqidPredicate... predicates) {
			final ImmutableList<FqidPredicate> expandedChildren = getExpandedChildren(AndFqidPredicate::addChildren,
					predicates);
			// An empty result, from no arguments or only nulls, becomes null instead of a
			// predicate that is vacuously true.
			if (expandedChildren.isEmpty()) {
				return null;
			} else {
				return new AndFqidPredicate(expandedChildren);
			}
		}

		private static final void addChildren(final ImmutableList.Builder<FqidPredicate> expandedChildrenBuilder,
				final FqidPredicate predicate) {
			// Only AND nodes are spliced; an OR child stays a single child.
			if (predicate instanceof AndFqidPredicate) {
				((AndFqidPredicate) predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private AndFqidPredicate(final ImmutableList<FqidPredicate> children) {
			super(children, "AND");
		}

		@Override
		public final boolean test(final long value) {
			// Children run in list order, and the loop stops at the first false one.
			for (final FqidPredicate predicate : children) {
				if (!predicate.test(value)) {
					return false;
				}
			}
			return true;
		}

		private final void addChildren(final ImmutableList.Builder<FqidPredicate> expandedChildrenBuilder) {
			for (final FqidPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}
	}

	private static final class OrFqidPredicate extends CombinedFqidPredicate {

		private static final OrFqidPredicate apply(final FqidPredicate... predicates) {
			final ImmutableList<FqidPredicate> expandedChildren = getExpandedChildren(OrFqidPredicate::addChildren,
					predicates);
			// As with AND, no usable arguments yield null.
			if (expandedChildren.isEmpty()) {
				return null;
			} else {
				return new OrFqidPredicate(expandedChildren);
			}
		}

		private static final void addChildren(final ImmutableList.Builder<FqidPredicate> expandedChildrenBuilder,
				final FqidPredicate predicate) {
			if (predicate instanceof OrFqidPredicate) {
				((OrFqidPredicate) predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private OrFqidPredicate(final ImmutableList<FqidPredicate> children) {
			super(children, "OR");
		}

		@Override
		public final boolean test(final long value) {
			for (final FqidPredicate predicate : children) {
				// Stops at the first child that accepts the value.
				if (predicate.test(value)) {
					return true;
				}
			}
			return false;
		}

		private final void addChildren(final ImmutableList.Builder<FqidPredicate> expandedChildrenBuilder) {
			for (final FqidPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}
	}

	private static final class NotFqidPredicate extends FqidPredicate {

		public static final FqidPredicate apply(final FqidPredicate predicate) {
			// Double negation cancels: negate() on a NOT node returns its inner predicate, so
			// p.negate().negate() is p itself.
			if (predicate instanceof NotFqidPredicate) {
				return ((NotFqidPredicate) predicate).predicate;
			} else {
				return new NotFqidPredicate(predicate);
			}
		}

		private final FqidPredicate predicate;

		private NotFqidPredicate(final FqidPredicate predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return "NOT " + predicate;
		}

		@Override
		public final boolean test(final long fqid) {
			return !predicate.test(fqid);
		}
	}

	private static final class BasicEntryMetadataFqidPredicate extends FqidPredicate {

		private final BasicEntryMetadataPredicate predicate;
		private final BasicEntryMetadataProvider metadataProvider;

		public BasicEntryMetadataFqidPredicate(final BasicEntryMetadataPredicate predicate,
				final BasicEntryMetadataProvider metadataProvider) {
			this.predicate = predicate;
			this.metadataProvider = metadataProvider;
		}

		@Override
		public final String toString() {
			return predicate.toString();
		}

		@Override
		public final boolean test(final long fqid) {
			// Each test looks up the metadata for the fqid through the provider and applies the
			// metadata predicate to it.
			return predicate.test(metadataProvider.get(fqid));
		}
	}

	/**
	 * Either operand may be null, and then the other is returned unchanged, so and(null, null) is
	 * null; with both present the result is an AND node.
	 */
	public static final FqidPredicate and(final FqidPredicate p1, final FqidPredicate p2) {
		if (p1 == null) {
			return p2;
		}
		if (p2 == null) {
			return p1;
		}
		return p1.and(p2);
	}

	public static final FqidPredicate or(final FqidPredicate p1, final FqidPredicate p2) {
		if (p1 == null) {
			return p2;
		}
		if (p2 == null) {
			return p1;
		}
		return p1.or(p2);
	}

	private static final FqidPredicate getFqidPredicate(final LongPredicate predicate) {
		if (predicate instanceof FqidPredicate) {
			return (FqidPredicate) predicate;
		} else {
			return new DelegatingFqidPredicate(predicate);
		}
	}

	public static final FqidPredicate forBasicEntryMetadataPredicate(final BasicEntryMetadataPredicate predicate,
			final BasicEntryMetadataProvider provider) {
		return new BasicEntryMetadataFqidPredicate(predicate, provider);
	}

	/**
	 * Can return null when no non-null predicate is given, so callers must handle that case.
	 */
	public static final FqidPredicate and(final FqidPredicate... predicates) {
		return AndFqidPredicate.apply(predicates);
	}

	@Override
	public final FqidPredicate and(final LongPredicate other) {
		// A null other returns this unchanged; a plain predicate is wrapped before combining, e.g.
		// p.and(q).and(r) flattens to one AND node with three children.
		if (other == null) {
			return this;
		} else {
			return AndFqidPredicate.apply(this, getFqidPredicate(other));
		}
	}

	@Override
	public final FqidPredicate or(final LongPredicate other) {
		if (other == null) {
			return this;
		} else {
			return OrFqidPredicate.apply(this, getFqidPredicate(other));
		}
	}

	@Override
	public final FqidPredicate negate() {
		return NotFqidPredicate.apply(this);
	}

	/**
	 * The adapter refers to this tree, not to a copy, and its toString prints the same expression.
	 */
	public final Predicate<TractionId> toTractionIdPredicate() {
		return new Predicate<TractionId>() {
			@Override
			public final String toString() {
				return FqidPredicate.this.toString();
			}

			@Override
			public final boolean test(final TractionId id) {
				if (FqidPredicate.this.test(id.getFqid()))
					return true;
				else
					return false;
			}
		};

	}

	public final AbstractEntryPredicate toAbstractEntryPredicate() {
		return new AbstractEntryPredicate() {
			@Override
			public final String toString() {
				return FqidPredicate.this.toString();
			}

			@Override
			public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
				// The fqid comes from the entry's TractionId, the same key that
				// toTractionIdPredicate tests.
				if (FqidPredicate.this.test(entry.getTractionId().getFqid()))
					return true;
				else
					return false;
			}
		};
	}

	public final Predicate<Entry> toEntryFilter() {
		return new Predicate<Entry>() {
			@Override
			public final String toString() {
				return FqidPredicate.this.toString();
			}

			@Override
			public final boolean test(final Entry entry) {
				if (FqidPredicate.this.test(entry.getTractionId().getFqid()))
					return true;
				else
					return false;
			}
		};
	}
}
