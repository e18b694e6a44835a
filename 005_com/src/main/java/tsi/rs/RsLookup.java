/*
 * Turns one text expression, optionally wrapped in [[ ]], into an RsResponse whose entry holds a
 * result type code, a label and usually a URL built from the incoming one. The constructor trims
 * and tokenizes the text, splitting on whitespace but keeping quoted label text, quoted strings
 * and parenthesized groups inside one token. lookup() first checks a few whole-expression forms
 * gated by parseFlags bits, then calls parseToken on each token, where flag-gated parser classes
 * claim tokens in a fixed order, and then calls processToken on each claimed token, restarting
 * from the first whenever one returns a negative count. Tokens sent to evalTokens are joined into
 * one string and handed to Evaluator, whose preorder text becomes the working URL's find value.
 * lookup fills tokenVec, evalTokens, entry and the working url without clearing them first.
 */
package tsi.rs;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.server.background.MailThread;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import tsi.eval.EvalSyntaxException;
import tsi.eval.Evaluator;
import tsi.eval.ExpansionFunction;
import tsi.eval.LeafCompleter;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * Per-expression parse state; the Rs* parser classes are passed this instance and read its tokens,
 * flags and URL while lookup runs.
 */
public class RsLookup {
        
        protected boolean wasEscaped = false;
        protected RsListData listdata = null;
        /**
         * Returned unchanged as entry.serialized by the type 13 form in lookup.
         */
        protected RsData rsdata = null;
        protected RsKeywordVector keywords = null;
        /**
         * Trimmed but still bracketed expression text; formatXcp appends it to error messages and
         * several labels are substrings of it.
         */
        protected String rsvalue = null;
        protected RsResponse response = null;
        /**
         * Working copy of the caller's URL; RsUrlMods, the token handlers and the evaluator result
         * all write into it, and its final text becomes entry.url.
         */
        public URLspec url = null;
        /**
         * Second copy of the caller's URL that lookup leaves unchanged; it is the result when the
         * expression is empty and is compared with url to decide the rchron type.
         */
        protected URLspec incoming = null;
        /**
         * The result being built; lookup assigns a new entry for each outcome and the RsResponse
         * was constructed with this instance.
         */
        public RsResponseEntry entry = null;
        protected RsUrlMods mods = null;
        protected String defaultViewSize = null;
        protected RsContext rsctx = null;
        /**
         * 2 turns parseLink on at construction, 3 skips token processing and evaluation, and 1
         * turns unresolved ambiguities into an RsUnrecognizedException.
         */
        protected int mode = 0;
        /**
         * Chooses modifyURL over processBatch in processToken; lookup also turns it on for a pure
         * search result.
         */
        protected boolean parseLink = false;
        /**
         * Project name resolved by setDefaultProjectName; null when a numeric ID matched no valid
         * project.
         */
        private String defaultProjectName = null;
        
        /**
         * @param defaultProjectIdOrName either a project ID or a project name
         * @return the project name of the project with the given ID, or the value of
         *     {@code defaultProjectIdOrName} if it's not an ID, or null if it is an ID that isn't found.
         *     (This assumes project IDs are only digits and project names can't be only digits.)
         */
        @VisibleForTesting
        protected static final String getDefaultProjectNameFromIdOrName(String defaultProjectIdOrName) {
            // For example "42" is looked up as a project ID, while "Docs" or "Docs 2" is returned
            // unchanged.
            if (StringUtil.isNonNegativeNumber(defaultProjectIdOrName)) {
                Project_ prj = Engine.atoms.getProjectFromId(defaultProjectIdOrName);
                return prj.isValid() ? prj.getName() : null;
            }
            return defaultProjectIdOrName;
        }
        
        protected HashMap<String, String> properties;
        protected HashSet<String> repeated;
        /**
         * Tokens claimed by the parsers in parseToken, later walked by processToken and rebuilt
         * from the evaluator's leaves and non-leaves.
         */
        protected RsTokenVector tokenVec = null;
        
        /**
         * Sets only the length of the initial tokens array; the constructor replaces that array
         * with tokenize's result, whose length this constant does not bound.
         */
        public static final int MAX_TOKENS = 50;
        /**
         * After construction, the output of tokenize: the real tokens followed by one empty string
         * used as an end marker.
         */
        protected String[] tokens = new String[MAX_TOKENS];
        /**
         * tokens.length - 1, so the trailing empty marker is never counted; 0 means the expression
         * was empty.
         */
        protected int numTokens = 0;
        protected int numItems = 0;
        /**
         * Tokens RsEvalToken claimed; lookup joins their rs text with spaces and gives the string
         * to Evaluator, or reports them as unrecognized when no URL is being built.
         */
        protected Vector<RsToken<?>> evalTokens = new Vector<RsToken<?>>();
        
        // Access control
        protected UserContext userContext = null;
        /**
         * Both stay null when the URL has no user context; the admin excise form then stays
         * rejected unless a mailbox import is running.
         */
        protected User_ user = null;
        protected TractionSecurityManager_ security = null;
        
        /**
         * Bit mask consulted before each parser in parseToken and before each special form in
         * lookup; the constructor overwrites this default, and parseToken may set extra bits while
         * it runs.
         */
        protected int parseFlags = 1610612735;
        
        /**
         * Trims the expression, keeps two independent copies of the URL, resolves the default
         * project from the URL's project value, picks up user and security manager from the URL's
         * user context, and tokenizes so that lookup can run; rsvalue and url are dereferenced
         * here and must not be null.
         */
        public RsLookup(RsData rsdata, RsListData listdata, RsKeywordVector keywords, String rsvalue, URLspec url, int mode, int parseFlags, boolean wasEscaped, RsContext rsctx) {
                if (Debug.rs.enabled()) {
                        Debug.rs.println("mode=" + mode);
                        Debug.rs.println("url=" + url.toString());
                }
                // Mode 2 starts in link mode, so processToken calls modifyURL rather than
                // processBatch from the first token.
                if (mode == 2) {
                        parseLink = true;
                }
                
                tokenVec = new RsTokenVector();
                
                this.rsdata = rsdata;
                this.listdata = listdata;
                this.keywords = keywords;
                // Trimming here means labels taken by substring in lookup, such as the text after
                // ';', start right after the leading marker.
                this.rsvalue = rsvalue.trim();
                this.mode = mode;
                // Copied so that changes made during lookup never reach the caller's URL object.
                this.url = url.copy();
                setDefaultProjectName(url.getProj());
                this.parseFlags = parseFlags;
                this.wasEscaped = wasEscaped;
                this.rsctx = rsctx;

                userContext = url.getUserContext();
                if (userContext != null) {
                        user = (User_) userContext.getUser();
                        security = (TractionSecurityManager_) userContext.getSecurityManager();
                }
                
                // Taken from the original argument rather than from this.url, so it keeps the URL
                // as it was passed in.
                incoming = url.copy();
                tokens = tokenize(this.rsvalue, wasEscaped);
                // Example: "[[link to x]]" tokenizes to ["link", "to", "x", ""], giving numTokens
                // 3.
                numTokens = tokens.length - 1;
        }
        
