/*
 * Builds a schema from flat form configuration properties. createInstance reads the element name
 * list from the schema namespace. build then turns each listed name into either a field or, when
 * the name is wrapped in square brackets, a group whose own fields property lists its member
 * fields. Each field's configuration is its field namespace, with the data factory's default
 * properties for that name as defaults. The resulting Schema takes the form namespace as its
 * properties, and its cacheable flag comes from the schema namespace, defaulting to true. Each
 * call to build creates new Field objects from the stored element names.
 */
package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class SimpleConfiguredSchemaBuilder implements SchemaBuilder {

    public static final String PROP_NAMESPACE_GROUP = "group";
    public static final String PROP_NAMESPACE_FIELD = "field";
    public static final String SCHEMA_PROP_NAME_ELEMENTS = "elements";
    public static final String SCHEMA_PROP_NAME_CACHEABLE = "cacheable";
    public static final String GROUP_PROP_NAME_FIELDS = "fields";

    /**
     * Matches a whole element name of the form [name] and captures the text inside; e.g.
     * "[contact]" yields group "contact", while "contact", "[a]b" or "[]" do not match and are
     * treated as field names.
     */
    public static final Pattern GROUP_NAME_PATTERN = Pattern.compile("\\[([^]]+)]");

    /**
     * Creates an instance based on data in the provided configuration.
     * <p/>
     * The configuration is generally that for the form; its schema.elements
     * property lists the element names, where names in square brackets refer
     * to groups. A ConfigurationException is thrown if that property is
     * missing or blank.
     */
    public static final SimpleConfiguredSchemaBuilder createInstance(final Configuration config) {
        Configuration ns = config.getNamespace("schema");
        String elementNamesStr = SimpleProperties.loadString(ns, SCHEMA_PROP_NAME_ELEMENTS);
        // isBlank is true for a null or whitespace-only value, so an absent or empty elements list
        // ends in the exception branch rather than an empty schema.
        if (!StringUtils.isBlank(elementNamesStr)) {
            List<String> elementNames = new ArrayList<String>();
            NativeTypeConversion.stringToList(elementNamesStr, elementNames);
            return new SimpleConfiguredSchemaBuilder(config, elementNames);
        } else {
            throw new ConfigurationException(
                    "Missing or empty " + ns.fullyQualify(SCHEMA_PROP_NAME_ELEMENTS) + " property.");
        }
    }

    private final Configuration config;
    private final Configuration schemaConfig;
    private final Configuration formConfig;

    private final List<String> elementNames = new ArrayList<String>();

    private SimpleConfiguredSchemaBuilder(final Configuration config, final List<String> elementNames) {
        this.config = config;
        // Only read by build, for the cacheable flag; formConfig, renamed the same way, becomes
        // the built Schema's properties and appears in its toString.
        this.schemaConfig = config.getNamespace("schema").withNewName("[schema root]");
        this.formConfig = config.getNamespace("form").withNewName("[schema root]");
        CollectionsUtil.copy(elementNames, this.elementNames);
    }

    /**
     * Builds a schema.
     */
    public final Schema build() throws ConfigurationException {
        List<SchemaElement> elements = new ArrayList<SchemaElement>();
        for (String name : elementNames) {
            Matcher m = GROUP_NAME_PATTERN.matcher(name);
            // matches() requires the brackets to span the entire name, so brackets inside a longer
            // name leave it a field.
            if (m.matches()) {
                elements.add(createGroup(createGroupConfiguration(m.group(1))));
            } else {
                elements.add(createField(createFieldConfiguration(name)));
            }
        }
        // An absent cacheable property yields true.
        return new Schema(formConfig, elements, SimpleProperties.loadBoolean(schemaConfig,
                SimpleConfiguredSchemaBuilder.SCHEMA_PROP_NAME_CACHEABLE, true));
    }

    /**
     * Returns whether a schema built using this builder may have changed since
     * the provided date.
     * </p>
     * Currently always returns false.
     */
    public final boolean hasChangedSince(final Date date) {
        // The element names are fixed when the builder is created, so this builder never reports a
        // change.
        return false;
    }

    private final SchemaField createField(final Configuration fieldConfig) {
        Field field = new Field(fieldConfig);
        Debug.forms.println("Created ", field.getName(), " field (from FormFactory configuration data).");
        return new SchemaField(field);
    }

    private final SchemaFieldGroup createGroup(final Configuration groupConfig) {
        List<SchemaField> fields = new ArrayList<SchemaField>();
        List<String> fieldNames = new ArrayList<String>();
        // Each listed name is resolved through the same top-level field namespace as ungrouped
        // fields, so a group refers to field definitions rather than holding its own copies.
        SimpleProperties.loadList(groupConfig, SimpleConfiguredSchemaBuilder.GROUP_PROP_NAME_FIELDS, fieldNames, 1);
        for (String name : fieldNames) {
            fields.add(createField(createFieldConfiguration(name)));
        }
        SchemaFieldGroup group = new SchemaFieldGroup(groupConfig, fields);
        Debug.forms.println("Created ", group.getProperties().getName(),
                " field group (from FormFactory configuration data).");
        return group;
    }

    private final Configuration getNamedSubSpace(final String elementName, final String elementNamespace) {
        // e.g. element "title" in namespace "field" reads the sub-namespace built by ns from those
        // two parts and renames it "title", which becomes the Field's or group's name.
        return config.getNamespace(SimplePropertyNameMapper.ns(elementNamespace, elementName)).withNewName(elementName);
    }

    private final Configuration createGroupConfiguration(final String groupName) {
        return getNamedSubSpace(groupName, PROP_NAMESPACE_GROUP);
    }

    private final Configuration createFieldConfiguration(final String fieldName) {
        // Properties missing from the field's own namespace fall back to the server data factory's
        // defaults for that field name.
        return getNamedSubSpace(fieldName, PROP_NAMESPACE_FIELD)
                .withDefaults(ServerConfiguration.getInstance().getDataFactory().getDefaultFieldProperties(fieldName));
    }
}
