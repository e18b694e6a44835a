package tsi.rs;

public class RsTokenizer {
    /**
     * Splits a query string in RS format into tokens.
     * @return Array of strings representing the tokens contained in the text string passed in.
     */
	public String[] tokenize(String value) {
		// The second argument is passed as true for every call.
		return RsLookup.tokenize(value, true);
	}
}