        /**
         * Debugging entry point: prints the tokens of args[0], then applies removeEscapes a second
         * time on top of the pass tokenize already made and prints them again; it needs at least
         * one argument.
         */
        public static void main(String[] args) {
                System.out.println("[[" + args[0] + "]]");
                String[] toks = tokenize(args[0]);
                for (int i = 0; i < toks.length; i++) {
                        System.out.println(i + " " + toks[i]);
                }
                for (int i = 0; i < toks.length; i++) {
                        toks[i] = RsData.removeEscapes(toks[i]);
                }
                for (int i = 0; i < toks.length; i++) {
                        System.out.println(i + " " + toks[i]);
                }
        }

        /**
         * Trims and strips one leading "[[" and one trailing "]]" independently, then trims again;
         * for example "  [[ abc ]] " becomes "abc", and "[[abc" becomes "abc".
         */
        public static String cleanExpr(String expr) {
                expr = expr.trim();
                int l = expr.length();
                // Strings of length 0 or 1 are only trimmed, since neither bracket pair can fit.
                if(l > 1) {
                   if(expr.charAt(0) == '[' && expr.charAt(1) == '[') {
                     expr = expr.substring(2);
                     l -= 2;
                   }
                   // Length is checked again because removing "[[" may leave fewer than two
                   // characters, as with "[[x".
                   if(l > 1 && expr.charAt(l - 2) == ']' && expr.charAt(l - 1) == ']') {
                     expr = expr.substring(0, l - 2);
                     l -= 2;
                   }
                   expr = expr.trim();
                }
                return expr;
        }

        /**
         * Convenience form that passes false as the second argument.
         */
        public static final String[] tokenize(String rsvalue) {
            return tokenize(rsvalue, false);
        }
        
        /**
         * Splits the cleaned expression on whitespace and returns the tokens plus a trailing empty
         * string; escapes are then removed from each token except the one after link, image or
         * url. An empty expression yields just [""], so numTokens becomes 0.
         */
        public static final String[] tokenize(String rsvalue, boolean removeEscapes) {
                String[] ret = null;
                
                // Brackets are removed before splitting, so "[[a b]]" and "a b" tokenize the same
                // way.
                rsvalue = cleanExpr(rsvalue);
                
                int space = -1;
                char[] c = rsvalue.toCharArray();
                // This first pass only finds whether any whitespace exists; without any, the quote
                // and parenthesis scanning below never runs, so "(a" comes back as one token with
                // no balance check.
                for (int i = 0; i < c.length; i++) {
                        if (Character.isWhitespace(c[i])) {
                                space = i;
                                break;
                        }
                }
                if (space == -1) {      // No space, just return the whole string
                        if (rsvalue.length() == 0) {
                                ret = new String[1];
                                ret[0] = "";
                        } else {
                                ret = new String[2];
                                ret[0] = rsvalue;
                                ret[1] = "";
                        }
                } else {
                        // Scans character by character; whitespace ends a token, while quoted
                        // spans and parenthesized groups move i past their closing character so
                        // that spaces inside them don't split.
                        Vector<String> toks = new Vector<String>();
                        
                        space = 0;
                        int prevspace = -1;
                        int next = 0;
                        boolean isLabel = false;
                        for (int i = 0; i < c.length; i++) {
                                if (Character.isWhitespace(c[i])) {
                                        // A whitespace character directly after another adds no
                                        // token, so runs of spaces never produce empty tokens.
                                        if (prevspace != i - 1) {
                                                toks.addElement(rsvalue.substring(prevspace + 1, i));
                                        }
                                        prevspace = i;
                                        // A label is open only until the next whitespace outside
                                        // quotes, so a later quote in another token is not read as
                                        // label text.
                                        isLabel = false;
                                } else {
                                        switch (c[i]) {
                                                case ':':
                                                case '#': {
                                                        // ':' or '#' starting a token opens a label, for
                                                        // example ":foo" or "#tag".
                                                        if (prevspace == i - 1) {
                                                                isLabel = true;
                                                        } else if (prevspace == i - 2 && (c[i - 1] == '+' || c[i - 1] == '-')) {
                                                                isLabel = true;
                                                        }
                                                } break;
                                                case '"':
                                                case '\'': {
                                                        // The same quote character that opened the span must
                                                        // close it; a single quote is never closed by a
                                                        // double one.
                                                        final char skipToThis = c[i];
                                                        
                                                        // Caution, labels use '\'' for single quote marks inside of identifiers, whereas
                                                        // other types of tokens simply terminate expressions on next single quote, but
                                                        // *do not* permit adjacent identifiers, i.e. not 'foo' 'bar' as one token.  Yikes...
                                                        if (isLabel || isOpenQuote(i, c)) {
                                                                // In a label the span runs to the next unescaped
                                                                // matching quote; skipToNext throws
                                                                // RsBadTokenException when none exists.
                                                                if (isLabel) {
                                                                        next = skipToNext(i, rsvalue, skipToThis);
                                                                } else {
                                                                        // Outside labels the loop stops at the first closing
                                                                        // quote that isCloseQuote accepts, leaving i on the
                                                                        // opening quote.
                                                                        do {
                                                                                next = skipToNext(i, rsvalue, skipToThis);
                                                                                if (!isCloseQuote(next, c, c.length)) {
                                                                                        i = next;
                                                                                } else {
                                                                                        break;
                                                                                }
                                                                        } while (next < c.length);
                                                                }
                                                                
                                                                // Because we right trim all tokens, we must be sure to remove any space characters
                                                                // on the inside of all label boundaries.  If the label was preceded by a + or - sign,
                                                                // the space immediately inside its opening label mark must also be removed.
                                                                
                                                                StringBuffer rsvalueBuf = new StringBuffer(rsvalue);
                                                                // The counts from removeChars shift the indexes,
                                                                // because the buffer shrinks as spaces are removed
                                                                // before the closing quote.
                                                                int removed = 0;
                                                                
                                                                // Works on the space just inside the opening quote;
                                                                // the count removed moves the closing quote's index
                                                                // left by the same amount.
                                                                removed = RsColonLabel.removeChars(rsvalueBuf, ' ', i + 1, 1);
                                                                i = next - removed;
                                                                // Works backward from just before the closing quote;
                                                                // that count is subtracted from i again after the
                                                                // string is rebuilt.
                                                                removed = RsColonLabel.removeChars(rsvalueBuf, ' ', i - 1, -1);
                                                                
                                                                rsvalue = rsvalueBuf.toString();
                                                                // The char array is rebuilt from the edited text so
                                                                // that every index used after this point matches
                                                                // rsvalue.
                                                                c = rsvalue.toCharArray();
                                                                i -= removed;
                                                        }
                                                } break;
                                                case '(': {
                                                        // Jumps to the matching ')' so a group like "(a b)"
                                                        // stays one token; skipPairs throws when the
                                                        // parentheses are unbalanced.
                                                        i = skipPairs(i, rsvalue, '(', ')');
                                                } break;
                                        }
                                }
                        }
                        // The text after the last whitespace becomes the final token; cleanExpr
                        // trimmed the end, so it is normally non-empty.
                        toks.addElement(rsvalue.substring(prevspace + 1));
                        
                        // One extra slot holds the empty end marker that numTokens later excludes.
                        ret = new String[toks.size() + 1];
                        toks.copyInto(ret);
                        ret[toks.size()] = "";          // add zero length entry for end check
                }
                
                int sz = ret.length;
                boolean lastTokenSkipsNextEscapeToken = false;
                // The flag is computed from each token after its own escape removal, so only the
                // single token following "link", "image" or "url" keeps its backslashes, as in
                // "link to abcd \selected".
                for (int i=0; i < sz; i++) {
                    // Do not de-escape tokens that will yield escaped characters that have
                    // meaning to the search engine (e.g. ignore `link to abcd \selected`)
                    if (!lastTokenSkipsNextEscapeToken) {
                        ret[i] = RsData.removeEscapes(ret[i]);
                    }
                    
                    // the token after link, image or url keeps its escapes
                    lastTokenSkipsNextEscapeToken = "link".equals(ret[i]) || "image".equals(ret[i]) || "url".equals(ret[i]);
                }
                // Each token is printed in square brackets so that empty strings and trailing
                // spaces show up in the debug output.
                if (Debug.rs.enabled()) {
                        Debug.rs.println("Broke into tokens: ");
                        for (int i = 0; i < ret.length; i++) {
                                Debug.rs.println("     [" + ret[i] + "]");
                        }
                }
                
                return ret;
        }

