/*
 * Creates AuthorFunction leaves, allowing address-book email lookups only when the requester
 * passes the visibility permission check.
 */
package tsi.eval;

import com.bralatix.sdk.admin.Permission;

import tsi.view.URLspec;

public class AuthorFactory extends FunctionFactory {

	@Override
	public Function createLeaf(String data, Context context, URLspec url) {
		return new AuthorFunction(data, context, url.getUserContext().getSecurityManager().checkPermissionQ(Permission.VISIBILITY));
	}
}
