/*
 * Turns the link-by-names values posted under the field's own namespace into a single
 * LinkByNamesValue for the client. The flags, encoded names, count, title and conflicts come from
 * that namespace, and each falls back to false, null or zero when missing. The forward link is
 * worked out separately from the form definition's properties through EntryFormUtil. The provider
 * returns a one-element list, or null when the namespace carries no active flag.
 */
package tsi.sdk.data.field.type;

import com.google.common.collect.Lists;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.LinkByNamesValue;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;

import tsi.sdk.data.entry.EntryFormUtil;

/**
 * Used to populate the link-by-names field in the entry form and editform.
 */
public final class NamesDataProvider extends AbstractDataProvider
    {

    private static final LinkByNamesValue getLinkByNamesValue(final Context context, final GetProperty formProperties, final GetProperty namesFormValues)
        {
        // LinkByNamesValue.Setting.get combines the required and default flags into one Setting,
        // and a missing flag counts as false.
        return new LinkByNamesValue(SimpleProperties.loadBoolean(namesFormValues, "active", false),
                                    SimpleProperties.loadBoolean(namesFormValues, "modified", false),
                                    LinkByNamesValue.Setting.get(SimpleProperties.loadBoolean(namesFormValues,
                                                                                              "required",
                                                                                              false),
                                                                 SimpleProperties.loadBoolean(namesFormValues,
                                                                                              "default",
                                                                                              false)),
                                    SimpleProperties.loadString(namesFormValues, "encoded", null),
                                    SimpleProperties.loadInt(namesFormValues, "count", 0),
                                    SimpleProperties.loadString(namesFormValues, "title", null),
                                    SimpleProperties.loadBoolean(namesFormValues, "conflicts", false),
                                    getLinkByNamesValueForwardLink(context, formProperties));
        }

    /**
     * Returns null when EntryFormUtil finds no forward-link page name, so the value is then built
     * with no forward link.
     */
    private static final LinkByNamesValue.ForwardLink getLinkByNamesValueForwardLink(final Context context, final GetProperty properties)
        {
        final PageName forwardLink = EntryFormUtil.getForwardLinkPageName(context, properties);
        if (forwardLink == null) return null;

        //A global page name has no project.
        final Project gwtNameProject;
        // isGlobal is checked first, so getProject is only called on page names that are not
        // global.
        if (forwardLink.isGlobal())
            {
            gwtNameProject = null;
            }
        else
            {
            gwtNameProject = RpcFactory.createProject(forwardLink.getProject());
            }

        return new LinkByNamesValue.ForwardLink(forwardLink.getCurrentName(),
                                                gwtNameProject);
        }

    /**
     * Creates a DataProvider capable of reading and returning data to the {@link LinkByNamesValue} object.
     *
     * @param field      The linkbynames field.
     */
    public NamesDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        super(context, definition, field);
        }

    @Override
    public final ArrayList<ViewContent> getFieldData(final GetProperty formValues)
        {
        // Each names field reads from a namespace keyed by its own name, so two such fields on one
        // form keep separate values.
        final GetProperty namesFormValues = formValues.getNamespace(field.getName());
        if (!namesFormValues.hasProperty("active"))
            {
            //Without an "active" value there is no names data to provide.
            return null;
            }

        // The form properties are passed read-only because they are only used here to find the
        // forward link.
        return Lists.<ViewContent>newArrayList(getLinkByNamesValue(context,
                                                                  definition.getFormProperties().toReadOnly(),
                                                                  namesFormValues));
        }
    }
