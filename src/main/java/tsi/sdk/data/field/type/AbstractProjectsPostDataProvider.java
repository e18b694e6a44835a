/*
 * Adapts a subclass's project lookup to the data provider contract. getFieldData is final and
 * copies whatever getProjects returns for the form values into a new list of view content, in the
 * collection's iteration order.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractProjectsPostDataProvider extends AbstractDataProvider {
  public AbstractProjectsPostDataProvider(Context context, FormDefinition definition, Field field) {
    super(context, definition, field);
  }

  @Override
  public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
    return new ArrayList<>(getProjects(formValues));
  }

  protected abstract Collection<Project> getProjects(GetProperty formValues);


}
