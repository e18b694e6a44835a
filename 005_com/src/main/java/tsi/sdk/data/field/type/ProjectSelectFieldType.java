package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;

/**
 * ProjectSelectFieldType is the base implementation behind {@link MoveProjectSelectFieldType}.
 * <p>
 * By default it attaches a {@link DefaultProjectsDataProvider} built from the field's nested options and configuration.
 * Subclasses may supply their own provider.
 */
public class ProjectSelectFieldType extends FieldType
    {
    /**
     * The field configuration property naming the permission the user needs on the listed projects.
     */
    protected static final String PROP_NAME_PERMISSION = "permission";

    /**
     * Passing in a field, retrieve all of the nested "option" properties as a collection.
     *
     * @param field The field to extract the options from.
     * @return A list of a Select List Option objects created from the nested option values.
     */
    protected static final Collection<Select.Option> getOptionChildrenAsSelectOptions(Field field)
        {
        List<Select.Option> options = new ArrayList<>();
        //gather up all the nested option objects to add to the dataprovider
        final Iterable<? extends GetProperty> optionChildren = field.getChildren("option");
        for (GetProperty option : optionChildren)
            {
            // Missing value or text becomes "", so every nested option yields an entry rather than
            // failing.
            final String value = StringUtils.defaultString(option.getProperty("value"));
            final String text = StringUtils.defaultString(option.getProperty("text"));
            options.add(new Select.Option(value, text));
            }
        return options;
        }

    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field)
        {
        // Subclasses may return null to attach no provider; the field is still accepted.
        final DataProvider projectDataProvider = getProjectDataProvider(context, definition, field);
        if (projectDataProvider != null)
            definition.addDataProvider(field, projectDataProvider);

        return true;
        }

    protected DataProvider getProjectDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
            // Options, permission and blank text are read once here, when the field is added, not
            // on each data request.
            return new DefaultProjectsDataProvider(context,
                                                   definition,
                                                   field,
                                                   this,
                                                   getOptionChildrenAsSelectOptions(field),
                                                   AbstractEntrySource.getParameters(context, definition),
                                                   getRequiredPermission(context, field, definition),
                                                   getBlankOptionText(context, field, definition));

        }

    /**
     * Assigns a permission to the field, limiting it to projects that the user has at least that permission to.
     * <p>
     * Fields with no set permission will default internally to {@link com.bralatix.sdk.admin.Permission#AUTHOR}.
     *
     * @param context    The context is largely ignored.
     * @param field      The field whose configuration holds the permission.
     * @param definition Usually ignored.
     * @return A Permission type.
     */
    protected Permission getRequiredPermission(final Context context, final Field field, final FormDefinition definition)
        {
        // Without a permission property, projects need at least AUTHOR.
        return SimpleProperties.loadPermission(field.getConfiguration(), PROP_NAME_PERMISSION, Permission.AUTHOR);
        }

    protected String getBlankOptionText(final Context context, final Field field, final FormDefinition definition)
        {
        // Defaults to an empty label for the blank option.
        return SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", "");
        }
    }
