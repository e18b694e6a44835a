package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Labels of an Item, or its proxy labels when the Item is the title of a proxy
 * Entry and the <code>proxy</code> attribute allows it.
 */
public abstract class AbstractItemLabels extends LabelsTag {

	public static final String ATTR_PROXY = "proxy";

	/**
	 * Proxy labels are possible only for the title item of a proxy entry; there the proxy
	 * attribute defaults to true.
	 */
	public static final boolean proxyMode(Tag tag, Scope scope, Item item) {
		if (item.isTitle() && item.getEntry().isProxy()) {
			return NativeTypeConversion.string2boolean(
					tag.getAttributeValue(ATTR_PROXY, scope), true);
		} else {
			return false;
		}
	}

	protected abstract Item getItem(Scope scope);

	@Override
	protected final LabelSet getLabels(Scope scope) {
		final Item item = getItem(scope);
		// A null item yields null labels, so callers must handle a missing label set.
		if (item == null) {
			return null;
		} else if (proxyMode(scope, item)) {
			return item.getProxyLabels();
		} else {
			return item.getLabels();
		}
	}

	/**
	 * Overridable hook so subclasses can change the proxy decision without touching getLabels.
	 */
	protected boolean proxyMode(Scope scope, Item item) {
		return proxyMode(this, scope, item);
	}

}
