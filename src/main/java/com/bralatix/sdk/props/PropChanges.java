package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 'PropChanges' is a PropStore that will simply filter property accesses and
 * pass through any value, it will, however, buffer write access that should be
 * committed to the PropStore when a 'commitChanges' method is called. Read
 * access must first be found in its own buffered changes, otherwise it will be
 * found in the "container".
 * 
 */
@SuppressWarnings("serial")
public class PropChanges extends AbstractPropStore implements PropStore2 {

	private HashMap<String, String> changes_ = new HashMap<String, String>();
	private PropStore container_ = null;

	/**
	 * Construct an instance of this class with a given container. Read access
	 * that matches a buffered value will be returned, otherwise the read
	 * access will be passed to the container's 'getProperty' method.
	 * 
	 * @param container
	 *            the PropStore that will actually hold the values.
	 */
	public PropChanges(PropStore container) {
		container_ = container;
	}

	@Override
	public final String getName() {
		return container_.getName();
	}

	@Override
	public final String fullyQualify(String name) {
		return container_.fullyQualify(name);
	}

	@Override
	public final PropStore getDefaults() {
		return PropStore.fromGetProperty(container_.getDefaults());
	}

	/**
	 * This method will first try to return a buffered value set since the last
	 * 'commitChanges' method call. If a match is not found (i.e. it is
	 * null) then the container's value is returned.
	 */
	@Override
	public final String getProperty(String name) {
		String ret = changes_.get(name);
		// A buffered null cannot hide a container value: putting null is read back as the
		// container's value, yet it is still written to the container on commit.
		if (ret == null && container_ != null) {
			ret = container_.getProperty(name);
		}
		return ret;
	}

	/**
	 * This method will first try to return a buffered value set since the last
	 * 'commitChanges' method call. If a match is not found then the container's
	 * 'getLocalProperty' value is returned.
	 */
	@Override
	public final String getLocalProperty(String name) {
		String ret = changes_.get(name);
		if (ret == null && container_ != null) {
			ret = container_.getLocalProperty(name);
		}
		return ret;
	}

	/**
	 * This call will not actually affect the backing PropStore, only the
	 * 'commitChanges' method can do that. In addition, read access will first
	 * try to match a buffered value before being passed to the container's
	 * match so it is possible that 'getProperty(name)' may never match this
	 * value.
	 * 
	 * @param name
	 *            The name of the property
	 * @param value
	 *            The new value of the property
	 */
	@Override
	public final void putProperty(String name, String value) {
		changes_.put(name, value);
	}

	/**
	 * Commits the changes made to the underlying PropStore. This will (of
	 * course) call the underlying PropStore's 'commitChanges' method as well.
	 */
	@Override
	public final int commitChanges(AdminRecord rec) {
		final int ret;
		// With nothing buffered, the container is not committed at all and 0 is returned.
		if (changes_.isEmpty()) {
			ret = 0;
		} else {
			final Iterator<Map.Entry<String, String>> iter = changes_.entrySet()
					.iterator();
			while (iter.hasNext()) {
				final Map.Entry<String, String> cur = iter.next();
				container_.putProperty(cur.getKey(), cur.getValue());
			}
			// The buffer is cleared only after the container commit returns; if it throws, the
			// changes stay buffered and would be put again on the next commit.
			ret = container_.commitChanges(rec);
			changes_.clear();
		}
		return ret;
	}

	@Override
	public final String toString() {
		return "[changes " + container_.toString() + "]";
	}

	@Override
	public Set<String> getPropertyNames() {
		Set<String> allNames = new HashSet<>();
		allNames.addAll(changes_.keySet());
		// Container names are included only when the container can list them; otherwise only the
		// buffered names are returned.
		if(container_ instanceof PropStore2) {
			CollectionsUtil.addFromIterable(((PropStore2)container_).getPropertyNames(), allNames);
		}

		return allNames;
	}

}