        /**
         * A quote at index 0 can't be escaped; elsewhere it opens a span only when an even number
         * of backslashes, including none, precede it.
         */
        private static boolean isOpenQuote(int i, char[] c) {
                 if (i == 0) {
                     return true;
                 } else {
                     return !nonEscapeCharWasEscaped(c, i);
                 }
        }

        /**
         * Applies the same escape test as isOpenQuote to the candidate closing quote at index i.
         */
        private static boolean isCloseQuote(int i, char[] c, int len) {
                 if (i == 0) {
                     return true;
                 } else {
                     return !nonEscapeCharWasEscaped(c, i);
                 }
        }

        /**
         * Deletes the backslash in front of each occurrence of c and returns how many were
         * deleted; for example "a\:b" with ':' becomes "a:b" and returns 1.
         */
        public static int removeEscapesFromEscapedChars(StringBuffer src, char c) {
                int l = src.length();
                // Any non-backslash starting value works here; it only keeps a c at index 0 from
                // being treated as escaped.
                char last = 'f';
                int ret = 0;
                for (int i=0; i < l; i++) {
                        char at = src.charAt(i);
                        if (at == c) {
                                if (last == '\\') {
                                        RsColonLabel.removeChar(src, i - 1);
                                        // After deleting, the length shrinks and i steps back so
                                        // the loop lands on the character that followed c, keeping
                                        // every index in step with the edited buffer.
                                        l --;
                                        i --;
                                        ret ++;
                                }
                        }
                        last = at;
                }
                return ret;
        }
        
        /**
         * Starts at the opening character and returns the index of the one that balances it; for
         * "(a (b) c)" from 0 the depth goes 1, 2, 1, 0 and the result is 8.
         */
        private static int skipPairs(int i, String rsvalue, char op, char cl) {
                int b = 0;
                char cur;
                int l = rsvalue.length();
                while (i < l) {
                        cur = rsvalue.charAt(i);
                        if (cur == op)
                                b ++;
                        else if (cur == cl) {
                                b --;
                                if (b == 0)
                                        return i;
                        }
                        i ++;
                }
                // Reached when the string ends before the depth returns to zero, as with "(a (b)".
                throw new RsBadTokenException(formatXcp("Unbalanced " + op + cl + "'s", rsvalue));
        }


        public static final boolean isEscapeChar(char c) {
            return c == '\\';
        }
        
        /**
         * An odd run of backslashes directly before charIndex means the character is escaped: "\""
         * gives 1 and true, "\\\"" gives 2 and false; charIndex must be at least 1 because the
         * character before it is read.
         */
        public static final boolean nonEscapeCharWasEscaped(char[] c, int charIndex) {
            // if it's preceded immediately by no slashes, then it's fine
            if (!isEscapeChar(c[charIndex - 1])) {
                return false;
            }
            
            // Otherwise, check for escapes going backwards
            int seenEscapes = 1;    // at least the one above counts
            // Counts further backslashes leftward until the run ends or the start of the array is
            // reached.
            int currentIndex = charIndex - 2;
            while ((currentIndex >= 0) && isEscapeChar(c[currentIndex])) {
                currentIndex--;
                seenEscapes++;
            }
            
            return (seenEscapes % 2) == 1;      // true if total escapes was odd
        }
        
        /**
         * String form of the same backslash count, used by indexOfUnescaped and skipToNext.
         */
        public static final boolean nonEscapeCharWasEscaped(String c, int charIndex) {
            // if it's preceded immediately by no slashes, then it's fine
            if (!isEscapeChar(c.charAt(charIndex - 1))) {
                return false;
            }
            
            // Otherwise, check for escapes going backwards
            int seenEscapes = 1;    // at least the one above counts
            int currentIndex = charIndex - 2;
            while ((currentIndex >= 0) && isEscapeChar(c.charAt(currentIndex))) {
                currentIndex--;
                seenEscapes++;
            }
            
            return (seenEscapes % 2) == 1;      // true if total escapes was odd
        }
        
