package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The base class for various token renderers.
 */
public abstract class TokenRenderer extends ConfiguredElement {

	/**
	 * Text rendered in place of a missing rapid selector format.
	 */
	private static final String PROP_NAME_NO_RS_TEXT_RS_COMMENT_TEXT = "no_rs_text_comment_text";
	
	/**
	 * Returns true if the current SDL context is for rendering a value in a summary for a feed; 
	 * this is based on the value of the variable named <code>feedSummary</code> in the 
	 * current scope.
	 */
	public static final boolean inFeedSummary(Scope scope) {
		return SimpleProperties.loadBoolean(scope, "feedSummary", false);
	}

	
	/**
	 * Returns the token attributes as name-value pairs in rapid selector format, skipping the given names.
	 */
	public static final String getTokenAttributesForRapidSelectorFormat(final Map<String, String> tokenAttributes, String[] skip) {
		final StringBuilder sb = new StringBuilder();
		dumpTokenAttributesForRapidSelectorFormat(tokenAttributes, sb, skip);
		return sb.toString();
	}
	
	/**
	 * Appends the token attributes as name-value pairs in rapid selector format.
	 */
	public static final void dumpTokenAttributesForRapidSelectorFormat(final Map<String, String> tokenAttributes,
			final Appendable buffer) throws TractionRuntimeException {
		dumpTokenAttributesForRapidSelectorFormat(tokenAttributes, buffer, null);
	}

	/**
	 * Appends the token attributes as name-value pairs in rapid selector format.
	 * 
	 * This version takes an array of token attribute names to skip.
	 */
	public static final void dumpTokenAttributesForRapidSelectorFormat(final Map<String, String> tokenAttributes,
			final Appendable buffer, String[] skip) throws TractionRuntimeException {
		if (tokenAttributes == null) {
			return;
		}
		try {
			for (String k : tokenAttributes.keySet()) {
				// A null skip array skips nothing.
				if (skipKey(k, skip)) {
					continue;
				}
				String v = tokenAttributes.get(k);
				buffer.append(' ');
				buffer.append(k);
				buffer.append("='");
				// A null value is written as an empty quoted value, e.g. name=''.
				if (v != null) {
					buffer.append(getSafeTokenAttributeValue(v.toString()));
				}
				buffer.append('\'');
			}
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}
	
	private static final boolean skipKey(String k, String[] skip) {
		if (skip == null) {
			return false;
		}
		for (String s : skip) {
			if (s.equals(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty or null name writes only the quoted value, e.g. ' 'x''.
	 */
	public static final void appendTokenAttribute(final StringBuilder buffer, final String name, final String value) {
		buffer.append(' ');
		if (name != null && !"".equals(name)) {
			buffer.append(name);
			buffer.append('=');
		}
		buffer.append("'");
		if (value != null) {
			buffer.append(getSafeTokenAttributeValue(value));
		}
		buffer.append('\'');
	}

	/**
	 * Backslashes and single quotes are escaped with a backslash, so a'b becomes a\'b; the result
	 * is trimmed, so leading and trailing spaces are lost. A null value is not accepted.
	 */
	public static final String getSafeTokenAttributeValue(final String val) {
		StringBuilder escapedVal = new StringBuilder("");
		int len = val.length();
		for (int i = 0; i < len; i++) {
			char c = val.charAt(i);
			if (c == '\\' || c == '\'') {
				escapedVal.append("\\");
			}
			escapedVal.append(c);
		}
		return escapedVal.toString().trim();
	}

	/**
	 * Unlike getSafeTokenAttributeValue, backslashes are left alone and only single quotes are
	 * escaped.
	 */
	public static final String getSafeLinkTokenLinkTextAttributeValue(final String val) {
		StringBuilder escapedVal = new StringBuilder("");
		int len = val.length();
		for (int i = 0; i < len; i++) {
			char c = val.charAt(i);
			if (c == '\'') {
				escapedVal.append("\\");
			}
			escapedVal.append(c);
		}
		return escapedVal.toString().trim();
	}

	/**
	 * Renders the given rapidSelectorFormat in the form <code>[[ <rapidSelectorFormat> ]]</code>.
	 * If rapidSelectorFormat is null, then it renders <code>[[ #<result of the onNull provider.get() method> ]]</code>.
	 */
	public static final void renderRapidSelectorFormatToken(final String rapidSelectorFormat, 
			final Supplier<String> onNull, final PrintWriter out) {
		out.print("[[ ");
		if (rapidSelectorFormat == null) {
			Debug.render.println("Rendering default for null rapid selector format via ", onNull);
			out.print("#");
			// Output for a null format looks like [[ #invalid reference removed ]] with the
			// default supplier.
			out.print(onNull.get());
		} else {
			out.print(rapidSelectorFormat);
		}
		out.print(" ]]");
	}

	// for generating inline HTML
	public abstract void render(Token token, TokenContext tokenContext, PrintWriter out) throws IOException;
	
	public abstract boolean isEmpty(Token token, TokenContext tokenContext);
	
	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}
	
	/**
	 * Returns the patterns compiled from the <code>regex</code> configuration property;
	 * specs that fail to compile are logged and skipped.
	 */
	public Pattern[] getPatterns() {
		final ArrayList<String> patternSpecs = new ArrayList<String>();
		final ArrayList<Pattern> ret = new ArrayList<Pattern>();
		// Invalid patterns are logged and left out, so the result may be shorter than the
		// configured list or empty.
		SimpleProperties.loadList(getConfiguration(), "regex", patternSpecs, 2);
		for (final String regex : patternSpecs) {
			try {
				ret.add(Pattern.compile(regex));
			} catch (PatternSyntaxException e) {
				Debug.logSevere(e, "Unable to create a Pattern for a dynamic token from '" + regex + "'");
			}
		}
		return ret.toArray(new Pattern[ret.size()]);
	}
	
	/**
	 * Returns a Supplier read from PROP_NAME_NO_RS_TEXT_RS_COMMENT_TEXT off the {@link #getConfiguration()}, 
	 * with a default value of &quot;invalid reference removed&quot;.
	 */
	protected final Supplier<String> getDefaultOnNullRsProvider() {
		return new Supplier<String>() {
			@Override
			public final String get() {
				// Read on every call, so configuration changes after creation are seen.
				return SimpleProperties.loadString(getConfiguration(), PROP_NAME_NO_RS_TEXT_RS_COMMENT_TEXT, "invalid reference removed");
			}
			
			@Override
			public final String toString() {
				return "Default onNull Supplier [" + getName() + "]";
			}
		};
		
	}
	
	protected final void renderDefaultRapidSelectorFormat(final String rapidSelectorFormat, PrintWriter out) {
		renderRapidSelectorFormatToken(rapidSelectorFormat, getDefaultOnNullRsProvider(), out);
	}

	protected final void logUnsupportedTokenTypeWarning(Token token, Class<? extends Token> tokenType) {
		Debug.logWarning(getClass().getName() + " only knows how to handle instances of " + tokenType + ", but received a token of type " + token.getClass() + ".");
	}
	
}
