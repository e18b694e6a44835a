package tsi.rs;

import com.bralatix.sdk.util.StringEscapeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * 
 * Configured tokens can provide one or more string tokens after the keyword.
 * The first one must be the type of the token.  If that type uses 
 * MediaTokenRenderer, it is parsed in the RsMediaToken class.  If not, then the 
 * optional properties are parsed in the remainder of this class. 
 *
 */
public class RsConfiguredToken extends RsToken<RsConfiguredToken> {
    public static final String KEYWORDS[] = { "token", "widget" };
    
    /**
     * The type of this configured token.
     */
    protected String type;

    /**
     * Enumeration in order to handle the possible of types of quotes that a string can have
     * (or not have) in addition to a way to remove the quotes and unescape them.
     */
    private static enum QuoteMode {

    	/** String is not quoted */
    	NONE(str -> str),
    	/** String has an unbalanced number of quotes */
    	UNBALANCED(str -> {
    		// Throws from strip, so an unbalanced value fails only when it is cleaned.
    		throw new RsSyntaxException("Unbalanced quotes");
    	}),

    	/** String is single quoted */
    	SINGLE(str -> StringEscapeUtil.unescapeMultipleCharacters(str.substring(1, str.length() - 1), "'\\")),
    	/** String is double quoted */
    	DOUBLE(str -> StringEscapeUtil.unescapeMultipleCharacters(str.substring(1, str.length() - 1), "\"\\"));

    	/**
    	 * Helper method to determine if the input string is balanced with respect to a particular
    	 * quote character
    	 * 
    	 * @param str    The string to investigate
    	 * @param quote  The enumeration entry associated with the character in the string
    	 * @param quoteChar  The character itself
    	 * @return  The enumeration entry associated with the string or UNBALANCED if not
    	 */
		private static QuoteMode getVerifyBalanced( final String str, final QuoteMode quote, final char quoteChar ) {
		    /* Only the quote itself, or no closing quote? */
			final int len = str.length();
			// A lone quote, or a string that does not end with the same quote, is unbalanced; for
			// example "'ab" or "'".
			if (len == 1 || !(str.charAt(len - 1) == quoteChar)) {
				return UNBALANCED;
			}
		    /* Closing quote escaped by an odd number of backslashes? */
			if (RsLookup.nonEscapeCharWasEscaped(str, len - 1)) {
				return UNBALANCED;
			}
		    /* String looks fine so return the enumerated QuoteMode for this string */
			return quote;
		}
    	
    	/**
    	 * Determine the QuoteMode for str.  If the first character is a quote, ensure
    	 * the string is balanced.  If not, return a mode such that there is no quoting. 
    	 * 
    	 * @param str   String to investigate.
    	 * @return  Enumeration associated with the quotes for this string.
    	 */
		static final QuoteMode get( final String str ) {
			// str must be non-empty; getTrimmedAndStripQuotes ensures this before calling.
			if (str.charAt(0) == '\'') {
				return getVerifyBalanced(str, SINGLE, '\'');
			} else if (str.charAt(0) == '"') {
				return getVerifyBalanced(str, DOUBLE, '"');
			} else {
				return NONE;
			}
		}
		
		/**
		 * Store the method to be used to clean the string
		 */
		private final UnaryOperator<String> cleaner;
		QuoteMode(UnaryOperator<String> cleaner) {
			this.cleaner = cleaner;
		}
		
		/**
		 * Invoke the lambda to clean up the string 
		 * @param str   The string to clean
		 * @return  The cleaned string.
		 */
		public final String strip(final String str) {
			return cleaner.apply(str);
		}
	}

    /**
     * Entry point to parsing both configured token or media tokens.  Note the RsMediaToken call later in this method.
     * The field type of the class is the kind of token.
     * 
     */
    protected static int parse(int tokenNum, String curToken, char[]chars, RsLookup lookup) {
    	boolean foundKeyword = false;
    	for(String keyword : KEYWORDS) {
    		if(keyword.equalsIgnoreCase(curToken)) {
    			foundKeyword = true;
    			break;
    		}
    	}
    	
        if ( !foundKeyword ) {
        	return 0;
        }
    		
		// A type token must follow the keyword.
		if (tokenNum+1 >= lookup.numTokens) {
			throw new RsSyntaxException(lookup.formatXcp("token takes a type and optional properties.  put them there."));
		}
		
		String tokenName = lookup.tokens[tokenNum+1].toLowerCase();
		if(usesMediaRenderer(tokenName)) {
			int result = RsMediaToken.parseMediaToken(tokenNum+1, tokenName, curToken, chars, lookup);
			// The extra 1 counts the keyword token itself; a media parse that fails rejects the
			// whole token.
			if(result > 0) return result + 1;
			return 0;
		} else { 
			// A non-media configured token takes all the remaining tokens: the text joins every
			// token from the keyword on, and the return value consumes them all.
			RsConfiguredToken token = new RsConfiguredToken(determineText(curToken, tokenNum, lookup.tokens, lookup.tokens.length - tokenNum), tokenName);
			parseNameValuePairs(tokenNum+2, lookup.tokens, token.properties);
			lookup.tokenVec.addElement(token);
			return lookup.numTokens;
		}
    }

