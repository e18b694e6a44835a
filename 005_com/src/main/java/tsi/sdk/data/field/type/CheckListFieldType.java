/*
 * Builds a checklist's fixed option data from the field's option children when the field is added.
 * If no provider is produced, the field is rejected with a warning.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;

public class CheckListFieldType extends FieldType {
  
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    FieldType.DataProvider dataProvider = getCheckListDataProvider(context, definition, field);
    if (dataProvider != null) {
      definition.addDataProvider(field, dataProvider);
      return true;
    } else {
      Debug.logWarning(this + " failed to retrieve a checklist data provider for " + field);
      return false;
    }
  }
  
  
  /**
   * Each option child with a value attribute becomes a view item whose output is that value, and
   * options without one are skipped. The result is wrapped in a static provider even when it is
   * empty, so this default never returns null.
   */
  protected DataProvider getCheckListDataProvider(Context context, FormDefinition definition, Field field) {
    List<ViewContent> fieldData = new ArrayList<>();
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
