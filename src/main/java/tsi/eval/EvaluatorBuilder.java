/*
 * Turns a search expression string into an Evaluator tree. It accepts either an infix query such
 * as a AND (b OR c) or a parenthesised prefix form such as (AND a b). The static factories only
 * record the text, a URLspec, the leaf completers and the operator type to infer between adjacent
 * terms. build() then parses once, splitting the text recursively and asking a FunctionFactory to
 * create leaf, AND, OR and NOT nodes; a function or context name in front of a group swaps the
 * factory and EntryEvalContext used for everything inside it. The parsed result is cached, so
 * later build() calls return copies.
 */
package tsi.eval;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsLeafCompleter;
import tsi.rs.RsLookup;
import tsi.view.URLspec;

public final class EvaluatorBuilder
{
	private static final String AUTHOR_CONTEXT = "author";
	private static final String UPDATED_CONTEXT = "updated";
	private static final String CONTAIN_CONTEXT = "contains";
	private static final String NUMBER_CONTEXT = "number";
	private static final String ID_CONTEXT = "id";
	private static final String TYPE_CONTEXT = "type";
	private static final String STATUS_CONTEXT = "status";
	private static final String INDEXTYPE_CONTEXT = "indextype";

	private static final String FILTER_CONTEXT = "filter";

	/**
	 * Tells buildImpl which parser to run on the stored text.
	 */
	private enum ExpressionFormat
	{
		INFIX,
		PREFIX
	}

	/**
	 * Stored query text plus the per-format hook through which the infix parser obtains a
	 * completed form of each leaf.
	 */
	private interface Expression
	{
		ExpressionFormat getFormat();

		String getExpression();

		CompletedLeaf getCompletedLeaf(
			String leaf,
			EntryEvalContext c,
			FunctionFactory f,
			URLspec url);
	}

	private abstract static class AbstractExpression implements Expression
	{
		protected final String expr;

		protected AbstractExpression(String expr)
		{
			this.expr = expr;
		}

		@Override
		public final String getExpression()
		{
			return expr;
		}
	}

	/**
	 * Infix text together with the completers that are asked, in iteration order, to complete each
	 * leaf.
	 */
	private static final class InfixExpression extends AbstractExpression
	{
		private final Iterable<? extends LeafCompleter> completers;

		private InfixExpression(
			String expr,
			Iterable<? extends LeafCompleter> completers)
		{
			super(expr);
			this.completers = completers;
		}

		@Override
		public final ExpressionFormat getFormat()
		{
			return ExpressionFormat.INFIX;
		}

		/**
		 * Returns the first non-null completion, and later completers are not called once one
		 * answers; null means none did.
		 */
		@Override
		public final CompletedLeaf getCompletedLeaf(
			String leaf,
			EntryEvalContext c,
			FunctionFactory f,
			URLspec url)
		{
			for (LeafCompleter completer : completers)
			{
				CompletedLeaf l =
					completer.completeLeaf(leaf, c, f, url);

				if (l != null)
				{
					return l;
				}
			}

			return null;
		}
	}

	/**
	 * Prefix text; its completion hook always answers null.
	 */
	private static final class PrefixExpression extends AbstractExpression
	{
		private PrefixExpression(String expr)
		{
			super(expr);
		}

		@Override
		public final ExpressionFormat getFormat()
		{
			return ExpressionFormat.PREFIX;
		}

		@Override
		public final CompletedLeaf getCompletedLeaf(
			String leaf,
			EntryEvalContext c,
			FunctionFactory f,
			URLspec url)
		{
			return null;
		}
	}

	/**
	 * Mutable parse outcome held by the builder: the root node, whether any infix leaf was empty,
	 * and the Evaluator created from them.
	 */
	private static final class Result
	{
		public EntryEvalFunction root;
		public boolean hasEmptyLeaves;
		public Evaluator eval;
	}

	/**
	 * An operator located by a scan: its start index in the trimmed expression, the exact text
	 * matched (empty for an implied operator) and its type.
	 */
	private static final class FoundOperator
	{
		public final int index;
		public final String operator;
		public final Type type;

		/**
		 * Ordinal order matters: hasLowerPrecedenceThan compares ordinals, so OR ranks above AND
		 * and AND above NOT. findInfixOperator keeps the highest-ranked operator as the split
		 * point, which makes OR bind loosest.
		 */
		public enum Type
		{
			OR(ImmutableList.of("OR"), ImmutableList.of("||", "|")),
			AND(ImmutableList.of("AND"), ImmutableList.of("&&", "&", "^")),
			NOT(ImmutableList.of("NOT"), ImmutableList.of("~"));

