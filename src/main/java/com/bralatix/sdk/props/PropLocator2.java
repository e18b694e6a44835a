package com.bralatix.sdk.props;


import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A PropLocator that can also list the property names of both of its stores.
 */
public class PropLocator2 extends PropLocator implements PropStore2 {

	/**
	 * @param store The PropStore to look up properties in first.
	 * @param defer The PropStore to look up properties in when they are not
	 *            found in 'store'.
	 */
	public PropLocator2(PropStore store, PropStore defer) {
		super(store, defer);
	}

	@Override
	public final Set<String> getPropertyNames() {
		// LinkedHashSet removes names found in both stores and keeps the store's names before the
		// deferred ones.
		final Set<String> ret = new LinkedHashSet<String>();
		if (store_ instanceof GetProperty2) {
			ret.addAll(((GetProperty2) store_).getPropertyNames());
		}
		if (defer_ instanceof GetProperty2) {
			ret.addAll(((GetProperty2) defer_).getPropertyNames());
		}

		return ret;
	}
}
