/*
 * Field type for checklists whose items are fixed in the field's configuration. When the field is
 * added, each "option" child with a "value" becomes one item, and the items are served by a static
 * provider.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;

public class CheckListFieldType extends FieldType {
  
  public CheckListFieldType(Configuration config) {
    super(config);
  }
  
  /**
   * Subclasses may override getCheckListDataProvider and return null. The field is then rejected
   * with a warning instead of being added without data.
   */
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    DataProvider dataProvider = getCheckListDataProvider(context, definition, field);
    if (dataProvider != null) {
      definition.addDataProvider(field, dataProvider);
      return true;
    } else {
      Debug.logWarning(this + " failed to retrieve a checklist data provider for " + field);
    }
    return false;
  }
  
  /**
   * Child options without a "value" are skipped, not rejected. For example, children with values
   * "a", (none), "b" give two items. Each item carries only its output text, and the list is built
   * once, when the field is added.
   */
  protected DataProvider getCheckListDataProvider(Context context, FormDefinition definition, Field field) {

    List<ViewContent> fieldData = new ArrayList<ViewContent>();
    for (GetProperty option : field.getChildren("option")) {
      String value = option.getProperty("value");
      if (value != null) {
        ViewData data = new ViewData();
        data.setOutput(value);
        fieldData.add(data);
      }
    }
    return new StaticDataProvider(context, definition, field, fieldData);
  }
    
}
