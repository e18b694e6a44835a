/*
 * Parses a quick-search expression and fills an RsResponse with what it describes. The constructor
 * trims and splits the text with tokenize, which always appends an empty end token. lookup() first
 * checks a few whole-expression special forms. Otherwise it runs parseToken over each token, which
 * appends to tokenVec or, for boolean leftovers, to evalTokens, and then runs processToken over
 * tokenVec until no pass asks to restart. Any evalTokens are joined into an infix expression for
 * an Evaluator, whose preorder becomes the find parameter of url. lookup does not clear tokenVec
 * or evalTokens, so a second call on one instance would see the first call's tokens.
 */
package tsi.rs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;
import core.traction.server.background.MailThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import tsi.eval.EvalSyntaxException;
import tsi.eval.Evaluator;
import tsi.eval.EvaluatorBuilder;
import tsi.eval.ExpansionFunction;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Parse a quick search expression and fill in an RS response object
 * with the results.
 **/

public class RsLookup {
  static public final int MAX_TOKENS = 50;

  protected boolean wasEscaped;
  protected RsListData listdata;
  protected RsData rsdata;
  protected RsKeywordVector keywords;
  /**
   * The trimmed expression; error messages quote it through formatXcp, and the special forms in
   * lookup take their labels from substrings of it.
   */
  protected String rsvalue;

  /**
   * Supports two formats of defaultProject: project IDs and names.
   * 
   * @param defaultProjectIdOrName
   * @return name of specified default project
   */
  @VisibleForTesting
  protected static final String getDefaultProjectNameFromIdOrName(String defaultProjectIdOrName) {
    // A non-negative number is taken as a project ID and looked up; any other string is returned
    // unchanged as a name. An ID with no valid project gives null.
    if (StringUtil.isNonNegativeNumber(defaultProjectIdOrName)) {
      Project_ atom = Engine.atoms.getProjectFromId(defaultProjectIdOrName);
      if (atom.isValid()) {
        return atom.getName();
      } else {
        // unknown project ID: punt
        return null;
      }
    } else {
      // project name -- use directly
      return defaultProjectIdOrName;
    }
  }

  /**
   * Replaced by a new RsResponse at the start of every lookup call.
   */
  protected RsResponse response = null;
  /**
   * The URL that lookup edits: RsUrlMods, setFind, setType and setParam all act on this one.
   */
  public URLspec url;
  /**
   * Kept apart from url and never edited here; it is returned as-is for an empty expression and
   * compared with url to decide whether the page type is still blank.
   */
  protected URLspec incoming;
  /**
   * Reassigned in each branch of lookup; its integer type picks the kind of result, and 0 means no
   * parser has set one yet.
   */
  public RsResponseEntry entry = null;
  protected RsUrlMods mods = null;
  protected String defaultViewSize = null;
  protected RsContext rsctx;
  /**
   * Checked in this class as 2 (start in link mode), 3 (skip token processing) and 1 (ambiguities
   * are an error).
   */
  protected int mode;
  /**
   * Picks modifyURL over processBatch in processToken; lookup also sets it when the result becomes
   * a link of type 4.
   */
  protected boolean parseLink = false;
  private String defaultProjectName = null;
  protected HashMap<String, String> properties; /* name/value property list */
  protected HashSet<String> repeated;
  protected RsTokenVector tokenVec;
  /**
   * Result of tokenize; the last element is always an empty end token.
   */
  protected String[] tokens;
  /**
   * Token count without the empty end token, so tokens[numTokens] can always be read as a
   * lookahead.
   */
  protected int numTokens;
  protected int numItems = 0; /* number of list items */
  /**
   * Tokens accepted by RsEvalToken, moved out of tokenVec; lookup joins their text with spaces
   * into one boolean expression.
   */
  protected Vector<RsToken<?>> evalTokens = new Vector<>();
  protected UserContext userContext;
  /**
   * user and security stay null when the URL carries no user context.
   */
  protected User_ user = null;
  protected TractionSecurityManager_ security = null;
  /**
   * Bitmask of enabled token parsers; parseToken can widen it while parsing, since an image
   * keyword turns on the image-dimension and attribute bits for the tokens that follow.
   */
  protected int parseFlags;


  public RsLookup(RsData rsdata, RsListData listdata, RsKeywordVector keywords, String rsvalue, URLspec url, int mode,
      int parseFlags, boolean wasEscaped, RsContext rsctx) {
    if (Debug.rs.enabled()) {
      Debug.rs.println("mode=" + mode);
      Debug.rs.println("url=" + url.toString());
    }
    // Mode 2 starts in link mode, so processToken calls modifyURL from the first pass.
    if (mode == 2) {
      parseLink = true;
    }
    this.tokenVec = new RsTokenVector();

    this.rsdata = rsdata;
    this.listdata = listdata;
    this.keywords = keywords;
    this.rsvalue = rsvalue.trim();
    this.mode = mode;
    this.url = url.copy();
    // Resolves the URL's project ID or name to a name; an unknown numeric ID leaves the default
    // project name null.
    setDefaultProjectName(url.getProj());
    this.parseFlags = parseFlags;
    this.wasEscaped = wasEscaped;
    this.rsctx = rsctx;
    // user and security are read only when a context exists; the label permission check depends on
    // both.
    this.userContext = url.getUserContext();
    if (userContext != null) {
      this.user = userContext.getUser();
      this.security = userContext.getSecurityManager();
    }
    this.incoming = url.copy();

    this.tokens = tokenize(this.rsvalue, wasEscaped);
    // For "foo bar", tokens is ["foo", "bar", ""] and numTokens is 2; for an empty expression
    // tokens is [""] and numTokens is 0.
    this.numTokens = this.tokens.length - 1; // ignore extra token
  }

