/*
 * Select field whose options are a list of configured elements supplied by the subclass. The
 * elements and the optional blank option text are fixed when the provider is created. Each request
 * then rebuilds the option list from that stored array.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;

public abstract class ConfiguredElementListSelectFieldType<C extends ConfiguredElement> extends SelectFieldType {
  
  private final class ConfiguredElementListDataProvider extends AbstractDataProvider {
    private final C[] elements;
    private final String blankOptionText;
    /**
     * The array is stored as given, so later changes to it would show up in later option lists.
     */
    private ConfiguredElementListDataProvider(Context context, FormDefinition definition, Field field, C[] elements, String blankOptionText) {
      super(context, definition, field);
      this.elements = elements;
      this.blankOptionText = blankOptionText;      
    }
    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
      // optional blank option
      if (blankOptionText != null) {
        ret.add(SelectFieldType.getStandardViewDataForSelectOption("", blankOptionText));
      }
      // the rest of the options are taken from the type list
      for(C element : this.elements) {
        // Each element's name becomes the option value, its display name the text, and its
        // description the extra option detail.
        ret.add(SelectFieldType.getStandardViewDataForSelectOption(element.getName(), element.getDisplayName(), element.getDescription()));
      }
      return ret;
    }    
  }

  public ConfiguredElementListSelectFieldType(Configuration config) {
    super(config);
  }
  
  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {
    // getElements is called once, here, when the provider is built, not on each data request.
    return new ConfiguredElementListDataProvider(context, definition, field, getElements(context, definition, field), SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", null));
  }

  protected abstract C[] getElements(Context context, FormDefinition definition, Field field);
  
  
}
