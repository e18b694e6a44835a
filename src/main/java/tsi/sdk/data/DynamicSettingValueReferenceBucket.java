package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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

import java.util.HashMap;
import java.util.Map;

import tsi.config.ConfigurationUtils;
import tsi.util.ThreadLocalData_;

/**
 * An implementation of ReferenceBucket that delegates to another ReferenceBucket that is loaded dynamically.
 * <p>
 * Configuring this object's properties is like configuring any other ReferenceBucket configuration, however you must
 * add 2 additional properties:
 * <ol>
 *     <li>'store_type' - The database object type</li>
 *     <li>'property_name' - The name of the object property that contains the configuration of the requested
 *     ReferenceBucket</li>
 * </ol>
 */
public final class DynamicSettingValueReferenceBucket extends ForwardingReferenceBucket {

    /**
     * The name of the configuration property containing the object store type of the object containing the property
     * that contains the configuration of the delegate ReferenceBucket.
     * <p>
     * This property is required and must name a store type for which a property store can be loaded.
     */
    private static final String PROP_NAME_STORE_TYPE = "store_type";

    /**
     * The name of the configuration property containing the name of the object property that contains the configuration
     * of the delegate ReferenceBucket.
     * <p>
     * This property is required and must contain the value of the name of the property in the store type referenced by
     * {@link #PROP_NAME_STORE_TYPE}.
     */
    private static final String PROP_NAME_PROPERTY_NAME = "property_name";

    // The PropertyLoader instance responsible for loading and instantiating the delegate ReferenceBucket object.
    private static final PropertyLoader<? extends ReferenceBucket> LOADER = new AbstractPropertyLoader<ReferenceBucket>(ReferenceBucket.class) {
        // Called by SimpleProperties.loadProperty with the property name and its raw string value,
        // so every delegate() call builds the bucket from the current stored value.
        @Override
        public final ReferenceBucket apply(String name, String value) {
            // Runtime loads use the server data factory; the bootstrap factory is only for
            // constructor validation.
            return loadBucket(dataFactory(), name, value);
        }
    };

    // Return configuration for a ReferenceBucket based on the value of the requested property.
    private static final Configuration getConfiguration(String name, String value) {
        // The stored property value is a serialized map that becomes the delegate's configuration.
        final Map<String,String> temp = new HashMap<>();
        NativeTypeConversion.string2map(value, temp);

        // Unlike the label-name variant, no name is supplied here, so the delegate has a name only
        // when the map holds a "name" entry.
        final Configuration configuration = SimpleProperties.asGetProperty(temp).asConfiguration();

        final String n = temp.get("name");
        // A "name" entry in the stored map renames the configuration; without one the
        // configuration is used as built.
        return n==null ? configuration : configuration.withNewName(n);
    }

    // Load the ReferenceBucket configured in the property string.
    private static final ReferenceBucket loadBucket(DataFactory dataFactory, String name, String value) {
        return dataFactory.createReferenceBucket(getConfiguration(name, value));
    }

    // Boot-strap data factory used to validate the delegate ReferenceBucket object at construction time.
    private static final DataFactory bootstrapDataFactory() {
        return BootstrapConfiguration.getInstance().getDataFactory();
    }

    // Only refer to the ServerConfiguration at runtime.
    private static final DataFactory dataFactory() {
        // Deferred to runtime because construction validates with the bootstrap factory instead.
        return ServerConfiguration.getInstance().getDataFactory();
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
    public DynamicSettingValueReferenceBucket(Configuration configuration) {
        super(configuration);

        this.storeType = getRequiredNonBlankProperty(configuration, PROP_NAME_STORE_TYPE);
        // Validity of the store type is shown by being able to load its default properties; a null
        // store means the type is unusable.
        final GetProperty props = ConfigurationUtils.getRequestedObjectProperties(this.storeType, null, null);
        if (props == null) {
            throw new ConfigurationException(
                "Unable to load a property store for the store type '" + storeType + "' named in the '" +
                PROP_NAME_STORE_TYPE + "' property.");
        }

        this.propName = getRequiredNonBlankProperty(configuration, PROP_NAME_PROPERTY_NAME);

        // Check that the registered value for the property name and type will load a valid ReferenceBucket using a
        // bootstrapped DataFactory.
        final String value = SimpleProperties.loadString(props, this.propName);
        // A null bucket from the bootstrap factory fails construction rather than deferring the
        // error to the first delegate() call.
        if (loadBucket(bootstrapDataFactory(), this.propName, value)==null) {
            throw new ConfigurationException(
                "Unable to load a valid ReferenceBucket instance from the '" + this.propName + "' property in the '" +
                this.storeType + "' store.");
        }
    }

    /**
     * The delegate is reloaded on every call, so changes to the stored property take effect
     * without rebuilding this object.
     */
    @Override
    public final ReferenceBucket delegate() {
        // Dynamically create/load the delegate.
        return SimpleProperties.loadProperty(getDelegateProperties(), propName, LOADER);
    }

    // Helper method to retrieve the properties for the delegate ReferenceBucket identified by the configuration of this
    // object.
    private final GetProperty getDelegateProperties() {
        // No project is supplied, so only the user provider from the current thread can change
        // which value is read.
        return ConfigurationUtils.getRequestedObjectProperties(storeType, null, ThreadLocalData_.getUserProvider());
    }
}
