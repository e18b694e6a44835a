package tsi.eval;

/**
 * Represents an error in the search expression syntax
 */
public class EvalSyntaxException extends RuntimeException {

    private static final long serialVersionUID = -1529855778714612751L;

    public EvalSyntaxException(String msg) {
        super(msg);
    }

}
