package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

/**
 * This class provides a {@code Scope} based {@code BooleanScopeTag} that provides boolean based decision making
 * based on a given and set {@code GetProperty} instance.
 *
 */
public abstract class AbstractGetPropertyTag extends BooleanScopeTag {

	public AbstractGetPropertyTag(Configuration config) {
		super(config);
	}

	/**
	 * Provides the {@code GetProperty} instance that the rest of
	 * the {@code AbstractGetPropertyTag} will work on based on
	 * the scope.
	 * <p>
	 * If this returns null, the tag will be treated as false.
	 *
	 * @param scope the current scope for evaluation to occur
	 * @return GetProperty instance to eval on, or null if none can be provided
	 */
	protected abstract GetProperty getProperties(Scope scope);

	@Override
	public final boolean isTrue(Scope scope) {
		// getProperties is called on every evaluation; nothing is cached between evaluations.
		final GetProperty props = getProperties(scope);
		if (props != null) {
			// The non-null instance is published on the scope so that nested tags can read it as
			// the current GetProperty.
			PropertyProvider.setCurrentGetProperty(scope, props);
			return true;
		}
		// A null result makes the tag false and leaves the scope's current GetProperty unchanged.
		return false;
	}

}
