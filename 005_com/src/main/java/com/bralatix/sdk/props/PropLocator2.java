package com.bralatix.sdk.props;

import com.tractionsoftware.commons.util.ArraysUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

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
	public final String[] getPropertyNames() {
		// LinkedHashSet removes names found in both stores and keeps the store's names before the
		// deferred ones.
		final Set<String> ret = new LinkedHashSet<String>();
		if (store_ instanceof GetProperty2) {
			CollectionsUtil.copy(
					ArraysUtil.asList(((GetProperty2) store_).getPropertyNames()),
					ret);
		}
		if (defer_ instanceof GetProperty2) {
			CollectionsUtil.copy(
					ArraysUtil.asList(((GetProperty2) defer_).getPropertyNames()),
					ret);
		}

		return ret.toArray(new String[ret.size()]);
	}
}
