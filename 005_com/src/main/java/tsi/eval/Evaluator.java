/*
 * Parses a search expression into a tree of Function nodes and answers queries by delegating to
 * the tree's root. Infix text from users goes through createInfixSubtree, which asks
 * findInfixOperator for the weakest top-level operator, splits there and recurses, choosing a
 * FunctionFactory per context prefix via createFunctionFactory and expanding leaves through the
 * completers. Serialized text of the form "(func args)" goes through createPreorderSubtree, with
 * getPreorderTerm and findPreorderTermEnd cutting out each term. The root field holds the parse
 * result that the query methods share; setFilter works on a copy rebuilt from printPreorder
 * output, so that output must stay readable by createFromPreorderExp.
 */
package tsi.eval;

import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.FilterEntryFormat;

import java.util.ArrayList;
import java.util.List;

import tsi.rs.RsLeafCompleter;
import tsi.rs.RsLookup;
import tsi.view.URLspec;

/**
 * Evaluate a search expression. Preprocess search expressions into
 * an internal form, and use that form to evaluate operands for matches.
 *
 * There are two types of expressions: Infix (what the user uses) and Preorder (what we use).
 *
 * Operator types used throughout: 1 = OR, 2 = AND, 3 = NOT.
 */

public class Evaluator {

	/**
	 * Context names below are matched in createFunctionFactory by prefix on the lower-cased name,
	 * so "a" and "auth" both pick the author factory; INDEXTYPE_CONTEXT is the exception and needs
	 * the full word.
	 */
	public static final String AUTHOR_CONTEXT = "author";
	public static final String UPDATED_CONTEXT = "updated";
	public static final String CONTAIN_CONTEXT = "contains";
	public static final String NUMBER_CONTEXT = "number";
	public static final String ID_CONTEXT = "id";
	public static final String TYPE_CONTEXT = "type";
	public static final String STATUS_CONTEXT = "status";
	public static final String INDEXTYPE_CONTEXT = "indextype";
	public static final String FILTER_CONTEXT = "filter";
	/**
	 * Set by every constructor and factory method, which throw EvalSyntaxException rather than
	 * leave it null; setFilter_ may replace it with an AND node wrapping the old tree.
	 */
	private Function root = null;
	public static final int DEFAULT_CONTEXT = 1;
	/**
	 * Name handed to createFunctionFactory to pick the factory used at the top of every parse.
	 */
	private static final String DEFAULT_CONTEXT_STRING = "e";
	/**
	 * Tried in array order by completeLeaf; left null by createFromPreorderExp, so preorder leaves
	 * keep their text as written.
	 */
	private LeafCompleter completers[] = null;
	
	private URLspec url = null;
	
	/**
	 * Operator type recorded for adjacent terms with no explicit operator between them;
	 * getImpliedOperator limits it to 1 or 2.
	 */
	private int impliedop = 2;
	/**
	 * Set when infix parsing reaches a blank leaf, such as the inside of "()".
	 */
	private boolean hasEmptyLeaves = false;
	
	/**
	 * Command-line check of the parser: without -p it parses args[0] as infix, prints the preorder
	 * form, reparses that form and prints it again so both lines can be compared, then prints the
	 * non-leaf tokens; with -p it parses args[1] as preorder.
	 */
	public static void main(String args[]) {
		if(!args[0].equals("-p")) {
			System.out.println("building tree from...");
			System.out.println(args[0]);
			System.out.println("------------------------------");
			URLspec url = new URLspec();
			url.setProj("Traction");
			Evaluator e = new Evaluator(args[0], url, null);
			String pe = e.printPreorder();
			System.out.println(pe);
			Evaluator x = createFromPreorderExp(pe, url);
			String px = x.printPreorder();
			System.out.println(px);
			NonLeafTokenSet nlts = e.getNonLeafTokens();
			System.out.println(nlts.tokens);
		}
		else {
			System.out.println("building tree from preorder...");
			URLspec url = new URLspec();
			url.setProj("Traction");
			Evaluator x = createFromPreorderExp(args[1], url);
			String px = x.printPreorder();
			System.out.println(px);
		}
	}
	
