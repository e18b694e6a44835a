/*
 * An internal view built from its assembly, reporting volume index zero like the other views in
 * this package.
 */
package tsi.sdk.view;

import com.bralatix.sdk.view.ViewAssembly;

import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;

/**
 * Email verification endpoint.
 */
public final class VerifyEmailView extends InternalTractionView {

	public VerifyEmailView(ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	public final void generate() throws IOException {

	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}

}
