/*
 * Implements the status leaf of the entry search expression, which passes an entry when its
 * statuses share at least one value with a configured set. The factory hands the raw data string
 * to the private constructor, which parses status names into an EnumSet and builds a canonical
 * list string once. Equality, hashing and matching work from that set, and the print, token and
 * display methods all emit the canonical string in their own syntax.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public final class StatusMatchingFunction extends PassFailEntryLevelEvalFunction {
	
	private static final FunctionFactory FACTORY = new FunctionFactory() {
		
		@Override
		public final EntryEvalFunction createLeaf(
				EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed) 
		{
			// The url and emptyAllowed arguments are ignored; only the data string selects the
			// statuses.
			return StatusMatchingFunction.createInstance(evalContext, data);
		}
	};
	

	public static final FunctionFactory getFactory() {
		return FACTORY;
	}

	public static final StatusMatchingFunction createInstance(EntryEvalContext evalContext, String data) {
		return new StatusMatchingFunction(evalContext, data);
	}
	
	/**
	 * Returns "*" when the set holds every Status constant, since its complement is then empty;
	 * otherwise it joins the names with commas in enum declaration order, which is EnumSet's
	 * iteration order.
	 */
	private static final String getStateListString(EnumSet<Status> states) {
		if (EnumSet.complementOf(states).isEmpty()) {
			return "*";
		} else {
			return StringUtil.join(Iterables.transform(states, (s) -> s.getName()),',');
		}
	}


	/**
	 * Canonical form of the parsed set rather than the caller's raw text, so unrecognized names
	 * the parser dropped do not reappear in printed output.
	 */
	private final String statelist;
	private final EnumSet<Status> states;

	private StatusMatchingFunction(
			EntryEvalContext evalContext,
			String statelist) 
	{
		super(evalContext);

		// Rejecting an empty result here means every constructed instance holds at least one
		// status, so matching is never trivially false.
		this.states = Status.statusNamesToStatuses(statelist);
		if (states.isEmpty()) {
			throw new EvalSyntaxException(
					i18n.core(
							"error_message_search_status_no_recognized_statuses", 
							new String[] { statelist }));
		}

		this.statelist = getStateListString(states);
	}


	@Override
	public final boolean equals(Object o) {
		// Compares only the parsed sets, so two inputs that name the same statuses in a different
		// order or spelling are equal.
		if (o instanceof StatusMatchingFunction other) {
			if (Objects.equals(states, other.states)) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}


	@Override
	public final int hashCode() {
		// Mixes in the node type alongside the set; this stays consistent with equals because
		// equal sets give equal hashes.
		return Objects.hash(NodeType.STATUS, states);
	}


	@Override
	public final EntryEvalFunction.NodeType getType() {
		return NodeType.STATUS;
	}

	@Override
	public final boolean includesHiddenArticles() {
		return CollectionsUtil.contains(getStates(), Status.HIDDEN);
	}
	
	
	@Override
	public final void printPreorder(StringBuilder result, EntryEvalContext prev) {
		boolean c = contextChange(result, prev);
		result.append("(s ");
		result.append(statelist);
		result.append(")");
		if (c) {
			result.append(")");
		}
	
	}
	
	@Override
	public final void printInorder(StringBuilder result, EntryEvalContext prev) {
		boolean c = inorderContextChange(result, prev);
		result.append("s(");
		result.append(statelist);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}
	
	@Override
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
		boolean c = inorderContextChange(result, prev);
		result.append("status(");
		result.append(statelist);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}
	
	@Override
	public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev) {
			ret.addFunction(FunctionType.STATUS);
		return ret;
	}

	
	@Override
	public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
		// Unlike the print methods, this closes the current token right after "s(" and starts the
		// next token with ")", so the status list itself never appears in any token.
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("s(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuilder();
		set.curToken.append(")");
		if (c) {
			set.curToken.append(")");
		}
	}
	

	@Override
	public final boolean visitPreOrder(EntryEvalFunction.Visitor visitor) {
		return visitor.onStatusMatchingFunction(this);
	}
	

	@Override
	public final boolean visitInOrder(EntryEvalFunction.Visitor visitor) {
		return visitor.onStatusMatchingFunction(this);
	}
	

	@Override
	public final boolean visitPostOrder(EntryEvalFunction.Visitor visitor) {
		return visitor.onStatusMatchingFunction(this);
	}
	
	@Override
	protected final String toInfoString() {
		return states.toString();
	}


	@Override
	public final int getWorstCaseCost(JournalRequest_ jreq) {
		// A fixed cost that does not depend on the request.
		return 2;
	}

	public final Set<Status> getStates() {
		// Copies into an immutable set so callers cannot change the mutable EnumSet that matching
		// relies on.
		return ImmutableSet.copyOf(states);
	}

	public final String toStatusesString() {
		return statelist;
	}

	public final boolean matchesStatus(Operand o) {
		// Passes when the two sets overlap in any value; for example, configured {A, B} against
		// entry statuses {B, C} passes because of B.
		if (Collections.disjoint(states, o.entry.getStatuses())) {
			return false;
		} else {
			return true;
		}
	}


	@Override
	protected final boolean entryMatches(Operand o) {
		return matchesStatus(o);
	}
	
}