	public Evaluator(String exp, URLspec url, LeafCompleter[] completers) {
		// The public constructor always uses implied AND.
		this(exp, url, completers, 2);
	}
	
	private Evaluator(String exp, URLspec url, LeafCompleter[] completers, int impliedflag) {
		this.completers = completers;
		this.url = url;
		// Flag 1 gives implied OR; every other value gives AND.
		this.impliedop = getImpliedOperator(impliedflag);
		
		Context c = new Context(DEFAULT_CONTEXT);
		FunctionFactory f = createFunctionFactory(DEFAULT_CONTEXT_STRING, c, null);
		root = createInfixSubtree(exp, c, f);
		if(root == null) {
			throw new EvalSyntaxException("Unknown search expression: " + exp);
		}
	}
	
	
	/**
	 * A single RsLeafCompleter is installed, so leaves may be replaced or re-expanded while
	 * parsing.
	 */
	public static Evaluator createFromInorderExp(String exp, URLspec url, int impliedflag) {
		LeafCompleter[] lc = new LeafCompleter[1];
		lc[0] = new RsLeafCompleter();
		return new Evaluator(exp, url, lc, impliedflag);
	}
	
	private Evaluator() {
		
	}
	
	public static Evaluator createFromPreorderExp(String exp, URLspec url) {
		Evaluator ret = new Evaluator();
		// Without completers, leaf text from the serialized form is used as written.
		ret.completers = null;
		ret.url = url;
		
		Debug.eval.println("createFromPreorderExp(", exp, "...)");
		Context c = new Context(DEFAULT_CONTEXT);
		FunctionFactory f = ret.createFunctionFactory(DEFAULT_CONTEXT_STRING,
		c, null);
		ret.root = ret.createPreorderSubtree(exp, c, f);
		if(ret.root == null) {
			throw new EvalSyntaxException("Unknown search expression: " + exp);
		}
		return ret;
	}

  public static final Evaluator createWithFilter(String filter, URLspec url) {
    if (filter == null) {
      filter = "";
    }
    // "f" is a prefix of FILTER_CONTEXT, so createPreorderSubtree takes its filter branch; parens
    // and double quotes in the filter must be balanced or escaped with a backslash for the closing
    // paren to be found. A null filter yields "(f )": the term starts at index 3,
    // findPreorderTermEnd returns 3 at once, and the filter text is empty.
    return createFromPreorderExp("(f " + filter + ")", url);
  }
  
  private Evaluator copy() {
    // Copies by round trip through the preorder text, so nodes are rebuilt rather than shared, and
    // the copy has no completers.
    return createFromPreorderExp(printPreorder(), url);
  }

  public String getFilter() {
    // Only the first FILTER node in findNodes order is read; with none the result is empty.
    List<Function> filters = findNodes(Function.NodeType.FILTER);
    if (filters.size() > 0) {
      FilterFunction filter = (FilterFunction) filters.get(0);
      return filter.getFilter();
    }
    return "";
  }

  /**
   * Returns a copy of this evaluator with the given filter applied.
   *
   * @param filter
   */
  public Evaluator setFilter(String filter) {
    // Changes only the copy, leaving this evaluator's tree as it was.
    Evaluator copy = copy();
    copy.setFilter_(filter);
    return copy;
  }
  
  /**
   * @param filter
   */
  private void setFilter_(String filter) {
    // With an existing filter node, its text is replaced in place and null becomes empty; with
    // none, a non-empty filter is ANDed onto the old root under the root's context, and a null or
    // empty filter changes nothing.
    List<Function> filters = findNodes(Function.NodeType.FILTER);
    if (filters.size() > 0) {
      if (filter == null) {
        filter = "";
      }
      FilterFunction f = (FilterFunction) filters.get(0);
      f.setFilter(filter);
    } else {
      if (filter != null && filter.length() > 0) {
        Context rootContext = root.context;
        FilterFactory filterFactory = new FilterFactory();
        Function filterFunction = filterFactory.createLeaf(filter, rootContext, url);
        root = filterFactory.createAND("AND", root, filterFunction, rootContext);
      }
    }
  }

