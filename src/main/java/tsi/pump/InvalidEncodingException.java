/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package tsi.pump;

public class InvalidEncodingException extends RuntimeException {
    public InvalidEncodingException(String msg) {
        super(msg);
    }
}
