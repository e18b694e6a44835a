/*
 * Acts as a reference bucket that forwards to a bucket rebuilt on each call from a setting in an
 * object-properties store. setConfiguration records the store type and property name. delegate()
 * reads that property for the current user with no project, parses it as a map into a
 * configuration, and builds the bucket with the server data factory. validateConfiguration checks
 * both settings, checks that the store loads, and checks that the stored value builds a bucket
 * with the bootstrap data factory.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ForwardingReferenceBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import tsi.config.ConfigurationUtils;
import tsi.util.ThreadLocalData_;

public final class DynamicSettingValueReferenceBucket extends ForwardingReferenceBucket
{
	private static final String PROP_NAME_STORE_TYPE = "store_type";
	private static final String PROP_NAME_PROPERTY_NAME = "property_name";

	/**
	 * Builds buckets with the server data factory at load time.
	 */
	private static final PropertyLoader<? extends ReferenceBucket> LOADER = new AbstractPropertyLoader<ReferenceBucket>(ReferenceBucket.class) {

		@Override
		public final ReferenceBucket apply(String name, String rawValue)
		{
			return loadBucket(dataFactory(), name, rawValue);
		}
	};

	/** Parses the raw property value as a map and turns it into a configuration, renamed by its "name" entry if present. **/
	private static final Configuration getConfiguration(String name, String rawValue)
	{
		Map<String,String> asMap = new HashMap<>();

		NativeTypeConversion.string2map(rawValue, asMap);

		// The configuration is built from the parsed map alone, and the "name" entry below is what
		// renames it.
		Configuration config = SimpleProperties.asGetProperty(asMap).asConfiguration();

		String objectName = asMap.get("name");

		if( objectName != null ) {
			return config.withNewName(objectName);
		}

		return config;
	}

	private static final ReferenceBucket loadBucket(DataFactory dataFactory, String name, String rawValue)
	{
		return dataFactory.createReferenceBucket(getConfiguration(name, rawValue));
	}

	private static final DataFactory bootstrapDataFactory()
	{
		return BootstrapConfiguration.getInstance().getDataFactory();
	}

	private static final DataFactory dataFactory()
	{
		return ServerConfiguration.getInstance().getDataFactory();
	}

	/**
	 * Set by setConfiguration and read by delegate() on any thread; volatile makes the new values
	 * visible to other threads.
	 */
	private volatile String storeType;
	private volatile String propName;

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
	{
		// Either missing property fails validation, and the store type is checked first.
		if( requireNonEmptyProperty(PROP_NAME_STORE_TYPE, config, errorStream)
		 || requireNonEmptyProperty(PROP_NAME_PROPERTY_NAME, config, errorStream)
		) {
			return true;
		}

		String useStoreType = SimpleProperties.loadString(config, PROP_NAME_STORE_TYPE);

		// The store type is accepted when a store for it loads without a project or user, unlike
		// the store-type validity check used for label name buckets.
		if( ConfigurationUtils.getRequestedObjectProperties(useStoreType, null, null) == null ) {
			errorStream.println("Unable to load a property store for the store type '"+useStoreType+"' named in the '"+PROP_NAME_STORE_TYPE+"' property.");

			return true;
		}

		String usePropName = SimpleProperties.loadString(config, PROP_NAME_PROPERTY_NAME);

		// Reads the base value without a project or user, with null when the property is absent.
		String rawValue = SimpleProperties.loadString(ConfigurationUtils.getRequestedObjectProperties(useStoreType, null, null),
													  usePropName,
													  null);

		// A value that cannot build a bucket with the bootstrap data factory fails validation.
		if( loadBucket(bootstrapDataFactory(), usePropName, rawValue) == null ) {
			errorStream.println("Unable to load a valid ReferenceBucket instance from the '"+usePropName+"' property in the '"+useStoreType+"' store.");

			return true;
		}

		return false;
	}

	@Override
	public final void setConfiguration(Configuration config)
	{
		super.setConfiguration(config);

		// Missing properties leave these fields null instead of failing here.
		this.storeType = SimpleProperties.loadString(config, PROP_NAME_STORE_TYPE, null);
		this.propName = SimpleProperties.loadString(config, PROP_NAME_PROPERTY_NAME, null);
	}

	@Override
	public final ReferenceBucket delegate()
	{
		// Re-reads the setting on every call, so a changed store value takes effect without
		// reconfiguring this bucket.
		return SimpleProperties.loadProperty(getDelegateProperties(), this.propName, LOADER);
	}

	private final GetProperty getDelegateProperties()
	{
		// Unlike the label name bucket, the lookup passes no project supplier, so only the user
		// provider narrows it.
		return ConfigurationUtils.getRequestedObjectProperties(this.storeType, null, ThreadLocalData_.getUserProvider());
	}
}
