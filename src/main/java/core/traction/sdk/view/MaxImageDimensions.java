/*
 * Resolves, once per instance, the maximum image size in pixels for a request. get() triggers a
 * lazy lookup of the imagemaxsize property. It reads the view assembly's own configuration first
 * and, if that yields nothing, its skin's configuration. An explicit set(Dimensions) replaces the
 * value and suppresses the lookup. getInstance builds a fresh instance on each call, so the cached
 * result is not shared between callers.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Objects;

import tsi.sdk.JournalRequest_;

public final class MaxImageDimensions {
	public static final MaxImageDimensions getInstance(final JournalRequest_ jreq) {
		return new MaxImageDimensions(jreq);
	}
	
	private static final Dimensions<Integer> parseMaxImageDimensions(final GetProperty props) {
		return Dimensions.parseMaxImageDimensions(SimpleProperties.loadString(props, "imagemaxsize"));
	}

	private final JournalRequest_ jreq;
	private Dimensions<Integer> dimensionsPx;
	/**
	 * True once a value was supplied or the lookup ran. A lookup that finds nothing still sets it,
	 * so get() keeps returning null without retrying.
	 */
	private boolean wasSet;

	private MaxImageDimensions(final JournalRequest_ jreq) {
		this.jreq = jreq;
	}
	
	public final Dimensions<Integer> get() {
		set();
		if (dimensionsPx == null) {
			return null;
		}
		return dimensionsPx;
	}
	public final void set(final Dimensions<Integer> newMaxDimensions) {
		Objects.requireNonNull(newMaxDimensions, "Dimensions");
		// Only pixel dimensions are accepted; any other unit raises IllegalArgumentException
		// carrying the unit's name.
		if (newMaxDimensions.getUnits() != Dimensions.Units.PIXELS) {
			throw new IllegalArgumentException(newMaxDimensions.getUnits().name());
		}
		this.dimensionsPx = newMaxDimensions;
		this.wasSet = true;
		Debug.sdk.println("Using new maximum image dimensions for this request: ", dimensionsPx);
	}
	
	private final void set() {
		if (wasSet) {
			return;
		}
		wasSet = true;
		
		if (parseFromView(jreq)) {
			Debug.sdk.println("Using maximum image dimensions from the view configuration: ", dimensionsPx);
			return;
		}
		if (parseFromSkin(jreq)) {
			Debug.sdk.println("Using maximum image dimensions from the skin configuration: ", dimensionsPx);
			return;
		}
		Debug.sdk.println("No maximum image dimensions for this request.");
	}
	
	private final boolean parseFromView(final JournalRequest_ jreq) {
		final ViewAssembly va = jreq.ctx.getViewAssembly();
		if (va == null) {
			return false;
		}
		return parseAndSet(va.getConfiguration());
	}
	
	private final boolean parseFromSkin(final JournalRequest_ jreq) {
		final ViewAssembly va = jreq.ctx.getViewAssembly();
		if (va == null) {
			return false;
		}
		return parseAndSet(va.getSkin().getConfiguration());
	}
	
	private final boolean parseAndSet(final GetProperty props) {
		// Overwrites dimensionsPx even on a miss, so a failed view lookup leaves null before the
		// skin is tried.
		this.dimensionsPx = parseMaxImageDimensions(props);
		if (dimensionsPx == null) {
			return false;
		}
		return true;
	}
}