  public Function getFunctionTree() {
		return root;
	}

	public boolean hasEmptyLeaves() {
		return hasEmptyLeaves;
	}

	public NonLeafTokenSet getNonLeafTokens() {
		NonLeafTokenSet ret = new NonLeafTokenSet();
		// The root appends finished tokens while walking and leaves the one in progress in
		// curToken, which must be flushed here as the final token.
		root.getNonLeafTokens(ret, new Context(DEFAULT_CONTEXT));
		ret.tokens.addElement(ret.curToken.toString());
		// A result of exactly two empty tokens, or of none at all, is normalised to the pair "("
		// and ")".
		if(ret.tokens.size() == 2 && ((String)ret.tokens.get(0)).length() == 0
				&& ((String)ret.tokens.get(1)).length() == 0) {
			ret.tokens.clear();
			ret.tokens.addElement("(");
			ret.tokens.addElement(")");
		}
		if(ret.tokens.size() == 0) {
			ret.tokens.addElement("(");
			ret.tokens.addElement(")");
		}
		
		return ret;
	}

  public SearchExpressionList getSearchExpressions() {
    SearchExpressionList ret = new SearchExpressionList();
    root.getSearchExpressions(ret, new Context(DEFAULT_CONTEXT));
    return ret;
  }

	public boolean applyFilterFunctionsToFilter(FilterEntryFormat filter) {
		if(Debug.eval.enabled()) Debug.eval.println(printInorder());
		return applyFilterFunctionsToFilter(filter, false);	
	}
	
	/**
	 * Each call overwrites the cached hasTypeFunctions_ with this result.
	 */
	private boolean applyFilterFunctionsToFilter(FilterEntryFormat filter, boolean not) {
		boolean ret = root.applyFilterFunctionsToFilter(filter, not);
		hasTypeFunctions_ = ret ? 1 : 0;
		return ret;
	}
	
	/**
	 * Cache for hasTypeFunctions: 1 means true, 0 means not known or false, so a false answer is
	 * worked out again on every call.
	 */
	private int hasTypeFunctions_ = 0;
	public boolean hasTypeFunctions() {
		if(hasTypeFunctions_ == 0) {
			// The walk is run with a null FilterEntryFormat just to learn the boolean.
			hasTypeFunctions_ = applyFilterFunctionsToFilter(null) ? 1 : 0;
		}
		return hasTypeFunctions_ == 1;
	}
	
	public boolean includesHiddenArticles() {
		return root.includesHiddenArticles();
	}
	
	public Matches eval(Operand o) {
		return root.eval(o);
	}

  public boolean hasNodeType(Function.NodeType type) {
    return root.hasNodeType(type);
  }

  public List<Function> findNodes(Function.NodeType type) {
    ArrayList<Function> list = new ArrayList<Function>();
    root.findNodes(type, list);
    return list;
  }

  /**
   * This output is the input format of createFromPreorderExp; copy and main depend on that round
   * trip.
   */
  public String printPreorder() {
		StringBuffer ret = new StringBuffer();
		root.printPreorder(ret, new Context(DEFAULT_CONTEXT));
		return ret.toString();
	}

  public String printInorder() {
		StringBuffer ret = new StringBuffer();
		root.printInorder(ret, new Context(DEFAULT_CONTEXT));
		return ret.toString();
	}

  public String printDisplayText() {
    StringBuffer ret = new StringBuffer();
    root.printDisplayText(ret, new Context(DEFAULT_CONTEXT));
    return ret.toString();
  }

