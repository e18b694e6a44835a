/*
 * Defines the shared base for the field data providers in this package: each instance holds the
 * context, form definition and field it was built for, plus the key under which its output is
 * stored. The single entry point, provideFieldData, is final, so every subclass only supplies
 * getFieldData, and its result goes into the caller's data map under that key. Two static helpers
 * turn submitted form values into a TractionId or a Project and give null when the value does not
 * resolve to a valid object.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractDataProvider implements FieldType.DataProvider {

  /**
   * Reads the named form value as a long and wraps it in a TractionId, returning null instead of
   * an id that reports itself not valid.
   */
  protected final static TractionId getTractionIdFromFqid(Context context, GetProperty formValues, String propName) {
    TractionId id = context.getSdkFactory().createTractionId(SimpleProperties.loadLong(formValues, propName));
    if (id.isValid()) {
      return id;
    } else {
      return null;
    }
  }

  /**
   * Looks up the "project" form value as an id or a name and lets invalidToNull replace an invalid
   * project with null.
   */
  protected final static Project getProject(Context context, GetProperty formValues) {
    return HasBasicProperties.invalidToNull(context.getSdkFactory().createProjectFromIdOrName(SimpleProperties.loadString(formValues, "project")));
  }

  protected final Context context;
  protected final FormDefinition definition;
  protected final Field field;
  /**
   * Key under which this provider's list is stored in the data map; it is never null.
   */
  protected final String dataName;
  
  protected AbstractDataProvider(Context context, FormDefinition definition, Field field) {
    this(context, definition, field, field.getName());
  }

  protected AbstractDataProvider(Context context, FormDefinition definition, Field field, String dataName) {
    this.context = context;
    this.definition = definition;
    this.field = field;
    // A null dataName falls back to the field name, so passing null here stores data under the
    // field name, the same as the three-argument constructor.
    this.dataName = Objects.toString(dataName, field.getName());
  }

  @Override
  public final void provideFieldData(GetProperty formValues, Map<String, ArrayList<ViewContent>> data) {
    // The list built by the subclass goes through CollectionsUtil.putIfNotNull, so subclasses
    // signal "nothing to show" by returning null.
    CollectionsUtil.putIfNotNull(this.dataName, getFieldData(formValues), data);
  }
  
  protected abstract ArrayList<ViewContent> getFieldData(GetProperty formValues);
  
}