  /* ------------------------------------------------------------------- *\
       Initial tokenizing
  \* ------------------------------------------------------------------- */

  public static String cleanExpr(String expr) {
    // Strips one leading "[[" and one trailing "]]" and trims again, so "[[ foo ]]" gives "foo".
    expr = expr.trim();
    int l = expr.length();
    // Expressions shorter than two characters cannot carry a bracket pair and are returned
    // trimmed.
    if (l > 1) {
      if (expr.charAt(0) == '[' && expr.charAt(1) == '[') {
        expr = expr.substring(2);
        l -= 2;
      }
      // Length is checked again after the leading pair is removed: "[[]" leaves "]" and stops,
      // while "[[]]" leaves "]]" and ends as "".
      if (l > 1 && expr.charAt(l - 2) == ']' && expr.charAt(l - 1) == ']') {
        expr = expr.substring(0, l - 2);
        l -= 2;
      }
      expr = expr.trim();
    }
    return expr;
  }

  public static final String[] tokenize(String rsvalue) {
    return tokenize(rsvalue, false);
  }


  /**
   * Splits on whitespace. Quoted text and balanced parentheses stay inside one token, so "f(a b)
   * c" gives ["f(a b)", "c", ""]. Input without whitespace gives the whole text plus the end
   * token, and empty input gives only [""].
   */
  public static final String[] tokenize(String rsvalue, boolean removeEscapes) {
    String[] ret;
    rsvalue = cleanExpr(rsvalue);
    int space = -1;
    char[] c = rsvalue.toCharArray();
    // This first scan only checks whether any whitespace exists, to choose the one-token shortcut.
    for (int i = 0; i < c.length; i++) {
      if (Character.isWhitespace(c[i])) {
        space = i;
        break;
      }
    }
    if (space == -1) {
      if (rsvalue.isEmpty()) {
        ret = new String[1];
        ret[0] = "";
      } else {
        ret = new String[2];
        ret[0] = rsvalue;
        ret[1] = "";
      }
    } else {
      Vector<String> toks = new Vector<>();
      space = 0;
      int prevspace = -1;
      boolean isLabel = false;
      char skipToThis;
      for (int i = 0; i < c.length; i++) {
        if (Character.isWhitespace(c[i])) {
          // A whitespace run yields a single split, because a token is added only when the
          // character before this one was not whitespace.
          if (prevspace != (i - 1)) { // don't repeat whitespace
            toks.addElement(rsvalue.substring(prevspace + 1, i));
          }
          prevspace = i;
          // Label mode lasts only to the end of the current token.
          isLabel = false;
        } else {
          switch (c[i]) {
            // skip over quoted text so that it stays in one token
            case '"':
            case '\'':
              skipToThis = c[i];
              // Inside a label the quote is used without the escape test; elsewhere an escaped
              // quote stays ordinary text.
              if (isLabel || isOpenQuote(i, c)) {
                int next;
                if (!isLabel) {
                  do {
                    // skipToNext throws RsBadTokenException when no unescaped closing quote
                    // follows, so an unmatched quote fails the whole tokenize.
                    next = skipToNext(i, rsvalue, skipToThis);
                    if (isCloseQuote(next, c, c.length)) {
                      // found valid place to quote to
                      break;
                    }
                    i = next;
                  } while (next < c.length);
                } else {
                  // for labels, just go to the matching quote
                  next = skipToNext(i, rsvalue, skipToThis);
                }
                // remove leading and trailing spaces, if any inside quote
                // characters
                StringBuilder rsvalueBuf = new StringBuilder(rsvalue);
                // After spaces are removed, next is moved back by the same count so it still marks
                // the closing quote in the edited text.
                int removed = RsColonLabel.removeChars(rsvalueBuf, ' ', i + 1, 1);
                i = next - removed;
                removed = RsColonLabel.removeChars(rsvalueBuf, ' ', i - 1, -1);
                rsvalue = rsvalueBuf.toString();
                // The char array is rebuilt because the text just shrank; later indexes refer to
                // the edited string.
                c = rsvalue.toCharArray();

                // step back over the removed spaces
                i -= removed;
              }
              break;
            case ':':
            case '#':
              // Marks a label when ':' or '#' starts the token or follows a leading '+' or '-', as
              // in ":foo" or "+#bar".
              if ((prevspace == i - 1)
                  || (prevspace == i - 2 && (c[i - 1] == '+' || c[i - 1] == '-'))) {
                // if # or : is first or second character, its a verb start that continues for the next
                // arguments
                isLabel = true;
              }
              break;
            // find the matching close paren to allow function evaluation
            case '(':
              // Jumps to the matching ')' so whitespace inside the parentheses does not split the
              // token; unbalanced parentheses throw.
              i = skipPairs(i, rsvalue, '(', ')');
              break;
          }
        }
      }
      // The text after the last whitespace becomes the final real token.
      toks.addElement(rsvalue.substring(prevspace + 1));
      ret = new String[toks.size() + 1];
      toks.copyInto(ret);
      ret[toks.size()] = ""; // make sure there is always an end token
    }
    // remove escape characters, except in the token following link, image or url
    int sz = ret.length;
    boolean lastTokenSkipsNextEscapeToken = false;
    for (int i = 0; i < sz; i++) {
      if (!lastTokenSkipsNextEscapeToken) {
        ret[i] = RsData.removeEscapes(ret[i]);
      }
      // The flag is set from the token just processed, so only the one token right after link,
      // image or url keeps its escape characters.
      lastTokenSkipsNextEscapeToken = ("link".equals(ret[i]) || "image".equals(ret[i])
          || "url".equals(ret[i]));
    }
    if (Debug.rs.enabled()) {
      Debug.rs.println("Broke into tokens: ");
      for (String s : ret) {
        Debug.rs.println("     [" + s + "]");
      }
    }
    return ret;
  }

