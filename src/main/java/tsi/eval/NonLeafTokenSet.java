package tsi.eval;

import java.util.Vector;

/**
 * A set of non leaf tokens.
 */
public class NonLeafTokenSet {

    /**
     * The tokens.
     */
    public final Vector<Object> tokens = new Vector<>();

    /**
     * The current token.
     */
    public StringBuilder curToken = new StringBuilder();
    
}
