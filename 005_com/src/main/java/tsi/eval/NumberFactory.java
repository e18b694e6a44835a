package tsi.eval;

import tsi.view.URLspec;

/**
 * An instance of a FunctionFactory extension that builds
 * Numbers
 */
public class NumberFactory extends FunctionFactory
{
    public NumberFactory()
    {
        super();
    }

    /**
     * Name and URL are ignored apart from passing the name on; NumberFunction throws on a name
     * that is not an integer.
     */
    public Function createLeaf( String name, Context context, URLspec eftURL )
    {
        return new NumberFunction( name, context );
    }
}
