/*
 * Generating this view runs one update through SupportUtil with the view's context; an
 * authentication failure is logged and handed to the exception's own bail method with that same
 * context.
 */
package com.bralatix.support.view;

import com.bralatix.sdk.view.ViewAssembly;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.support.SupportUtil;

import java.io.IOException;

/**
 * View that refreshes the cached latest-version information, logging its start and finish to the
 * daemon log.
 */
public final class UpdateLatestAvailableVersionInfo extends TractionView {

	public UpdateLatestAvailableVersionInfo(ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	public final void generate() throws IOException {
		// Only AuthenticationException is caught, so IOException and runtime errors from the
		// update leave generate uncaught and skip both finish messages.
		try {
			Debug.daemon.println("UpdateLatestAvailableVersionInfo running");
			SupportUtil.updateLatestAvailableVersionInfo(context);
			Debug.daemon.println("UpdateLatestAvailableVersionInfo finished normally");
		} catch (final AuthenticationException e) {
			Debug.daemon.println("UpdateLatestAvailableVersionInfo finished with an authentication problem.");
			e.bail(context);
		}
	}
	@Override
	public final int getVolumeIndex() {
		return 0;
	}
}
