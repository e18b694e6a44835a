package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.LabelNameBucketEntryField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.LabelNameBucket_;

/**
 * LabelSelect field type that is backed by a {@link LabelNameBucket}.
 */
public class LabelNameBucketLabelSelectFieldType extends AbstractLabelNameBucketLabelFieldType
    {
    /**
     * The property on the field where the name of the LabelNameBucket to use is stored.
     */
    protected static final String FIELD_PROP_NAME_BUCKET_NAME = "label_name_bucket";

    /**
     * The default client field type.
     */
    protected static final String CLIENT_FIELD_TYPE_DEFAULT = "labelselect";

    /**
     * Client field type for a generic "label" selector.
     */
    protected static final String CLIENT_FIELD_TYPE_GENERIC_LABEL = "label";

    /**
     * Client field type for a project selector.
     */
    protected static final String CLIENT_FIELD_TYPE_ASSOCIATED_PROJECTS = "labelselect_projects";


    /**
     * Looks the factory up on each call rather than caching it, so it follows the current
     * ServerConfiguration instance.
     */
    private static final DataFactory dataFactory()
        {
        return ServerConfiguration.getInstance().getDataFactory();
        }

    /**
     * Return the {@link LabelNameBucket} carried by the field's entry field.
     *
     * @param field The Field in question.
     * @return The LabelNameBucket of the entry field, or null if the entry field does not carry one.
     */
    public static final LabelNameBucket getLabelNameBucketFromEntryField(final Field field)
        {
        // A missing or unrelated entry field yields null, which callers treat as "try the next
        // source".
        final EntryField entryField = field.getEntryField();
        if (entryField instanceof LabelNameBucketEntryField)
            return ((LabelNameBucketEntryField) entryField).getLabelNameBucket();
        else
            return null;
        }


    /**
     * Return the {@link LabelNameBucket} specified on the field via its configuration.
     * <p>
     * This method tries to load a named LabelNameBucket from the DataFactory, using the name stored in the field's
     * configuration. If that lookup fails, the method returns a one-off LabelNameBucket built from the field's configuration.
     *
     * @param field The field in question.
     * @return Either the named LabelNameBucket or a one-off one.
     */
    public static final LabelNameBucket getLabelNameBucketFromFieldConfiguration(final Field field)
        {
        // A field without the name property passes a null name to the DataFactory; only a non-null
        // result counts as a hit.
        final LabelNameBucket fromNamedBucket = dataFactory().getLabelNameBucket(
                SimpleProperties.loadString(field.getConfiguration(), FIELD_PROP_NAME_BUCKET_NAME, null));
        if (fromNamedBucket != null) return fromNamedBucket;

        // This fallback always builds a bucket, so with this class a non-null result is returned
        // whenever instance creation yields one, and later fallbacks are then not reached.
        return LabelNameBucket_.createInstance(getLabelNameBucketConfiguration(field));
        }

    /**
     * Return a {@link Configuration} object that mimics the configuration used by a {@link LabelNameBucket}.
     * <p>
     * Notably this returns a copy of the properties set on the field, without the "type" property.
     *
     * @param field The field we retrieve the configuration from.
     * @return A Configuration object modeled on the one found on the field.
     */
    public static final Configuration getLabelNameBucketConfiguration(final Field field)
        {
        // Fresh map per call, so the returned configuration never shares state with the field's
        // own properties.
        final Map<String, String> props = new HashMap<>();
        //we don't want the "type" type names
        field.getConfiguration().copyTo(props, Collections.singletonList("type"));
        // The configuration is named after the field, so one-off buckets for different fields stay
        // distinguishable.
        return ServerConfiguration.getInstance().
                           createConfiguration(field.getName(), props);
        }

    @Override
    protected final LabelNameBucket getLabelNameBucket(final Context context, final FormDefinition definition, final Field field)
        {
        // Null is allowed through; the warning only records that no source produced a bucket.
        final LabelNameBucket bucket = getLabelNameBucket(field);
        if (bucket == null)
            logWarning(definition, field, "Unable to determine what LabelNameBucket to use for this field.");

        return bucket;

        }

    /**
     * Resolution order matters: an entry field's bucket wins over field configuration, which wins
     * over the subclass default.
     */
    protected final LabelNameBucket getLabelNameBucket(final Field field)
        {
        // 1. check for the existence of EntryField with a LabelNameBucket in its payload.
        final LabelNameBucket fromEntryField = getLabelNameBucketFromEntryField(field);
        if (fromEntryField != null) return fromEntryField;

        // 2. check for explicit naming on the field itself; or the full configuration.
        final LabelNameBucket fromField = getLabelNameBucketFromFieldConfiguration(field);
        if (fromField != null) return fromField;

        // 3. Fall back to the default bucket, if any.
        final LabelNameBucket defaultBucket = getDefaultLabelNameBucket(field);
        // Only reached if the configuration lookup returned null, since that step normally builds
        // a one-off bucket.
        if (defaultBucket != null) return defaultBucket;

        // 4. No bucket found.
        return null;
        }

    /**
     * Override to provide a default label name bucket.
     * <p>
     * This method returns null by default, i.e. no direct way to lookup a default field.
     *
     * @param field The field being processed.
     * @return A LabelNameBucket or null.
     */
    protected LabelNameBucket getDefaultLabelNameBucket(final Field field)
        {
        return null;
        }

    /**
     * Try to help resolve the type configuration to something meaningful.
     * <p>
     * The filtering key is the "type" set on the LabelNameBucket used.
     *
     * @param context    The API context.
     * @param definition The parent definition.
     * @param field      The field in question
     * @return The client-side field type.
     */
    @Override
    public String getClientFieldType(final Context context, final FormDefinition definition, final Field field)
        {
        // if the internal/toplevel config has a the gwt_type field assigned, use it.
        final String specialType = SimpleProperties.loadString(getConfiguration(), "gwt_type");
        // An explicit gwt_type on this field type's configuration overrides everything, including
        // bucket-based mapping.
        if (StringUtils.isNotBlank(specialType))
            return specialType;

        final LabelNameBucket bucket = getLabelNameBucket(field);
        if (bucket == null)
            {
            //Without a bucket, fall back to the name of this field type.
            return getName();
            }

        // A null bucket type becomes "" and so takes the default branch instead of throwing in the
        // switch.
        switch (StringUtils.defaultString(bucket.getType()))
            {
            case "other":
            case "any":
            case "tags":
                return CLIENT_FIELD_TYPE_GENERIC_LABEL;

            // single_value defaults to false, so project buckets are multi-select unless
            // configured otherwise.
            case "associated_projects":
                //Single-valued project buckets use the plain "project" client-side type.
                if (field.getConfiguration().getBooleanProperty("single_value",
                                                                false))
                    return "project";
                else
                    return CLIENT_FIELD_TYPE_ASSOCIATED_PROJECTS;

            default:
                // default for any other or unspecified type.
                return CLIENT_FIELD_TYPE_DEFAULT;
            }
        }
    }
