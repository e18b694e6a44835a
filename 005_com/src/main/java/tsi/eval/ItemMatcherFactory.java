/*
 * Picks the leaf type from the data prefix. "=x" becomes a contains leaf for "x" through
 * ContainsFactory(false). "::x" becomes a ProjectMatcher for "x". Any other text, empty included,
 * becomes an ItemMatcher on the whole string.
 */
package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import tsi.view.URLspec;

public class ItemMatcherFactory extends FunctionFactory
{
	public Function createLeaf(String data, Context c, URLspec itemSpec)
	{
		Debug.eval.println("ItemMatcherFactory.createLeaf(", data, ",...)");
		Function ret;
        // contents match [proj]=value
        if ((data.length()>0)&&(data.charAt(0)=='='))
        {
                ContainsFactory cf=new ContainsFactory(false);
                ret=cf.createLeaf(data.substring(1), c, itemSpec);
        }
        // project match [proj]::value
        else if (data.startsWith("::"))
            ret=new ProjectMatcher(data.substring(2), c, itemSpec);
        // item category match [proj]:value
        else
            ret=new ItemMatcher(data, c, itemSpec);

		Debug.eval.println("Done ItemMatcherFactory.createLeaf()");
		return ret;
	}
}
