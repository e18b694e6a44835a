package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import tsi.config.ConfigurationUtils;
import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

/**
 * An implementation of LabelNameBucket that delegates to another LabelNameBucket that is loaded dynamically.
 * <p>
 * Configuring this object's properties is like configuring any other LabelNameBucket configuration, however you must
 * add 2 additional properties:
 * <ol>
 *     <li>'store_type' - The database object type</li>
 *     <li>'property_name' - The name of the object property that contains the configuration of the requested
 *     LabelNameBucket</li>
 * </ol>
 */
public final class DynamicSettingValueLabelNameBucket extends ForwardingLabelNameBucket {

    /**
     * The name of the configuration property containing the object store type of the object containing the property
     * that contains the configuration of the delegate LabelNameBucket.
     * <p>
     * This property is required and its value must be a valid object properties store type.
     */
    public static final String PROP_NAME_STORE_TYPE = "store_type";

    /**
     * The name of the configuration property containing the name of the object property that contains the configuration
     * of the delegate LabelNameBucket.
     * <p>
     * This property is required and must contain the value of the name of the property in the store type referenced by
     * {@link #PROP_NAME_STORE_TYPE}.
     */
    public static final String PROP_NAME_PROPERTY_NAME = "property_name";

    // The PropertyLoader instance responsible for loading and instantiating the delegate LabelNameBucket object.
    private static final PropertyLoader<? extends LabelNameBucket> LOADER = new AbstractPropertyLoader<LabelNameBucket>(LabelNameBucket.class) {
        // Called by SimpleProperties.loadProperty with the property name and its raw string value
        // each time a delegate is needed, so the bucket is rebuilt from the current stored value
        // rather than cached here.
        @Override
        public final LabelNameBucket apply(String name, String value) {
            // Uses the server data factory, not the bootstrap one, because this runs at request
            // time after construction-time validation has passed.
            return loadBucket(dataFactory(), name, value);
        }
    };

    // Return configuration for a LabelNameBucket based on the value of the requested property.
    private static final Configuration getConfiguration(String name, String value) {
        // The property value is a serialized map; string2map fills this scratch map, which then
        // backs the delegate's configuration.
        final Map<String,String> temp = new HashMap<String,String>();
        NativeTypeConversion.string2map(value, temp);

        // The property name is passed as the configuration name, so the delegate is named after
        // the property unless the map overrides it.
        final Configuration configuration = SimpleProperties.asGetProperty(temp, name).asConfiguration();

        // An explicit "name" entry in the stored map takes precedence over the property name.
        final String n = temp.get("name");
        return n==null ? configuration : configuration.withNewName(n);
    }

    // Load the LabelNameBucket configured in the property string.
    private static final LabelNameBucket loadBucket(DataFactory dataFactory, String name, String value) {
        return dataFactory.createLabelNameBucket(getConfiguration(name, value));
    }

    // Boot-strap data factory used to validate the delegate LabelNameBucket object at construction time.
    private static final DataFactory bootstrapDataFactory() {
        return BootstrapConfiguration.getInstance().getDataFactory();
    }

    // Only refer to the ServerConfiguration at runtime.
    private static final DataFactory dataFactory() {
        // Must not be called from the constructor; construction uses bootstrapDataFactory so
        // validation can run before the server configuration is in use.
        return ServerConfiguration.getInstance().getDataFactory();
    }

    /**
     * Returns null outside a request or when the request has no context, leaving the property
     * lookup without a project.
     */
    private static final Project getCurrentProject() {
        final TsiServletRequest req = ThreadLocalData_.getRequest();
        return (req == null || req.ctx == null)
            ? null
            : LabelNameBucketLabelNames.getCurrentProject(req.ctx.getCurrentScope());
    }

    /// Member Data ///

    private final String storeType;
    private final String propName;

    /**
     * The only public constructor, taking the Configuration object containing the properties associated with this
     * instance.
     *
     * @param configuration The properties for this instance.
     */
    public DynamicSettingValueLabelNameBucket(Configuration configuration) {
        super(configuration);

        // Store type is checked before the property name, so a bad store type is reported even if
        // the property name is also missing.
        this.storeType = getRequiredNonBlankProperty(configuration, PROP_NAME_STORE_TYPE);
        if (!ConfigurationUtils.isValidObjectPropertiesStoreType(storeType)) {
            throw new ConfigurationException(
                "Unable to determine a valid a property store for the store type '" + storeType + "' named in the '" +
                PROP_NAME_STORE_TYPE + "' property.");
        }

        this.propName = getRequiredNonBlankProperty(configuration, PROP_NAME_PROPERTY_NAME);

        // Check that the registered value for the property name and type will load a valid LabelNameBucket using a
        // bootstrapped DataFactory.
        final String value = SimpleProperties.loadString(ConfigurationUtils.getRequestedObjectProperties(storeType, null, null), this.propName, null);
        // A null result means the stored value does not describe a bucket the factory can build;
        // failing here stops a broken setting from surfacing only on first use.
        if (loadBucket(bootstrapDataFactory(), this.propName, value)==null) {
            throw new ConfigurationException(
                "Unable to load a valid LabelNameBucket instance from the '" + this.propName + "' property in the '" +
                storeType + "' store.");
        }
    }

    /**
     * Resolves the project from the current thread's request on every call, so the delegate can
     * differ per request and per project.
     */
    @Override
    protected final LabelNameBucket delegate() {
        // Dynamically create/load the delegate.
        return SimpleProperties.loadProperty(getDelegateProperties(DynamicSettingValueLabelNameBucket::getCurrentProject), propName, LOADER);
    }

    /**
     * Uses the caller's project in place of the thread's request, for callers that already know
     * the project.
     */
    @Override
    protected LabelNameBucket delegate(Project project) {
        // Dynamically create/load the delegate.
        return SimpleProperties.loadProperty(getDelegateProperties(() -> project), propName, LOADER);
    }

    // Helper method to retrieve the properties for the delegate LabelNameBucket identified by the configuration of this
    // object.
    private final GetProperty getDelegateProperties(Supplier<Project> getProject) {
        // The user provider comes from thread-local data, so the result depends on the thread
        // making the call.
        return ConfigurationUtils.getRequestedObjectProperties(storeType, getProject, ThreadLocalData_.getUserProvider());
    }
}
