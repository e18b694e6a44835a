/*
 * Lazily builds one GWT RPC proxy for AdminService on first call, points it at the
 * /traction/gwt/admin entry point, then returns that same proxy afterwards.
 */
package tsi.sdk.gwt.traction.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public final class TsiServiceFactory
{
	private static AdminServiceAsync admin = null;

	public static final AdminServiceAsync getAdminService()
	{
		if (admin == null)
		{
			admin = (AdminServiceAsync) GWT.create(AdminService.class);
			ServiceDefTarget target = (ServiceDefTarget) admin;
			target.setServiceEntryPoint("/traction/gwt/admin");
		}
		return admin;
	}
}