  /**
   * Checks to see if the quote character at index i isn't escaped.
   */
  private static boolean isOpenQuote(int i, char[] c) {
    // Index 0 has no preceding character, and this guard keeps nonEscapeCharWasEscaped from
    // reading index -1.
    if (i == 0) {
      return true;
    }
    return !nonEscapeCharWasEscaped(c, i);
  }

  /**
   * Like isOpenQuote(i, c): checks to see if the quote character at index i isn't escaped.
   */
  private static boolean isCloseQuote(int i, char[] c, int len) {
    if (i == 0) {
      return true;
    }
    return !nonEscapeCharWasEscaped(c, i);
  }


  /**
   * Deletes each backslash that comes right before c and returns how many were deleted; with c as
   * a single quote, a\'b becomes a'b and 1 is returned.
   */
  public static int removeEscapesFromEscapedChars(StringBuilder src, char c) {
    int l = src.length();
    char last = 'f';
    int ret = 0;
    for (int i = 0; i < l; i++) {
      char at = src.charAt(i);
      if (at == c && last == '\\') {
        RsColonLabel.removeChar(src, i - 1);
        l--;
        // Deleting shifts the rest of the text left by one, so the index is stepped back to stay
        // aligned with the shrunken builder.
        i--;
        ret++;
      }
      last = at;
    }
    return ret;
  }


  /**
   * Skip pairs of delimiters.
   * 
   * @return index of the matching close delimiter
   */
  private static int skipPairs(int i, String rsvalue, char op, char cl) {
    // Assumes that c[i] == op at toplevel
    int b = 0;
    // Depth counter: every op adds one and every cl subtracts one, so "(a(b))" from index 0
    // returns 5, the outer ')'.
    int l = rsvalue.length();
    char cur;
    for (; i < l; i++) {
      cur = rsvalue.charAt(i);
      if (cur == op) {
        b++;
      } else if (cur == cl) {
        b--;
        if (b == 0) {
          return i;
        }
      }
    }
    // The end of the text with depth still above zero means the delimiters are unbalanced.
    throw new RsBadTokenException(formatXcp("Unbalanced " + op + cl + "'s", rsvalue));
  }


  public static final boolean isEscapeChar(char c) {
    return (c == '\\');
  }

  /**
   * Determine if charIndex is a non-escapeChar preceded by an odd number of escapes, and therefore escaped.
   * 
   * @param c char[] string
   * @param charIndex the index of the character to check
   * @return true if charIndex is an escaped non-escape character.
   */
  public static final boolean nonEscapeCharWasEscaped(char[] c, int charIndex) {
    // charIndex must be at least 1, since the character before it is read.
    if (!isEscapeChar(c[charIndex - 1])) {
      return false;
    }
    int seenEscapes = 1;
    int currentIndex = charIndex - 2;
    while (currentIndex >= 0 && isEscapeChar(c[currentIndex])) {
      currentIndex--;
      seenEscapes++;
    }
    // Escapes pair up, so an odd run means the character is escaped: in a\'x the quote is escaped,
    // while two backslashes before it escape each other.
    return (seenEscapes & 1) == 1;
  }


  /**
   * Determine if charIndex is a non-escapeChar preceded by an odd number of escapes, and therefore escaped.
   * 
   * @param c string
   * @param charIndex the index of the character to check
   * @return true if charIndex is an escaped non-escape character.
   */
  public static final boolean nonEscapeCharWasEscaped(String c, int charIndex) {
    if (!isEscapeChar(c.charAt(charIndex - 1))) {
      return false;
    }
    // count the run of escape characters preceding the character; an odd count means it is escaped
    int seenEscapes = 1;
    int currentIndex = charIndex - 2;
    while (currentIndex >= 0 && isEscapeChar(c.charAt(currentIndex))) {
      currentIndex--;
      seenEscapes++;
    }
    return (seenEscapes & 1) == 1;
  }


