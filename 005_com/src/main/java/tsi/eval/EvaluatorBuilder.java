/*
 * Parses search expressions into a tree of Function nodes and wraps the root in an Evaluator.
 * Expressions come either in infix form ("a AND b", "author(x)") or in a parenthesized prefix form
 * ("(AND x y)"). The static factory methods fix the format, the leaf completers and the operator
 * implied between adjacent terms. build() parses once, caches the result and hands out copies on
 * later calls. Infix parsing splits recursively at the operator findInfixOperator picks, or
 * descends into a "name(...)" call whose name picks a Context and FunctionFactory through
 * createFunctionFactory; prefix parsing reads terms with getPreorderTerm and findPreorderTermEnd,
 * and syntax errors raise EvalSyntaxException with localized messages.
 */
package tsi.eval;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsLeafCompleter;
import tsi.rs.RsLookup;
import tsi.view.URLspec;

public final class EvaluatorBuilder {
    /**
     * Names matched against function names in createFunctionFactory; most of them accept any
     * case-insensitive abbreviation, so "a" or "AUTH" selects the author factory.
     */
    private static final String AUTHOR_CONTEXT="author";
    private static final String UPDATED_CONTEXT="updated";
    private static final String CONTAIN_CONTEXT="contains";
    private static final String NUMBER_CONTEXT="number";
    private static final String ID_CONTEXT="id";
    private static final String TYPE_CONTEXT="type";
    private static final String STATUS_CONTEXT="status";
    private static final String INDEXTYPE_CONTEXT="indextype";
    private static final String FILTER_CONTEXT = "filter";


    private final Expression expression;
    private final URLspec url;
    /**
     * Null until the first build(); once set it is never cleared, so parsing runs at most once per
     * builder.
     */
    private Result result;
    /**
     * Operator type used when two terms stand next to each other with no explicit operator; only
     * impliedOperator reads it, during infix parsing.
     */
    private final FoundOperator.Type impliedop;

    /**
     * Returns the text from begin up to, but not including, the ')' that closes an already open
     * parenthesis, passed through FormUtil.unescapeMultipleCharacters for the quote, parenthesis
     * and backslash characters. For "(f x)" with begin 3 the close is at 4, giving "x".
     */
    public static String getBalancedFilterExpression(String s, int begin){
        int preorderEnd = findPreorderTermEnd(s, begin);
        String filter = s.substring(begin, preorderEnd);
        return FormUtil.unescapeMultipleCharacters(filter, "'\"()\\");
    }

    /**
     * Scans from start as if one '(' is already open (parenCount starts at 1) and returns the
     * index of the ')' that balances it. Parentheses inside double quotes or right after an
     * unpaired backslash are ignored, and single quotes are not treated as quotes here. Running
     * off the end throws the unbalanced-parentheses error. Example: for "(a (b) c)" from 1, the
     * count reaches 2 at 3, drops to 1 at 5 and returns 8.
     */
    private static int findPreorderTermEnd(String exp, int start) {
        boolean inQuote = false;
        boolean escaped = false;
        int parenCount = 1;
        int i;
        
        for (i=start; i<exp.length(); ++i) {
            switch (exp.charAt(i)) {
                case '(':
                    if(!inQuote && !escaped) parenCount += 1;
                    escaped = false;
                    continue;
                case ')':
                    if(!inQuote && !escaped) parenCount -= 1;
                    if(!inQuote && !escaped && parenCount == 0) return i;
                    escaped = false;
                    continue;
                case '\"':
                    // An escaped double quote neither opens nor closes a quoted span.
                    if(!escaped) inQuote = !inQuote;
                    escaped = false;
                    continue;
                case '\\':
                    // Toggling means a doubled backslash escapes itself and leaves the character
                    // after it unescaped.
                    escaped = !escaped;
                    break;
                default:
                    // Any other character ends a pending escape.
                    escaped = false;
                    break;
            }
        }
        throw new EvalSyntaxException(i18n.core("error_message_search_unbalanced_parentheses", new String[]{exp}));
    }
    
