/*
 * An internal view whose generate writes nothing and whose volume index is zero.
 */
package tsi.sdk.view;

import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;

public final class VerifyEmailView extends InternalTractionView {
	
	@Override
	public final void generate() throws IOException {
	}

	
	@Override
	public final int getVolumeIndex() {
		return 0;
	}

}
