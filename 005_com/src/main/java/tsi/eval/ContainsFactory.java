package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

import tsi.rs.RsLookup;
import tsi.rs.RsSyntaxException;
import tsi.text.WordsUtil;
import tsi.view.URLspec;

public class ContainsFactory extends FunctionFactory {

    public static final String LITERAL = "=";
    
	public static final String SUBSTRING = "*";

	public static final String PHRASESTRING = "\"";
	
	public static final String PHRASE_ERROR = "Phrases may not include words with the wildcard character *.";


	/**
	 * Return false if the query starts with a literal string (=), phrase (") or is a filter expression
	 * @param search
	 * @return true if not literal, a phrase or filter
	 */
	public static final boolean shouldTokenize(String search){
		// "=" covers "=\"" as well, so the third test never adds a case.
		if(search.startsWith(LITERAL) ||
			search.startsWith(PHRASESTRING) ||
			search.startsWith(LITERAL + PHRASESTRING) ||
			FilterFunction.isFilterExpression(search)) {
			return false;
		} else
			return true;
	}
	
	/**
	 * Splits on separators unless escaped by the preceding character; runs of separators give no
	 * empty tokens, so "a  b" yields ["a", "b"] and an all-separator string yields none.
	 */
	public static Vector<String> breakIntoTokens(String search) {
		int s = 0;
		int e = 0;
		Vector<String> ret = new Vector<String>();
		int len = search.length();

		while (e < len) {
			if (WordsUtil.isFullTextSearchExpressionSeparator(search.charAt(e)) && 
					(e == 0 || !RsLookup.isEscapeChar(search.charAt(e - 1)))) {
				if (s != e)
					ret.addElement(search.substring(s, e));
				s = e + 1;
			}
			++e;
		}

		if (s != e)
			ret.addElement(search.substring(s, e));

		return ret;
	}

	/**
	 * Prints each token of the first argument with its index; throws if no argument is given.
	 */
	public static void main(String args[]) {
		Vector<String> r = ContainsFactory.breakIntoTokens(args[0]);
		int sz = r.size();
		for(int i = 0; i < sz; ++i)
			System.out.println(i + " " + r.elementAt(i));
	}

	private final boolean matchCase;
	
	
	/**
	 * @param matchCase Whether to require that words only match other words with exactly matching case.
	 */
	public ContainsFactory(boolean matchCase) {
		this.matchCase = matchCase;
	}


	/** 
	 * @param data The word, phrase, literal, sub-string, etc. expression to parse into a {@link ContainsFunction} object. If search starts with ":" then assume we are searching the item Matcher entry.  
	 */
	@Override
	public Function createLeaf(String data, Context context, URLspec url) {
		Debug.eval.println("ContainsFactory.createLeaf(", data, ",...)");
		// A leading ":" routes to the item matcher and a filter expression to the filter factory
		// before any tokenizing.
		if(data != null && data.startsWith(":"))
			return new ItemMatcherFactory().createLeaf(data, context, url);
		else if (FilterFunction.isFilterExpression(data))
			return new FilterFactory().createLeaf(data, context, url);
		
		// A bare "*" (after trimming) is rejected rather than searched as a wildcard.
		if (data != null && data.trim().equals("*"))
			throw new RsSyntaxException("* by itself is not valid for a search");
		
		if(shouldTokenize(data)) {
			Vector<String> toks = breakIntoTokens(data);
			int sz = toks.size(); 
			if(sz == 1)
				return new ContainsFunction(toks.elementAt(0), context, this.matchCase);
			else if(sz > 1)
				return createSubtree(0, sz - 1, toks, context);
		} else {
			return new ContainsFunction(data, context, this.matchCase);
		}
		// Reached only when tokenizing yields no tokens.
		return null;
	}

	/**
	 * Create a tree to match the tokens in toks between s and e but do it in a way
	 * that balances the tree on each side. i.e., create a tree for the first half
	 * of the expression and a tree for the last half of the expression and AND them
	 * together.
	 * 
	 * @param s
	 * @param e
	 * @param toks
	 * @param context
	 * @return
	 */
	public Function createSubtree(int s, int e, Vector<String> toks, Context context) {
		// Splits the range into two halves joined by AND; for s=0, e=4 (d=4), the halves are 0..1
		// and 2..4, so the right half gets the extra token when the count is odd.
		int d = e - s;

		if(d == 0)
			return new ContainsFunction(toks.elementAt(s), context, this.matchCase);

		// Break the search expression into first and last halves
		// s1 is just the start (s) and e1 halfway into the expression
		int s1 = s;
		int e1 = e - d/2 - 1;
		int s2 = e1 + 1;
		int e2 = e; 		// just the end of expression,
									// don't divide by 2!
		return createAND("AND ", createSubtree(s1, e1, toks, context), createSubtree(s2, e2, toks, context), context);
	}

}
