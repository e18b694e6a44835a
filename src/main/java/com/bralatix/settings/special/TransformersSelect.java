/*
 * Lists the server's transformers for server administrators, leaving out those that are not
 * selectable and, by default, the one named in the current URL. getElements copies the factory's
 * array into a list. It then removes the elements matching the predicate that getFilterPredicate
 * builds from the configuration and the request URL.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class TransformersSelect extends ConfiguredElementSelect<Transformer> {
	
	private static final String PROP_NAME_OMIT_CURRENT_FROM_URL = "omit_current_from_url";
	
	private static final Predicate<ConfiguredElement> getCurrentNameFilterPredicate(final String currentName) {
		// Built only with a non-blank name, so equals is never called on null.
		return element -> currentName.equals(element.getName());
	}
	
	private static final Predicate<ConfiguredElement> notSelectable() {
		return element -> !element.isSelectable();
	}

	// STRUCTORS

	public TransformersSelect(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	protected final Collection<? extends Transformer> getElements(final Context ctx) {
        if (!ctx.getSecurityManager().checkServerAdminQ()) {
            // Non-administrators get null, not an empty collection.
            return null;
        }

		// Arrays.asList is fixed-size, and removeIf on it would throw as soon as an element
		// matched, so the array is copied into a LinkedList first.
		List<Transformer> ret = new LinkedList<Transformer>(Arrays.asList(ServerConfiguration.getInstance().getTransformerFactory().getTransformers()));
		ret.removeIf(getFilterPredicate(ctx));
		return ret;
	}
	
	private final Predicate<ConfiguredElement> getFilterPredicate(final Context ctx) {
		// Defaults to true, so the current item is left out unless the configuration sets
		// "omit_current_from_url" to false.
		final boolean omitCurrent = SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_OMIT_CURRENT_FROM_URL, true);
		if (omitCurrent) {
			// For example, a URL with name=foo removes the transformer named "foo" as well as
			// every unselectable one; a blank or absent name falls through to the selectability
			// filter alone.
			final String currentName = SimpleProperties.loadString(ctx.getUrl(), "name");
			if (StringUtils.isNotBlank(currentName)) {
				// Removes elements that match the URL's "name" as well as those that are not
				// selectable.
				return getCurrentNameFilterPredicate(currentName).or(notSelectable());
			}
		}
		return notSelectable();
	}
}
