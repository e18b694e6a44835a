/*
 * Supplies query attributes to search query processing by looking each name up in three sources in
 * a fixed order: the tag's own attributes, the request URL parameters, then the tag's
 * configuration. getProperty returns the first non-null value, getPropertyNames joins the name
 * sets of all three, and foreachCompleteValue passes every value from all three sources to the
 * consumer in that same order.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Sets;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchQuery;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Query attributes provide values to rewriters and other query processors.
 *
 * Values are taken from the tag's attributes, then the URL parameters, then the
 * tag's configuration.
 */
public class SearchTagAttributes implements SearchQuery.Attributes {
	private final Tag tag;
	private final Scope scope;

	public SearchTagAttributes(Tag tag, Scope scope) {
		this.tag = tag;
		this.scope = scope;
	}

	@Override
	public String getProperty(String name) {
		String v;
		if (null != (v = tag.getAttributeValue(name, scope))) {
			return v;
		} else if (null != (v = SimpleProperties.loadSplitString(scope.getContext().getUrl(), name, " ", null))) {
			return v;
		} else if (null != (v = tag.getConfiguration().getProperty(name))) {
			return v;
		} else {
			return null;
		}
	}

	@Override
	public Set<String> getPropertyNames() {
		var fromAttributes = tag.attributes()
			.map(Attribute::getName)
			.collect(Collectors.toCollection(LinkedHashSet::new));
		var fromUrl = scope.getContext().getUrl().getPropertyNames();
		// the returned union is a view; add() will throw
		var fromConfig = tag.getConfiguration().getPropertyNames();
		// Sets.union is a live view, so a name found in more than one source is listed once, and
		// later changes to the underlying sets show through.
		return Sets.union(fromAttributes, Sets.union(fromUrl, fromConfig));
	}

	private void foreachAttributeValue(String name, Consumer<String> c) {
		tag.attributeValues(name, scope).forEachOrdered(c);
	}
	private void foreachUrlParameter(String name, Consumer<String> c) {
		scope.getContext().getUrl().getParameterValues(name).forEach(c);
	}
	private void foreachConfigValue(String name, Consumer<String> c) {
		String v = tag.getConfiguration().getProperty(name);
		if (null != v) c.accept(v);
	}
	@Override
	public void foreachCompleteValue(String name, Consumer<String> c) {
		// Unlike getProperty, this does not stop at the first source: an attribute value and a URL
		// parameter with the same name are both passed on.
		foreachAttributeValue(name, c);
		foreachUrlParameter(name, c);
		foreachConfigValue(name, c);
	}

}