    /**
     * Tries to match an operator of the given type at i in the upper-cased text. Symbols match
     * anywhere and are tried in list order, so "&&" wins over "&". Word forms match only when
     * boundary is true and nextCharOkay confirms the word ends there. Returns null past the end or
     * when nothing matches.
     */
    private static FoundOperator updateOperator(String expUpper, int i,
            FoundOperator.Type type, boolean boundary) {
        final int l=expUpper.length();
        if (i>=l) return null;
        
        // Test the best operators first.  If there is a symbolic operator available, take it.
        for (String sym : type.symbols()) {
            if (expUpper.regionMatches(i, sym, 0, sym.length())) {
                return new FoundOperator(i, sym, type);
            }
        }
        
        // Okay, now try the word operators.
        if (boundary) {
            for (String npword : type.words()) {
                final int wl = npword.length();
                if (expUpper.regionMatches(i, npword, 0, wl) &&
                        nextCharOkay(expUpper, i, wl, l)) {
                    return new FoundOperator(i, npword, type);
                }
            }
        }
        
        // No match case.
        return null;
    } 
    
    /**
     * A word operator counts only if it ends the text or is followed by a space, '(' or '~'; in
     * "ORANGE" the leading "OR" is rejected because 'A' follows it.
     */
    private static final boolean nextCharOkay(String expUpper, int i, int wl, int l) {
        if (i+wl >= l) return true;
        switch (expUpper.charAt(i+wl)) {
            case ' ':
            case '(':
            case '~':
                return true;
        }
        return false;
    }

    /**
     * Reports whether the trimmed, upper-cased text consists only of operator tokens placed back
     * to back, such as "&&~" or "ANDNOT". At each position all six lists are tried, and the last
     * list that matches sets cur. Text that is empty after trimming skips the loop and returns
     * true.
     */
    public static boolean isOperator(String test){
        test = test.trim();
        test = test.toUpperCase();

        int curindex = 0;
        int len = test.length();
        FoundOperator cur = null;
        FoundOperator last = null;

        while (curindex < len){

            FoundOperator res = null;
            res = testOperator(test, curindex, FoundOperator.Type.AND, FoundOperator.Type.AND.symbols());

            if (res != null){
                cur = res;
            }
            res = testOperator(test, curindex, FoundOperator.Type.AND, FoundOperator.Type.AND.words());

            if (res != null){
                cur = res;
            }
            res = testOperator(test, curindex, FoundOperator.Type.OR, FoundOperator.Type.OR.symbols());

            if (res != null){
                cur = res;
            }
            res = testOperator(test, curindex, FoundOperator.Type.OR, FoundOperator.Type.OR.words());

            if (res != null){
                cur = res;
            }
            res = testOperator(test, curindex, FoundOperator.Type.NOT, FoundOperator.Type.NOT.symbols());

            if (res != null){
                cur = res;
            }
            res = testOperator(test, curindex, FoundOperator.Type.NOT, FoundOperator.Type.NOT.words());
            if (res != null){
                cur = res;
            }

            // cur is not reset between passes: with no match it is still null on the first pass,
            // or still equal to last on a later pass, and either case ends the test with false.
            if (cur==null || cur==last) return false;
            curindex += cur.operator.length();
            last = cur;
        }

        return true;
    }

    /**
     * Returns the first entry of ops found at start, in list order, tagged with type; unlike
     * updateOperator it applies no word-boundary check.
     */
    private static FoundOperator testOperator(String test, int start, FoundOperator.Type type, List<String> ops){
        for (String op : ops){
            if (test.regionMatches(start, op, 0, op.length())){
                return new FoundOperator(start, op, type);
            }
        }

        return null;
    }

    /**
     * Infix parsing without explicit completers uses a single RsLeafCompleter.
     */
    private static final Iterable<? extends LeafCompleter> defaultCompleters() {
        return ImmutableList.of(new RsLeafCompleter());
    }
    
    /**
     * Passes impliedFlag 2, which getImplied maps to AND.
     */
    public static final EvaluatorBuilder createInstanceFromInfixExpression(String exp, URLspec url, Iterable<? extends LeafCompleter> completers) {
        return createInstanceFromInfixExpression(exp,url,completers,2);
    }

    public static final EvaluatorBuilder createInstanceFromInfixExpression(String exp, URLspec url, int impliedFlag) throws EvalSyntaxException {
        return createInstanceFromInfixExpression(exp,url,defaultCompleters(),impliedFlag);
    }
    
