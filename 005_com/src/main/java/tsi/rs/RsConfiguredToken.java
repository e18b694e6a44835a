package tsi.rs;

import com.bralatix.sdk.util.StringEscapeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.token.MediaForHtml;

/**
 * A "token" or "widget" keyword followed by a type name and optional name=value properties.
 */
public class RsConfiguredToken extends RsToken<RsConfiguredToken> {
	public static final String[] KEYWORDS = new String[] { "token", "widget" };
	protected String type;

	private enum QuoteMode {
		/**
		 * The cleaner for each mode removes the outer quotes and unescapes that quote character
		 * and backslash.
		 */
		NONE(s -> s),
		UNBALANCED(s -> {
			throw new RsSyntaxException("Unbalanced quotes");
		}),
		/** String should already have been verified to end in '\'' */
		SINGLE(s -> StringEscapeUtil.unescapeMultipleCharacters(s.substring(1, s.length() - 1), "'\\")),
		/** String should already have been verified to end in '"' */
		DOUBLE(s -> StringEscapeUtil.unescapeMultipleCharacters(s.substring(1, s.length() - 1), "\"\\")),
		;
		private final UnaryOperator<String> cleaner;

		final static QuoteMode get(String s) {
			if (s.charAt(0) == '\'') {
				return getVerifyBalanced(s, SINGLE, '\'');
			} else if (s.charAt(0) == '"') {
				return getVerifyBalanced(s, DOUBLE, '"');
			}
			return NONE;
		}

		private static QuoteMode getVerifyBalanced(String s, QuoteMode quote, char c) {
			int len = s.length();
			if (len == 1 || s.charAt(len - 1) != c) {
				return UNBALANCED;
			}
			// A closing quote preceded by an odd number of backslashes is escaped, so the string
			// counts as unclosed.
			if (RsLookup.nonEscapeCharWasEscaped(s, len - 1)) {
				return UNBALANCED;
			}
			return quote;
		}

		QuoteMode(UnaryOperator<String> cleaner) {
			this.cleaner = cleaner;
		}

		public final String strip(String str) {
			return cleaner.apply(str);
		}
	}

	protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
		boolean foundKeyword = false;

		for (String keyword : KEYWORDS) {
			if (keyword.equalsIgnoreCase(curToken)) {
				foundKeyword = true;
				break;
			}
		}
		if (foundKeyword == false) {
			return 0;
		}

		// just xxx in token xxx
		if (tokenNum + 1 >= lookup.numTokens) {
			throw new RsSyntaxException(lookup.formatXcp("token takes a type and optional properties.  put them there."));
		}