	/**
	 * Asks each completer in order until one returns non-null; later completers are not called
	 * once a result exists. When none answers, the leaf text is wrapped unchanged, so this never
	 * returns null.
	 */
	private CompletedLeaf completeLeaf(String leafname, Context c, FunctionFactory f) {
		CompletedLeaf ret = null;
		if(completers != null) {
			int sz = completers.length;
			for(int i = 0; i < sz; i++) {
				if(ret == null) {
					ret = completers[i].completeLeaf(leafname, c, f, url);
				}
			}
		}
		if(ret == null) {
			ret = new CompletedLeaf();
			ret.completion = leafname;
		}
		return ret;
	}

	/**
	 * A name that the context c recognises gets an ItemMatcherFactory, whatever the context type.
	 * Otherwise the lower-cased name is tested as a prefix of each keyword in the order below and
	 * the first hit wins: "s" reaches STATUS_CONTEXT, "i" fails the length check for ID_CONTEXT
	 * and ends in the exception, and only "indextype" or "x" select the index-type factory. A null
	 * name returns null.
	 */
	private FunctionFactory createFunctionFactory(String name, Context c,
			FunctionFactory cur) {
		if(name == null) return null;
		String namel = name.toLowerCase();
		Context context = c.createContext(name);
		if(context != null) {
     switch(context.getType()) {
				default:
          return new ItemMatcherFactory();
			}
		}
		if(AUTHOR_CONTEXT.startsWith(namel)) {
			return new AuthorFactory();
		}
		else if(UPDATED_CONTEXT.startsWith(namel)) {
			return new UpdateFactory();
		}
		else if(NUMBER_CONTEXT.startsWith(namel)) {
			return new NumberFactory();
		}
		else if(ID_CONTEXT.startsWith(namel) && namel.length() > 1) {
			return new IdFactory();
		}
		else if(TYPE_CONTEXT.startsWith(namel)) {
			return new TypeFactory();
		}
		else if(STATUS_CONTEXT.startsWith(namel)) {
			return new StatusFactory();
		}
		else if(INDEXTYPE_CONTEXT.equals(namel) || "x".equals(namel)) {
			return new IndexTypeFactory();
		}
		else if(CONTAIN_CONTEXT.startsWith(name)) {
			return (cur instanceof ContainsFactory) ? cur : new ContainsFactory(false);
		}
		else if(CONTAIN_CONTEXT.startsWith(namel)) {
			return new ContainsFactory(true);
		}
		else if (FILTER_CONTEXT.startsWith(namel)) {
		  return new FilterFactory();
		}
		else {
			throw new EvalSyntaxException("Unknown function '" + name + "'");
		}
	}
	
	/**
	 * Reads the serialized grammar: blank text gives an empty leaf, "(AND l r)", "(OR l r)" and
	 * "(NOT c)" build operator nodes, a func that prefixes "filter" takes raw filter text, any
	 * other "(func arg)" or "(func)" switches factory and context, and bare text is a leaf.
	 * Operator names are matched ignoring case.
	 */
	private Function createPreorderSubtree(String exp, Context c, FunctionFactory f) {
		exp = exp.trim();
		int el = exp.length();
		if(el == 0) {
			return f.createLeaf("", c, url);
		}
	
		if(exp.charAt(0) == '(') {
			if(!exp.endsWith(")")) {
				throw new EvalSyntaxException("No closing paren: exp=" + exp);
			}
			int sp = exp.indexOf(' ', 1);
			String func;
			String arg;
			if(sp == -1) {
				func = exp.substring(1, el - 1);
				arg = "";
			}
			else {
				func = exp.substring(1, sp);
				if(func.equalsIgnoreCase("AND")) {
					String left = getPreorderTerm(exp, sp + 1);
					// The right term is assumed to start one space after the left one: in "(AND a
					// b)" sp is 4, the left term "a" is read from 5, and the right from 4 + 2 + 1
					// = 7, giving "b".
					String right = getPreorderTerm(exp, sp + 2 + left.length());
					Function lf = createPreorderSubtree(left, c, f);
					Function rf = createPreorderSubtree(right, c, f);
					return f.createAND("AND ", lf, rf, c);
				}
				else if(func.equalsIgnoreCase("OR")) {
					String left = getPreorderTerm(exp, sp + 1);
					String right = getPreorderTerm(exp, sp + 2 + left.length());
					Function lf = createPreorderSubtree(left, c, f);
					Function rf = createPreorderSubtree(right, c, f);
					return f.createOR("OR ", lf, rf, c);
				} 
				else if(func.equalsIgnoreCase("NOT")) {
					String child = getPreorderTerm(exp, sp + 1);
					Function cf = createPreorderSubtree(child, c, f);
					return f.createNOT("NOT ", cf, c);
				}
				else if (FILTER_CONTEXT.startsWith(func.toLowerCase())) {
				  String filter = getBalancedFilterExpression(exp, sp + 1);
				  if (filter == null) {
					  throw new EvalSyntaxException("No closing paren on filter function: " + exp);
				  }
				  return new FilterFunction(filter, c);
				} 
				else {
					arg = getPreorderTerm(exp, sp + 1);
				}
			}
			// The argument is parsed under the new context if func names one, else under the
			// current context, and with the factory func selects; for "(a smith)" that is the
			// author factory with leaf "smith".
			Context nc = c.createContext(func);
			FunctionFactory nf = createFunctionFactory(func, c,  f);
			if(nf == null) {
				throw new EvalSyntaxException("Unrecognized function or context: func=" + func + " exp=" + exp);
			}
			return createPreorderSubtree(arg, (nc == null) ? c : nc, nf);
		}
		else {
			// Bare leaves must be paren-free because every paren in this form delimits a function.
			if(exp.indexOf('(') != -1 || exp.indexOf(')') != -1) {
				throw new EvalSyntaxException("Leaves cannot contain parens: " + exp);
			}
			return f.createLeaf(exp, c, url);
		}
	}