        /**
         * Get the index of the given character in the string, ignoring any instances
         * of that character that are escaped with backslashes.
         * @param start the index to start from
         * @param c the character to search for
         * @return the index of the next instance of <b>c</b> that is not escaped by an odd
         *     number of preceding backslashes, or -1 if there is none
         */
        public static int indexOfUnescaped(String value, int start, char c) {
                // Starting one before start lets the first indexOf search include start itself.
                int i = start - 1;
                do {
                        // A match at index 0 ends the loop without an escape check, since nothing
                        // can precede it; -1 also ends the loop.
                        i = value.indexOf(c, i + 1);
                } while (i > 0 && nonEscapeCharWasEscaped(value, i));
            
                // Example: for "a\,b,c" from 0 with ',' the match at 2 has one backslash before
                // it, so the search continues and returns 4.
                return i;
        }
        
        // If the character at i is itself escaped (and i != 0), returns i; otherwise returns
        // the index of the next un-escaped instance of character c in rsvalue after i
        public static int skipToNext(int i, String rsvalue, char c) {
                // A quote at index 0 or an unescaped one starts a search; if the character at i is
                // itself escaped, i is returned unchanged.
                if (i == 0 || !nonEscapeCharWasEscaped(rsvalue, i)) {
                   int t = i;
                   do {
                       // Example: in "'a\'b' x" from 0 the quote at 3 follows one backslash and is
                       // skipped, so the result is 5.
                       t = rsvalue.indexOf(c, t + 1);
                   } while (t != -1 && nonEscapeCharWasEscaped(rsvalue, t));
                   // No unescaped match before the end of the string means the quote was never
                   // closed.
                   if (t == -1) {
                       throw new RsBadTokenException(formatXcp(rsvalue + " -- mismatched " + c, rsvalue));
                   } else {
                       i = t;
                   }
                }

                return i;
        }
        