    /**
     * The completers stay with the InfixExpression and are asked for every leaf; impliedFlag 1
     * gives OR and any other value gives AND.
     */
    public static final EvaluatorBuilder createInstanceFromInfixExpression(String exp, URLspec url, Iterable<? extends LeafCompleter> completers, int impliedFlag) {
        return new EvaluatorBuilder(new InfixExpression(exp,completers), url, FoundOperator.Type.getImplied(impliedFlag));
    }
    
    /**
     * Prefix expressions carry no completers, so their leaves keep their literal text.
     */
    public static final EvaluatorBuilder createInstanceFromPrefixExpression(String exp, URLspec url) throws EvalSyntaxException {
        Debug.eval.println("createFromPreorderExp(", exp, "...)");
        return new EvaluatorBuilder(new PrefixExpression(exp), url, FoundOperator.Type.AND);
    }
    
    
    /**
     * Wraps the filter as the prefix call "(f <filter>)", which createPreorderSubtree routes to
     * SearchFilterSetMatchingFunction; a null filter becomes "(f )", whose balanced term is empty.
     */
    public static final EvaluatorBuilder createInstanceWithFilter(String filter, URLspec url) {
        return createInstanceFromPrefixExpression("(f " + StringUtils.defaultString(filter) + ")", url);
    }
    
    /**
     * Maps a function name to its factory. A name that resolves to a Context gets the default
     * factory. Otherwise each startsWithIgnoreCase(CONST, f) test asks whether f is a
     * case-insensitive abbreviation of that name, in the order written, so "t" selects type and
     * "i" selects indextype, while only exactly "id" or "ids" selects ids. A null name yields
     * null; an unknown name throws.
     */
    private static final FunctionFactory createFunctionFactory(String f, Context currentContext, FunctionFactory currentFactory) throws EvalSyntaxException {
        if (f == null) return null;
        final Context context = Context.getInstanceFromNameOrAlias(f);
        if (context != null) return DefaultFunctionFactory.getInstance();
        
        if (StringUtils.startsWithIgnoreCase(AUTHOR_CONTEXT, f)) return AuthorMatchingFunction.getFactory();
        if (StringUtils.startsWithIgnoreCase(UPDATED_CONTEXT, f)) return UpdateAuthorMatchingFunction.getFactory();
        if (StringUtils.startsWithIgnoreCase(NUMBER_CONTEXT, f)) return ItemNumberMatchingFunction.getFactory();
        if (ID_CONTEXT.equalsIgnoreCase(f) || "ids".equalsIgnoreCase(f)) return ItemIdMatchingFunction.getFactory();
        
        if (StringUtils.startsWithIgnoreCase(TYPE_CONTEXT, f)) return EntryTypeMatchingFunction.getFactory();
        
        if (StringUtils.startsWithIgnoreCase(STATUS_CONTEXT, f)) return StatusMatchingFunction.getFactory();
        if (StringUtils.startsWithIgnoreCase(INDEXTYPE_CONTEXT, f) || "x".equalsIgnoreCase(f)) {
            return IndexTypeMatchingFunction.getFactory();
        }
        // This test is case-sensitive, so an all-lowercase abbreviation such as "c" gives
        // case-insensitive content matching, while "C" fails it and reaches the next test, which
        // gives case-sensitive matching; a nested contains call keeps the enclosing content
        // factory.
        if (CONTAIN_CONTEXT.startsWith(f)) {
            if (currentFactory instanceof ContentMatchingFunctionFactory) return currentFactory; // c(c(c(...)))
            else return ContentMatchingFunctionFactory.getCaseInsensitiveInstance();
        }
        if (StringUtils.startsWithIgnoreCase(CONTAIN_CONTEXT, f)) return ContentMatchingFunctionFactory.getCaseSensitiveInstance();
        if (StringUtils.startsWithIgnoreCase(FILTER_CONTEXT, f)){
            return SearchFilterSetMatchingFunction.getFactory();
        }

        throw new EvalSyntaxException(i18n.core("error_message_search_unknown_function", new String[]{f}));
    }
    
    private EvaluatorBuilder(Expression expression, URLspec url, FoundOperator.Type impliedop) {
        this.expression=expression;
        this.url=url;
        this.impliedop = impliedop;
    }
    