  /**
   * Returns the unescaped text from start up to the paren that closes it.
   */
  public static String getBalancedFilterExpression(String str, int start) {
    // The paren that opened the term lies before start, which is why findPreorderTermEnd begins
    // its count at one.
    int end = findPreorderTermEnd(str, start);
    String filter = str.substring(start, end);
    filter = FormUtil.unescapeMultipleCharacters(filter, "'\"()\\");
    return filter;
  }

  /**
   * Find the end paren that is balanced. How to be balanced:
   * 1. Each '(' pairs up with a ')'
   * 2. Anything inside a pair of '"' is balanced.
   * 3. Use '\' to escape parens or quotes within balanced pairs.
   */
  private static int findPreorderTermEnd(String str, int start) {
    
    boolean inQuotes = false;
    boolean isEscaped = false;
    // The count covers the paren already read before start, and the index returned is where it
    // drops to zero: in "(f a(b)c)" with start 3, the '(' at 4 raises it to 2, the ')' at 6 lowers
    // it to 1 and the ')' at 8 returns 8. Only double quotes open a quoted span; single quotes are
    // plain data. Reaching the end first throws.
    int count = 1;
    
    for (int i = start; i < str.length(); ++i) {
      switch(str.charAt(i)) {
      case '"':
        if (!isEscaped) {
          inQuotes = !inQuotes;
        }
        isEscaped = false;
        break;
      case '(':
        if (!inQuotes && !isEscaped) {
          ++count;
        }
        isEscaped = false;
        break;
      case ')':
        if (!inQuotes && !isEscaped) {
          if (--count == 0) {
            return i;
          }
        }
        isEscaped = false;
        break;
      case '\\':
        // A backslash toggles the escape flag, so a doubled backslash leaves the next character
        // unescaped.
        isEscaped = !isEscaped;
        break;
      default:
        // All other characters are just data.
        isEscaped = false;
        break;
      }
    }
    throw new EvalSyntaxException("Unbalanced parens? exp=" + str);
  }

