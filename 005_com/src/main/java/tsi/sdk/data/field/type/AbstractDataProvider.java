/*
 * Base for field data providers. It holds the context, the form definition, the field and the key
 * under which data is published, and provideFieldData stores whatever the subclass's getFieldData
 * returns under that key. Static helpers resolve an id, the form's project and a user list from
 * submitted values.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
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

  protected final Context context;

  protected final FormDefinition definition;

  protected final Field field;

  protected final String dataName;
  
  /**
   * Reads the key as a long, defaulting to -1 when it is absent. The created id is returned only
   * when it reports itself valid; otherwise the result is null.
   */
  protected static final TractionId getTractionIdFromFqid(Context context, GetProperty formValues, String key) {
    TractionId id = context.getSdkFactory().createTractionId(context, SimpleProperties.loadLong(formValues, key, -1L));
    if (id.isValid()) {
      return id;
    }
    return null;
  }
  
  protected static final Project getProject(Context context, GetProperty formValues) {
    return HasBasicProperties.invalidToNull(
        context.getSdkFactory().createProjectFromIdOrName(context, SimpleProperties.loadString(formValues, "project")));
  }

  /**
   * Returns an empty array instead of null when no users are created, so callers can iterate over
   * the result without checking for null.
   */
  protected static final User[] getUsersFromIds(Context context, String userIdsStr) {
    User[] users = context.getSdkFactory().createUsersFromIds(userIdsStr);
    if (users == null) {
      return new User[0];
    }
    return users;
  }
  

  
  protected AbstractDataProvider(Context context, FormDefinition definition, Field field) {
    this(context, definition, field, field.getName());
  }

  protected AbstractDataProvider(Context context, FormDefinition definition, Field field, String dataName) {
    this.context = context;
    this.definition = definition;
    this.field = field;
    // A null dataName falls back to the field's name, so by default both constructors publish
    // under the field name.
    this.dataName = Objects.toString(dataName, field.getName());
  }

  @Override
  public final void provideFieldData(GetProperty formValues, Map<String, ArrayList<ViewContent>> data) {
    CollectionsUtil.putIfNotNull(dataName, getFieldData(formValues), data);
  }


  protected abstract ArrayList<ViewContent> getFieldData(GetProperty formValues);

}
