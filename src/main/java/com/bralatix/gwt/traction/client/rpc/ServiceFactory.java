/*
 * Hands out one shared async proxy per remote service (SDK, subscribe and admin). Each getter
 * creates its proxy with GWT.create on first use, binds it to a fixed servlet path, and returns
 * the same instance afterwards.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import tsi.sdk.gwt.traction.client.AdminService;
import tsi.sdk.gwt.traction.client.AdminServiceAsync;

public final class ServiceFactory
{
	private ServiceFactory()
	{
	}

	/**
	 * Null until the matching getter first runs; after that each field holds the one proxy reused
	 * by every caller.
	 */
	private static SdkServiceAsync sdk = null;
	private static SubscribeServiceAsync subscribe = null;
	private static AdminServiceAsync admin = null;

	public static final SdkServiceAsync getSdkService()
	{
		if (sdk == null)
		{
			// The entry point must be set before any call is made through the proxy, since the
			// proxy sends its requests to that path.
			sdk = (SdkServiceAsync)GWT.create(SdkService.class);
			((ServiceDefTarget)sdk).setServiceEntryPoint("/traction/gwt/sdk");
		}

		return sdk;
	}

	public static final SubscribeServiceAsync getSubscribeService()
	{
		if (subscribe == null)
		{
			subscribe = (SubscribeServiceAsync)GWT.create(SubscribeService.class);
			((ServiceDefTarget)subscribe).setServiceEntryPoint("/traction/gwt/subscribe");
		}

		return subscribe;
	}

	public static final AdminServiceAsync getAdminService()
	{
		if (admin == null)
		{
			admin = (AdminServiceAsync)GWT.create(AdminService.class);
			((ServiceDefTarget)admin).setServiceEntryPoint("/traction/gwt/admin");
		}

		return admin;
	}
}