			private final ImmutableList<String> words;
			private final ImmutableList<String> symbols;

			Type(ImmutableList<String> word, ImmutableList<String> symbols)
	    {
				this.words = word;
				this.symbols = symbols;
			}

			/**
			 * Maps the public impliedFlag: 1 gives OR, while 2 and every other value give AND.
			 */
			private static final Type getImplied(int impliedFlag)
			{
				if (impliedFlag == 2)
				{
					return AND;
				}
				else if (impliedFlag == 1)
				{
					return OR;
				}
				else
				{
					return AND;
				}
			}

			public final List<String> words()
			{
				return this.words;
			}

			public final List<String> symbols()
			{
				return this.symbols;
			}

			/**
			 * True when this type's ordinal is greater, e.g. NOT.hasLowerPrecedenceThan(OR) is
			 * true and OR.hasLowerPrecedenceThan(AND) is false; equal types return false, so an
			 * earlier explicit operator of the same type is not replaced.
			 */
			public final boolean hasLowerPrecedenceThan(Type otherType)
			{
				if (this.ordinal() > otherType.ordinal())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		public FoundOperator(int index, String operator, Type type)
		{
			this.index = index;
			this.operator = operator;
			this.type = type;
		}

		@Override
		public String toString()
		{
			return operator + " i=" + index;
		}
	}

	/**
	 * Returns the text from openParen up to, not including, the parenthesis that closes a group
	 * already open before openParen, passed through StringEscapeUtil.unescapeMultipleCharacters
	 * with the quote, parenthesis and backslash characters. For "(f (AND a b))" with openParen 3
	 * the scan ends at index 12, giving "(AND a b)".
	 */
	public static String getBalancedFilterExpression(String exp,
														  int openParen)
	{
		int endCount = findPreorderTermEnd(exp, openParen);
		String filter = exp.substring(openParen,endCount);

		return StringEscapeUtil.
			unescapeMultipleCharacters(filter,"'\"()\\");
	}


	/**
	 * Scans from openParen with one parenthesis already counted as open and returns the index of
	 * the ')' that brings the count to zero. Parentheses inside double quotes or right after a
	 * backslash are not counted; single quotes are not tracked here.
	 */
	private static int findPreorderTermEnd(String exp, int openParen)
	{
		boolean quoted = false;
		boolean escaped=false;
		int parenCount = 1;
		int i=openParen;
		final int l = exp.length();

		while( i < l )
		{
			switch(exp.charAt(i))
			{
			case '\"':
				if(!escaped)
				{
					quoted=!quoted;
				}
				escaped=false;
				break;

			case '(':
				if (!quoted && !escaped)
				{
					parenCount++;
				}
				escaped=false;
				break;

			case ')':
				if (!quoted && !escaped )
				{
					parenCount--;

					if (parenCount == 0)
					{
						return i;
					}
				}
				escaped=false;
				break;

			// A backslash escapes only the next character, so two in a row cancel out.
			case '\\':
				escaped=!escaped;
				break;

			// Any other character ends a pending escape.
			default:
				escaped=false;
				break;
			}

			i++;
		}

		// Reached when the text ends before the count returns to zero.
		throw new EvalSyntaxException(
			i18n.core("error_message_search_unbalanced_parentheses",
					new String[] { exp }));
	}

	/**
	 * Checks whether an operator of the given type starts at curindex in the upper-cased text.
	 * Symbols match at any position. Words match only while checkWords is set and when
	 * nextCharOkay accepts the following character, so "A AND B" finds AND at index 2 but "BAND"
	 * and "ANDROID" never match.
	 */
	private static FoundOperator updateOperator(
		final String expUpper,
		int curindex,
		FoundOperator.Type type,
		final boolean checkWords)
	{
		int len = expUpper.length();

		if (curindex >= len)
		{
			return null;
		}

		// List order matters: "&&" and "||" are tried before "&" and "|", so a doubled symbol is
		// consumed whole.
		for (String sym : type.symbols())
		{
			if (expUpper.regionMatches(curindex, sym, 0, sym.length()))
			{
				FoundOperator res = new FoundOperator(curindex, sym, type);
				return res;
			}
		}

		if (checkWords)
		{
			for (String wordOp : type.words())
			{
				int opWordLen = wordOp.length();
				if (expUpper.regionMatches(curindex, wordOp, 0, opWordLen))
				{
					if (nextCharOkay(expUpper, curindex, opWordLen, len))
					{
						FoundOperator res = new FoundOperator(curindex, wordOp, type);
						return res;
					}
				}
			}
		}

		return null;
	}

