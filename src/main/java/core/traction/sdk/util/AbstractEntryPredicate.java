/*
 * Wraps predicates over entries so that and, or and negate build a tree that can be tested and
 * printed. Combining two predicates flattens nested nodes of the same kind, so repeated chaining
 * yields one flat AND or OR list rather than a deep tree. Negating a negation unwraps it. Foreign
 * predicates are adapted through a delegating wrapper before they are combined. The static and and
 * or helpers treat a null argument as absent, and the instance and and or methods return this for
 * a null argument.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * An abstract class to provide ORs and ANDs for predicates on entry descendant classes
 */
public abstract class AbstractEntryPredicate implements Predicate<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> {

	/**
	 * Shared base for AND and OR nodes; it holds the already flattened child list and the operator
	 * word that toString places between the children.
	 */
	private abstract static class CombinedAbstractEntryPredicate extends AbstractEntryPredicate {

		protected final ImmutableList<AbstractEntryPredicate> children;

		private final String operator;

		/**
		 * Runs the expander once for each non-null input, letting it either add the predicate
		 * itself or splice in that predicate's own children; null inputs are dropped, so the list
		 * is empty only when every input was null.
		 */
		protected static final ImmutableList<AbstractEntryPredicate> getExpandedChildren(final BiConsumer<ImmutableList.Builder<AbstractEntryPredicate>,AbstractEntryPredicate> expander, final AbstractEntryPredicate... predicates) {
			final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder = ImmutableList.builder();
			Arrays.stream(predicates)
				.filter(Objects::nonNull)
				.forEach(predicate->expander.accept(expandedChildrenBuilder,predicate));
			return expandedChildrenBuilder.build();
		}

		CombinedAbstractEntryPredicate(final ImmutableList<AbstractEntryPredicate> children, final String operator) {
			this.children = children;
			this.operator = operator;
		}

		@Override
		public final String toString() {
			// For children a and b under AND this yields "(a) AND (b)"; each child is
			// parenthesised whatever its own kind.
			return StringUtil.join(Iterables.transform(children, child->"("+child+")"), " "+operator+" ");
		}

	}

	private static final class AndAbstractEntryPredicate extends CombinedAbstractEntryPredicate {

		/**
		 * Returns null only if every argument was null; the instance and method always passes
		 * this, so through that route the result is never null.
		 */
		private static final AndAbstractEntryPredicate apply(final AbstractEntryPredicate... predicates) {
			final ImmutableList<AbstractEntryPredicate> expandedChildren = getExpandedChildren(AndAbstractEntryPredicate::addChildren, predicates);
			return expandedChildren.isEmpty() ? null : new AndAbstractEntryPredicate(expandedChildren);
		}