  /**
   * Finds the first unescaped occurrence of c at or after start.
   * 
   * @return index of the character, or -1 if none
   */
  public static int indexOfUnescaped(String value, int start, char c) {
    // Starts one before start so the first indexOf includes start itself.
    int i = start - 1;
    do {
      i = value.indexOf(c, i + 1);
    } while (i > 0 && nonEscapeCharWasEscaped(value, i));
    return i;
  }


  /**
   * skip from an unescaped open quote to the next unescaped quote character c.
   * If the character at i is escaped, i is returned unchanged.
   */
  public static int skipToNext(int i, String rsvalue, char c) {
    // Returns the index of the closing quote. The search for it begins only when the quote at i is
    // not itself escaped.
    int t = i;
    if (i == 0 || !nonEscapeCharWasEscaped(rsvalue, i)) {
      do {
        t = rsvalue.indexOf(c, t + 1);
      } while (t != -1 && nonEscapeCharWasEscaped(rsvalue, t));
      if (t == -1) {
        // A missing closing quote is a hard error rather than a run to the end of the text.
        throw new RsBadTokenException(formatXcp(rsvalue + " -- mismatched " + c, rsvalue));
      }
      i = t;
    }
    return i;
  }

  /* ------------------------------------------------------------------- *\
	Parsing Routine 
  \* ------------------------------------------------------------------- */