	/**
	 * The second argument is the start of the term, not necessarily a paren. A term beginning with
	 * '(' runs through its balancing ')'; any other term ends at the first space outside quotes
	 * or, failing that, at the first ')' after start, which for the last term is the closing paren
	 * of its parent.
	 */
	private String getPreorderTerm(String exp, int openParen) {
		if(openParen >= exp.length()) {
			throw new EvalSyntaxException("Missing term");
		}
		int l = exp.length();
		if(exp.charAt(openParen) == '(') {
			int closeParen = findPreorderTermEnd(exp, openParen + 1);
			return exp.substring(openParen, closeParen + 1);
		}				
			int space = -1;
			for(int i = openParen; i < l; i++) {
				char c = exp.charAt(i);
				switch(c) {
				case ' ':
					space = i;
					int closeParen = exp.indexOf(')', openParen);
					return exp.substring(openParen, (space != -1) ? space : closeParen );
				case '\'':
				case '"':
					// Quoted spans are handed to RsLookup.skipToNext, and scanning resumes from
					// the index it returns, so spaces inside quotes do not end the term.
					i = RsLookup.skipToNext(i, exp, c);
				}
			}
			int closeParen = exp.indexOf(')', openParen);
			return exp.substring(openParen, (space != -1) ? space : closeParen );
	}
	
	/**
	 * Handles, in this order, leaf-only factories, a top-level operator split, a parenthesised
	 * group with an optional context prefix, and a plain leaf.
	 */
	private Function createInfixSubtree(String exp, Context c, FunctionFactory f) {
		FoundOperator cur = null;
		int op, cp;
		String insideParens;
		String beforeParen;
		FunctionFactory nf;
		Context nc;
		String str;
		exp = exp.trim();
		// A leaf-only factory takes the whole text as one leaf, so operators inside such a context
		// are not parsed.
		if(f.isLeafFunction()) {
			str = exp.trim();
			CompletedLeaf res = completeLeaf(str, c, f);
			if(res == null) {
				return f.createLeaf(str, c, url);
			}
		
			return f.createLeaf(res.completion, c, url);
		}
		cur = findInfixOperator(exp);
		if(cur == null) {
			op = exp.indexOf('(');
			if(op != -1) {
				// The group runs from the first '(' to the last ')'; for "author(smith)" the
				// prefix "author" picks both a context, if one exists, and the factory for the
				// inside text "smith".
				cp = exp.lastIndexOf(')');
				if(cp == -1) {
					throw new EvalSyntaxException("Unbalanced parens? exp=" + exp);
				}
				
				insideParens = exp.substring(op + 1, cp);
				beforeParen = exp.substring(0, op).trim();
				if(beforeParen.length() != 0) {
					nc = c.createContext(beforeParen);
					nf = createFunctionFactory(beforeParen, c, f);
					return createInfixSubtree(insideParens, (nc == null) ? c : nc, nf);
				}
				else {
					return createInfixSubtree(insideParens, c, f);
				}
			}
			else {
				if(exp.indexOf(')') != -1) {
					throw new EvalSyntaxException("Unbalanced parens? exp=" + exp);
				}
				str = exp.trim();
				if (str.length() == 0) {
					hasEmptyLeaves = true;
				}
				CompletedLeaf res = completeLeaf(str, c, f);
				if(res == null) {
					return f.createLeaf(str, c, url);
				}
				else if (!res.reeval) {
					return f.createLeaf(res.completion, c, url);
				} else {
					// A completion marked for re-evaluation is parsed again as infix under the
					// same context and factory, and the ExpansionFunction keeps the text as typed.
					return new ExpansionFunction(str, createInfixSubtree(res.completion, c, f), c);
				}
			}
		}		
		switch(cur.type) {
			case 1: { // OR
				String lt, rt;
				Function lf, rf;
				// Both sides of a binary operator are parsed with the same context and factory, so
				// a context prefix applies to the whole group it wraps.
				lt = exp.substring(0, cur.index);
				rt = exp.substring(cur.index + cur.operator.length());
				lf = createInfixSubtree(lt, c, f);
				rf = createInfixSubtree(rt, c, f);
				return f.createOR(cur.operator, lf, rf, c);
			}		
			case 2: { // AND
				String lt, rt;
				Function lf, rf;
				lt = exp.substring(0, cur.index);
				rt = exp.substring(cur.index + cur.operator.length());
				lf = createInfixSubtree(lt, c, f);
				rf = createInfixSubtree(rt, c, f);
				return f.createAND(cur.operator, lf, rf, c);
			}		
			case 3: { // NOT
				String ct = exp.substring(cur.index + cur.operator.length());
				Function cf = createInfixSubtree(ct, c, f);
				return f.createNOT(cur.operator, cf, c);
			}
			default:
				throw new EvalSyntaxException("Unknown operator type: "  + cur.type);
		}
	}
	/*
	 * goal: create a tree where
	 * the operator precedence is lower in the tree than the operators below it
	 * operators at the same precedence are ordered left to right.
	 * 
	 * assume all operators are binary, except not
	 * then, 
	 * find the operator which has lowest precedence
	 * if two operators have the same precedence, return the one that occurs earlier
	 */

