/*
 * Evaluates a filter string against an entry as a leaf of the search expression tree. setFilter
 * parses the string once into a SearchFilterSet_, and eval reads that parsed set. eval needs every
 * filter in the set to match, and each filter combines its terms by its ANY, ALL or NONE type.
 * Each term is sent by its name: blank or "content" to a full-text contains check in this node's
 * context, "title" to item 0, and any other name to a configured EntryField. The print and token
 * methods write out the raw filter string.
 */
package tsi.eval;

import com.bralatix.sdk.SearchFilter;
import com.bralatix.sdk.SearchFilterTerm;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.SearchFilterSet_;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.rs.RsLookup;

public class FilterFunction extends Function {

	/**
	 * An unknown field name is logged and counts as a match, so it never excludes the entry.
	 */
	private static final boolean entryFieldValueMatches(final Operand o, final SearchFilterTerm term) {
		final EntryField field = ConfigurationManager.getTokenFactory().getEntryField(term.getName());
		if (field == null) {
			Debug.logWarning(Debug.eval,
					"Ignoring unrecognized EntryField for the field name '" + term.getName() + "'.");
			return true;
		}
		return field.matches(o.entry.ctx(), o.entry, term.getValue());
	}

	/**
	 * filter and set are only assigned together in setFilter, so set is always the parse of the
	 * current filter string.
	 */
	private String filter;
	private SearchFilterSet_ set;

	public FilterFunction(final String filter, final Context c) {
		super(c);
		setFilter(filter);
	}

	public final String getFilter() {
		return filter;
	}

	public final void setFilter(final String filter) {
		this.filter = filter;
		// The parse is done here and not on each eval, so a changed filter takes effect only
		// through this setter.
		this.set = new SearchFilterSet_(filter);
	}

	@Override
	public Matches eval(final Operand o) {
		for (final SearchFilter filter : set.getFilters())
			if (!matches(o, filter)) {
				return new Matches(false);
			}
		return new Matches(true);
	}

	/**
	 * Terms are tested in order, and the loop returns as soon as the type decides the result. For
	 * example, NONE with terms [a, b] where only b matches returns false at b. After the loop, ANY
	 * with no matching term (zero terms included) is false, and ALL and NONE are true.
	 */
	private final boolean matches(final Operand o, final SearchFilter filter) {
		// Terms are fetched with the entry's own ctx, so the same filter may give different terms
		// for different entries.
		final SearchFilterTerm[] terms = filter.getFilterTerms(o.entry.ctx());
		final int len = terms.length;
		final SearchFilter.Type filterType = filter.getType();
		for (int i = 0; i < len; i++) {
			boolean match = matchesTermRaw(o, terms[i]);
			switch (filterType) {
			case ANY: {
				if (match) return true;
				break;
			}
			case ALL: {
				if (!match) return false;
				break;
			}
			case NONE: {
				if (match) return false;
				break;
			}
			}
		}
		switch (filterType) {
		case ANY: return false;
		case ALL: // drop through to return true.
		case NONE: // drop through to return true.
		default: return true;
		}
	}

	/**
	 * Blank and "content" terms are matched as full text, "title" terms
	 * against the text of item 0, and all other terms as entry fields.
	 */
	private final boolean matchesTermRaw(final Operand o, final SearchFilterTerm term) {
		final String termName = term.getName();
		if (!StringUtils.isBlank(termName) && !"content".equals(termName))
			if ("title".equals(term.getName())) {
				// Both child functions share one new Context built with 2, so the AND matches only
				// when the keyword is found in item 0. A non-empty result counts as a match.
				final Context itemContext = new Context(2);
				final String keyword = term.getValue();
				final IdFunction titleItemFunction = new IdFunction("0", itemContext);
				final ContainsFunction containsFunction = new ContainsFunction(keyword, itemContext, false);
				final AND and = new AND("AND ", titleItemFunction, containsFunction, itemContext);
				return !and.eval(o).isEmpty();
			} else
				// Assume we are checking an EntryField
				return entryFieldValueMatches(o, term);
		else {
			final String keyword = term.getValue();
			// Blank and "content" terms search the full text in this node's context.
			final ContainsFunction defer = new ContainsFunction(keyword, this.context, false);
			return !defer.eval(o).isEmpty();
		}
	}

	@Override
	public NodeType getType() {
		return NodeType.FILTER;
	}

	@Override
	public void printPreorder(final StringBuffer result, final Context prev) {
		final boolean c = contextChange(result, prev);

		result.append("(f ");
		result.append(filter);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public void printInorder(final StringBuffer result, final Context prev) {
		final boolean c = inorderContextChange(result, prev);

		result.append("f(");
		result.append(filter);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public void printDisplayText(final StringBuffer result, final Context prev) {
		final boolean c = inorderContextChange(result, prev);

		result.append("filter(");
		result.append(filter);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public SearchExpressionList getSearchExpressions(final SearchExpressionList set, final Context prev) {
		set.addFunction(FunctionType.FILTER);
		return set;
	}

	@Override
	public void getNonLeafTokens(final NonLeafTokenSet set, final Context prev) {
		// The current token is closed after "f(", and the next one starts with ")". The filter
		// text itself never goes into the tokens list.
		final boolean c = inOrderContextChange(set.curToken, prev);

		set.curToken.append("f(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");

		if (c) {
			set.curToken.append(")");
		}
	}

	/**
	 * Needs an unescaped ':' after the first character: "a:b" is a filter expression, ":b" is not,
	 * and null returns false.
	 */
	public static boolean isFilterExpression(final String search) {
		return search != null && RsLookup.indexOfUnescaped(search, 0, ':') > 0;
	}
}
