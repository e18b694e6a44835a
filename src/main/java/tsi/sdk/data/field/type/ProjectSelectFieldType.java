/*
 * For each field of this type added to a form, registers a DefaultProjectsDataProvider built from
 * the field's configuration. onFieldAdded asks getProjectDataProvider for the provider, and that
 * method gathers four inputs: the field's option children as value/text pairs, the form's
 * entry-source parameters, the required permission and the blank option text. Subclasses can
 * override the protected hooks to change any one input. They can also return null from
 * getProjectDataProvider to register no provider at all.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;

public class ProjectSelectFieldType extends FieldType {

    protected static final String PROP_NAME_PERMISSION = "permission";

    /**
     * Options keep the order in which the field's option children are iterated, and repeated
     * values are not removed.
     */
    protected static final Collection<SimplestSelectOption> getOptionChildrenAsSelectOptions(Field field) {
        final List<SimplestSelectOption> options = new ArrayList<>();

        final Iterable<? extends GetProperty> optionChildren = field.getChildren("option");
        for (GetProperty option : optionChildren) {
            // A missing value or text becomes an empty string through defaultString, so an option
            // child with no text still yields an option instead of null parts.
            final String value = StringUtils.defaultString(option.getProperty("value"));
            final String text = StringUtils.defaultString(option.getProperty("text"));

            options.add(new SimplestSelectOption(value, text));
        }

        return options;
    }

    public ProjectSelectFieldType(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        final DataProvider projectDataProvider = getProjectDataProvider(context, definition, field);
        if (projectDataProvider != null) {
            definition.addDataProvider(field, projectDataProvider);
        }
        // Reports success even when no provider was registered, so a null provider never fails the
        // field.
        return true;
    }

    protected DataProvider getProjectDataProvider(final Context context, final FormDefinition definition,
            final Field field) {
        return new DefaultProjectsDataProvider(context, definition, field, this,
                getOptionChildrenAsSelectOptions(field), AbstractEntrySource.getParameters(context, definition),
                getRequiredPermission(context, field, definition), getBlankOptionText(context, field, definition));
    }

    protected Permission getRequiredPermission(final Context context, final Field field,
            final FormDefinition definition) {
        // Falls back to Permission.AUTHOR when the field's configuration has no permission
        // property.
        return SimpleProperties.loadPermission(field.getConfiguration(), PROP_NAME_PERMISSION, Permission.AUTHOR);
    }

    protected String getBlankOptionText(final Context context, final Field field,
            final FormDefinition definition) {
        // Defaults to an empty string, not null, when blank_option_text is absent.
        return SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", "");
    }

}