	private FoundOperator findInfixOperator(String exp) {
		FoundOperator newOp;
		exp = exp.trim();
		String expUpper = exp.toUpperCase();
		int parenCount = 0;
		int l = exp.length();
		char lastNonSpaceChar = ' ';
		FoundOperator curOp = null;
		// True only at the start of a word, after a space, paren or quote, so a word operator
		// embedded in a longer word is not matched.
		boolean checkWords = true;
		// 0 = no term pending, 1 = inside a term, 2 = a term was followed by a space
		int impliedOP = 0;
		for(int i = 0; i < l; i++) {
			char c = exp.charAt(i);
			switch(c) {
				case '(':
					// At the top level, a '(' right after ')' or after a finished term records an
					// implied operator there, unless an OR-typed operator is already chosen.
					if ((lastNonSpaceChar == ')' || impliedOP == 2) 
              && parenCount == 0 && (curOp == null || curOp.type > 1)) {
						curOp = impliedOperator(expUpper, i);
					}
					parenCount++;
					checkWords = true;
					break;
				case ')':
					parenCount--;
					checkWords = true;
					break;
				case '\'':
				case '"':
					// Quoted text is skipped as one term, leaving impliedOP at 1.
					i = RsLookup.skipToNext(i, exp, c);
					impliedOP = 1;
					checkWords = true;
					lastNonSpaceChar = c;
					break;
				case ' ':
					if(impliedOP == 1) impliedOP = 2;
					checkWords = true;
					break;
				default:
					// Only characters at paren depth zero can be operators; nested ones are left
					// to the recursive call on the group.
					if(parenCount == 0) {
						newOp = updateOperator(expUpper, i, 2,
							FoundOperator.AND_SYM, FoundOperator.AND_WORD, checkWords);
						if(newOp != null) {
							i += (newOp.operator.length() - 1);
							checkWords = false;
							impliedOP = 0;
							// An explicit operator replaces the current choice only when its type
							// is strictly lower, so a later explicit AND never displaces an
							// earlier one and OR beats AND.
							if(curOp == null || newOp.type < curOp.type) {
								curOp = newOp;
							}
							break;
						}
						newOp = updateOperator(expUpper, i, 1,
							FoundOperator.OR_SYM, FoundOperator.OR_WORD, checkWords);
						if(newOp != null) {
							i += (newOp.operator.length() - 1);
							checkWords = false;
							impliedOP = 0;
							if(curOp == null || newOp.type < curOp.type) {
								curOp = newOp;
							}
							break;
						}			
						newOp = updateOperator(expUpper, i, 3,
							FoundOperator.NOT_SYM, FoundOperator.NOT_WORD, checkWords);
						if(newOp != null) {
              if (parenCount == 0) {
                // Before a NOT that follows a term or ')', the gap counts as an implied operator
                // at the NOT's position, so "x NOT y" can split there rather than at NOT.
                if ((impliedOP > 0 || lastNonSpaceChar == ')') 
                    && (curOp == null || curOp.type > 1)) {
                  curOp = impliedOperator(expUpper, i);
                }
              }
							if (curOp == null || newOp.type < curOp.type) {
								curOp = newOp;
							}
							i += (newOp.operator.length() - 1);
							checkWords = false;
							impliedOP = 0;
							break;
						}
						// A plain character that starts a new term after a finished term or ')'
						// likewise records an implied operator at its position.
						if((lastNonSpaceChar == ')' || impliedOP == 2) 
								&& (curOp == null || curOp.type > 1)) {
							curOp = impliedOperator(expUpper, i);
						}
						// The character now belongs to a term; a following space moves this to 2.
						impliedOP = 1;
					}	
					checkWords = false;
					break;
			}
			// Spaces are not recorded, so a ')' is still seen as the previous character across
			// spaces.
			if(c != ' ' ) lastNonSpaceChar = c;
		}
		return curOp;
	}
	
