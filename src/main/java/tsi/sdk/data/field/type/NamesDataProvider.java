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
 * Supplies a single LinkByNamesValue built from the form values kept under the field's name.
 */
public final class NamesDataProvider extends AbstractDataProvider {
    /**
     * The form value for this field type keeps its "linkValue" data in the active/modified/required/default/encoded/count/title/conflicts properties.
     * The fallow state is indicated by the absence of the active property.
     *
     * @param formProperties     All of the form properties.
     * @param linkValueNameSpace The namespace for the link value data from the form properties.
     * @return A GWT LinkByNamesValue.
     */
    private final static LinkByNamesValue getLinkByNamesValue(final Context context,
                                                              final GetProperty formProperties,
                                                              final GetProperty linkValueNameSpace) {
        // Missing properties default to false, null or 0. The required and default flags combine
        // into one Setting.
        return new LinkByNamesValue(SimpleProperties.loadBoolean(linkValueNameSpace, "active", false),
                                    SimpleProperties.loadBoolean(linkValueNameSpace, "modified", false),
                                    LinkByNamesValue.Setting.get(SimpleProperties.loadBoolean(linkValueNameSpace, "required", false),
                                                                 SimpleProperties.loadBoolean(linkValueNameSpace, "default", false)),
                                    SimpleProperties.loadString(linkValueNameSpace, "encoded", null),
                                    SimpleProperties.loadInt(linkValueNameSpace, "count", 0),
                                    SimpleProperties.loadString(linkValueNameSpace, "title", null),
                                    SimpleProperties.loadBoolean(linkValueNameSpace, "conflicts", false),
                                    getLinkByNamesValueForwardLink(context, formProperties));
    }

    /**
     * The LinkByNamesValue's "forward link" allows us to prepare the forward name
     *
     * @param formProperties All of the form properties.
     * @return The forward link to use as a suggestion for leading names.
     */
    private static final LinkByNamesValue.ForwardLink getLinkByNamesValueForwardLink(final Context context,
                                                                                     final GetProperty formProperties) {
        // With no forward-link page name there is no ForwardLink, and null is passed on.
        final PageName pageName = EntryFormUtil.getForwardLinkPageName(context,
                                                                       formProperties);
        if (pageName == null) {
            return null;
        }

        final Project gwtNameProject;
        // A global page name has no project, so the GWT project stays null.
        if (pageName.isGlobal()) {
            gwtNameProject = null;
        } else {
            gwtNameProject = RpcFactory.createProject(context,
                                                      pageName.getProject());
        }

        return new LinkByNamesValue.ForwardLink(pageName.getCurrentName(),
                                                gwtNameProject);
    }

    public NamesDataProvider(final Context context,
                             final FormDefinition form,
                             final Field field) {
        super(context, form, field);
    }

    @Override
    public final ArrayList<ViewContent> getFieldData(final GetProperty formProperties) {
        // The link value data is read from the namespace named after the field.
        final GetProperty linkValueNameSpace = formProperties.getNamespace(field.getName());
        // With no active property, getFieldData returns null rather than an empty list.
        if (!linkValueNameSpace.hasProperty("active")) {
            return null;
        }
        // The link value comes from the passed formProperties, but the forward link comes from a
        // read-only view of the definition's own form properties.
        return Lists.newArrayList(getLinkByNamesValue(context,
                                                      definition.getFormProperties().toReadOnly(),
                                                      linkValueNameSpace));
    }
}