	/**
	 * A word operator must end the text or be followed by a space, '(' or '~', so "AND(" and
	 * "NOT~x" count.
	 */
	private static final boolean nextCharOkay(
		final String expUpper,
		int curindex,
		int opWordLen,
		int len)
	{
		if (curindex + opWordLen >= len)
		{
			return true;
		}

		final char nextChar = expUpper.charAt(curindex + opWordLen);

		switch(nextChar)
		{
		case ' ':
		case '(':
		case '~':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true when the trimmed, upper-cased text consists only of operator tokens placed back
	 * to back, e.g. "AND", "&&" or "||~". Blank text also returns true. No word boundary is
	 * required, so "ANDOR" is true, while any space between tokens makes it false.
	 */
	public static boolean isOperator(String test)
	{
		test = test.trim().toUpperCase();

		int curindex = 0;
		final int len = test.length();

		FoundOperator last = null;
		FoundOperator cur = null;

		// All six lists are tried at each position, and a later match overrides an earlier one.
		// cur is not reset, so when nothing matches it still equals last and the method returns
		// false.
		while (curindex < len)
		{
			FoundOperator res;

			res = testOperator(test, curindex, FoundOperator.Type.AND,
				FoundOperator.Type.AND.symbols());
			if (res != null)
			{
				cur = res;
			}

			res = testOperator(test, curindex, FoundOperator.Type.AND,
				FoundOperator.Type.AND.words());
			if (res != null)
			{
				cur = res;
			}

			res = testOperator(test, curindex, FoundOperator.Type.OR,
				FoundOperator.Type.OR.symbols());
			if (res != null)
			{
				cur = res;
			}

			res = testOperator(test, curindex, FoundOperator.Type.OR,
				FoundOperator.Type.OR.words());
			if (res != null)
			{
				cur = res;
			}

			res = testOperator(test, curindex, FoundOperator.Type.NOT,
				FoundOperator.Type.NOT.symbols());
			if (res != null)
			{
				cur = res;
			}

			res = testOperator(test, curindex, FoundOperator.Type.NOT,
				FoundOperator.Type.NOT.words());
			if (res != null)
			{
				cur = res;
			}

			if (cur != null)
			{
				if (cur == last)
				{
					return false;
				}
				else
				{
					curindex += cur.operator.length();
					last = cur;
					continue;
				}
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the first entry of the list found at curindex, without any boundary check.
	 */
	private static FoundOperator testOperator(
		String test,
		int curindex,
		FoundOperator.Type type,
		List<String> list)
	{
		for (String op : list)
		{
			if (test.regionMatches(curindex, op, 0, op.length()))
			{
				return new FoundOperator(curindex, op, type);
			}
		}
		return null;
	}

	/**
	 * Builds a new list holding one RsLeafCompleter on each call.
	 */
	private static final Iterable<? extends LeafCompleter> defaultCompleters()
	{
		return ImmutableList.of(new RsLeafCompleter());
	}

	/**
	 * Uses an implied AND (flag 2) between adjacent terms.
	 */
	public static final EvaluatorBuilder createInstanceFromInfixExpression(
		String infixExpression,
		URLspec url,
		Iterable<? extends LeafCompleter> completers)
	{
		return createInstanceFromInfixExpression(infixExpression, url,
			completers, 2);
	}

	/**
	 * Uses defaultCompleters; impliedFlag 1 makes adjacent terms OR, and any other value makes
	 * them AND.
	 */
	public static final EvaluatorBuilder createInstanceFromInfixExpression(
		String infixExpression, URLspec url, int impliedFlag)
		throws EvalSyntaxException
	{
		return createInstanceFromInfixExpression(infixExpression, url,
			defaultCompleters(), impliedFlag);
	}

	/**
	 * Nothing is parsed here; syntax errors surface from build().
	 */
	public static final EvaluatorBuilder createInstanceFromInfixExpression(
		String infixExpression,
		URLspec url,
		Iterable<? extends LeafCompleter> completers,
		int impliedFlag)
	{
		return new EvaluatorBuilder(new InfixExpression(infixExpression, completers),
			url,
			FoundOperator.Type.getImplied(impliedFlag));
	}

	/**
	 * Logs the text and defers all parsing to build().
	 */
	public static final EvaluatorBuilder createInstanceFromPrefixExpression(
		String prefixExpression, URLspec url)
		throws EvalSyntaxException
	{
		Debug.eval.println("createFromPreorderExp(", prefixExpression, "...)");

		return new EvaluatorBuilder(
			new PrefixExpression(prefixExpression),
			url,
			FoundOperator.Type.AND);
	}

	/**
	 * Wraps the filter text as "(f ...)", which createPreorderSubtree routes to
	 * SearchFilterSetMatchingFunction; null becomes no text.
	 */
	public static final EvaluatorBuilder createInstanceWithFilter(
		String filterExpression, URLspec url)
	{
		return createInstanceFromPrefixExpression(
			"(f "+StringUtils.defaultString(filterExpression)+")",
			url);
	}

	/**
	 * Maps a function or context name to its FunctionFactory by testing in this order: a name
	 * EntryEvalContext resolves, then case-insensitive prefixes of author, updated and number, the
	 * exact words id or ids, prefixes of type, status and indextype or the letter x, then contains
	 * and filter. A short prefix goes to the first match, so among these checks "i" selects
	 * indextype, not id. Null yields null, and anything unmatched throws.
	 */
	private static final FunctionFactory createFunctionFactory(
		final String f,
		final EntryEvalContext currentContext,
		final FunctionFactory currentFactory)
			throws EvalSyntaxException
		{
			if (f == null)
			{
				return null;
			}
			else if (EntryEvalContext.getInstanceFromNameOrAlias(f) != null)
			{
				return DefaultFunctionFactory.getInstance();
			}
			else if (Strings.CI.startsWith(AUTHOR_CONTEXT, f))
			{
				return AuthorMatchingFunction.getFactory();
			}
			else if (Strings.CI.startsWith(UPDATED_CONTEXT, f))
			{
				return UpdateAuthorMatchingFunction.getFactory();
			}
			else if (Strings.CI.startsWith(NUMBER_CONTEXT, f))
			{
				return ItemNumberMatchingFunction.getFactory();
			}
			else if (ID_CONTEXT.equalsIgnoreCase(f) || "ids".equalsIgnoreCase(f))
			{
				return ItemIdMatchingFunction.getFactory();
			}
			else if (Strings.CI.startsWith(TYPE_CONTEXT, f))
			{
				return EntryTypeMatchingFunction.getFactory();
			}
			else if (Strings.CI.startsWith(STATUS_CONTEXT, f))
			{
				return StatusMatchingFunction.getFactory();
			}
			else if (Strings.CI.startsWith(INDEXTYPE_CONTEXT, f) || "x".equalsIgnoreCase(f))
			{
				return IndexTypeMatchingFunction.getFactory();
			}
			else if (CONTAIN_CONTEXT.startsWith(f))
			{
				if (currentFactory instanceof ContentMatchingFunctionFactory)
				{
					// Keep the existing factory so we don't lose the
					// case (in)sensitiveness
					return currentFactory;
				}
				else
				{
					return ContentMatchingFunctionFactory.getCaseInsensitiveInstance();
				}
			}
			else if (Strings.CI.startsWith(CONTAIN_CONTEXT, f))
			{
				return ContentMatchingFunctionFactory.getCaseSensitiveInstance();
			}
			else if (Strings.CI.startsWith(FILTER_CONTEXT,f))
			{
				return SearchFilterSetMatchingFunction.getFactory();
			}
			else
			{
				throw new EvalSyntaxException(i18n.core("error_message_search_unknown_function",f) );
			}
		}

	private final Expression expression;
	private final URLspec url;
	/**
	 * Null until the first build(); afterwards it holds the cached root and Evaluator.
	 */
	private EvaluatorBuilder.Result result;
	/**
	 * Type given to the operators that impliedOperator infers between adjacent terms.
	 */
	private final FoundOperator.Type impliedop;

	private EvaluatorBuilder(Expression expression, URLspec url,
		FoundOperator.Type impliedop)
	{
		this.expression = expression;
		this.url = url;
		this.impliedop = impliedop;
	}

	/**
	 * The first call parses the text, checks the root and returns the Evaluator it caches. Every
	 * later call returns a copy of that cached Evaluator, so only the first caller receives the
	 * cached instance itself.
	 */
	public final Evaluator build() throws EvalSyntaxException
	{
		if (result == null)
		{
			this.result = new Result();
			this.buildImpl();
			this.checkRootX();
			this.result.eval = Evaluator.createInstance(result.root, url, result.hasEmptyLeaves);
			return result.eval;
		}
		else
		{
			this.checkRootX();
			return result.eval.copy();
		}
	}

	/**
	 * Starts from the default context and the factory for the ENTRY context's primary alias, and
	 * allows an empty leaf only at the top level.
	 */
	private final void buildImpl() throws EvalSyntaxException
	{
		EntryEvalContext defaultContext = EntryEvalContext.getDefaultInstance();

		FunctionFactory defaultFactory = createFunctionFactory(
			EntryEvalContext.Type.ENTRY.getPrimaryAlias(),
			defaultContext, null);

		switch (expression.getFormat())
		{
		case INFIX:
			this.result.root = createInfixSubtree(
				expression.getExpression(),
				defaultContext, defaultFactory, true);
			break;
		case PREFIX:
			this.result.root = createPreorderSubtree(
				expression.getExpression(),
				defaultContext, defaultFactory, true);
			break;
		}
	}

	/**
	 * Rejects a parse that produced no root node.
	 */
	private final void checkRootX()
	{
		if (result.root == null)
		{
			throw new EvalSyntaxException(i18n.
				core("error_message_search_unknown_generic",
					expression.getExpression()) );
		}
	}

	/**
	 * Falls back to the leaf text itself when the expression's completers offer nothing.
	 */
	private CompletedLeaf completeLeaf(
		final String leaf,
		final EntryEvalContext c,
		final FunctionFactory f)
	{
		CompletedLeaf ret = expression.getCompletedLeaf(leaf, c, f, this.url);
		if (ret == null)
		{
			ret = new CompletedLeaf();
			ret.completion = leaf;
		}
		return ret;
	}

	/**
	 * Parses "(func arg)", "(AND l r)", "(OR l r)", "(NOT x)" and bare terms recursively. Operand
	 * subtrees are built with emptyAllowed false. A function or context name keeps the current
	 * flag and switches context and factory for its argument.
	 */
	private final EntryEvalFunction createPreorderSubtree(
		String exp,
		EntryEvalContext c,
		FunctionFactory f,
		boolean emptyAllowed) throws EvalSyntaxException
	{
		exp = exp.trim();
		int el = exp.length();

		// Empty text, e.g. the inside of "(a)", becomes an empty leaf under the current factory.
		if (el == 0 )
		{
			return f.createLeaf(c, this.url, "", emptyAllowed);
		}

		if (exp.charAt(0) == '(')
		{
			if( !exp.endsWith(")"))
			{
				throw new EvalSyntaxException(i18n.
						core("error_message_search_missing_close_parenthesis",
						 exp));
			}

			// func runs from after the '(' to the first space; without a space the whole inside is
			// the name and the argument is empty.
			int sp = exp.indexOf(' ',1);

			String func;
			String arg;

			if (sp == -1)
			{
				func = exp.substring(1,el-1);
				arg = "";
			}
			else
			{
				func = exp.substring(1,sp);

				if (func.equalsIgnoreCase("AND"))
				{
					String left = getPreorderTerm(exp,sp+1);
					// The right term is taken to start one space after the left one. For "(AND x
					// y)" sp is 4, left "x" starts at 5, and right starts at 4+2+1=7, giving "y".
					// For "(AND (a x) y)" left is "(a x)" and right starts at 11.
					String right = getPreorderTerm(exp,sp+2+left.length());

					EntryEvalFunction lf = createPreorderSubtree(left,c,f,false);
					EntryEvalFunction rf = createPreorderSubtree(right,c,f,false);

					return f.createAND("AND ", lf, rf, c);
				}
				else if (func.equalsIgnoreCase("OR"))
				{
					String left = getPreorderTerm(exp,sp+1);
					String right = getPreorderTerm(exp,sp+2+left.length());

					EntryEvalFunction lf = createPreorderSubtree(left,c,f,false);
					EntryEvalFunction rf = createPreorderSubtree(right,c,f,false);

					return f.createOR("OR ", lf, rf, c);
				}
				else if (func.equalsIgnoreCase("NOT"))
				{
					String child = getPreorderTerm(exp,sp+1);

					// An extra space after NOT, as in "(NOT  x)", yields an empty term, which is
					// rejected here.
					if (StringUtils.isBlank(child))
					{
						throw new EvalSyntaxException(i18n.
							core("error_message_search_missing_term","NOT"));
					}

					EntryEvalFunction cf = createPreorderSubtree(child,c,f,false);
					return f.createNOT("NOT ", cf, c);
				}
				else if (FILTER_CONTEXT.startsWith(func.toLowerCase()))
				{
					//  (f (AND... )
					return SearchFilterSetMatchingFunction.createInstance(
						c,this.url, getBalancedFilterExpression(exp,sp+1));
				}
				else
				{
					// Only the single term after the name becomes the argument.
					arg = getPreorderTerm(exp,sp+1);
				}
			}

			// If func names a context, the argument is evaluated in it; otherwise the current
			// context carries over. The factory always comes from createFunctionFactory.
			EntryEvalContext nc = EntryEvalContext.getInstanceFromNameOrAlias(func);
			FunctionFactory nf = createFunctionFactory(func,c,f);

			if (nf == null)
			{
				throw new EvalSyntaxException(i18n.
					core("error_message_search_unknown_function_or_context",func,exp));
			}

			return createPreorderSubtree(arg,nc==null?c:nc,nf,emptyAllowed);

		}
		else if (exp.indexOf('(') != -1 || exp.indexOf(')') != -1)
		{
			// A bare term may not contain any parenthesis.
			throw new EvalSyntaxException(i18n.
				core("error_message_search_misplaced_parentheses",exp));
		}
		else
		{
			return f.createLeaf(c, this.url, exp, emptyAllowed);
		}
	}

	/**
	 * Returns the term starting at openParen. If it starts with '(' the term is the whole balanced
	 * group. Otherwise the term runs up to the first space outside quotes or, if there is none, up
	 * to the first ')' after openParen.
	 */
	private final String getPreorderTerm(String exp, int openParen)
	{
		if (openParen >= exp.length())
		{
			throw new EvalSyntaxException(i18n.
				core("error_message_search_missing_term",exp) );
		}

		final int l = exp.length();

		if (exp.charAt(openParen) == '(')
		{
			int closeParen = findPreorderTermEnd(exp, openParen+1);
			return exp.substring(openParen, closeParen+1);
		}

		int space = -1;

		// Quoted text is skipped with RsLookup.skipToNext so that a space inside quotes does not
		// end the term.
		for(int i=openParen;i<l;i++)
		{
			if (space != -1)
			{
				break;
			}

			char c = exp.charAt(i);

			switch(c)
			{
			case ' ':
				space = i;
				break;

			case '"':
			case '\'':
				i = RsLookup.skipToNext(i,exp,c);
				break;
			}
		}

		int closeParen = exp.indexOf(')', openParen);
		return exp.substring(openParen, (space != -1) ? space : closeParen);
	}

	/**
	 * Splits infix text at the operator findInfixOperator picks and recurses on each side; text
	 * with no operator is either a name(group) switch or a leaf. Operand subtrees get emptyAllowed
	 * false. For example, "a OR b c" splits at OR into "a" and "b c", and "b c" then splits at the
	 * implied operator into "b" and "c".
	 */
	private final EntryEvalFunction createInfixSubtree(
		String exp,
		EntryEvalContext c,
		FunctionFactory f,
		boolean emptyAllowed)
	{
		exp = exp.trim();

		EntryEvalFunction ret = null;

		// A leaf-only factory takes the whole text as one leaf, so operators and parentheses
		// inside it are not parsed.
		if (f.isLeafFunction())
		{
			CompletedLeaf res = completeLeaf(exp, c, f);
			ret = f.createLeaf(c, this.url, res.completion, emptyAllowed);
			return ret;
		}

		FoundOperator cur = findInfixOperator(exp);
		if (cur == null)
		{
			// Without an operator the text is either a plain term or name(group), e.g. "author(x)"
			// selects the factory for "author" and parses "x" under it.
			int op = exp.indexOf('(');
			if (op == -1)
			{
				if((op=exp.indexOf(')'))!=-1)
				{
					throw new EvalSyntaxException(i18n.
							core("error_message_search_unbalanced_parentheses",new String[] { exp }));
				}

				final String str = exp.trim();

				// An empty term is recorded so that the Evaluator is told the query had empty
				// leaves.
				if (str.isEmpty())
				{
					result.hasEmptyLeaves =true;
				}

				CompletedLeaf res = completeLeaf(str, c, f);
				// A completion flagged reeval is parsed again as infix and wrapped in an
				// ExpansionFunction labelled with the original term.
				if (!res.reeval)
				{
					ret = f.createLeaf(c, this.url, res.completion, emptyAllowed);
				}
				else
				{
					ret = new ExpansionFunction(
						str, createInfixSubtree(res.completion, c, f, emptyAllowed), c);
				}

				return ret;
			}
			else
			{
				// The group runs from the first '(' to the last ')'; a ')' placed before the first
				// '(' is rejected.
				int cp = exp.lastIndexOf(')');
				if (cp == -1)
				{
					throw new EvalSyntaxException(i18n.
							core("error_message_search_unbalanced_parentheses",new String[] { exp }));
				}

				if (cp < op+1)
				{
					throw new EvalSyntaxException(i18n.
							core("error_message_search_unbalanced_parentheses",new String[] { exp }));
				}

				final String subexp = StringUtil.getTrimmedSubstring(exp, op + 1, cp);
				String newc = StringUtil.getTrimmedSubstring(exp, 0, op);

				// With no name before the group, "(a b)" re-parses its inside with the same
				// context and factory.
				if (!newc.isEmpty())
				{
					EntryEvalContext nc =
						EntryEvalContext.getInstanceFromNameOrAlias(newc);

					FunctionFactory nf = createFunctionFactory(newc, c, f);

					ret = createInfixSubtree(subexp, nc==null?c:nc, nf, emptyAllowed);
				}
				else
				{
					ret = createInfixSubtree(subexp, c, f, emptyAllowed);
				}

				return ret;
			}
		}
		else
		{
			// exp was trimmed above, so cur.index refers to the same string findInfixOperator
			// scanned. An implied operator has empty text, so right starts exactly at its index.
			final String left = exp.substring(0, cur.index);
			final String right = exp.substring(cur.index + cur.operator.length());
			switch (cur.type)
			{
			case OR:
				ret =
					f.createOR(
						cur.operator,
						createInfixSubtree(left, c, f, false),
						createInfixSubtree(right, c, f, false),
						c);
				break;
			case AND:
				ret =
					f.createAND(
						cur.operator,
						createInfixSubtree(left, c, f, false),
						createInfixSubtree(right, c, f, false),
						c);
				break;
			// NOT builds only from the right side; the left text is dropped.
			case NOT:
				ret =
					f.createNOT(
						cur.operator,
						createInfixSubtree(right, c, f, false),
						c);
				break;
			default:
				throw new MatchException(null, null);
			}
			return ret;
		}
	}

	/**
	 * Scans the trimmed text once at parenthesis depth zero and returns the operator to split at,
	 * or null. OR wins over AND and AND over NOT, and an earlier explicit operator of the same
	 * type is kept. An implied operator is placed where a term follows a finished term or ')',
	 * e.g. at index 2 in "a b". It replaces an earlier AND or NOT choice but never an OR, so "a
	 * AND b c" splits before "c".
	 */
	private final FoundOperator findInfixOperator(String exp)
	{
		exp = exp.trim();
		final String expUpper = exp.toUpperCase();

		int parenCount = 0;
		int curindex = 0;
		int l = exp.length();
		FoundOperator curOp = null;
		char lastNonSpaceChar = ' ';
		char c;
		// True at the start and after a space, quote or parenthesis; word operators are recognised
		// only while it is set.
		boolean checkWords = true;
		// 0 -- no implied operation
		// 1 -- implied, might be overridden at space
		// 2 -- implied
		int impliedOP = 0;

		while (curindex < l)
		{
			c=exp.charAt(curindex);

			switch(c)
			{
			// A space turns state 1 (term just ended) into state 2 (the next term implies an
			// operator).
			case ' ':
				if (impliedOP == 1)
				{
					impliedOP = 2;
				}
				checkWords = true;
				break;
			case '"':
			case '\'':
				// A quoted phrase after ")" or after a finished term implies an operator at the
				// opening quote, like "a (b)" does.
				if (parenCount == 0 && (lastNonSpaceChar == ')' || impliedOP == 2))
				{
					if (curOp == null ||
						curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))
					{
						curOp = impliedOperator(expUpper, curindex);
					}
				}
				// curindex jumps to the position RsLookup.skipToNext returns for this quote, so
				// operators inside the quotes are not seen; the loop's increment then moves on.
				curindex = RsLookup.skipToNext(curindex, exp, c );
				impliedOP = 1;
				checkWords = true;
				lastNonSpaceChar = c;
				break;
			case '(':
				// "a (b)" and "(a)(b)" get an implied operator at this '(', but "author(x)" does
				// not, because no space follows the name.
				if (lastNonSpaceChar == ')' || impliedOP == 2)
				{
					if (parenCount == 0)
					{
						if (curOp == null ||
							curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))
						{
							curOp = impliedOperator(expUpper, curindex);
						}
					}
				}

				checkWords = true;
				parenCount++;

				break;
			case ')':
				checkWords = true;
				// impliedOP is left unchanged, and lastNonSpaceChar becomes ')', so a following
				// term or group implies an operator.
				parenCount--;
				break;
			default:
				if (parenCount == 0)
				{
					FoundOperator newOp = updateOperator(expUpper, curindex, FoundOperator.Type.AND, checkWords);
					if (newOp != null)
					{
						// Skips the rest of the operator; the loop's increment covers its first
						// character.
						curindex += newOp.operator.length() - 1;
						checkWords = false;
						lastNonSpaceChar = c;
						impliedOP = 0;
						if (curOp == null ||
							curOp.type.hasLowerPrecedenceThan(newOp.type))
						{
							curOp = newOp;
						}

						// don't look for any other characters where we recognized an operator
						// '(' for example would be caught as an error if we did
						break;
					}

					newOp = updateOperator(expUpper, curindex, FoundOperator.Type.OR, checkWords);
					if (newOp != null)
					{
						curindex += newOp.operator.length() - 1;
						checkWords = false;
						lastNonSpaceChar = c;
						impliedOP = 0;
						if (curOp == null ||
							curOp.type.hasLowerPrecedenceThan(newOp.type))
						{
							curOp = newOp;
						}

						// don't look for any other characters where we recognized an operator
						// '(' for example would be caught as an error if we did
						break;
					}

					newOp = updateOperator(expUpper, curindex, FoundOperator.Type.NOT, checkWords);
					if (newOp != null)
					{
						// An implied operator is placed before a NOT that follows a term, so "a
						// ~b" splits into "a" and "~b" rather than at the NOT.
						if (impliedOP > 0 || (lastNonSpaceChar == ')'))
						{
							if (curOp == null ||
								curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))
							{
								curOp = impliedOperator(expUpper, curindex);
							}
						}

						if (curOp == null ||
							curOp.type.hasLowerPrecedenceThan(newOp.type))
						{
							curOp = newOp;
						}

						curindex += newOp.operator.length() - 1;
						checkWords = false;
						lastNonSpaceChar = c;
						impliedOP = 0;
						// don't look for any other characters where we
						// recognized an operator '(' for example would be
						// caught as an error if we did
						break;
					}

					// This is a non-operator character at depth zero. If a finished term or ')'
					// precedes it, an implied operator starts here; either way the scan is now
					// inside a term.
					if (lastNonSpaceChar == ')' || impliedOP == 2)
					{
						if (curOp == null ||
							curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))
						{
							curOp = impliedOperator(expUpper, curindex);
						}
					}
					impliedOP = 1;
				}

				checkWords = false;
				break;
			}

			if (c != ' ')
			{
				lastNonSpaceChar = c;
			}
			curindex++;
		}
		return curOp;
	}

	/**
	 * Returns an operator with empty text and type impliedop at curindex, so splitting leaves both
	 * neighbours whole. The empty regionMatches test holds for any in-range index, so the result
	 * is null only when curindex is past the end.
	 */
	private final FoundOperator impliedOperator(
		String expUpper, int curindex)
	{
		int len = expUpper.length();

		if (curindex >= len)
		{
			return null;
		}

		if (expUpper.regionMatches(curindex, "", 0, 0))
		{
			FoundOperator res =
				new FoundOperator(curindex, "", impliedop);

			return res;
		}

		return null;
	}

}
