package tsi.eval;

import com.bralatix.sdk.admin.Permission;

import tsi.view.URLspec;

/**
* Returns U update leafs.
*/
public class UpdateFactory extends FunctionFactory
{
	/** Constructor. */
	public UpdateFactory() {}


	/** Sole use is to create "U(l)" leaves of the evaluation tree. */
	@Override
	public Function createLeaf(String data, Context c, URLspec url)
	{	return new UpdateFunction(data, c, url.getUserContext().getSecurityManager().checkPermissionQ(Permission.VISIBILITY));
	}

}