    /**
     * The first call parses, checks for a root, creates the Evaluator and caches it in result;
     * later calls return copies of the cached evaluator. Because result is assigned before
     * parsing, a first call that throws leaves root null, and every later call throws again from
     * checkRootX instead of parsing again.
     */
    public final Evaluator build() throws EvalSyntaxException {
        if (result == null) {
            result = new Result();
            buildImpl();
            checkRootX();
            result.eval=Evaluator.createInstance(result.root, url, result.hasEmptyLeaves);
            return result.eval;
        } else {
            checkRootX();
            return result.eval.copy();
        }
    }

     /**
      * Parsing starts in the default context with the factory createFunctionFactory picks for the
      * entry context's primary alias. emptyAllowed is true at the root, is passed on unchanged
      * through function calls, and is set to false for the operands of AND, OR and NOT.
      */
     private final void buildImpl() throws EvalSyntaxException {
        final Context context = Context.getDefaultInstance();
        final FunctionFactory factory=createFunctionFactory(Context.Type.ENTRY.getPrimaryAlias(), context, null);

        switch (expression.getFormat()) {
            case INFIX: result.root=createInfixSubtree(expression.getExpression(), context, factory, true); break;
            case PREFIX: result.root=createPreorderSubtree(expression.getExpression(), context, factory, true); break;
            default: throw new EvalSyntaxException("Unknown format " + expression.getFormat() + " (expression: " + expression + ")");
        }
    }
    
    /**
     * Raises the generic search error when parsing produced no root.
     */
    private final void checkRootX() {
        if (result.root==null) throw new EvalSyntaxException(i18n.core("error_message_search_unknown_generic", new String[]{expression.getExpression()}));
    }

    /**
     * Asks the expression for a completion; when it gives none, returns a fresh CompletedLeaf
     * whose completion is the leaf text unchanged.
     */
    private CompletedLeaf completeLeaf(String leafName, Context c, FunctionFactory f) {
        CompletedLeaf ret = expression.getCompletedLeaf(leafName, c, f, url);
        if (ret == null) {
            ret =  new CompletedLeaf();
            ret.completion = leafName;
        }
        return ret;
    }


    /**
     * Builds a subtree from the prefix form. Blank text or a bare word becomes a leaf of factory f
     * in context c. "(AND l r)" and "(OR l r)" take two terms and "(NOT t)" takes one. Any
     * abbreviation of "filter" hands the rest to SearchFilterSetMatchingFunction. "(name arg)"
     * recurses into arg with the context and factory that name selects. A parenthesis anywhere
     * else in a bare term is a syntax error.
     */
    private final Function createPreorderSubtree(final String exp, final Context c, final FunctionFactory f, boolean emptyAllowed)
    throws EvalSyntaxException {
        String subf;
        String arg;
        final Context nc;
        final FunctionFactory nf;
        Function lf, rf, cf;

        String trim = exp.trim();
        int el = trim.length();
        if(el==0){
            return f.createLeaf(c, url, trim, emptyAllowed);
        }else if( trim.charAt(0)=='(' ) {
            if (!trim.endsWith(")")) throw new EvalSyntaxException(i18n.core("error_message_search_missing_close_parenthesis", new String[]{trim}));
            // Presumably arg, but binary stuff is special cased.
            final int sp = trim.indexOf(' ', 1);

            // Test cases:
            // /items/(n)               No space.
            if (sp == -1) {
                subf=trim.substring(1, el-1);
                arg="";
            }
            // Normal case
            else {
                subf = trim.substring(1, sp);
        
                // AND and OR take exactly two args.
                if (subf.equalsIgnoreCase("AND")) {
                    // Terms are taken to be separated by exactly one space: the right term starts
                    // two characters past the space plus the left term's length. For "(AND (a x)
                    // y)", left is "(a x)" from 5, and right starts at 4+2+5 = 11, giving "y".
                    String left = getPreorderTerm(trim, sp + 1);
                    String right = getPreorderTerm(trim, sp + 2 + left.length());
                    // Operands may not be empty, whatever emptyAllowed was for this node.
                    lf = createPreorderSubtree(left, c, f, false);
                    rf = createPreorderSubtree(right, c, f, false);
                    return f.createAND("AND ", lf, rf, c);
                }
                if (subf.equalsIgnoreCase("OR")) {
                    String left = getPreorderTerm(trim, sp + 1);
                    String right = getPreorderTerm(trim, sp + 2 + left.length());
                    lf = createPreorderSubtree(left, c, f, false);
                    rf = createPreorderSubtree(right, c, f, false);
                    return f.createOR("OR ", lf, rf, c);
                }
                // Unary NOT
                if (subf.equalsIgnoreCase("NOT")) {
                    String child = getPreorderTerm(trim, sp + 1);
                    if (StringUtils.isBlank(child)) throw new EvalSyntaxException(i18n.core("error_message_search_missing_term", new String[]{"NOT"}));
                    cf = createPreorderSubtree(child, c, f, false);
                    return f.createNOT("NOT ", cf, c);
                }
                // Any prefix of "filter", such as "f" or "fil", matches here; the test runs only
                // after AND, OR and NOT have been ruled out.
                if ("filter".startsWith(subf.toLowerCase())){
                    return SearchFilterSetMatchingFunction.createInstance(c, url, getBalancedFilterExpression(trim, sp + 1));
                }
                // Standard case unary function.
                arg =getPreorderTerm(trim, sp + 1);

            }

            // If the name is also a context, the argument is parsed in that context; otherwise the
            // current context carries over.
            nc=Context.getInstanceFromNameOrAlias(subf);
            nf=createFunctionFactory(subf, c, f);
            if (nf==null) {
                throw new EvalSyntaxException(i18n.core("error_message_search_unknown_function_or_context", new String[]{subf, trim}));
            }

            // The no-space form "(n)" arrives here with an empty argument, which the recursive
            // call turns into a leaf through its empty-text branch.
            return createPreorderSubtree(arg, nc==null?c:nc, nf, emptyAllowed);
        }else if(trim.indexOf('(')!=-1 || trim.indexOf(')')!=-1){
            throw new EvalSyntaxException(i18n.core("error_message_search_misplaced_parentheses", new String[]{trim}));
        }else{
            return f.createLeaf(c, url, trim, emptyAllowed);
        }
    }