	/**
     * Helper method for creating implied parameter keys
     * 
     * @param index	 Index to encode
     */
	private static final String implied(int index) {
	    // The leading '=' keeps implied keys such as "=0" and "=1" from clashing with a parsed
	    // name, because a name never contains an unquoted '='.
	    return "=" + index;
	}

	/**
	 * This method populates the provided Map with name/value 
	 * pairs found in the input #cmd token
	 * 
	 * @param first   Starting token to begin parsing at
	 * @param tokens  List of tokens being processed
	 * @param properties   Map into which the results are to be placed
	 */
	protected static final void parseNameValuePairs(int first, String tokens[], Map<String, String> properties) {
		int impliedParameterCount = 0;
		HashSet<String> repeated = new HashSet<>();
		final ArrayList<String> joined = joinTokens(first, tokens);
		for ( final String token : joined ) {
			impliedParameterCount = addpair(impliedParameterCount, token, properties, repeated);
		}
	}

	protected static final ArrayList<String> joinTokens(int first, String tokens[]) {
		final ArrayList<String> ret = new ArrayList<>();
		joinTokens( first, tokens, ret, false );
		return ret;
	}

	/**
	 * This method scans the list of input tokens, starting at the provided index and from the 
	 * string being parsed to group together quoted strings spread across multiple tokens into a
	 * single string to faciliate name/value pair extraction from tokens.
	 * 
	 * @param first   Starting token to begin parsing at
	 * @param tokens  List of tokens being processed
	 * @param ret     List receiving the joined strings
	 * @param onlyOne	 Stop after the first joined string
	 * 
	 * @return  Number of tokens joined into the last, or still open, string
	 */
	protected static final int joinTokens(int first, String tokens[], ArrayList<String>ret,  boolean onlyOne) {
		StringBuilder cur = new StringBuilder();
		int joinedCount = 0;
		char quoteType = '\0';
		int quoteCount = 0;
	
		// The last slot is the empty end token that tokenize always adds (or an unused slot), so
		// the loop stops one before the end.
		for(int i = first; i < tokens.length - 1; i++) {
			char chars[] = tokens[i].toCharArray();
			for(int charIndex = 0; charIndex < chars.length; charIndex++) {
				char ch = chars[ charIndex ];
				switch( ch ) {
					case '=':
						// An unquoted '=' starts a value, so the next quote character decides
						// which quote type is counted.
						if(quoteCount % 2 == 0) quoteType = '\0';
						break;
					case '\'':
					case '"':
						if(quoteType == '\0') quoteType = ch;
						// Only the opening quote type is counted, and a quote preceded by a
						// backslash is ignored. An odd count means the quoted string is still
						// open.
						if(quoteType == ch && ( charIndex == 0 || chars[charIndex-1] != '\\' ) )
							quoteCount++;
						break;
					case ' ':		
			                // The token is split at an unquoted space and the scan restarts on the
			                // new array. ret is cleared first so that earlier results are not
			                // added twice.
			                if (quoteCount % 2 == 0) {
			                	/* unquoted space: split this token in two and start over */
			                	String single = tokens[i].substring(0, charIndex);
							 	String rest = tokens[i].substring(charIndex + 1);
							
								String newtokens[] = new String[tokens.length + 1];
								int offset = 0;
								for (int n = 0; n < newtokens.length - 1; n++) {
									if (n == i) {
										newtokens[n] = single;
										newtokens[n + 1] = rest;
										offset = 1;
									} else
										newtokens[n + offset] = tokens[n]; 
								}
								ret.clear();
								return joinTokens( first, newtokens, ret, onlyOne );
							}
						break;
					default:
						break;
				}
			}
			// The quotes are balanced, so the token, or the run of tokens joined since a quote
			// opened, becomes one string.
			if (quoteCount % 2 == 0) {
				if (joinedCount > 0) {
					cur.append(' ');
					cur.append(tokens[i]);
					ret.add(cur.toString());
				} else {
					ret.add( tokens[i] );
				}
				if ( onlyOne ) {
					return joinedCount;
				}
				cur.setLength(0);
				joinedCount = 0;
				quoteCount = 0;
				quoteType = '\0';
			} else {
				if ( joinedCount > 0 ) {
					cur.append(' ');
				}
				cur.append(tokens[i]);
				joinedCount++;
			}
		}
		// A quote still open at the end is never added to ret; only its token count is returned.
		return joinedCount;
	}

