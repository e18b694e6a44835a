package tsi.eval;

import tsi.view.URLspec;

/**
* Returns s status leafs.
*/
public class StatusFactory extends FunctionFactory
{
	/** Constructor. */
	public StatusFactory() {}


	/** Sole use is to create "s(l)" leaves of the evaluation tree. */
	@Override
	public Function createLeaf(String data, Context c, URLspec url)
	{	return new StatusFunction(data, c);
	}

}
