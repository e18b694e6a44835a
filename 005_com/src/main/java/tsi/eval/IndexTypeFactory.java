/*
 * Builds an IndexTypeFunction leaf from the data string and does not use itemSpec.
 */
package tsi.eval;

import tsi.view.URLspec;

public class IndexTypeFactory extends FunctionFactory
{
	public Function createLeaf(String data, Context c, URLspec itemSpec)
	{
		return new IndexTypeFunction(data, c);
	}
}
