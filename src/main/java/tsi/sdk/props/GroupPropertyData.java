/*
 * Holds a group's stored fields as public volatile members, using GroupProperty's ID, NAME and
 * PRINCIPALS keys. Principal encodings are kept as a plain list, so duplicates and order from the
 * store are preserved.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.List;

public class GroupPropertyData implements ComplexProperty {

	public volatile String id;
	public volatile String name;
	public volatile List<String> principalEncodings;

	/** {@inheritDoc} */
	@Override
	public final boolean loadInstance(GetProperty store) {
		id = SimpleProperties.loadString(store, GroupProperty.ID);
		name = SimpleProperties.loadString(store, GroupProperty.NAME);
		// A fresh list is made on each load, so a list handed out earlier is not changed by
		// reloading.
		principalEncodings = new ArrayList<>();
		SimpleProperties.loadList(store, GroupProperty.PRINCIPALS, principalEncodings, 3);
		// Fields are still filled before false is returned, so a failed load leaves partial data
		// behind.
		if (this.name == null || this.id == null)
			return false;

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final void saveInstance(GetPutProperty store) {
		// Unlike GroupProperty.saveInstance, a null id is not rejected here, and the list is
		// written with an extra true argument.
		SimpleProperties.saveString(store, GroupProperty.ID, id);
		SimpleProperties.saveString(store, GroupProperty.NAME, name);
		SimpleProperties.saveList(store, GroupProperty.PRINCIPALS, principalEncodings, 3, true);
	}
}
