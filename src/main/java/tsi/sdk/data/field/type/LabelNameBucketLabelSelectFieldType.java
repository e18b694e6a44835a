package tsi.sdk.data.field.type;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.LabelNameBucketEntryField;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.LabelNameBucket_;

/**
 * This field type looks up a LabelNameBucket, and collects values according to the LabelNameBucket. The user will be
 * able to select any of the values, and either choose ony one, or choose multiple at the same time.
 */
public class LabelNameBucketLabelSelectFieldType extends AbstractLabelNameBucketLabelFieldType {

    //================================================================================
    // Constants

    protected static final String FIELD_PROP_NAME_BUCKET_NAME = "label_name_bucket";

    /**
     * Client field type names returned by getClientFieldType: the default for most bucket types,
     * the generic label type for tags/other/any buckets, and the multi-select type for associated
     * projects.
     */
    protected static final String CLIENT_FIELD_TYPE_DEFAULT = "labelselect";

    protected static final String CLIENT_FIELD_TYPE_GENERIC_LABEL = "label";

    protected static final String CLIENT_FIELD_TYPE_ASSOCIATED_PROJECTS = "labelselect_projects";


    //================================================================================
    // Static Helpers

    private static final DataFactory dataFactory() {
        return ServerConfiguration.getInstance().getDataFactory();
    }

    /**
     * Returns null when the field has no entry field or its entry field is not a
     * LabelNameBucketEntryField; instanceof is false for null.
     */
    public static final LabelNameBucket getLabelNameBucketFromEntryField(final Field field) {
        final EntryField entryField = field.getEntryField();
        if (entryField instanceof final LabelNameBucketEntryField labelNameBucketEntryField) {
            return labelNameBucketEntryField.getLabelNameBucket();
        }
        return null;
    }

    /**
     * This will inspect the field configuration to see if it references a specific LabelNameBucket, or if the field
     * itself specifies the type:<br>
     * <code>[labelfield]<br>
     * label_name_bucket=name-of-label-name-bucket<br>
     * type=bucketType<br>
     * </code>
     * Both can be present, so the named LabelNameBucket is searched for first.
     *
     * @param field The field to inspect for the configuration.
     * @return A LabelNameBucket, or null.
     */
    public static final LabelNameBucket getLabelNameBucketFromFieldConfiguration(final Field field) {
        final LabelNameBucket l = dataFactory().getLabelNameBucket(SimpleProperties.loadString(field.getConfiguration(),
                                                                                               FIELD_PROP_NAME_BUCKET_NAME));
        // When no bucket is found by name, fall through to the type property.
        if (l != null) {
            // The named LabelNameBucket is configured, always take priority.
            return l;
        }

        // See if there is a type=linksName property.
        final String linkType = field.getConfiguration().getProperty("type");
        // A temporary configuration named after the field and holding only its type builds the
        // bucket. An invalid type throws ConfigurationException, which is logged at info level and
        // leads to null.
        if (linkType != null) {
            final Configuration tmpConfig = ServerConfiguration.getInstance().createConfiguration(field.getName(),
                                                                                                 ImmutableMap.of("type",
                                                                                                                 linkType));
            try {
                return LabelNameBucket_.createInstance(tmpConfig);
            } catch (final ConfigurationException e) {
                // Not big problem if we fail here.
                // The linkType may be invalid in which case the configuration exception will be thrown.
                Debug.logInfo(Debug.forms,
                              e,
                              "No LabelNameBucket could be resolved for " + field + " type=" + linkType);
            }
        }

        return null;
    }

    public LabelNameBucketLabelSelectFieldType(final Configuration config) {
        super(config);
    }

    /**
     * This only warns; a null bucket is still returned, and callers must handle it.
     */
    @Override
    protected final LabelNameBucket getLabelNameBucket(@SuppressWarnings("unused") final Context context,
                                                       final FormDefinition form,
                                                       final Field field) {
        final LabelNameBucket l = getLabelNameBucket(field);
        if (l == null) {
            // Warn, because the field is expected to resolve a LabelNameBucket.
            logWarning(form, field, "Unable to determine what LabelNameBucket to use for this field.");
        }
        return l;
    }

    /**
     * Return the current LabelNameBucket that should be used by the given field.
     *
     * @param field The field which will reference a LabelNameBucket.
     * @return A LabelNameBucket, or null.
     */
    protected final LabelNameBucket getLabelNameBucket(final Field field) {
        // Get the LabelNameBucket based on the following criteria:
        // 1. If it was specified on the field's entry field, then that entity will supply a reference to the LabelNameBucket
        // 2. The field can also reference the LabelNameBucket by name via its configuration, or by the type of LabelNameBucket:
        //	label_name_bucket=name-of-label-name-bucket
        //	type=linksName
        // NOTE: whichever is the first one to succeed will be chosen.

        final LabelNameBucket labelNameBucket = getLabelNameBucketFromEntryField(field);
        // A bucket from the entry field wins even if the field configuration names a different
        // one.
        if (labelNameBucket != null) {
            return labelNameBucket;
        }

        final LabelNameBucket l = getLabelNameBucketFromFieldConfiguration(field);
        if (l != null) {
            return l;
        }

        // Check to see if this field has a default LabelNameBucket that should be used if not referenced by reference
        // (i.e. entry field) or by name or type (i.e. field configuration).
        return getDefaultLabelNameBucket(field);
    }

    /**
     * If a LabelNameBucket could not be found via reference (i.e. entry field) or via configuration, a subclass
     * can provide an appropriate LabelNameBucket to use.
     *
     * @return The default LabelNameBucket associated with this FieldType; null if no such LabelNameBucket.
     */
    protected LabelNameBucket getDefaultLabelNameBucket(@SuppressWarnings("unused") final Field field) {
        // The base returns null, so without an override an unresolved field makes
        // getLabelNameBucket(context, form, field) log a warning.
        return null;
    }

    @Override
    public String getClientFieldType(@SuppressWarnings("unused") final Context context,
                                     final FormDefinition form,
                                     final Field field) {
        // gwt_type is read from this field type's configuration, not the field's, so when set it
        // overrides the client type for every field of this type.
        final String gwtType = SimpleProperties.loadString(getConfiguration(),
                                                           "gwt_type");
        // Do we need to override the field type sent to the client?
        if (StringUtils.isNotBlank(gwtType)) {
            return gwtType;
        }

        // With no bucket, the field type's own name is sent as the client type.
        final LabelNameBucket labelNameBucket = getLabelNameBucket(field);
        if (labelNameBucket == null) {
            return getName();
        }

        // Depending on the type of the LabelNameBucket and the field configuration,
        // determine what kind of type of field the UI should present.
        switch (StringUtils.defaultString(labelNameBucket.getType())) {
            // single_value defaults to false, so associated-project fields are multi-select unless
            // configured otherwise.
            case "associated_projects": {
                // If the field is configured for a single value, then do that ...
                // otherwise use the multiselect
                return field.getConfiguration()
                            .getBooleanProperty("single_value", false)
                                   ? "project"
                                   : CLIENT_FIELD_TYPE_ASSOCIATED_PROJECTS;
            }
            case "tags":
            case "other":
            case "any": {
                return CLIENT_FIELD_TYPE_GENERIC_LABEL;
            }
            // A bucket with a null type is switched on as the empty string and lands here.
            default: {
                return CLIENT_FIELD_TYPE_DEFAULT;
            }
        }
    }
}