  public RsResponse lookup() {
    int cur;
    response = new RsResponse(this);
    mods = new RsUrlMods(this);

    // With no tokens, the result is type 17 carrying the incoming URL unchanged.
    if (numTokens == 0) {
      entry = new RsResponseEntry(17);
      entry.urlspec = incoming;
      entry.url = incoming.toString(); // pass inputed url
      if (Debug.rs.enabled()) {
        Debug.rs.println(entry);
      }
      return response;
    }

    // With bit 1 set, a leading ';' makes the whole expression a type 16 entry whose label is the
    // text after the ';'.
    if ((parseFlags & 1) != 0 && StringUtil.startsWith(this.tokens[0], ';')) {
      entry = new RsResponseEntry(16);
      entry.label = this.rsvalue.substring(1);
      response.rstext = this.rsvalue;
      return response;
    }


    if ((parseFlags & 2) != 0 && this.tokens[0].equals("admin")) {
      // admin instructions are allowed on mailbox import, or as an "excise" when a security manager is present
      if (!MailThread.getInstance().isImporting()) {
        // Outside a mailbox import, only an excise with at least one token after "excise" and a
        // security manager gets past this check.
        if (numTokens <= 2 || !this.tokens[1].equals("excise") || security == null) {
          // bail early if it's not a mailbox import nor a permitted excise
          throw new RsSyntaxException(formatXcp(this.rsvalue
              + " -- admin instructions only permitted on mailbox import!"));
        }
      }
      // to excise you need "erase exact" permission on all entry ids
      try {
        // Tokens after "admin excise" are joined with commas into one list of project and entry
        // IDs; each parsed ID must pass checkEraseExactX, or the AuthenticationException becomes a
        // syntax error.
        StringBuilder ids = new StringBuilder();
        TractionId tid;
        for (int i = 2; i < numTokens; i++) {
          if (!ids.isEmpty()) {
            ids.append(',');
          }
          ids.append(this.tokens[i]);
        }
        for (TractionId tractionId : RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(url,
            ids.toString())) {
          tid = tractionId;
          security.checkEraseExactX(tid);
        }
        entry = new RsResponseEntry(10);
        // Drops the five letters of "admin" and the single character after them.
        entry.label = this.rsvalue.substring(6);
        response.rstext = this.rsvalue;
        return response;
      } catch (AuthenticationException e) {
        throw new RsSyntaxException(formatXcp(this.rsvalue
            + " -- admin instructions only permitted on mailbox import!"));
      }
    }

    // With bit 4 and this exact first token, the rest of the text, trimmed, becomes the label of a
    // type 16 entry; no token parsing takes place.
    if ((parseFlags & 4) != 0 && this.tokens[0].equals("Rec1z1Rec")) {
      entry = new RsResponseEntry(15);
      entry.label = this.rsvalue.substring("Rec1z1Rec".length()).trim();
      response.rstext = this.rsvalue;
      if (parseFlags == 570482997) {
        parseFlags = 1610612735;
      }
      return response;
    }

    // With bit 8, an exact match of the whole text returns a type 13 entry carrying rsdata.
    if ((parseFlags & 8) != 0 && this.rsvalue.equals("qqz433hriu")) {
      entry = new RsResponseEntry(13);
      entry.serialized = this.rsdata;
      response.rstext = this.rsvalue;
      return response;
    }

    // create Entry
    entry = new RsResponseEntry(0);

    // Look for internal link token
    cur = 0;
    // With bit 0x10 and this first token, the entry is marked internal, which later lets
    // checkCreateNewLabelNameAllowedX pass any label; parsing then starts at the second token.
    if ((parseFlags & 0x10) != 0 && this.tokens[0].equals("It3y3It")) {
      entry.isInternal = true;
      cur++;
      response.prependHack = "It3y3It ";
      if (parseFlags == 570482997) {
        parseFlags = 1610612735;
      }
    }

    // Tokenize
    try {
      // Each parseToken call returns the index of the next unparsed token, so one parser can
      // consume several tokens; the end token at numTokens is never parsed.
      while (cur < this.numTokens) {
        cur = parseToken(cur);
      }
    } catch (RsBadLabelException e) {
      if (numTokens > 1) {
        // cur still holds the index of the token that failed, because the assignment never
        // happened; a single-token expression rethrows the label error as is.
        throw new RsSyntaxException(formatXcp("failed to recognize \"" + this.tokens[cur] + '"'));
      }
      throw e;
    }
    if (Debug.rs.enabled()) {
      Debug.rs.println("After parsing: " + this.tokenVec);
    }

    // Tokens are processed only when parsing left no ambiguity and mode is not 3; otherwise the
    // else branch returns the tokens for display.
    if (!tokenVec.areAmbiguities() && this.mode != 3) {
      int sz = tokenVec.size();
      boolean tryAgain = true;
      // A negative return from processToken abandons the pass and starts again at token 0, so a
      // token can ask for the whole vector to be handled again after it changed shared state.
      while (tryAgain) {
        tryAgain = false;
        for (cur = 0; cur < sz; ) {
          cur = processToken(cur);
          if (cur < 0) {
            if (Debug.rs.enabled()) {
              Debug.rs.println(".................... try again");
            }
            tryAgain = true;
            break;
          }
        }
      }
      if (Debug.rs.enabled()) {
        Debug.rs.println("evalTokens: " + evalTokens);
      }

      // no other URL - change to link
      if (entry.type == 0
          || (entry.type == 9 && entry.object != null)) {
        entry.type = 4;
        this.parseLink = true;
      }

      if (this.parseLink && entry.url == null) {
        // URL modifications gathered during processing are applied before the search expression is
        // set.
        mods.modify(this.url);
        if (!evalTokens.isEmpty()) {
          // Each eval token's text is followed by a space, so "a", "and", "b" become "a and b ".
          StringBuilder evalString = new StringBuilder();
          int esz = evalTokens.size();
          for (int i = 0; i < esz; i++) {
            evalString.append(evalTokens.elementAt(i).getRsText());
            evalString.append(' ');
          }
          if (Debug.rs.enabled()) {
            Debug.rs.println("Evaluator string: " + evalString);
          }
          // Parse as business rule, using embedded checks in the evaluator
          try {
            // an external leaf completer collects the leaf tokens as the evaluator is built
            RsLeafCompleter lc = new RsLeafCompleter();
            Evaluator eval = EvaluatorBuilder.createInstanceFromInfixExpression(evalString.toString(), this.url,
                ImmutableList.of(lc)).build();
            entry.eval = eval;
            boolean ambiguous = false;
            Vector<RsToken<?>> leafTokens = lc.getLeafTokens();
            Vector<Object> nonLeafTokens = eval.getNonLeafTokens().tokens;
            // Each ExpansionFunction with a single leaf is taken out of the non-leaf list, and its
            // original expression is put in the leaf slot at the same position i.
            Iterator<Object> nonLeafTokensIter = nonLeafTokens.iterator();
            int i = 0;
            while (nonLeafTokensIter.hasNext()) {
              Object nonLeaf = nonLeafTokensIter.next();
              if (!(nonLeaf instanceof ExpansionFunction)) {
                i++;
                continue;
              }
              ExpansionFunction exp = (ExpansionFunction) nonLeaf;
              if (exp.getNumLeaves() == 1) {
                // a single-leaf expansion function is replaced by its original expression
                nonLeafTokensIter.remove();
                leafTokens.set(i, new RsEvalToken(exp.getOriginalExpression()));
              }
              i++;
            }
            Debug.rs.println("leafTokens: ", leafTokens);
            Debug.rs.println("nonLeafTokens: ", nonLeafTokens);
            RsToken<?> curNonLeaf;
            RsToken<?> curLeaf;
            RsToken<?> prevLeaf = null;
            int lsz = leafTokens.size();
            // Non-leaf text (operators and parentheses) and leaves alternate. Runs of unambiguous
            // pieces are joined into one token, while ambiguous leaves stay as tokens of their
            // own. With non-leaves "(", "&", ")" and clear leaves a and b, the loop builds "(a&b",
            // and the final ")" is added after the loop.
            for (i = 0; i < lsz; i++) {
              final Object curNonLeafObj = nonLeafTokens.elementAt(i);
              Objects.requireNonNull(curNonLeafObj, "current non-leaf");
              if (curNonLeafObj instanceof ExpansionFunction) {
                ExpansionFunction exp = (ExpansionFunction) curNonLeafObj;
                Debug.rs.println("exp.getNumLeaves(): " + exp.getNumLeaves());
                // A multi-leaf expansion function stands for several leaves, so the index jumps
                // past them and its original expression is used as one leaf.
                i += exp.getNumLeaves(); // skip past multi-leaf expansion functions
                curNonLeaf = new RsEvalToken(nonLeafTokens.elementAt(i).toString());
                curLeaf = new RsEvalToken(exp.getOriginalExpression()); // instead of leaf primitives,
                // plug original expression in
              } else {
                curNonLeaf = new RsEvalToken(curNonLeafObj.toString());
                curLeaf = leafTokens.elementAt(i);
              }
              Debug.rs.println("curNonLeaf: '", curNonLeaf, "'");
              Debug.rs.println("curLeaf:    '", curLeaf, "'");
              if (prevLeaf == null || prevLeaf.isAmbiguous()) {
                if (curLeaf.isAmbiguous()) {
                  ambiguous = true;
                  tokenVec.addElement(curNonLeaf);
                  tokenVec.addElement(curLeaf);
                  prevLeaf = curLeaf;
                } else {
                  // No earlier clear leaf can absorb the text, so this non-leaf starts a new
                  // combined token.
                  curNonLeaf.text = curNonLeaf.text + curLeaf.text;
                  tokenVec.addElement(curNonLeaf);
                  prevLeaf = curNonLeaf;
                }
              } else {
                if (curLeaf.isAmbiguous()) {
                  ambiguous = true;
                  // The operator text joins the preceding clear token, and the ambiguous leaf goes
                  // into its own token.
                  prevLeaf.text += curNonLeaf.text;
                  tokenVec.addElement(curLeaf);
                  prevLeaf = curLeaf;
                } else {
                  prevLeaf.text = prevLeaf.text + curNonLeaf.text + curLeaf.text;
                }
              }
            }
            // i now equals the leaf count, so this reads the non-leaf after the last leaf.
            curNonLeaf = new RsEvalToken(nonLeafTokens.elementAt(i).toString());
            tokenVec.addElement(curNonLeaf);
            Debug.rs.println("tokenVec: ", tokenVec);
            // When any leaf is ambiguous the URL is left alone, and tokenVec keeps the split
            // pieces.
            if (!ambiguous) { // if there are ambiguities, we'll leave the original rs
              final String preorder = eval.printPreorder();
              // An empty preorder clears the find parameter and shows the expression as "()".
              if (preorder.isEmpty()) {
                this.url.setFind(null);
                curNonLeaf.text = "()";
              } else {
                if (eval.hasEmptyLeaves()) {
                  throw new EvalSyntaxException(i18n.core("error_message_search_empty"));
                }
                if (Debug.rs.enabled()) {
                  Debug.rs.println("Print preorder: " + preorder);
                }
                // Only a blank-slate page type is changed: np or home on both the incoming and the
                // current URL, or null on both. Any other type the URL already has is kept.
                if (("np".equals(this.incoming.getType()) && "np".equals(this.url.getType()))
                    || ("home".equals(this.incoming.getType()) && "home".equals(this.url.getType()))
                    || (this.incoming.getType() == null && this.url.getType() == null)) { // blank slate, set to rchron
                  this.url.setType("rchron");
                }
                url.setFind(preorder);
                url.setParam("wassearch", "true");
              }
            }
          } catch (RsSyntaxException e) {
            throw new RsSyntaxException(formatXcp("failed to recognize \"" + evalString.toString().trim() + "\""));
          } catch (RsUnrecognizedException e) {
            throw new RsUnrecognizedException(formatXcp("failed to recognize \"" + evalString.toString().trim()
                + "\""));
          } catch (EvalSyntaxException e) {
            // delegate to higher level exception for now
            String msg = e.getMessage();
            // The original expression is added to the message unless it already appears there.
            if (!msg.contains(this.rsvalue)) {
              msg +=
                  (" (" + i18n.core("error_message_search_original_expression", new String[] { this.rsvalue }) + ")");
            }
            throw new RsSyntaxException(msg);
          }
        }

        // A URL that a token has already set is kept; otherwise the built URL string and spec are
        // stored.
        if (entry.url == null) {
          entry.url = this.url.toString();
          if (Debug.rs.enabled()) {
            Debug.rs.println("set url to: " + entry.url);
          }
          entry.urlspec = this.url;
        }

      }
      // eval tokens that never got evaluated
      else if (!evalTokens.isEmpty()) {
        throw new RsSyntaxException(formatXcp("\"" + StringUtil.join(evalTokens, ' ') + "\" unrecognized"));
      }
    } else {
      // cannot fully parse query, so return boolean tokens
      int sz = evalTokens.size();
      // The eval tokens are added after the parsed tokens, so the caller sees every token,
      // ambiguous or not.
      for (int i = 0; i < sz; i++) {
        tokenVec.addElement(evalTokens.elementAt(i));
      }
      if (Debug.rs.enabled()) {
        Debug.rs.println("Ambiguities");
        int asz = tokenVec.size();
        for (int index = 0; index < asz; index++) {
          if (tokenVec.isAmbiguous(index)) {
            Debug.rs.println("[" + index + "] " + tokenVec.elementAt(index).ambiguities);
          }
        }
      }
      // Mode 1 does not accept an ambiguous result and turns it into an error.
      if (this.mode == 1) {
        throw new RsUnrecognizedException(formatXcp("Ambiguities exist"));
      }
    }

    if (Debug.rs.enabled()) {
      Debug.rs.println(this.entry);
    }
    // A result still of type 4 whose style property is wikilink is reported as a failed parse.
    if (entry != null && entry.type == 4 && entry.properties != null
        && "wikilink".equals(entry.properties.get("style"))) {
      throw new RsSyntaxException(formatXcp("WikiLink parsing failed"));
    }
    return (this.response);
  }


