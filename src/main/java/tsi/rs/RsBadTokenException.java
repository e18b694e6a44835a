/*
 * Syntax error for a bad token; each constructor forwards its arguments unchanged to the matching
 * RsSyntaxException constructor.
 */
package tsi.rs;

public class RsBadTokenException extends RsSyntaxException {

	private static final long serialVersionUID = -6255627421935603279L;

	public RsBadTokenException(String msg) {
		super(msg);
	}

	/**
	 * The isLocaleResource flag and token pass straight through to the superclass.
	 */
	public RsBadTokenException(String msg, boolean isLocaleResource, String token) {
		super(msg, isLocaleResource, token);
	}

	public RsBadTokenException(String msg, boolean isLocaleResource, String token, String original) {
		super(msg, isLocaleResource, token, original);
	}
}
