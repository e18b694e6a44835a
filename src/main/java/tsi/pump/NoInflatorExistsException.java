/*
 * Checked exception carrying a message; callers must catch or declare it.
 */
package tsi.pump;

public class NoInflatorExistsException extends Exception {
    public NoInflatorExistsException(String msg) {
        super(msg);
    }
}
