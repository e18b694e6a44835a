/*
 * Builds a backend-specific filter of type F from a file search expression delivered in postfix
 * order through the visitor callbacks. Each leaf becomes a node on a stack, and AND, OR and NOT
 * pop and combine nodes or flip their negation. build() then turns the single remaining node into
 * F through the abstract hooks. Leaves the subclass cannot express become TRUE, which makes the
 * result approximate, so FileFilterResult tells callers to filter the results themselves.
 */
package com.bralatix.sdk.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.search.SearchFilter;

import java.util.Stack;

@Beta
public abstract class FileFilterBuilder<F> implements FileSearchExpression.Visitor
{
	private final class AndNode extends BinaryOperationNode
	{
		private AndNode(Node left, Node right)
		{
			super(left, right);
		}

		@Override
		public final F getFilter()
		{
			return getConjunctionFilter(left.getFilter(), right.getFilter(),
					negated);
		}

		@Override
		protected final String getOperationName()
		{
			return "AND";
		}
	}

	private abstract class BinaryOperationNode extends Node
	{
		final Node left;
		final Node right;

		private BinaryOperationNode(Node left, Node right)
		{
			this.left = left;
			this.right = right;
			// A combination is approximate if either side is, meaning it may match more files than
			// the exact expression.
			this.approximate = left.approximate || right.approximate;
		}

		@Override
		public final String toString()
		{
			StringBuilder ret = new StringBuilder();
			if (negated)
				ret.append("NOT ");
			ret.append("(").append(left).append(") ").append(getOperationName())
					.append(" (").append(right).append(")");
			return ret.toString();
		}

		protected abstract String getOperationName();
	}

	private abstract class Node
	{
		/**
		 * Negation is kept as a flag rather than a wrapper node, so the subclass hooks receive it
		 * as a parameter.
		 */
		boolean negated = false;
		boolean approximate = false;

		public abstract F getFilter();

		public Node conjunctionWith(Node other)
		{
			return new AndNode(this, other);
		}

		public Node disjunctionWith(Node other)
		{
			return new OrNode(this, other);
		}

		public final void negate()
		{
			negated = !negated;
		}
	}

	private final class OrNode extends BinaryOperationNode
	{
		private OrNode(Node left, Node right)
		{
			super(left, right);
		}

		@Override
		public final F getFilter()
		{
			return getDisjunctionFilter(left.getFilter(), right.getFilter(),
					negated);
		}

		@Override
		protected final String getOperationName()
		{
			return "OR";
		}
	}

	private final class SearchFilterNode extends Node
	{
		private final F filter;

		private SearchFilterNode(F filter)
		{
			this.filter = filter;
		}

		@Override
		public final F getFilter()
		{
			if (negated)
				return getNegated(filter);
			else
				return filter;
		}
	}

	public static final class FileFilterResult<F>
	{
		private final F filter;
		private final boolean requiresPredicateFiltering;

		private FileFilterResult(final F filter,
				final boolean requiresPredicateFiltering)
		{
			this.filter = filter;
			this.requiresPredicateFiltering = requiresPredicateFiltering;
		}

		public final F getFilter()
		{
			return filter;
		}

		public final boolean requiresPredicateFiltering()
		{
			return requiresPredicateFiltering;
		}
	}

	/**
	 * Stands in for a leaf with no native filter. AND with TRUE keeps only the other side, marked
	 * approximate because the dropped leaf might have excluded files. OR with TRUE stays TRUE.
	 */
	private final Node TRUE = new Node() {
		{
			approximate = true;
		}

		@Override
		public final F getFilter()
		{
			return getAlwaysTrueFilter();
		}

		@Override
		public final Node conjunctionWith(Node other)
		{
			other.approximate = true;
			return other;
		}

		@Override
		public final Node disjunctionWith(Node other)
		{
			return this;
		}
	};

	private final Stack<Node> nodes = new Stack<>();

	private boolean requiresPredicateFiltering = false;

	public final FileFilterResult<F> build()
	{
		// Exactly one node must remain. An empty builder, or one fed an incomplete expression such
		// as two leaves without an operator, throws.
		if (nodes.size() != 1)
			throw new IllegalStateException();
		return new FileFilterResult<>(nodes.peek().getFilter(),
				requiresPredicateFiltering);
	}

	@Override
	public final String toString()
	{
		StringBuilder ret = new StringBuilder(
				"DirectoryStreamFilterBuilder: ");
		switch (nodes.size())
		{
		case 0:
			ret.append("-");
			break;
		case 1:
			ret.append(nodes.peek());
			break;
		default:
			ret.append(nodes);
			break;
		}
		return ret.toString();
	}

	@Override
	public final void onSearchFilter(SearchFilter filter)
	{
		final F forFilter = getFilter(filter);
		if (forFilter == null)
		{
			// The leaf is treated as matching everything, and the result is flagged so callers
			// apply the predicate afterwards.
			push(TRUE);
			requiresPredicateFiltering = true;
		}
		else
			push(new SearchFilterNode(forFilter));
	}

	@Override
	public final void onAnd()
	{
		// Operands were pushed left then right, so the right one is popped first. Popping with
		// fewer than two nodes throws EmptyStackException.
		Node right = get();
		Node left = get();
		push(left.conjunctionWith(right));
	}

	@Override
	public final void onOr()
	{
		Node right = get();
		Node left = get();
		push(left.disjunctionWith(right));
	}

	@Override
	public final void onNot()
	{
		// Negation flips a flag on the top node in place, so two NOTs in a row cancel out. A node
		// that is wider than the real search is replaced by TRUE, since its negation would be narrower.
		if (last().approximate)
		{
			get();
			// For example, NOT (a AND TRUE) becomes TRUE, which still includes every file the
			// exact expression could match.
			push(TRUE);
		}
		else
			last().negate();
	}

	protected abstract F getConjunctionFilter(F left, F right,
			boolean negated);

	protected abstract F getDisjunctionFilter(F left, F right,
			boolean negated);

	/**
	 * Called only for leaves. Negated AND and OR nodes pass the flag to the conjunction and
	 * disjunction hooks instead.
	 */
	protected abstract F getNegated(F filter);

	/**
	 * @return the filter that represents TRUE.
	 */
	protected abstract F getAlwaysTrueFilter();

	/**
	 * @return a directory stream filter or <code>null</code> if there is no
	 *         suitable filter. If <code>null</code> is returned it will be assumed
	 *         that the given filter always returns <code>true</code> when passed an
	 *         object and then explicit filtering will be performed.
	 */
	protected abstract F getFilter(SearchFilter filter);

	private final void push(Node node)
	{
		nodes.push(node);
	}

	private final Node last()
	{
		return nodes.peek();
	}

	private final Node get()
	{
		return nodes.pop();
	}
}