    /**
     * Returns the term that starts at openParen, which is a start index and need not hold '('. A
     * parenthesized term runs through its matching ')'. Otherwise the term ends at the first space
     * found outside quotes or, without such a space, just before the next ')'. The caller passes
     * text that ends with ')', so that search always finds one.
     */
    private final String getPreorderTerm(String exp, int openParen) {

        if(openParen >= exp.length()){
            throw new EvalSyntaxException(i18n.core("error_message_search_missing_term", new String[]{exp}));
        }

        final int len = exp.length();
        final int closeParen;
        //If the term starts with '(', it runs to the matching close paren.
        if(exp.charAt(openParen) == '('){
            
            closeParen = findPreorderTermEnd(exp, openParen + 1);
            //Everything up to that position is an argument.
            return exp.substring(openParen, closeParen + 1);
        }

        // Form (arg args...) not found but ')' not allowed otherwise. e.g., a b) c
        
        // searching for a space outside quotes.
        int open = openParen;
        int space = -1;
        
        // The loop stops at the first space; a quote hands control to RsLookup.skipToNext, and
        // scanning resumes after the index it returns, so the characters it skips cannot end the
        // term.
        for (int i=open; i<len && space == -1; ++i) {
            char c=exp.charAt(i);
            switch(c) {
            case '\'':
            case '\"':
                i=RsLookup.skipToNext(i, exp, c);
                continue;
            case ' ':
                space=i;
                break;
            default:
                break;
            }
        }
        
        // Without a space, the term runs up to the next close paren.
        closeParen = exp.indexOf(')', openParen);
        // For "(AND x y)", the left term from 5 ends at the space at 6, giving "x"; the right term
        // from 7 finds no space and ends at the ')' at 8, giving "y".
        return exp.substring(openParen, space != -1 ? space : closeParen);
    }

