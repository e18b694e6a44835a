/*
 * Syntax error for an unrecognized label token; the message embeds that token.
 */
package tsi.rs;

public class RsBadLabelException extends RsSyntaxException {

    private static final long serialVersionUID = 6542852679162803139L;

    public RsBadLabelException(String token) {
        super("unrecognized label token: " + token, true, token);
    }
}
