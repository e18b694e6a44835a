package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * This abstract class simplifies the implementation by getting the element from
 * the scope and calling the getConfiguration method on it.
 *
 * @param <C> The specific element type.
 */
public abstract class CurrentConfiguredElementConfigProvider<C extends ConfiguredElement>
		implements ConfigProvider {

	@Override
	public final GetProperty getConfig(final Tag t, final Scope s) {
		// A missing element is reported as null, which callers treat as no configuration.
		final C element = getConfiguredElement(s);
		if (element == null) {
			return null;
		}
		return element.getConfiguration();
	}

	/**
	 * This method should return the specific element to obtain the properties for.
	 *
	 * @param s The scope to use.
	 */
	protected abstract C getConfiguredElement(Scope s);
}