        /**
         * Runs the parse: special whole-expression forms first, then parseToken over every token,
         * then processToken over the claimed tokens, then evaluation of eval tokens into the URL's
         * find value. It returns the response built on this instance, or throws RsSyntaxException,
         * RsUnrecognizedException or RsBadTokenException with the expression appended.
         */
        public RsResponse lookup() {
                response = new RsResponse(this, mode);
                mods = new RsUrlMods(this);
                
                // Type 17 with the unmodified incoming URL, both as object and as text.
                if (numTokens == 0) {   // If nothing given, just use incoming URL as it is
                        entry = new RsResponseEntry(17);
                        entry.urlspec = incoming;
                        entry.url = incoming.toString();
                        if (Debug.rs.enabled()) {
                                Debug.rs.println(entry);
                        }
                        return response;
                }
                
                // Bit 1: an expression whose first token starts with ';' becomes type 16 with the
                // rest of the text as its label.
                if ((parseFlags & 1) != 0) {
                        if (tokens[0].length() > 0 && tokens[0].charAt(0) == ';') {
                                entry = new RsResponseEntry(16);
                                entry.label = rsvalue.substring(1);
                                response.rstext = rsvalue;
                                return response;
                        }
                }
                
                // Check for mail admin block command
                if ((parseFlags & 2) != 0) {
                        // Bit 2: "admin" commands are accepted only during a mailbox import, or
                        // for "admin excise" when a security manager is present; any other use
                        // throws RsSyntaxException.
                        if (tokens[0].equals("admin")) {
                                // "excise" is recognized only when at least one token follows it,
                                // since numTokens must be above 2.
                                String excise = ((numTokens > 2) && tokens[1].equals("excise")) ? "excise ": "";
                                if (MailThread.getInstance().isImporting() || (excise.length() > 0 && security != null)) { // excise is permitted outside mailbox import too
                                        try {
                                                StringBuffer ids = new StringBuffer();
                                                // IDs come from the third token on, whatever the
                                                // second token is, joined with commas for
                                                // parseTractionIds; "admin excise 12 34" gives
                                                // "12,34".
                                                for (int i=2; i < numTokens; i++) {
                                                        if (ids.length() > 0) {
                                                                ids.append(',');
                                                        }
                                                        ids.append(tokens[i]);
                                                }
                                                TractionId[] tids = RapidSelector_.parseTractionIds(url, ids.toString());
                                                if (tids != null) {
                                                        for (int i=0; i < tids.length; i++) {
                                                                // Each parsed ID must pass the erase permission
                                                                // check; an AuthenticationException from any of them
                                                                // rejects the whole command.
                                                                security.checkEraseX(tids[i]);
                                                        }
                                                }
                                                
                                                entry = new RsResponseEntry(10);
                                                // Drops "admin" and the single whitespace character
                                                // after it, leaving the rest of the command as the
                                                // label.
                                                entry.label = rsvalue.substring(6);
                                                response.rstext = rsvalue;
                                                return response;
                                        }
                                        catch(AuthenticationException e) {
                                            throw new RsSyntaxException(formatXcp(rsvalue + " -- admin instructions only permitted on mailbox import!"));
                                        }                                               
                                } else {
                                        throw new RsSyntaxException(formatXcp(rsvalue + " -- admin instructions only permitted on mailbox import!"));
                                }
                        }
                }
                
                // Bit 4: a first token equal to this marker gives type 15 with the trimmed rest of
                // the expression as label.
                if ((parseFlags & 4) != 0) {
                        if (tokens[0].equals("Rec1z1Rec")) {
                                entry = new RsResponseEntry(15);
                                entry.label = rsvalue.substring("Rec1z1Rec".length()).trim();
                                response.rstext = rsvalue;
                                // Only the exact value 570482997 is reset, to the constructor's
                                // default value; any other mask stays as it is.
                                if (parseFlags == 570482997) {
                                        parseFlags = 1610612735;
                                }
                                return response;
                        }
                }
                
                if ((parseFlags & 8) != 0) {
                        // Bit 8: compares the whole trimmed expression rather than the first
                        // token, and returns rsdata as the serialized object with type 13.
                        if (rsvalue.equals("qqz433hriu")) {
                            entry = new RsResponseEntry(13);
                            entry.serialized = rsdata;
                            response.rstext = rsvalue;
                            return response;
                        }                       
                }
                
                // Type 0 is the starting point for ordinary parsing; token handlers may change the
                // type, and it is checked again after processing.
                entry = new RsResponseEntry(0);
                
                int cur = 0;
                // Bit 0x10: a leading marker token flags the entry as internal, is skipped by
                // starting parsing at token 1, and is recorded in the response as prepended text.
                if ((parseFlags & 0x10) != 0 && tokens[0].equals("It3y3It")) {
                        entry.isInternal = true;
                        cur ++;
                        response.prependHack = "It3y3It ";
                        if (parseFlags == 570482997) {
                                parseFlags = 1610612735;
                        }
                }
                
                try {
                    while (cur < numTokens) {
                        // parseToken returns the index of the next token it hasn't consumed, so a
                        // parser that takes two tokens moves cur by two.
                        cur = parseToken(cur);
                    }
                }
                catch(RsBadLabelException bl) {
                    // With more than one token, the failing token is named in an
                    // RsSyntaxException; cur still points at it because the failed call never
                    // returned.
                    if (numTokens > 1) {
                        throw new RsSyntaxException(formatXcp("failed to recognize \"" + tokens[cur] + "\""));
                    }
                    throw bl;
                }
                
                if (Debug.rs.enabled()) {
                        Debug.rs.println("After parsing: " + tokenVec);
                }
                
                // Mode 3, or any ambiguity left by the parsers, skips processing and evaluation
                // and goes to the ambiguity branch below.
                if (!tokenVec.areAmbiguities() && mode != 3) {
                        int sz = tokenVec.size();
                        cur = 0;
                        boolean tryAgain = true;
                        
                        // A handler returning a negative count makes processToken return -1, and
                        // the whole walk restarts from the first token.
                        while (tryAgain) {
                                tryAgain = false;
                                cur = 0;
                                while (cur < sz) {
                                        cur = processToken(cur);
                                        if (cur < 0) { //reset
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

                        // A type still at 0, or type 9 carrying an object, counts as a plain
                        // search: type 4 in link mode.
                        if ((entry.type == 0) || (entry.type == 9 && entry.object != null)) { //pure search
                                entry.type = 4;
                                parseLink = true;
                        }
                        
                        // A URL set by a handler is kept as it is; only when none was set are mods
                        // and the evaluator applied to the working url.
                        if (parseLink && entry.url == null) {
                                // URL modifications collected in mods are applied before
                                // evaluation, so evaluator output lands on top of them.
                                mods.modify(url);
                                if (evalTokens.size() > 0) {
                                        // Each eval token is followed by a space, so "foo" and
                                        // "bar" join as "foo bar " before evaluation.
                                        StringBuilder evalString = new StringBuilder();
                                        int esz = evalTokens.size();
                                        for (int i=0; i < esz; i++) {
                                                evalString.append(evalTokens.elementAt(i).getRsText());
                                                evalString.append(' ');
                                        }
                                        if (Debug.rs.enabled()) {
                                                Debug.rs.println("Evaluator string: " + evalString.toString());
                                        }                                       
                                        try {
                                                LeafCompleter[] lc = new LeafCompleter[1];
                                                lc[0] = new RsLeafCompleter();
                                                // RsLeafCompleter is the only leaf completer; the
                                                // leaf tokens it returns are read back below to
                                                // rebuild tokenVec.
                                                Evaluator eval = new Evaluator(evalString.toString(), url, lc);
                                                entry.eval = eval;
                                                
                                                boolean ambiguous = false;
                                                Vector<RsToken<?>> leafTokens = ((RsLeafCompleter) lc[0]).getLeafTokens();
                                                // The evaluator's separator and operator pieces; the
                                                // loop below reads one of them for each leaf index
                                                // plus one more after the last leaf.
                                                Vector<Object> nonLeafTokens = eval.getNonLeafTokens().tokens;
                                                
                                                // In order to make summary tree work, we need to turn "tag:foo" into a single
                                                // leaf instead of a leaf, empty node, then leaf.  Make this adjustment here...

                                                // If one of the "non leaf tokens" is actually an expansion function, and
                                                // that expansion function is expanding just one leaf node, it means that
                                                // the "non leaf token" is really a leaf node, so merge the leaf and non
                                                // leaf token into a normal leaf.
                                                
                                                if (nonLeafTokens != null) {
                                                        // An expansion function covering exactly one leaf is
                                                        // treated as a plain leaf, so "tag:foo" becomes one
                                                        // leaf instead of a leaf, an empty node and a leaf.
                                                        for (int i = 0; i < nonLeafTokens.size(); i++) {
                                                                Object nonLeaf = (Object) nonLeafTokens.get(i);
                                                                if (nonLeaf instanceof ExpansionFunction) {
                                                                        ExpansionFunction exp = (ExpansionFunction) nonLeaf;
                                                                        if (exp.getNumLeaves() == 1) {
                                                                                nonLeafTokens.remove(i);
                                                                                // The function is removed from the non-leaf list and
                                                                                // a single eval token built from its original
                                                                                // expression goes into the leaf list at the same
                                                                                // index.
                                                                                leafTokens.set(i, new RsEvalToken(exp.getOriginalExpression()));
                                                                        }
                                                                }
                                                        }
                                                }

                                                Debug.rs.println("leafTokens: ", leafTokens);
                                                Debug.rs.println("nonLeafTokens: ", nonLeafTokens);
                                                
                                                // Rebuilds tokenVec by alternating non-leaf and leaf
                                                // text; consecutive unambiguous pieces are merged
                                                // into one token and each ambiguous leaf stays a
                                                // token of its own.
                                                RsToken<?> prevLeaf = null;
                                                RsToken<?> curNonLeaf = null;
                                                RsToken<?> curLeaf = null;
                                                int i = 0;
                                                
                                                int lsz = leafTokens.size();
                                                for (i = 0; i < lsz; i++) {
                                                        // Non-leaf i is the piece that comes before leaf i.
                                                        Object curNonLeafObj = (Object) nonLeafTokens.elementAt(i);
                                                        
                                                        if (curNonLeafObj == null) {
                                                                Debug.log.println("XXX curNonLeafObj == null:  This should never happen!");
                                                        }
                                                        
                                                        // If it's a function, it'll be big...
                                                        if (curNonLeafObj instanceof ExpansionFunction) {
                                                                ExpansionFunction exp = (ExpansionFunction) curNonLeafObj; 
                                                                Debug.rs.println("exp.getNumLeaves(): " + exp.getNumLeaves());
                                                                // The leaves covered by the function are skipped,
                                                                // and the non-leaf at the new index, together with
                                                                // the function's original expression, stands for
                                                                // them; a 2-leaf function at i=1 moves i to 3.
                                                                i += exp.getNumLeaves();
                                                                
                                                                curNonLeaf = new RsEvalToken(nonLeafTokens.elementAt(i).toString());
                                                                curLeaf = new RsEvalToken(exp.getOriginalExpression());
                                                        } else {
                                                                curNonLeaf = new RsEvalToken(curNonLeafObj.toString());
                                                                curLeaf = (RsToken<?>) leafTokens.elementAt(i);
                                                        }
                                                        
                                                        Debug.rs.println("curNonLeaf: '", curNonLeaf, "'");
                                                        Debug.rs.println("curLeaf:    '", curLeaf, "'");
                                                        
                                                        // With no previous leaf, or an ambiguous one, a new
                                                        // token is started.
                                                        if (prevLeaf == null || prevLeaf.isAmbiguous()) {
                                                                if (curLeaf.isAmbiguous()) {
                                                                        ambiguous = true;
                                                                        tokenVec.addElement(curNonLeaf);
                                                                        tokenVec.addElement(curLeaf);
                                                                        prevLeaf = curLeaf;
                                                                }
                                                                else {
                                                                        // Example: non-leaves n0, n1, n2 and unambiguous
                                                                        // leaves l0, l1 give the token "n0l0", then l1
                                                                        // appends "n1l1" to it, and n2 is added after the
                                                                        // loop, leaving two tokens.
                                                                        curNonLeaf.text += curLeaf.text;
                                                                        tokenVec.addElement(curNonLeaf);
                                                                        prevLeaf = curNonLeaf;
                                                                }
                                                        } else {
                                                                if (curLeaf.isAmbiguous()) {
                                                                        ambiguous = true;
                                                                        // The separator before an ambiguous leaf is appended
                                                                        // to the previous token, so the ambiguous leaf
                                                                        // stands alone and can be reported separately.
                                                                        prevLeaf.text += curNonLeaf.text;
                                                                        tokenVec.addElement(curLeaf);
                                                                        prevLeaf = curLeaf;
                                                                } else {
                                                                    // Both pieces are merged into the previous token;
                                                                    // nothing new is added to tokenVec.
                                                                    prevLeaf.text += curNonLeaf.text + curLeaf.text;
                                                                }
                                                        }
                                                }
                                                // don't forget last number
                                                curNonLeaf = new RsEvalToken((String) nonLeafTokens.elementAt(i));
                                                // After the loop i is at or past the leaf count, and
                                                // the trailing non-leaf at that index is added as
                                                // its own token; the cast requires it to be a
                                                // String.
                                                tokenVec.addElement(curNonLeaf);
                                                
                                                Debug.rs.println("tokenVec: ", tokenVec);
                                                
                                                if (!ambiguous) {
                                                        // The evaluator's query is used only when no leaf
                                                        // was ambiguous; otherwise the find value is left as
                                                        // it was.
                                                        String preorder = eval.printPreorder();
                                                        if (preorder.equals("")) {
                                                                url.setFind(null);
                                                                // An empty query clears the find value and shows the
                                                                // trailing token as "()".
                                                                curNonLeaf.text = "()";
                                                        } else {
                                                                // Empty leaves raise EvalSyntaxException, which the
                                                                // catch below turns into RsSyntaxException.
                                                                if (eval.hasEmptyLeaves()) {
                                                                        throw new EvalSyntaxException("Empty Leaves");
                                                                }
                                                                
                                                                if (Debug.rs.enabled()) {
                                                                        Debug.rs.println("Print preorder: " + preorder);
                                                                }
                                                                
                                                                // When both incoming and working URL types are "np",
                                                                // both "home", or both null, the type becomes
                                                                // "rchron" so the search results are listed.
                                                                if ("np".equals(incoming.getType()) && "np".equals(url.getType())
                                                                || "home".equals(incoming.getType()) && "home".equals(url.getType())
                                                                || incoming.getType() == null && url.getType() == null)
                                                                        url.setType("rchron"); //rather than setting the URL to "np" just say rchron.
                                                                
                                                                url.setFind(preorder);
                                                                // The wassearch parameter is set next to find
                                                                // whenever a non-empty query was applied.
                                                                url.setParam("wassearch", "true");
                                                        }
                                                }
                                        }
                                        catch(RsSyntaxException e) {
                                                // The joined evaluator string, trimmed, is quoted in
                                                // the message in place of the original exception
                                                // text.
                                                throw new RsSyntaxException(formatXcp("failed to recognize \"" + evalString.toString().trim() + "\""));
                                        }
                                        catch(RsUnrecognizedException e) {
                                                throw new RsUnrecognizedException(formatXcp("failed to recognize \"" + evalString.toString().trim() + "\""));
                                        }
                                        catch(EvalSyntaxException e) {
                                                // Evaluator syntax errors become RsSyntaxException
                                                // carrying the evaluator's own message.
                                                throw new RsSyntaxException(formatXcp("Eval parse failed: " + e.getMessage()));
                                        }
                                }
                                // Handlers that set entry.url keep it; otherwise the final working
                                // url is used as both text and object.
                                if (entry.url == null) {
                                        entry.url = url.toString();
                                        if (Debug.rs.enabled()) {
                                                Debug.rs.println("set url to: " + entry.url);
                                        }
                                        entry.urlspec = url;
                                }
                        } else if (evalTokens.size() > 0) {
                                // Outside link mode, or when a handler had already set a URL, eval
                                // tokens have nowhere to go and are reported by their joined text.
                                throw new RsSyntaxException(formatXcp("\"" + printVector(evalTokens, " ") + "\" unrecognized"));
                        }
                } else {
                        // Eval tokens are added after the parsed tokens so the full list can be
                        // reported with its ambiguities.
                        int sz = evalTokens.size();
                        for (int i=0; i < sz; i++) {
                                tokenVec.addElement(evalTokens.elementAt(i));
                        }
                        if (Debug.rs.enabled()) {
                                Debug.rs.println("Ambiguities");
                                int asz = tokenVec.size();
                                for (int a = 0; a < asz; a++) {
                                        if (tokenVec.isAmbiguous(a)) {
                                                Debug.rs.println("[" + a + "] " + tokenVec.elementAt(a).ambiguities);
                                        }
                                }
                        }
                        // Only mode 1 treats ambiguities as an error; other modes return the
                        // response with the ambiguous tokenVec.
                        if (mode == 1)
                                throw new RsUnrecognizedException(formatXcp("Ambiguities exist"));
                }
                
                if(Debug.rs.enabled())
                        Debug.rs.println(entry);
                
                // A plain search result whose properties mark it as a wikilink style means the
                // link couldn't be resolved.
                if (entry != null && entry.type == 4 && entry.properties != null && "wikilink".equals(entry.properties.get("style"))) {
                        throw new RsSyntaxException(formatXcp("WikiLink parsing failed"));
                }
                
                return response;
        }

        /**
         * Returns the next token index: a positive result from the token's handler is added to
         * cur, a negative one becomes -1 to restart, and 0 throws RsSyntaxException.
         */
        private int processToken(int cur) {
                int r = 0;
                // Link mode changes the working URL; otherwise the token acts on the batch through
                // processBatch.
                if (parseLink) {
                        r = tokenVec.elementAt(cur).modifyURL(cur, this);
                } else {
                        r = tokenVec.elementAt(cur).processBatch(cur, this);
                }
                
                if (r == 0) {
                        throw new RsSyntaxException(formatXcp("Unable to parse"));
                } else if(r < 0) {
                        return -1;
                } else {
                        return cur + r;
                }
        }
        
        /**
         * Tries the parsers for one token in a fixed order, each gated by a parseFlags bit; the
         * first that returns a nonzero count wins, and the returned index is tokenNum plus that
         * count. Tokens that no parser claims throw RsBadTokenException.
         */
        private int parseToken(int tokenNum) {
                String curToken = tokens[tokenNum];
                
                if (Debug.rs.enabled()) {
                        Debug.rs.println("Parsing: " + curToken);
                }
                
                char[] c = curToken.toCharArray();
                // The empty end marker and any empty token are skipped and consume one position.
                if (curToken.length() == 0) {
                        // skip
                } else if (!curToken.equalsIgnoreCase("-") && !curToken.equalsIgnoreCase("to") // "-" and "to" after an entry spec are literals
                || !(tokenVec.lastElement() instanceof RsEntrySpec)) {
                        int r = 0;
                        // The first character picks the parsers tried first; a case that breaks
                        // without a result continues to the general sequence below.
                        switch (c[0]) {
                                case '.': {
                                        if ((parseFlags & 0x200) != 0) {
                                                // With bit 0x200, a token starting with '.' must be
                                                // an offset; any other token throws instead of
                                                // falling through.
                                                r = RsOffset.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + 1;
                                                } else {
                                                        throw new RsBadTokenException(formatXcp(". must be followed by a number"));
                                                }
                                        }
                                } // fall through
                                // Reached directly for '"' and by fall-through from '.' when bit
                                // 0x200 is clear; date range, verb, colon label, URL text and
                                // search are tried in that order.
                                case '"': {
                                        if ((parseFlags & 0xc00) != 0) {
                                                r = RsDateRange.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x80) != 0) {
                                                r = RsVerb.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x100) != 0) {
                                                r = RsColonLabel.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x8000) != 0) {
                                                r = RsUrlText.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x1000) != 0) {
                                                r = RsSearch.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                } break;
                                // "---" is tried as a keyword; any other '-' token, or a "---" the
                                // keyword parser rejects, falls into the '+' case.
                                case '-': {
                                        if ((parseFlags & 0x80000) != 0) {
                                                if (c.length == 3 && curToken.equals("---")) {
                                                        r = RsKeyword.parse(tokenNum, curToken, c, this);
                                                        if (r != 0) {
                                                                return tokenNum + r;
                                                        }
                                                }
                                        }
                                }
                                // Shared by '+' and '-' tokens: slice expansion first, then "+++"
                                // as a keyword, then the fall-through into the label and verb
                                // checks.
                                case '+': {
                                        if ((parseFlags & 0x40) != 0) {
                                                r = RsSliceExpand.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x80000) != 0) {
                                                if (c.length == 3 && curToken.equals("+++")) {
                                                        r = RsKeyword.parse(tokenNum, curToken, c, this);
                                                        if (r != 0) {
                                                                return tokenNum + r;
                                                        }
                                                }
                                        }
                                        //No break so we can continue checking for RsColonLabel and RsVerb if appropriate
                                }
                                // Tokens starting with ':' or '#', and unclaimed '+' or '-'
                                // tokens, are tried as verbs and then colon labels.
                                case ':':
                                case '#': {
                                        if ((parseFlags & 0x80) != 0) {
                                                r = RsVerb.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                        if ((parseFlags & 0x100) != 0) {
                                                r = RsColonLabel.parse(tokenNum, curToken, c, this);
                                                if (r != 0) {
                                                        return tokenNum + r;
                                                }
                                        }
                                } break;
                                // The URL label result isn't returned here; the nonzero check
                                // after the switch returns it.
                                case '\'': {
                                        if ((parseFlags & 0x2000) != 0) {
                                                r = RsUrlLabel.parse(tokenNum, curToken, c, this);
                                        }
                                } break;
                                // With bit 0x4000, a leading '@' must be an attachment entry spec,
                                // so failure throws rather than trying other parsers.
                                case '@': {
                                        if ((parseFlags & 0x4000) != 0) {
                                                r = RsEntrySpec.parse(tokenNum, curToken, c, this);
                                                if (r == 0) {
                                                        throw new RsBadTokenException(formatXcp("@ must be followed by a number specifying an attachment"));
                                                }
                                        }
                                } break;
                                // With bit 0x4000000, a leading '$' also goes to RsEntrySpec and
                                // throws if it isn't accepted.
                                case '$': {
                                        if ((parseFlags & 0x4000000) != 0) {
                                                r = RsEntrySpec.parse(tokenNum, curToken, c, this);
                                                if (r == 0) {
                                                        throw new RsBadTokenException(formatXcp("$ must be be followed by a section ID"));
                                                }
                                        }
                                } break;
                                // The ID parser's result is handled by the check after the switch.
                                case '?': {
                                        if ((parseFlags & 0x8000000) != 0) {
                                                r = RsId.parse(tokenNum, curToken, c, this);
                                        }
                                } break;
                                // Brackets, parentheses and any other first character skip
                                // straight to the general sequence.
                                case '(':
                                case ')':
                                case '[':
                                case ']':
                                default: {
                                        //do nothing
                                } break;
                                case '0': {
                                        // Only a leading '0' followed by a digit, as in "0815", is
                                        // tried as a marker and then a date range; a lone "0" goes
                                        // to the general sequence.
                                        if (c.length != 1 && Character.isDigit(c[1])) {
                                                if ((parseFlags & 0x20) != 0) {
                                                        r = RsMarker.parse(tokenNum, curToken, c, this);
                                                        if (r != 0) {
                                                                return tokenNum + r;
                                                        }
                                                }
                                                if ((parseFlags & 0xc00) != 0) {
                                                        r = RsDateRange.parse(tokenNum, curToken, c, this);
                                                        if (r != 0) {
                                                                return tokenNum + r;
                                                        }
                                                }
                                        }
                                } break;
                        }
                        
                        // Picks up results from cases that break instead of returning, namely the
                        // URL label and ID cases.
                        if (r != 0) {
                                return tokenNum + r;
                        }
                        
                        // The general sequence, tried for every non-empty token not already
                        // claimed above; the order decides which parser wins when more than one
                        // would accept the token.
                        if ((parseFlags & 0x80) != 0) {
                                r = RsVerb.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x8000) != 0) {
                                r = RsUrlText.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x10000) != 0) {
                                r = RsReclassifies.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x40000) != 0) {
                                r = RsSummarizes.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x10000000) != 0) {
                                r = RsSetCommand.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        // When bit 0x80000 is clear, keyword parsing is still tried for any prefix
                        // of "link" such as "li", since "link".startsWith(curToken) is true for
                        // it; other tokens reach the keyword parser only as "image..." with bit
                        // 0x20000000.
                        if ((parseFlags & 0x80000) == 0 && !"link".startsWith(curToken)) { //slightly over-eager to catch a partial link command
                                if ((parseFlags & 0x20000000) != 0 && curToken.startsWith("image")) {
                                        // These two bits stay set on this instance, so image
                                        // attribute and dimension parsing is enabled for this
                                        // token and for every later one in this lookup.
                                        parseFlags |= 0x100000;
                                        parseFlags |= 0x2000000;
                                        r = RsKeyword.parse(tokenNum, curToken, c, this);
                                        if (r != 0) {
                                                return tokenNum + r;
                                        }                                               
                                }
                        } else {
                                // With bit 0x80000 set, every token reaching this point is offered
                                // to the keyword parser.
                                r = RsKeyword.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        // Configured tokens are tried before named configured tokens, and both
                        // before entry specs, date ranges and search.
                        if ((parseFlags & 0x1000000) != 0) {
                                r = RsConfiguredToken.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                                r = RsNamedConfiguredToken.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        
                        // Entry specs here need no leading '@' or '$'; failure just moves on to
                        // the next parser.
                        if ((parseFlags & 0x4000) != 0) {
                                r = RsEntrySpec.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x4000000) != 0) {
                                r = RsSectionSpec.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        
                        if ((parseFlags & 0xc00) != 0) {
                                r = RsDateRange.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x2000000) != 0) {
                                r = RsAttribute.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x100000) != 0) {
                                r = RsImageDimension.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x200000) != 0) {
                                r = RsClump.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        if ((parseFlags & 0x1000) != 0) {
                                r = RsSearch.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        return tokenNum + r;
                                }
                        }
                        // Last resort: an accepted eval token is taken off the end of tokenVec and
                        // collected in evalTokens for the evaluator.
                        if ((parseFlags & 0x400000) != 0) {
                                r = RsEvalToken.parse(tokenNum, curToken, c, this);
                                if (r != 0) {
                                        RsToken<?> last = (RsToken<?>) tokenVec.removeLastElement();
                                        if (Debug.rs.enabled()) {
                                                Debug.rs.println("evalTokens.addElement(" + last.toString() + ")");
                                        }
                                        evalTokens.addElement(last);
                                        return tokenNum + r;
                                }
                        }
                        
                        // Reached when every enabled parser returned 0 for a non-empty token.
                        throw new RsBadTokenException(formatXcp("failed to recognize \"" + curToken + "\""));
                } else {        // Literal parsing because -/to cannot be used on entry specs
                        // RsLiteral's count is added like any other parser's, so "to" after an
                        // entry spec is consumed as literal text.
                        return tokenNum + RsLiteral.parse(tokenNum, curToken, c, this);
                }
                // Only the empty-token branch reaches here, consuming one position.
                return tokenNum + 1;
        }
        
        /**
         * Joins tokens from start up to, but not including, end, with single spaces when asked;
         * with ["a","b","c",""], (1, 3, true) gives "b c".
         */
        public String appendTokens(int start, int end, boolean spaces) {
                // A one-token range returns that token before end is clamped.
                if (end - start == 1) {
                        return tokens[start];
                }
                // Clamping to numTokens keeps the empty end marker and anything past it out of the
                // result.
                if (end > numTokens) {
                        end = numTokens;
                }
                String ret = tokens[start];
                for (int i = start + 1; i < end; i++) {
                        ret += (spaces ? ' ' + tokens[i] : tokens[i]);
                }
                return ret;
        }
        
        /**
         * Example: ("Unbalanced ()'s", "(a") gives "Unbalanced ()'s. Original Expression: (a".
         */
        public static String formatXcp(String message, String rs) {
            return message + ". Original Expression: " +rs;
        }
        
        /**
         * Uses this lookup's trimmed expression as the original text.
         */
        public String formatXcp(String message) {
            return formatXcp(message, rsvalue);
        }
        
        /**
         * Joins the elements' toString values with between; null or empty vectors give "", and a
         * null separator joins with nothing.
         */
        public String printVector(Vector<?> v, String between) {
                if (v == null || v.size() == 0) {
                        return "";
                }
                if (between == null) {
                        between = "";
                }
                
                Enumeration<?> e = v.elements();
                StringBuilder ret = new StringBuilder();
                // The first element is appended without a separator, so separators appear only
                // between elements.
                ret.append(e.nextElement().toString());
                while (e.hasMoreElements()) {
                        ret.append(between);
                        ret.append(e.nextElement().toString());
                }
                return ret.toString();
        }


        /**
         * Holds the value resolved when this lookup was constructed or last changed by
         * setDefaultProjectName.
         */
        public final String getDefaultProjectName() {
        	return defaultProjectName;
        }


        /**
         * Resolves a numeric ID to the project's name; a numeric ID with no valid project stores
         * null, and any other value is stored unchanged.
         */
        public final void setDefaultProjectName(String defaultProjectIdOrName) {
        	defaultProjectName = getDefaultProjectNameFromIdOrName(defaultProjectIdOrName);
        }
}
