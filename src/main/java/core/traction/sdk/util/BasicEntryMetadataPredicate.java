/*
 * Provides a Predicate over BasicEntryMetadata whose and, or and negate return composable
 * predicates of the same type. The result stays flat: chained ANDs give one AND node holding all
 * operands, ORs work the same way, and a double negation returns the inner predicate. Plain
 * predicates are first wrapped in a delegating adapter so they can join these trees, and toString
 * renders the tree as a readable expression.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.BasicEntryMetadata;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public abstract class BasicEntryMetadataPredicate implements Predicate<BasicEntryMetadata> {
	/**
	 * Adapts a plain Predicate to this type by forwarding test and toString.
	 */
	private static final class DelegatingBasicEntryMetadataPredicate extends BasicEntryMetadataPredicate {
		private final Predicate<? super BasicEntryMetadata> predicate;

		private DelegatingBasicEntryMetadataPredicate(final Predicate<? super BasicEntryMetadata> predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return predicate.toString();
		}

		@Override
		public final boolean test(final BasicEntryMetadata metadata) {
			return predicate.test(metadata);
		}
	}

	private abstract static class CombinedBasicEntryMetadataPredicate extends BasicEntryMetadataPredicate {
		protected final ImmutableList<BasicEntryMetadataPredicate> children;
		private final String operator;

		/**
		 * Drops null operands and hands each remaining one to the expander, which either inlines
		 * the children of a node of the same kind or adds the operand as is.
		 */
		protected static final ImmutableList<BasicEntryMetadataPredicate> getExpandedChildren(
				BiConsumer<ImmutableList.Builder<BasicEntryMetadataPredicate>, BasicEntryMetadataPredicate> expander,
				final BasicEntryMetadataPredicate... predicates) {

			final ImmutableList.Builder<BasicEntryMetadataPredicate> expandedChildrenBuilder = ImmutableList.builder();
			Arrays.asList(predicates).stream().filter(Objects::nonNull).forEach(
					predicate -> expander.accept(expandedChildrenBuilder, predicate));
			return expandedChildrenBuilder.build();
		}

		CombinedBasicEntryMetadataPredicate(final ImmutableList<BasicEntryMetadataPredicate> children,
				final String operator) {
			this.children = children;
			this.operator = operator;
		}

		@Override
		public final String toString() {
			// Wraps each child in parentheses and joins them with the operator. For example,
			// a.and(b).and(c) gives "(a) AND (b) AND (c)", because flattening leaves three
			// children.
			return StringUtil.join(Iterables.transform(children, child -> "(" + child + ")"), " " + operator + " ");
		}
	}

	private static final class AndBasicEntryMetadataPredicate extends CombinedBasicEntryMetadataPredicate {
		/**
		 * Returns null when no non-null operand remains; and() always passes this plus a non-null
		 * operand, so it never meets that case.
		 */
		private static final AndBasicEntryMetadataPredicate apply(final BasicEntryMetadataPredicate... predicates) {
			final ImmutableList<BasicEntryMetadataPredicate> expandedChildren = getExpandedChildren(
					AndBasicEntryMetadataPredicate::addChildren, predicates);
			if (expandedChildren.isEmpty()) {
				// "predicates" was empty or contained only nulls. Skip it.
				return null;
			}
			return new AndBasicEntryMetadataPredicate(expandedChildren);
		}

		private static final void addChildren(
				final ImmutableList.Builder<BasicEntryMetadataPredicate> expandedChildrenBuilder,
				final BasicEntryMetadataPredicate predicate) {
			// Inlining a nested AND keeps the tree one level deep, so evaluation walks a single
			// list; an OR child is kept as one operand.
			if (predicate instanceof AndBasicEntryMetadataPredicate) {
				((AndBasicEntryMetadataPredicate) predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private AndBasicEntryMetadataPredicate(final ImmutableList<BasicEntryMetadataPredicate> children) {
			super(children, "AND");
		}

		@Override
		public final boolean test(final BasicEntryMetadata metadata) {
			// Tests the children in order and stops at the first one that is false.
			for (final BasicEntryMetadataPredicate predicate : children) {
				if (!predicate.test(metadata)) {
					return false;
				}
			}
			return true;
		}

		private final void addChildren(
				final ImmutableList.Builder<BasicEntryMetadataPredicate> expandedChildrenBuilder) {
			for (final BasicEntryMetadataPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}
	}

	private static final class OrBasicEntryMetadataPredicate extends CombinedBasicEntryMetadataPredicate {
		private static final OrBasicEntryMetadataPredicate apply(final BasicEntryMetadataPredicate... predicates) {
			final ImmutableList<BasicEntryMetadataPredicate> expandedChildren = getExpandedChildren(
					OrBasicEntryMetadataPredicate::addChildren, predicates);
			if (expandedChildren.isEmpty()) {
				return null;
			}

			return new OrBasicEntryMetadataPredicate(expandedChildren);
		}

		private static final void addChildren(
				final ImmutableList.Builder<BasicEntryMetadataPredicate> expandedChildrenBuilder,
				final BasicEntryMetadataPredicate predicate) {
			// Same flattening as for AND, but only nested OR nodes are inlined.
			if (predicate instanceof OrBasicEntryMetadataPredicate) {
				((OrBasicEntryMetadataPredicate) predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private OrBasicEntryMetadataPredicate(final ImmutableList<BasicEntryMetadataPredicate> children) {
			super(children, "OR");
		}

		@Override
		public final boolean test(final BasicEntryMetadata metadata) {
			for (final BasicEntryMetadataPredicate predicate : children) {
				// Stops at the first child that accepts the metadata.
				if (predicate.test(metadata)) {
					return true;
				}
			}
			return false;
		}

		private final void addChildren(
				final ImmutableList.Builder<BasicEntryMetadataPredicate> expandedChildrenBuilder) {
			for (final BasicEntryMetadataPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}
	}

	private static final class NotBasicEntryMetadataPredicate extends BasicEntryMetadataPredicate {
		private final BasicEntryMetadataPredicate predicate;

		/**
		 * Negating a NOT returns its inner predicate, so p.negate().negate() is p itself. Other
		 * nodes, including AND and OR, are wrapped without pushing the negation inward.
		 */
		public static final BasicEntryMetadataPredicate apply(final BasicEntryMetadataPredicate predicate) {
			if (predicate instanceof NotBasicEntryMetadataPredicate) {
				return ((NotBasicEntryMetadataPredicate) predicate).predicate;
			}
			return new NotBasicEntryMetadataPredicate(predicate);
		}

		private NotBasicEntryMetadataPredicate(final BasicEntryMetadataPredicate predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return "NOT " + predicate;
		}

		@Override
		public final boolean test(final BasicEntryMetadata metadata) {
			return !predicate.test(metadata);
		}
	}

	private static final BasicEntryMetadataPredicate getBasicEntryMetadataPredicate(
			final Predicate<? super BasicEntryMetadata> predicate) {

		// Predicates of this type are reused as they are so the AND/OR flattening can recognise
		// them; any other predicate is wrapped.
		if (predicate instanceof BasicEntryMetadataPredicate) {
			return (BasicEntryMetadataPredicate) predicate;
		}
		return new DelegatingBasicEntryMetadataPredicate(predicate);
	}

	@Override
	public final BasicEntryMetadataPredicate and(final Predicate<? super BasicEntryMetadata> other) {
		// A null operand returns this unchanged, where the default Predicate.and would throw.
		if (other == null) {
			return this;
		}
		return AndBasicEntryMetadataPredicate.apply(this, getBasicEntryMetadataPredicate(other));
	}

	@Override
	public final BasicEntryMetadataPredicate or(final Predicate<? super BasicEntryMetadata> other) {
		// Same null rule as and: or(null) returns this.
		if (other == null) {
			return this;
		}
		return OrBasicEntryMetadataPredicate.apply(this, getBasicEntryMetadataPredicate(other));
	}

	@Override
	public final BasicEntryMetadataPredicate negate() {
		// this is already of this type, so the helper returns it unwrapped. When this is a NOT
		// node, the result is its inner predicate.
		return NotBasicEntryMetadataPredicate.apply(getBasicEntryMetadataPredicate(this));
	}
}
