package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringSplitUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the projects listed, by id or name, in the field's value.
 */
public class ProjectsDataProvider extends AbstractDataProvider
    {

    /**
     * Constructor.
     *
     * @param context    The API context.
     * @param definition The parent {@link FormDefinition} this field resides in.
     * @param field      The field this provider will fetch values for.
     */
    public ProjectsDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        super(context, definition, field);
        }

    /**
     * Read the projects listed in the field's value.
     *
     * @param formValues The overall values retrieved for the form.
     * @return A list of Project objects, for GWT, or null if no valid project is listed.
     */
    @Override
    public ArrayList<ViewContent> getFieldData(final GetProperty formValues)
        {
        final ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
        // Values may be separated by commas, spaces or semicolons, e.g. "12, Sales;Ops" gives
        // three lookups.
        final List<String> projectStrings = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(formValues.getProperty(this.field.getName()));
        for (String projectString : projectStrings)
        {
            Project_ project = Engine.atoms.getProjectFromIdOrName(projectString);
            // Unknown ids or names are skipped, not reported.
            if (project.isValid())
                {
                ret.add(RpcFactory.createProject(project));
                }
        }
        // Null instead of an empty list when nothing resolved, matching the other providers' "no
        // data" result.
        if (ret.isEmpty()) return null;
        return ret;
        }
    }
