/*
 * Turns a leaf search string into content matching functions. Strings starting with ":" go to the
 * default factory and filter expressions go to the filter-set function, while a lone "*" is
 * rejected. Literal or quoted strings become a single function; other strings are tokenized, and
 * when there are several tokens they are joined by a balanced tree of ANDs built through the
 * supplied factory. The two shared instances differ only in the case flag that createLeaf passes
 * down.
 */
package tsi.eval;

import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsSyntaxException;
import tsi.view.URLspec;

public final class ContentMatchingFunctionFactory extends FunctionFactory {

	public static final String LITERAL = "=";

	private static final ContentMatchingFunctionFactory INSTANCE_CASE_SENSITIVE = new ContentMatchingFunctionFactory(true);

	private static final ContentMatchingFunctionFactory INSTANCE_CASE_INSENSITIVE = new ContentMatchingFunctionFactory(false);
	
	public static final ContentMatchingFunctionFactory getCaseInsensitiveInstance() {
		return INSTANCE_CASE_INSENSITIVE;
	}

	/**
	 * Returns false for literal, quoted or filter-expression strings, so that each is kept as one
	 * search.
	 */
	public static final boolean shouldTokenize(final String search) {
		if (search.startsWith(LITERAL) 
				|| search.startsWith("=\"") 
				|| search.startsWith("\"") 
				|| SearchFilterSetMatchingFunction.isFilterExpression(search)) {
			return false;
		}
		// This considers whether LITERAL applies just to 
		// the first token, as in
		// 		=this less than 310
		// It doesn't cover the more complicated case of
		// 		this less =310
		return true;
	}

	public static final Function defaultCreateLeaf(final Context context, 
													final URLspec url, 
													final String data, 
													final boolean matchCase, 
													final FunctionFactory ff,
													final boolean emptyAllowed) {
		Objects.requireNonNull(data, "data");
		Debug.eval.println("ContainsFactory.createLeaf(", data, ",...)");
		if (data.startsWith(":")) {
			return DefaultFunctionFactory.defaultCreateLeaf(context, url, data, emptyAllowed);
		}
		if (SearchFilterSetMatchingFunction.isFilterExpression(data)) {
			return SearchFilterSetMatchingFunction.createInstance(context, url, data);
		}
		// Whitespace-only input trims to "" and is tokenized; when tokenization yields no tokens,
		// null is returned without consulting emptyAllowed.
		final String trimmed = StringUtils.trimToEmpty(data);
		if ("*".equals(trimmed)) {
			// contains matching a single asterisk is invalid, but
			// contains matching trailing and leading are supported.
			throw new RsSyntaxException("* by itself is not valid for a search");
		}

		final String search = trimmed;
		if (!shouldTokenize(search)) {
			return ContentMatchingFunction.createInstance(context, search, matchCase);
		}
		final List<String> tokens = NativeFulltextSearchUtil.getTokensForContentMatchingFunction(search, matchCase);
		final int sz = tokens.size();
		if (sz == 1) {
			return ContentMatchingFunction.createInstance(context, tokens.get(0), matchCase);
		} else if (sz > 1) {
			// balance the tree of ANDs that results
			return createSubtree(context, matchCase, ff, tokens, 0, sz - 1);
		} else {
			return null;
		}
	}

	/**
	 * Splits the inclusive range [s, e] and gives the right half the extra token when the count is
	 * odd. For s=0 and e=4, d=4 and e1=1, so the left side covers 0..1 and the right side covers
	 * 2..4. For two tokens, d=1 and e1=s, which gives single-token leaves.
	 */
	private static final Function createSubtree(final Context c, final boolean matchCase, final FunctionFactory ff, final List<String> tokens, final int s, final int e) {
		final int d = e - s;
		if (d == 0) {
			return ContentMatchingFunction.createInstance(c, tokens.get(s), matchCase);
		} else {
			// split the tree, recursively.
			int s1 = s;
			int e1 = e - (d / 2) - 1;
			int s2 = e1 + 1;
			int e2 = e;
			return ff.createAND("AND ", 
								createSubtree(c, matchCase, ff, tokens, s1, e1), 
								createSubtree(c, matchCase, ff, tokens, s2, e2), 
								c);
		}
	}

	public static final ContentMatchingFunctionFactory getCaseSensitiveInstance() {
		return INSTANCE_CASE_SENSITIVE;
	}

	private final boolean matchCase;

	private ContentMatchingFunctionFactory(final boolean matchCase) {
		this.matchCase = matchCase;
	}

	@Override
	public final Function createLeaf(final Context context, 
									 final URLspec url, 
									 final String data, 
									 final boolean emptyAllowed) {
		return defaultCreateLeaf(context, url, data, matchCase, this, emptyAllowed);
	}
}
