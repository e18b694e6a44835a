package tsi.text;

import com.google.common.annotations.Beta;

import java.util.regex.Pattern;

import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

/**
 * Text-tokenization for various features of the system.  Centralized to share resources and to avoid 
 * tokenization-mode discrepancies.
 */
public class Tokenization {

	/**
	 * Built lazily once and shared; all access goes through the synchronized getter.
	 */
	private static Tokenizer cachedTokenizer_ = null;
	/**
	 * One fixed mode for indexing and matching, so both split text the same way.
	 */
	private static final Tokenizer.Mode tokenizationMode_ = Tokenizer.Mode.SEARCH;
	public static synchronized Tokenizer getKuromojiTokenizer() {
		return (cachedTokenizer_ != null) ? cachedTokenizer_ : 
			(cachedTokenizer_ = Tokenizer.builder().mode(tokenizationMode_).build());
	}

// Builds a pattern matching the tokens of the search text in order
@Beta
public static final Pattern getKuromojiMatcherPattern(final String search) {
	StringBuilder patternStr = new StringBuilder();
	Tokenizer tokenizer = Tokenization.getKuromojiTokenizer();
	for (Token token : tokenizer.tokenize(search)) {
		final String subterm = token.getSurfaceForm();
		if (patternStr.length() > 0)
			patternStr.append(".*"); // allow any text between tokens
		patternStr.append(Pattern.quote(subterm));
	}
	return Pattern.compile(patternStr.toString(), Pattern.DOTALL);
}

}
