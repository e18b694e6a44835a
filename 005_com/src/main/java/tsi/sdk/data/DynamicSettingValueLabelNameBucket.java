/*
 * Acts as a label name bucket that forwards to a bucket rebuilt from a setting on each call.
 * setConfiguration records which store type and property to read. Each delegate call then fetches
 * that property for the current user and project, parses it as a map into a configuration, and
 * builds the bucket with the server data factory. validateConfiguration checks both settings and
 * the store type, then builds a trial bucket from the stored value with the bootstrap data
 * factory.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ForwardingLabelNameBucket;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.LabelNameBucketLabelNames;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import tsi.config.ConfigurationUtils;
import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

public final class DynamicSettingValueLabelNameBucket extends ForwardingLabelNameBucket
{
	public static final String PROP_NAME_STORE_TYPE = "store_type";
	public static final String PROP_NAME_PROPERTY_NAME = "property_name";

	/**
	 * Uses the server data factory at the time of loading, so runtime buckets come from it while
	 * validation uses the bootstrap factory.
	 */
	private static final PropertyLoader<? extends LabelNameBucket> LOADER = new AbstractPropertyLoader<LabelNameBucket>(LabelNameBucket.class) {

		@Override
		public final LabelNameBucket apply(String name, String rawValue)
		{
			return loadBucket(dataFactory(), name, rawValue);
		}
	};

	/** Parses the raw property value as a map and turns it into a configuration, renamed by its "name" entry if present. **/
	private static final Configuration getConfiguration(String name, String rawValue)
	{
		Map<String,String> asMap = new HashMap<>();

		NativeTypeConversion.string2map(rawValue, asMap);

		Configuration config = SimpleProperties.asGetProperty(asMap, name).asConfiguration();

		// Without a "name" entry, the configuration keeps the property name. For example, a map
		// holding name → tags for property bucket_a produces a configuration named tags.
		String objectName = asMap.get("name");

		if( objectName != null ) {
			return config.withNewName(objectName);
		}

		return config;
	}

	private static final LabelNameBucket loadBucket(DataFactory dataFactory, String name, String rawValue)
	{
		return dataFactory.createLabelNameBucket(getConfiguration(name, rawValue));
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
	 * Returns null outside a request, or when the request has no context, so the lookup then runs
	 * without a project.
	 */
	private static final Project getCurrentProject()
	{
		TsiServletRequest req = ThreadLocalData_.getRequest();

		if( req != null && req.ctx != null ) {
			return LabelNameBucketLabelNames.getCurrentProject(req.ctx.getCurrentScope());
		}

		return null;
	}

	/**
	 * Written by setConfiguration and read by delegate calls; volatile makes the new values
	 * visible to other threads.
	 */
	private volatile String storeType;
	private volatile String propName;

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
	{
		// A true result from either check ends validation as failed. Because of the short-circuit,
		// a missing store type means the property name is not checked.
		if( requireNonEmptyProperty(PROP_NAME_STORE_TYPE, config, errorStream)
		 || requireNonEmptyProperty(PROP_NAME_PROPERTY_NAME, config, errorStream)
		) {
			return true;
		}

		String useStoreType = SimpleProperties.loadString(config, PROP_NAME_STORE_TYPE);

		if( !ConfigurationUtils.isValidObjectPropertiesStoreType(useStoreType) ) {
			errorStream.println("Unable to determine a valid a property store for the store type '"+useStoreType+"' named in the '"+PROP_NAME_STORE_TYPE+"' property.");

			return true;
		}

		String usePropName = SimpleProperties.loadString(config, PROP_NAME_PROPERTY_NAME);

		// The trial read uses no project and no user provider, so it sees the store's base value,
		// with null when the property is absent.
		String rawValue = SimpleProperties.loadString(ConfigurationUtils.getRequestedObjectProperties(useStoreType, null, null),
													  usePropName,
													  null);

		if( loadBucket(bootstrapDataFactory(), usePropName, rawValue) == null ) {
			errorStream.println("Unable to load a valid LabelNameBucket instance from the '"+usePropName+"' property in the '"+useStoreType+"' store.");

			return true;
		}

		// false means the configuration passed every check.
		return false;
	}

	@Override
	public final void setConfiguration(Configuration config)
	{
		super.setConfiguration(config);

		this.storeType = SimpleProperties.loadString(config, PROP_NAME_STORE_TYPE);
		this.propName = SimpleProperties.loadString(config, PROP_NAME_PROPERTY_NAME);
	}

	@Override
	protected final LabelNameBucket delegate()
	{
		// The store is read again on every call, so a changed setting takes effect without
		// reconfiguring this bucket; the project comes from the current request.
		return SimpleProperties.loadProperty(getDelegateProperties(DynamicSettingValueLabelNameBucket::getCurrentProject), this.propName, LOADER);
	}

	@Override
	protected LabelNameBucket delegate(Project project)
	{
		// Uses the given project instead of the one from the request.
		return SimpleProperties.loadProperty(getDelegateProperties(() -> project), this.propName, LOADER);
	}

	private final GetProperty getDelegateProperties(Supplier<Project> getProject)
	{
		return ConfigurationUtils.getRequestedObjectProperties(this.storeType, getProject, ThreadLocalData_.getUserProvider());
	}
}
