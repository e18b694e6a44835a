/*
 * Select field type listing countries taken from the core localized resource named countries; a
 * private provider rebuilds the options on each request.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.List;

public final class CountrySelectFieldType extends SelectFieldType
  {
  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition def, Field field)
    {
    return new CountriesListDataProvider(context, def, field);
    }

  private static final class CountriesListDataProvider extends AbstractDataProvider
    {
    public CountriesListDataProvider(Context context, FormDefinition form, Field field)
      {
      super(context, form, field);
      }

    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty context)
      {
      List<String> countries = new ArrayList<>();
      // The localized text is split into a list by string2list, so the order and content of the
      // options follow that resource.
      NativeTypeConversion.string2list(i18n.core("countries"), countries);
      ArrayList<ViewContent> ret = new ArrayList<>();
      for (String country : countries)
        {
        // Each country name is both the stored value and the shown label, with no description.
        ret.add(getStandardViewDataForSelectOption(country, country, null));
        }
      return ret;
      }
    }
  }
