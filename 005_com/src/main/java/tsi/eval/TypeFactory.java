package tsi.eval;

import tsi.view.URLspec;

/**
* Returns t type leafs.
*/
public class TypeFactory extends FunctionFactory
{
	/** Constructor. */
	public TypeFactory() {}


	/** Sole use is to create "t(l)" leaves of the evaluation tree. */
	@Override
	public Function createLeaf(String data, Context c, URLspec url)
	{	return new TypeFunction(data, c);
	}

}
