package tsi.pump;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Breaks Reclassify-related inflator encodings into fields using
 * {@code Inflator.FIELD_DELIMITER}.
 */
public final class RecatInflatorTokenizer {

/************************************************************************************************/
/* Fields                                                                                       */
/************************************************************************************************/
	
	// inflator tokenization
	private final StringTokenizer st;
	
/************************************************************************************************/
/* Constructors                                                                                 */
/************************************************************************************************/
	
	/**
	 * Creates/initializes the tokenizing inflator parser.  Uses {@code Inflator.FIELD_DELIMITER}
	 * for token value separation; the first three characters of the encoding are skipped.
	 */
	public static final RecatInflatorTokenizer createInstance(String inflatorEncoding)
	{
		// A null encoding fails at once here and never reaches substring.
		Objects.requireNonNull(inflatorEncoding, "inflator encoding");
		// The first three characters, meaning the two-character prefix and the subtype, are not
		// part of the data. Anything shorter is rejected, because substring(3) would throw
		// otherwise.
		if (inflatorEncoding.length() < 3) {
			throw new IllegalArgumentException("Inflator encoding '" +inflatorEncoding+ "' is too short.");
		}
		// StringTokenizer merges runs of delimiters and drops empty fields, so an empty label
		// between two delimiters cannot be seen. A trailing delimiter does not produce an extra
		// token.
		return new RecatInflatorTokenizer(new StringTokenizer(inflatorEncoding.substring(3), Inflator.FIELD_DELIMITER, false));
	}
	
	/**
	 * Sole constructor; the factory method {@link #createInstance(String)} provides the only access.
	 */
	private RecatInflatorTokenizer(StringTokenizer st)
	{
		this.st = st;
	}
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * Obtains the next token as encoded.
	 * @throws InvalidInflatorEncodingException if an expected token wasn't found.
	 */
	public final String next() {
		try {
			// Running out of tokens comes back as InvalidInflatorEncodingException, so callers
			// only have to handle one exception type.
			return st.nextToken();
		} catch (NoSuchElementException e) {
			throw new InvalidInflatorEncodingException("Expected token was unavailable.", e);
		}
	}
	
	/**
	 * Obtains the next token as an integer.
	 * @throws InvalidInflatorEncodingException if an expected token wasn't found, or it was not
	 * 			parseable to an integer.
	 */
	public final int nextInt() {
		String next = next();
		try {
			// Leading whitespace or a '+' sign follow Integer.valueOf rules. A value outside the
			// int range is reported as not an integer.
			return Integer.valueOf(next);
		} catch (NumberFormatException e) {
			throw new InvalidInflatorEncodingException("The token '" +next+ "' was not an integer.", e);
		}
	}
	
	/**
	 * Skips the given number of tokens, if possible.
	 * @throws InvalidInflatorEncodingException if the requested number of tokens were not found.
	 */
	public final void skipTokens(int count)
	{
		if (count <= 0) {
			return;
		}
		// i is declared outside the loop so that the error message can report how many tokens were
		// actually skipped.
		int i = 0;
		try {
			for (; i < count; i++) {
				st.nextToken();
			}
		} catch (NoSuchElementException e) {
			throw new InvalidInflatorEncodingException("Expecting to skip " +count+ " tokens, but only got through " +i+ ".", e);
		}

	}
	
	/**
	 * Retrieves a token, which is presumed to be an integer, and skips that number of tokens.
	 * @throws InvalidInflatorEncodingException if the requested number of tokens were not found.
	 */
	public final void skipTokens() {
		// The count is read as a token first. For "2;a;b;c" the call consumes "2", "a" and "b" and
		// leaves "c" as the next token.
		int count = nextInt();
		if (count < 0) {
			throw new InvalidInflatorEncodingException("Can't skip negative number of tokens " +count+ ".");
		}
		skipTokens(count);
	}
	
}
