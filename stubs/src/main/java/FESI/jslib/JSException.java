// Stands in for FESI.jslib.JSException (FESI, the Free EcmaScript Interpreter, not on Maven
// Central): the checked exception that script evaluation throws.
package FESI.jslib;

public class JSException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSException(String message) {
        super(message);
    }

    public JSException(String message, Throwable cause) {
        super(message, cause);
    }
}
