package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the URL for the related item Traction ID to the latest version.
 */
public final class Item_TractionId_Latest_URL extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Latest_URL(final Configuration configuration) {
		super(configuration);
	}

	///
	/// Evaluation
	///

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// Building the URL uses the scope's current URL generator, applied to the latest version
		// resolved through the context. The resulting string is passed unconverted, so null stays
		// null.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
	}
}
