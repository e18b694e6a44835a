/*
 * Turns a form value that lists projects, separated by commas, spaces or semicolons, into client
 * project view data, with one entry for each token that resolves to a valid project.
 */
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

public class ProjectsDataProvider extends AbstractDataProvider {

    public ProjectsDataProvider(Context context, FormDefinition definition, Field field) {
        super(context, definition, field);
    }

    @Override
    public ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
        final ArrayList<ViewContent> ret = new ArrayList<>();
        List<String> projectStrings = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(formValues.getProperty(field.getName()));
        for (final String projectString : projectStrings) {
            // Each token may be either a project id or a project name.
            Project_ project = Engine.atoms.getProjectFromIdOrName(projectString);
            // Tokens that resolve to no valid project are skipped without any warning.
            if (project.isValid())
                ret.add(RpcFactory.createProject(context, project));
        }

        // An empty result is returned as null rather than an empty list; for example, a value of
        // "x;y" where neither token resolves gives null.
        if (ret.isEmpty())
            return null;
        else
            return ret;
    }
}