	/**
	 * Process one name/value pair string and add it to the properties mapping table.
	 * A string without an unquoted '=' is stored as an implied parameter.
	 * 
	 * If the same name occurs more than once, the values are joined into a comma separated
	 * list, with commas inside each value escaped.
	 * 
	 * @param impliedParameterCount  Number of implied parameters seen so far
	 * @param pair        The name/value pair string
	 * @param properties  Map receiving the pair
	 * @param repeated    Names already stored as a list
	 * @return  The updated implied parameter count
	 */
	protected static final int addpair(int impliedParameterCount, String pair, Map<String, String> properties, HashSet<String> repeated) {
		boolean isImplied = false;
		String name;
		String value;

		int eq = indexOfEquals(pair);
	
		if ( eq != -1 ) {	// name=value
			name = getTrimmedAndStripQuotes(pair.substring( 0, eq));
			value = pair.substring( eq + 1 );
		} else {			// value only
			// Implied values are numbered in order and are never merged, since each one gets a new
			// key.
			name = implied( impliedParameterCount++ );
			value = pair;
			isImplied = true;
		}
		value = getTrimmedAndStripQuotes(value);
	
		if ( !isImplied ) {
			String exist = properties.get(name);
			if ( exist != null) {
				// On the first repeat the existing value is escaped once; after that it is already
				// a list and is not escaped again. For example a=x and a=y,z give "x,y\,z".
				if (!repeated.contains( name )) {
					exist = StringEscapeUtil.escapeChars(exist, ',');
					repeated.add( name );
				}
				value = exist + "," + StringEscapeUtil.escapeChars(value, ',');
			}
		}
		properties.put( name, value );
	
		return impliedParameterCount;
	}

	public static final int indexOfEquals(final String nameValuePair) {
		final char[] chars = nameValuePair.toCharArray();
		final int sz = chars.length;
		boolean dQuoted = false;
		boolean sQuoted = false;
		boolean escaped = false;
	
		for(int i = 0; i < sz; i++)
			switch(chars[i]) {
				case '\\':
					// Two backslashes in a row cancel out, so in \\' the quote is not escaped.
					escaped = !escaped;
					break;
				case '\'':
					if ( escaped ) {
						escaped = false;
					} else {
						sQuoted = !sQuoted;
					}
					break;
				case '"':
					if ( escaped ) {
						escaped = false;
					} else {
						dQuoted = !dQuoted;
					}
					break;
				case '=':
					// Only an '=' outside any quotes counts; escaping has no effect on '='.
					escaped = false;
					if ( !( dQuoted || sQuoted ) ) {
						return i;
					}
					break;
				default:
					escaped = false;
					break;
			}
		
		return -1;
	}

	/**
	 * This method removes all leading/trailing whitespace from the input string
	 * and, if it starts with a single or double quote, strips the enclosing
	 * quotes and unescapes the content.  If the string does not start with a
	 * quote character, it is returned trimmed.  If it starts with a quote that
	 * is not closed by the same, unescaped quote at the end, a RsSyntaxException
	 * is thrown.
	 * 
	 * @param str0  The string to clean
	 * @return  The trimmed string without enclosing quotes
	 */
	protected static final String getTrimmedAndStripQuotes(final String str0) {
		final String str = StringUtils.trimToEmpty( str0 );
		// Empty or null input gives "" and never reaches QuoteMode.get, which reads the first
		// character.
		if ( str.isEmpty() ) {
			return "";
		}
		return QuoteMode.get(str).strip(str);
	}

	protected static final String determineText(final String curToken, final int tokenNum, final String[] tokens, final int tokenCount) {
		final StringBuilder text = new StringBuilder( curToken );
		// This starts at 1 and runs to tokenCount, so tokenNum plus tokenCount must stay within
		// tokens. With tokenNum above 0 and the full array length passed, the index runs past the
		// end.
		for ( int i = 1; i < tokenCount; i++ ) {
			text.append(" ").append(tokens[tokenNum + i]);
		}
		return text.toString();
	}

	public final static boolean usesMediaRenderer(String tokenName) {
	    if(ConfigurationManager.getTokenFactory().useMediaTokenRenderer(tokenName)) { return true; }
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
		// Type 19 marks a configured token entry; the token type goes in url.
		lookup.entry.type = 19;
		lookup.entry.url = type;
		// The entry shares this token's map instead of copying it; getProperties, by contrast,
		// returns a copy.
		lookup.entry.properties = properties;
		return 1;
	}

	@Override
	protected int modifyURL(int tokenNum, RsLookup lookup) {
		return processBatch(tokenNum,lookup); 
	}
	
	public HashMap<String, String> getProperties() {
		return new HashMap<>(properties);
	}
	
	public String getType() {
		return type;
	}

}