    /**
     * Builds a subtree from infix text. A leaf-function factory turns the whole text into one
     * completed leaf. Otherwise the text is split at the operator findInfixOperator picks and both
     * sides are parsed recursively. Text with no top-level operator is parsed as a plain leaf or
     * as "name(...)".
     */
    private final Function createInfixSubtree(String exp, Context c, FunctionFactory f, boolean emptyAllowed) {
        String trim = exp.trim();
        //If leaf function, then create dummy leaf.
        if(f.isLeafFunction()){
            CompletedLeaf res = completeLeaf(trim, c, f);
            return f.createLeaf(c, url, res.completion, emptyAllowed);
        }

        // Find operators outside parens.
        FoundOperator cur = findInfixOperator(trim);
        
        // If there are no operators outside parens, see if there are any parens.
        if (cur==null) {
            int op=trim.indexOf('(');
            if (op==-1) {
                if (trim.indexOf(')')!=-1) throw new EvalSyntaxException(i18n.core("error_message_search_unbalanced_parentheses", new String[]{trim}));
                trim = exp.trim();
                // Marks the result so that build() passes hasEmptyLeaves to
                // Evaluator.createInstance.
                if (trim.isEmpty()) result.hasEmptyLeaves=true;
                CompletedLeaf res = completeLeaf(trim, c, f);
                // A completion flagged reeval is itself parsed as infix text and wrapped in an
                // ExpansionFunction that keeps the original leaf text.
                if (!res.reeval){
                    return f.createLeaf(c, url, res.completion, emptyAllowed);
                }else{
                    return new ExpansionFunction(trim, createInfixSubtree(res.completion, c, f, emptyAllowed), c);
                }

            }
            // The first '(' and the last ')' bound the call; "a(x) OR b(y)" never reaches this
            // point because it is split at OR first. Text before '(' names the function, so
            // "a(smith)" parses "smith" with the author factory.
            int cp=trim.lastIndexOf(')');
            if (cp==-1) throw new EvalSyntaxException(i18n.core("error_message_search_unbalanced_parentheses", new String[]{trim}));
            // A ')' that comes before the first '(', as in ")a(", is rejected here.
            if(cp < op + 1){
                throw new EvalSyntaxException(i18n.core("error_message_search_unbalanced_parentheses", new String[]{trim}));
            }
            
            
            String insideParens=trim.substring(op+1, cp);
            String beforeParen=trim.substring(0, op).trim();
            if (beforeParen.length()!=0) {
                final Context nc = Context.getInstanceFromNameOrAlias(beforeParen);
                final FunctionFactory nf = createFunctionFactory(beforeParen, c, f);
                // A beforeParen that is neither a context nor a known function name makes
                // createFunctionFactory throw.
                return createInfixSubtree(insideParens, nc==null?c:nc, nf, emptyAllowed);
            } else {
                return createInfixSubtree(insideParens, c, f, emptyAllowed);
            }
        }
        
        // For an implied operator the text is empty, so the right operand starts at cur.index
        // itself.
        final int offset = cur.index + cur.operator.length();
        final String afterOperator = trim.substring(offset);
        
        switch(cur.type){
            case AND:
            	return f.createAND(cur.operator,
            			createInfixSubtree(trim.substring(0,cur.index), c, f, false),
            			createInfixSubtree(afterOperator, c, f, false), c);
        	case OR:
            	return f.createOR(cur.operator,
            			createInfixSubtree(trim.substring(0,cur.index), c, f, false),
            			createInfixSubtree(afterOperator, c, f, false), c);
        	// Text before a NOT that is chosen as the split point is not read; in "x NOT y", the
        	// implied operator before NOT is chosen instead, splitting the text into "x" and "NOT
        	// y".
        	case NOT:
            	return f.createNOT(cur.operator,
            			createInfixSubtree(afterOperator, c, f, false), c);
            default:
                throw new EvalSyntaxException(i18n.core("error_message_search_unknown_operator", new String[]{String.valueOf(cur.type), trim}));
        }
    }

    
    /**
     * Scans the text once and returns the top-level operator to split at, or null if there is
     * none. A candidate replaces the current choice only when the current one
     * hasLowerPrecedenceThan it, so OR is preferred over AND, and AND over NOT. Among explicit
     * operators of the same type the leftmost one stays. The caller passes trimmed text, so the
     * indices returned match its string.
     */
    private final FoundOperator findInfixOperator(String exp) {
        exp = exp.trim();
        String expUpper=exp.toUpperCase();
        
        int parenCount=0;
        final int l=exp.length();
        
        // The purpose of lastNonSpaceChar is to indicate that it might be the case that
        // an implied boolean operator is necessary.
        char lastNonSpaceChar=' ';
        
        FoundOperator curOp=null;
        // expectOp is true at the start and after a space, quote or parenthesis; word operators
        // are recognized only then, so "CANDOR" contains no AND or OR.
        boolean expectOp=true;
        // impliedOP is 0 with no pending term, 1 right after a term character or quoted phrase,
        // and 2 once a space follows; a value of 2, or a preceding ')', means the next term needs
        // an implied operator.
        int impliedOP = 0;
        for (int i=0; i<l; ++i) {
            char c=exp.charAt(i);
            
            // Handle special characters.
            switch(c) {
                case ' ':
                    // A space after a term means an implied operator may follow.
                    if(impliedOP == 1) {
                        impliedOP = 2;
                    }
                    expectOp = true;
                    break;
                case '\'':
                case '\"':
                    // A quoted phrase after ')' or after a finished term implies an operator too.
                    if ((lastNonSpaceChar == ')' || impliedOP  == 2) && parenCount == 0) {
                        if(curOp == null || curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR)) 
                            curOp = impliedOperator(expUpper, i);
                    }
                    // i jumps to the index RsLookup.skipToNext returns, so the characters in
                    // between are not examined for operators.
                    i=RsLookup.skipToNext(i, exp, c);
                    impliedOP = 1;
                    expectOp=true;
                    lastNonSpaceChar=c;
                    break;
                case '(':
                    // Check whether we need to add an implied operator.
                    if ((lastNonSpaceChar == ')' || impliedOP  == 2) && parenCount == 0) {
                        if(curOp == null || curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR)) 
                            curOp = impliedOperator(expUpper, i);
                    }
                    expectOp=true;
                    // Operators and implied operators count only at depth zero, so anything inside
                    // parentheses is left to the recursive call.
                    ++parenCount;
                    break;
                case ')':
                    expectOp=true;
                    --parenCount;
                    break;
                default:
                    if (parenCount == 0) {
                        // Binary operators first.
                        FoundOperator newOp=updateOperator(expUpper, i, FoundOperator.Type.AND, expectOp);
                        if (newOp!=null) {
                                // i lands on the operator's last character, so the loop's ++i
                                // moves past it.
                                i += newOp.operator.length() - 1;
                                // Following operator must be parsed, not skipped.
                                expectOp=false;
                                impliedOP=0;
                                if (curOp == null || curOp.type.hasLowerPrecedenceThan(newOp.type)) curOp = newOp;
                                break;
                        }
                        newOp=updateOperator(expUpper, i, FoundOperator.Type.OR, expectOp);
                        if (newOp!=null) {
                                i += newOp.operator.length() - 1;
                                // Following operator must be parsed, not skipped.
                                expectOp=false;
                                impliedOP=0;
                                if (curOp == null || curOp.type.hasLowerPrecedenceThan(newOp.type)) curOp = newOp;
                                break;
                        }
                        newOp=updateOperator(expUpper, i, FoundOperator.Type.NOT, expectOp);
                        if (newOp!=null) {

                            // Check whether we need to add an implied operator.
                            if ((impliedOP > 0 || lastNonSpaceChar ==')') && 
                                    (curOp == null || curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))) {
                                // A NOT right after a term, as in "x NOT y", first records an
                                // implied operator at the NOT's position, and that operator then
                                // outranks the NOT itself.
                                curOp = impliedOperator(expUpper, i);
                            }

                            if (curOp == null || curOp.type.hasLowerPrecedenceThan(newOp.type)) curOp = newOp;
                            i += newOp.operator.length() - 1;
                            // Following operator must be parsed, not skipped.
                            expectOp=false;
                            impliedOP=0;
                            break;
                        }
                        // Check whether we need to add an implied operator.
                        if ((lastNonSpaceChar ==')' || impliedOP == 2) &&
                                (curOp == null || curOp.type.hasLowerPrecedenceThan(FoundOperator.Type.OR))){
                            // An implied operator replaces any current choice except an OR. With
                            // implied AND, "a b c" records an implied operator at b (index 2) and
                            // replaces it at c (index 4), splitting into "a b" and "c"; with
                            // implied OR the first one stays, splitting into "a" and "b c".
                            curOp = impliedOperator(expUpper, i);
                        }
                        impliedOP = 1;
                    }
                    expectOp=false;
                    break;
            }

            // Update the last non-space character.
            if (c!=' ') lastNonSpaceChar = c;

        }
        
        return curOp;
    }
    
    /**
     * A zero-length region always matches, so for any index inside the text this returns an
     * operator of the builder's implied type with empty text at i; only an index at or past the
     * end yields null.
     */
    private final FoundOperator impliedOperator(String expUpper, int i) {
        // First test on expUpper is for the case where the earlier part didn't match and we're at the end.
        final int l=expUpper.length();
        if (i>=l) return null;
        if (expUpper.regionMatches(i, "", 0, 0)) return new FoundOperator(i, "", impliedop);
        return null;
    }
    
    /**
     * Selects which parser buildImpl runs.
     */
    private static enum ExpressionFormat { INFIX, PREFIX }
    /**
     * Source text together with its format and a way to complete leaf text.
     */
    private static interface Expression {
        ExpressionFormat getFormat();
        String getExpression();
        CompletedLeaf getCompletedLeaf(String completion, Context c, FunctionFactory f, URLspec url);
    }
    
    private static abstract class AbstractExpression implements Expression {
        protected final String expr;
        
        protected AbstractExpression(String expr) { this.expr=expr; };
        
        public final String getExpression() { return expr; }
    }
    
    private static final class InfixExpression extends AbstractExpression {
        private final Iterable<? extends LeafCompleter> completers;
        
        private InfixExpression(String expr, Iterable<? extends LeafCompleter> completers) {
            super(expr);
            this.completers=completers;
        }
        
        public final ExpressionFormat getFormat() { return ExpressionFormat.INFIX; }
        /**
         * Completers are asked in iteration order and the first non-null result wins; null means
         * no completer handled the text.
         */
        public final CompletedLeaf getCompletedLeaf(String wc, Context c, FunctionFactory f, URLspec url) {
            for (LeafCompleter completer : completers) {
                final CompletedLeaf leaf = completer.completeLeaf(wc, c, f, url);
                if (leaf!=null) return leaf;
            }
            return null;
        }
    }
    
    private static final class PrefixExpression extends AbstractExpression {
        private PrefixExpression(String expr) { super(expr); }
        public final ExpressionFormat getFormat() { return ExpressionFormat.PREFIX; }
        public final CompletedLeaf getCompletedLeaf(String wc, Context c, FunctionFactory f, URLspec url) {
            // No wildcard completion for this format.
            return null;
        }
    }
    
    /**
     * Parse output kept by build(); root stays null until parsing succeeds, and eval is set only
     * after that.
     */
    private static final class Result {
        public Function root;
        /**
         * True when some infix leaf text was empty; passed on to Evaluator.createInstance.
         */
        public boolean hasEmptyLeaves;
        public Evaluator eval;
    }
    
    private static final class FoundOperator {
        /**
         * The order of the constants matters: hasLowerPrecedenceThan compares ordinals (OR 0, AND
         * 1, NOT 2). In each symbol list the longer forms come first, so "||" is not read as "|".
         */
        public enum Type {
            OR(ImmutableList.of("OR"), ImmutableList.of("||", "|")),
            AND(ImmutableList.of("AND"), ImmutableList.of("&&", "&", "^")),
            NOT(ImmutableList.of("NOT"), ImmutableList.of("~"));
            ;
            private final ImmutableList<String> words, symbols;
            
            Type(ImmutableList<String> words, ImmutableList<String> symbols) {
                this.words=words;
                this.symbols=symbols;
            }

            /**
             * Flag 1 selects OR; 2 and every other value select AND.
             */
            private static final Type getImplied(int impliedFlag) {
                if(impliedFlag == 2) return AND;
                else if(impliedFlag == 1) return OR;
                else return AND;
            }

            public final List<String> words() { return words; }
            public final List<String> symbols() { return symbols; }

            /**
             * True when this constant is declared after other; since a candidate replaces the
             * current choice only when this returns true for the current one, earlier constants
             * win.
             */
            public final boolean hasLowerPrecedenceThan(Type other) {
                if((this.ordinal() > other.ordinal())) return true;
                else return false;
            }
        }
        /**
         * Start of the operator in the trimmed text findInfixOperator scanned, which is the same
         * text createInfixSubtree splits.
         */
        public final int index;
        /**
         * The matched text, upper-case as in the lists, or empty for an implied operator; its
         * length tells where the right operand begins.
         */
        public final String operator;
        public final Type type;
        public FoundOperator(int index, String operator, Type type) {
            this.index=index;
            this.operator=operator;
            this.type=type;
        }
        
        public String toString() { return operator + " i=" + index; }
    }
}