	private int getImpliedOperator(int impliedflag) {
		if(impliedflag == 2) return 2;
		else if(impliedflag == 1) return 1;
		else return 2;
	}
	
	private FoundOperator impliedOperator(String extUpper, int start) {
		return updateOperator(extUpper, start, impliedop,
			 FoundOperator.IMPLIED, null, false);
	}
	
	/**
	 * Symbol operators match anywhere; word operators match only when checkWords is set and the
	 * word is followed by the end, a space, '~' or '('. A start past the end returns null.
	 */
	private static FoundOperator updateOperator(String expUpper, int start, int type, String[] ops, String[] wordOps, boolean checkWords) {
		int len = expUpper.length();
		if(start >= len) return null;
		int ol = ops.length;
		for(int i = 0; i < ol; i++) {
			if(expUpper.regionMatches(start, ops[i], 0, ops[i].length())) {
				return new FoundOperator(start, ops[i], type);
			}			
		}
	
		if(checkWords) {
			ol = wordOps.length;
			for(int i = 0; i < ol; i++) {
				int wl = wordOps[i].length();
				if(expUpper.regionMatches(start, wordOps[i], 0, wl)) {
					if((start + wl) >= len 
						|| expUpper.charAt(start + wl) == ' ' 
						|| expUpper.charAt(start + wl) == '~' 
						|| expUpper.charAt(start + wl) == '(') {
						return new FoundOperator(start, wordOps[i], type);
					}
				}			
			}
		}
		return null;		
	}
	
	/**
	 * Returns true when the whole trimmed text, ignoring case, is a run of operator symbols or
	 * words placed one after another; a blank string returns true because the loop never runs.
	 */
	public static boolean isOperator(String test) {
		test = test.trim().toUpperCase();
		int curindex = 0;
		int len = test.length();
		FoundOperator cur = null, res = null, last = null;
		while(curindex < len) {
			res = testOperator(test, curindex,  2, FoundOperator.AND_SYM);
			if(res != null) {
				cur = res;
			}
			res = testOperator(test, curindex, 2, FoundOperator.AND_WORD);
			if(res != null) {
				cur = res;
			}
			res = testOperator(test, curindex,  1, FoundOperator.OR_SYM);
			if(res != null) {
				cur = res;
			}
			res = testOperator(test, curindex, 1, FoundOperator.OR_WORD);
			if(res != null) {
				cur = res;
			}
			res = testOperator(test, curindex,  3, FoundOperator.NOT_SYM);
			if(res != null) {
				cur = res;
			}
			res = testOperator(test, curindex, 3, FoundOperator.NOT_WORD);
			if(res != null) {
				cur = res;
			}
			// At each position the later lists override earlier ones; if none matches, cur still
			// holds the previous match, which equals last and ends the scan with false.
			if(cur == null || cur == last) return false;
			curindex += cur.operator.length();
			last = cur;
		}
		return true;
	}
	
	/**
	 * Returns the first entry of ops found at start, without the word-boundary check that
	 * updateOperator applies.
	 */
	private static FoundOperator testOperator(String test, int start, int type, String[] ops) {
		int sz = ops.length;
		for(int i = 0; i < sz; i++) {
			if(test.regionMatches(start, ops[i], 0, ops[i].length())) {
				return new FoundOperator(start, ops[i], type);
			}
		}
		return null;
	}
}