		/**
		 * Splices the children of an existing AND node into the builder instead of nesting it. For
		 * example, (a AND b).and(c) gives one node with children a, b and c, while (a OR b).and(c)
		 * keeps the OR node as a single child beside c.
		 */
		private static final void addChildren(final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder, final AbstractEntryPredicate predicate) {
			if (predicate instanceof AndAbstractEntryPredicate) {
				((AndAbstractEntryPredicate)predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private AndAbstractEntryPredicate(final ImmutableList<AbstractEntryPredicate> children) {
			super(children,"AND");
		}

		@Override
		public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
			for (AbstractEntryPredicate predicate : children) {
				if (!predicate.test(entry)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Recurses through the static overload so that AND nodes at any depth are flattened.
		 */
		private final void addChildren(final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder) {
			for (AbstractEntryPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}

	}

	private static final class OrAbstractEntryPredicate extends CombinedAbstractEntryPredicate {

		private static final OrAbstractEntryPredicate apply(final AbstractEntryPredicate... predicates) {
			final ImmutableList<AbstractEntryPredicate> expandedChildren = getExpandedChildren(OrAbstractEntryPredicate::addChildren, predicates);
			return expandedChildren.isEmpty() ? null : new OrAbstractEntryPredicate(expandedChildren);
		}

		/**
		 * Mirrors the AND case: only OR nodes are spliced, so AND children of an OR stay intact.
		 */
		private static final void addChildren(final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder, final AbstractEntryPredicate predicate) {
			if (predicate instanceof OrAbstractEntryPredicate) {
				((OrAbstractEntryPredicate)predicate).addChildren(expandedChildrenBuilder);
			} else {
				expandedChildrenBuilder.add(predicate);
			}
		}

		private OrAbstractEntryPredicate(final ImmutableList<AbstractEntryPredicate> children) {
			super(children,"OR");
		}

		@Override
		public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
			for (AbstractEntryPredicate predicate : children) {
				if (predicate.test(entry)) {
					return true;
				}
			}
			return false;
		}

		private final void addChildren(final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder) {
			for (AbstractEntryPredicate predicate : children) {
				addChildren(expandedChildrenBuilder, predicate);
			}
		}

	}

	private static final class NotAbstractEntryPredicate extends AbstractEntryPredicate {

		/**
		 * Negating a NOT node returns its inner predicate, so NOT (NOT p) collapses back to p
		 * instead of stacking two wrappers.
		 */
		public static final AbstractEntryPredicate apply(final AbstractEntryPredicate predicate) {
			return (predicate instanceof NotAbstractEntryPredicate)
				? ((NotAbstractEntryPredicate)predicate).predicate
				: new NotAbstractEntryPredicate(predicate);
		}

		private final AbstractEntryPredicate predicate;

		private NotAbstractEntryPredicate(final AbstractEntryPredicate predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return "NOT ("+predicate+")";
		}

		@Override
		public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
			return !predicate.test(entry);
		}

	}

	/**
	 * Adapts any plain Predicate on entries so it can join AND, OR and NOT nodes; both test and
	 * toString forward to the wrapped predicate.
	 */
	private static final class DelegatingAbstractEntryPredicate extends AbstractEntryPredicate {

		private final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate;

		private DelegatingAbstractEntryPredicate(final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate) {
			this.predicate = predicate;
		}

		@Override
		public final String toString() {
			return predicate.toString();
		}

		@Override
		public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
			return predicate.test(entry);
		}

	}

	/**
	 * Predicates that are already of this type are reused as they are, so flattening still
	 * recognises AND and OR nodes passed in as plain Predicates.
	 */
	private static final AbstractEntryPredicate getAbstractEntryPredicate(final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate) {
		return (predicate instanceof AbstractEntryPredicate)
			? (AbstractEntryPredicate)predicate
			: new DelegatingAbstractEntryPredicate(predicate);
	}

	/**
	 * Adapts a predicate on Entry: an anonymous wrapper passes each entry through and forwards
	 * toString, then the delegating wrapper makes it combinable. A null input gives null, which
	 * the static and and or helpers accept as absent.
	 */
	public static final AbstractEntryPredicate fromAbstractEntryPredicate(final Predicate<? super Entry> predicate) {
		return predicate==null?null:new DelegatingAbstractEntryPredicate(new Predicate<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>>() {

			@Override
			public final String toString() {
				return predicate.toString();
			}

			@Override
			public final boolean test(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> object) {
				return predicate.test(object);
			}

		});
	}

	public static final AbstractEntryPredicate and(AbstractEntryPredicate p1, AbstractEntryPredicate p2) {
		// Null means no constraint, so and(null, p) is p and and(null, null) is null.
		return (p1==null)?p2:((p2==null)?p1:p1.and(p2));
	}

	public static final AbstractEntryPredicate or(AbstractEntryPredicate p1, AbstractEntryPredicate p2) {
		return (p1==null)?p2:((p2==null)?p1:p1.or(p2));
	}

	@Override
	public final AbstractEntryPredicate and(final Predicate<? super AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> other) {
		// Puts this and the other predicate into an AND node, flattening either side if it is
		// already an AND.
		return other==null?this:AndAbstractEntryPredicate.apply(this,getAbstractEntryPredicate(other));
	}

	@Override
	public final AbstractEntryPredicate or(final Predicate<? super AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> other) {
		return other==null?this:OrAbstractEntryPredicate.apply(this,getAbstractEntryPredicate(other));
	}

	@Override
	public final AbstractEntryPredicate negate() {
		// The conversion always returns this here, since this is already of this type; it only
		// gives NotAbstractEntryPredicate.apply its expected argument.
		return NotAbstractEntryPredicate.apply(getAbstractEntryPredicate(this));
	}

}