  /**
   * A token's method returns the number of tokens it handled; 0 is an error, and a negative value
   * asks lookup to restart the pass.
   */
  private int processToken(int cur) {
    int r;
    if (this.parseLink) {
      r = tokenVec.elementAt(cur).modifyURL(cur, this);
    } else {
      r = tokenVec.elementAt(cur).processBatch(cur, this);
    }
    if (r == 0) {
      throw new RsSyntaxException(formatXcp("Unable to parse"));
    }
    if (r < 0) {
      return -1; // try again
    }
    return (cur + r);
  }


  /**
   * Parsers return how many tokens they consumed, and 0 means the token is not theirs. Dedicated
   * parsers are chosen by the first character, then general parsers run in a fixed order, then
   * search, then boolean eval tokens; a token that none accepts throws.
   */
  private int parseToken(int cur) {
    String curToken = this.tokens[cur];
    int r = 0;
    if (Debug.rs.enabled()) {
      Debug.rs.println("Parsing: " + curToken);
    }
    // An empty token is skipped and counts as one consumed token.
    if (curToken.isEmpty()) {
      return (cur + 1);
    }
    char[] c = curToken.toCharArray();
    RsToken<?> last;

    // "-" or "to" after an entry spec is taken as a range literal, as in "12 to 15".
    if ((curToken.equalsIgnoreCase("-") || curToken.equalsIgnoreCase("to"))
        && (tokenVec.lastElement() instanceof RsEntrySpec)) {
      return cur + RsLiteral.parse(cur, curToken, c, this);
    }

    // Several cases fall through: '.' into '"' when bit 0x200 is clear, and '-' into '+' into ':'
    // and '#'.
    switch (c[0]) {
    case '.': /* offset */
      if ((parseFlags & 0x200) != 0) { // check for validity in context
        r = RsOffset.parse(cur, curToken, c, this);
        // With bit 0x200 set, a '.' token is either an offset or an error; it never falls through.
        if (r == 0) {
          throw new RsBadTokenException(formatXcp(". must be followed by a number"));
        } else {
          return (cur + 1);
        }
      }
    case '"': /* date token */
      if ((parseFlags & 0xc00) != 0) {
        r = RsDateRange.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x80) != 0) {
        r = RsVerb.parseVerb(cur, curToken, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x100) != 0) {
        r = RsColonLabel.parsePTV(cur, curToken, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x8000) != 0) {
        r = RsUrlText.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x1000) != 0) {
        r = RsSearch.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      break;
    case '-': // keyword
      // Only the exact token "---" is tried as a keyword here; other '-' tokens go on to slice
      // expansion and the verb and label parsers.
      if ((parseFlags & 0x80000) != 0 && c.length == 3 && curToken.equals("---")) {
        r = RsKeyword.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
    case '+': // keyword
      if ((parseFlags & 0x40) != 0) { // allow range delimiter
        r = RsSliceExpand.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x80000) != 0 && c.length == 3 && curToken.equals("+++")) {
        r = RsKeyword.parse(cur, curToken, c, this);
        if (r != 0) {
          return (cur + r);
        }
      }
    case ':': // PTV
    case '#': // PTV
      if ((parseFlags & 0x80) != 0) {
        r = RsVerb.parseVerb(cur, curToken, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      if ((parseFlags & 0x100) != 0) {
        r = RsColonLabel.parsePTV(cur, curToken, this);
        if (r != 0) {
          return (cur + r);
        }
      }
      break;
    case '$': // section id
      if ((parseFlags & 0x4000000) != 0) {
        r = RsEntrySpec.parse(cur, curToken, c, this);
        if (r == 0) {
          throw new RsBadTokenException(formatXcp("$ must be be followed by a section ID"));
        }
      }
      break;
    case '\'':
      if ((parseFlags & 0x2000) != 0) {
        r = RsUrlLabel.parse(cur, curToken, c, this);
      }

      break;
    case '@': // @attachmentId
      if ((parseFlags & 0x4000) != 0) {
        r = RsEntrySpec.parse(cur, curToken, c, this);
        if (r == 0) {
          throw new RsBadTokenException(formatXcp(
              "@ must be followed by a number specifying an attachment"));
        }
      }

      break;
    case '0':
      // A '0' followed by another digit, as in "05", is tried as a marker first and then as a
      // date.
      if (c.length != 1 && Character.isDigit(c[1])) {
        if ((parseFlags & 0x20) != 0) {
          r = RsMarker.parse(cur, curToken, c, this);
          if (r != 0) {
            return (cur + r);
          }
        }
        if ((parseFlags & 0xc00) != 0) { // date, if not marker
          r = RsDateRange.parse(cur, curToken, c, this);
          if (r != 0) {
            return (cur + r);
          }
        }
      }
      break;
    case '?':
      if ((parseFlags & 0x8000000) != 0) { // id prefix
        r = RsId.parse(cur, curToken, c, this);
      }

      break;
    }

    // these have to be after since they can touch everything
    if (r != 0) {
      return (cur + r);
    }

    if ((parseFlags & 0x80) != 0) {
      r = RsVerb.parseVerb(cur, curToken, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x8000) != 0) {
      r = RsUrlText.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x10000) != 0) {
      r = RsReclassifies.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x40000) != 0) { // has to be right next to classify
      r = RsSummarizes.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x10000000) != 0) {
      r = RsSetCommand.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }

    // The keyword parser also runs for any prefix of "link", such as "li", even without bit
    // 0x80000.
    if ((parseFlags & 0x80000) != 0 || "link".startsWith(curToken)) {
      r = RsKeyword.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    // image handling is separate from rule
    else if ((parseFlags & 0x20000000) != 0 && curToken.startsWith("image")) {
      // These bits stay set for the rest of the expression, so later tokens can be parsed as image
      // dimensions and attributes.
      parseFlags |= 0x100000; // enable image dimensions
      parseFlags |= 0x2000000; // enable attributes
      r = RsKeyword.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }

    // these have to be after since they look at the preceding tokens
    if ((parseFlags & 0x1000000) != 0) {
      r = RsConfiguredToken.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
      r = RsNamedConfiguredToken.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }

    if ((parseFlags & 0x4000) != 0) {
      r = RsEntrySpec.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x4000000) != 0) {
      r = RsSectionSpec.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0xc00) != 0) {
      r = RsDateRange.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x2000000) != 0) {
      r = RsAttribute.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }


    // mark as list item -- must be after others since others look for these
    if ((parseFlags & 0x100000) != 0) {
      r = RsImageDimension.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x200000) != 0) {
      r = RsClump.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }

    // Plain search token
    if ((parseFlags & 0x1000) != 0) {
      r = RsSearch.parse(cur, curToken, c, this);
      if (r != 0) {
        return (cur + r);
      }
    }
    if ((parseFlags & 0x400000) != 0) {
      r = RsEvalToken.parse(cur, curToken, c, this);
      if (r != 0) {
        // RsEvalToken.parse adds its token to tokenVec; it is moved to evalTokens for the later
        // boolean evaluation.
        last = tokenVec.removeLastElement();
        if (Debug.rs.enabled()) {
          Debug.rs.println("evalTokens.addElement(" + last.toString() + ")");
        }
        evalTokens.addElement(last); // throw into eval for now
        return (cur + r);
      }
    }
    throw new RsBadTokenException(formatXcp("failed to recognize \"" + curToken + '"'));
  }


  /**
   * Returns a reconstructed string in rs syntax.
   */
  public String appendTokens(int start, int end, boolean spaces) {
    // end is exclusive and clamped to numTokens, so the empty end token is never included; a
    // one-token range returns that token unchanged. With tokens a b c, (0, 2, true) gives "a b".
    if (end - start == 1) {
      return this.tokens[start];
    }
    if (end > this.numTokens) {
      end = this.numTokens;
    }
    StringBuilder ret = new StringBuilder(this.tokens[start]);
    for (int i = start + 1; i < end; i++) {
      ret.append(spaces ? " " + this.tokens[i] : this.tokens[i]);
    }
    return ret.toString();
  }


  public static String formatXcp(String message, String rs) {
    // Appends the expression to the message, as in "Unable to parse. Original Expression: foo".
    return (message + ". Original Expression: " + rs);
  }


  public String formatXcp(String message) {
    return formatXcp(message, this.rsvalue);
  }


  public final String getDefaultProjectName() {
    return defaultProjectName;
  }


  public final void setDefaultProjectName(String defaultProjectIdOrName) {
    // An unknown numeric project ID stores null.
    this.defaultProjectName = getDefaultProjectNameFromIdOrName(defaultProjectIdOrName);
  }


  /**
   * Checks label name.
   * 
   * @param ptv label name
   */
  public final void checkCreateNewLabelNameX(RsProjectTypeValue ptv) {
    // Permission is checked before the name itself, so a user without permission gets the
    // permission error even for an illegal name.
    checkCreateNewLabelNameAllowedX(ptv);
    checkLegalLabelNameX(ptv);
  }


  /**
   * Checks that the label name is legal.
   */
  public final void checkLegalLabelNameX(RsProjectTypeValue ptv) {
    try {
      LabelNameUtil.checkLegalNameX(ptv.value);
    } catch (RuntimeException e) {
      // Any runtime error from the name check becomes an RsSyntaxException that quotes the
      // original expression.
      throw new RsSyntaxException(formatXcp(e.getMessage()));
    }
  }


  /**
   * Checks that creating a new label name is allowed; throws if it isn't.
   * 
   * @param ptv
   */
  private final void checkCreateNewLabelNameAllowedX(RsProjectTypeValue ptv) {
    // internal flag, quick filter built on the rules page, etc.
    if (this.entry != null && this.entry.isInternal) {
      return;
    }

    // we can always use built-in labels to do labels
    if (RsColonLabel.isBuiltInLabel(ptv)) {
      // Built-in labels pass regardless of user or project permissions.
      return;
    }

    // Without a user, a new non-built-in label is always refused unless the entry is internal.
    if (this.user != null && security.checkCreateNewLabelsQ(ptv.getProject())) {
      return;
    }

    String message = i18n.core("security_message_create_label_name_not_permitted_in_project",
        new String[] { ptv.projectName });
    throw new RsSyntaxException(formatXcp(message));
  }

}
