/*
 * Supplies a configured element that is rebuilt on each get() call. Each call loads the requested
 * object properties for the configured store type and the current thread's user, then decodes one
 * named property through a PropertyLoader.
 */
package tsi.sdk.data;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyLoader;

import java.util.function.Supplier;

import tsi.config.ConfigurationUtils;
import tsi.util.ThreadLocalData_;

public final class DynamicSettingValueConfiguredElementFactory<C extends ConfiguredElement> implements Supplier<C>
{
	private static final String PROP_NAME_STORE_TYPE = "store_type";
	private static final String PROP_NAME_PROPERTY_NAME = "property_name";

	private final String storeType;
	private final String propName;
	private final PropertyLoader<C> loader;

	private DynamicSettingValueConfiguredElementFactory(PropertyLoader<C> loader, String storeType, String propName)
	{
		this.loader = loader;
		this.storeType = storeType;
		this.propName = propName;
	}

	@Override
	public final C get()
	{
		// Properties are fetched again on every call and are not cached, so a changed setting
		// shows on the next get().
		GetProperty props = ConfigurationUtils.getRequestedObjectProperties(this.storeType, null, ThreadLocalData_.getUserProvider());

		// When no properties exist for the store type, the supplier yields null instead of an
		// element.
		if( props == null ) {
			return null;
		}

		return props.getProperty(this.propName, this.loader, true);
	}
}