		String tokenName = lookup.tokens[tokenNum + 1].toLowerCase();
		if (usesMediaRenderer(tokenName)) {
			// A media token is handed on its own parse; the extra 1 accounts for the keyword
			// itself.
			int r = RsMediaToken.parse(tokenNum + 1, tokenName, tokenName, curToken, c, lookup);
			if (r > 0) {
				return r + 1;
			} else {
				return 0;
			}

		}
		RsConfiguredToken token;
		token = new RsConfiguredToken(determineText(curToken, tokenNum, lookup.tokens, lookup.tokens.length - tokenNum), tokenName);
		// token tsidoc type=foobar dt=a2006
		// curToken tsidoc +2
		parseNameValuePairs(tokenNum + 2, lookup.tokens, token.properties);
		lookup.tokenVec.addElement(token);
		// A configured token consumes every remaining token in the expression.
		return lookup.numTokens;
	}

	/**
	 * Generates the implied parameter name for a given index.
	 * 
	 * @param i
	 *            - Implied parameter index
	 * @return The constant implied parameter name for the given index.
	 */
	private static final String implied(int i) {
		// The '=' prefix means an implied name cannot collide with a real property name parsed
		// from a pair.
		return "=" + i;
	}

	/**
	 * Parses the name value pairs starting at the given token into the properties table.
	 * 
	 * @param first
	 *            - First property token
	 * @param tokens
	 *            - Used token list
	 * @param properties
	 *            - The table to hold these values
	 */
	protected static final void parseNameValuePairs(int first, String[] tokens, Map<String, String> properties) {
		HashSet<String> repeated = new HashSet<String>();
		/**
		 * Quotes do not have to occur at the start of a token, so the tokens are rejoined after reparsing for quotes.
		 */
		ArrayList<String> joined = joinTokens(first, tokens);

		int impliedParameterCount = 0;

		// Values without a name are numbered "=0", "=1" and so on, in order.
		for (String s : joined) {
			impliedParameterCount = addpair(impliedParameterCount, s, properties, repeated);
		}
	}

	/**
	 * Joins together tokens after reparsing for quotes.
	 * 
	 * @param first
	 *            - token to start from.
	 * @param tokens
	 *            - Used token list
	 * @return The joined tokens.
	 */
	protected static final ArrayList<String> joinTokens(int first, String[] tokens) {
		ArrayList<String> ret = new ArrayList<String>();
		joinTokens(first, tokens, ret, false);
		return ret;
	}

	protected static final int joinTokens(int first, String[] tokens, ArrayList<String> ret, boolean onlyOne) {
		StringBuilder cur = new StringBuilder();
		int joinedCount = 0;
		char quoteType = 0;
		int quoteCount = 0;
		// -1 so we don't join the last token with nothing.
		for (int i = first; i < tokens.length - 1; i++) {
			char[] chars = tokens[i].toCharArray();

			// Check for quotes.
			// Only the quote character that started the quote is counted,
			// unless it is escaped.
			for (int x = 0; x < chars.length; x++) {
				char c = chars[x];
				switch (c) {
				case '\'':
				case '"':
					if (quoteType == 0) {
						quoteType = c;
					}
					// A quote counts only if it matches the opening quote type and has no
					// backslash before it.
					if (quoteType == c && (x == 0 || chars[x - 1] != '\\')) {
						quoteCount++;
					}
					break;
				case '=':
					// An '=' sign resets the quoting if the parameter is not
					// yet complete,
					// because this '=' introduces a new parameter meaning that
					// no quote marks
					// should have been included here.
					if (quoteCount % 2 == 0) {
						quoteType = 0;
					}
					break;
				case ' ':
					// A space outside quotes splits the token in two; the array grows by one and
					// the join restarts from first with the split tokens.
					if (quoteCount % 2 == 0) {
						String single = tokens[i].substring(0, x);
						String rest = tokens[i].substring(x + 1);

						String[] newtokens = new String[tokens.length + 1];
						int offset = 0;

						for (int n = 0; n < newtokens.length - 1; n++) {
							if (n == i) {
								newtokens[n] = single;
								newtokens[n + 1] = rest;
								offset = 1;
							} else {
								newtokens[n + offset] = tokens[n];
							}
						}

						// Restart with broken up spaces..
						ret.clear();
						return joinTokens(first, newtokens, ret, onlyOne);
					}
					break;
				}
			}

			// An even count means quotes are balanced, so the accumulated pieces form one finished
			// value.
			if (quoteCount % 2 == 0) {
				if (joinedCount > 0) {
					cur.append(' ');
					cur.append(tokens[i]);
					ret.add(cur.toString());
				} else {
					ret.add(tokens[i]);
				}

				if (onlyOne) {
					// Return if only one was requested.
					return joinedCount;
				}
				cur.setLength(0);
				joinedCount = 0;
				quoteType = 0;
				quoteCount = 0;
			} else {
				if (joinedCount > 0) {
					cur.append(' ');
				}
				cur.append(tokens[i]);
				joinedCount++;
			}
		}
		return joinedCount;
	}

	protected static final int addpair(int impliedParameterCount, String pair, Map<String, String> properties, HashSet<String> repeated) {
		boolean isImplied = false;
		String name, value;
		int eq = indexOfEquals(pair);
		if (eq != -1) {
			name = getTrimmedAndStripQuotes(pair.substring(0, eq));
			value = pair.substring(eq + 1);
		} else {
			name = implied(impliedParameterCount++);
			value = pair;
			isImplied = true;
		}
		value = getTrimmedAndStripQuotes(value);
		if (!isImplied) {
			String exist = properties.get(name);
			// A repeated name merges its values into a comma list; for example a=x then a=y gives
			// "x,y" with commas inside values escaped.
			if (exist != null) {
				// two properties exist, the second property has an arbitrarily
				// complicated value, so this field must be escaped.
				if (!repeated.contains(name)) {
					// convert to quoted style
					exist = StringEscapeUtil.escapeChars(exist, ',');
					repeated.add(name);
				}

				value = exist + "," + StringEscapeUtil.escapeChars(value, ',');
			}
		}
		properties.put(name, value);
		return impliedParameterCount;
	}

	/**
	 * Detects the index of the equal sign in the string. Does not pick up equal signs inside quoted data.
	 * 
	 * @param nameValuePair
	 *            - Name value pair to scan.
	 * @return The index of the first equals sign not inside a quote.
	 */
	public static final int indexOfEquals(String nameValuePair) {
		char c[] = nameValuePair.toCharArray();
		int sz = c.length;
		boolean dQuoted = false;
		boolean sQuoted = false;
		boolean escaped = false;
		for (int i = 0; i < sz; i++) {
			switch (c[i]) {
			case '"':
				// An escaped quote does not toggle the quoting.
				if (escaped) {
					escaped = false;
					break;
				}
				dQuoted = !dQuoted;
				break;
			case '\'':
				if (escaped) {
					escaped = false;
					break;
				}
				sQuoted = !sQuoted;
				break;
			case '=':
				escaped = false;
				if (!dQuoted && !sQuoted) {
					return i;
				}
				break;
			case '\\':
				escaped = !escaped;
				break;
			default:
				escaped = false;
				break;
			}
		}
		return -1;
	}

	protected static final String getTrimmedAndStripQuotes(String s) {
		s = StringUtils.trimToEmpty(s);
		if (s.isEmpty()) {
			return "";
		}
		// Unbalanced quotes throw an RsSyntaxException.
		return QuoteMode.get(s).strip(s);
	}

	protected static final String determineText(String curToken, int tokenNum, String[] tokens, int r) {
		StringBuilder text = new StringBuilder(curToken);
		// Joins the first r tokens from curToken onward with single spaces.
		for (int i = 1; i < r; i++) {
			text.append(" ").append(tokens[tokenNum + i]);
		}
		return text.toString();
	}

	public static final boolean usesMediaRenderer(String tokenName) {
		// Media tokens are those whose html renderer is a MediaForHtml.
		if (ConfigurationManager.getTokenFactory().getSet("html", null).getRenderer(tokenName) instanceof MediaForHtml) {
			return true;
		}
		return false;
	}

	protected HashMap<String, String> properties = new HashMap<>();

	protected RsConfiguredToken(String text, String type) {
		this.text = text;
		this.type = type;
	}

	protected RsConfiguredToken(String text, String type, HashMap<String, String> properties) {
		this(text, type);
		this.properties = properties;
	}

	@Override
	protected int processBatch(int tokenNum, RsLookup lookup) {
		// The entry's url field carries the token type name.
		lookup.entry.type = 19;
		lookup.entry.url = type;
		lookup.entry.properties = properties;
		return 1;
	}

	@Override
	protected int modifyURL(int tokenNum, RsLookup lookup) {
		return processBatch(tokenNum, lookup);
	}

	public HashMap<String, String> getProperties() {
		// Returns a copy, so changes to it do not reach the token.
		return new HashMap<String, String>(properties);
	}

	public String getType() {
		return type;
	}
}
