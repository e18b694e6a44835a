/*
 * Provides, under a caller-chosen key, a one-item list describing the project named in the
 * submitted form values.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.ArrayList;

public class CurrentProjectDataProvider extends AbstractDataProvider {

  /**
   * A null useKey makes the data key fall back to the field name.
   */
  public CurrentProjectDataProvider(Context context, FormDefinition definition, Field field, String useKey) {
    super(context, definition, field, useKey);
  }

  @Override
  public ArrayList<ViewContent> getFieldData(GetProperty formValues) {
    // Stays null when "project" is absent or resolves to an invalid project. The null then goes to
    // putIfNotNull in provideFieldData.
    ArrayList<ViewContent> ret = null;
    String proj = SimpleProperties.loadString(formValues, "project");  
    if(proj != null) {
      // The lookup goes through Engine.atoms, not the context's SDK factory, and no blank-value
      // check is done first.
      Project project = Engine.atoms.getProjectFromIdOrName(proj);
      if(project.isValid()) {
        ret = new ArrayList<ViewContent>();
        // The single element is the RPC form of the project, built with this provider's context.
        ret.add(RpcFactory.createProject(this.context, project));
      }
    }
    return ret;
  }
}
