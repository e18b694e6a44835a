/*
 * Abstract select field type whose options come from an array of configured elements supplied by a
 * subclass. getDataProvider fetches the elements once and reads the optional blank_option_text
 * setting, then hands both to an inner provider that turns them into select options in array
 * order.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;

public abstract class ConfiguredElementListSelectFieldType<C extends ConfiguredElement> extends SelectFieldType
  {
  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition def, Field field)
    {
    return new ConfiguredElementListDataProvider(
        context, def, field,
        getElements(context, def, field),
        SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", null)
        );
    }

  protected abstract C[] getElements(Context context, FormDefinition def, Field field);

  private final class ConfiguredElementListDataProvider extends AbstractDataProvider
    {
    private final C[] elements;

    private final String blankOptionText;

    private ConfiguredElementListDataProvider(Context context, FormDefinition form, Field field, C[] elements, String blankOptionText)
      {
      super(context, form, field);
      this.elements = elements;
      this.blankOptionText = blankOptionText;
      }

    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty context)
      {
      ArrayList<ViewContent> ret = new ArrayList<>();
      // When blank_option_text is configured, an option with an empty value and that text is
      // listed first; without the setting no blank choice is offered.
      if (blankOptionText != null)
        {
        ret.add(getStandardViewDataForSelectOption("", blankOptionText));
        }
      for (C element : elements)
        {
        // Each element's name becomes the stored option value, and its display name and
        // description become the option's label and description.
        ret.add(getStandardViewDataForSelectOption(element.getName(), element.getDisplayName(), element.getDescription()));
        }
      return ret;
      }
    }
  }
