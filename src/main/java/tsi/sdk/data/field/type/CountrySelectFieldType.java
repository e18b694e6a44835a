/*
 * Select field listing countries from the localized core string "countries". That string is
 * converted to a list, and each country becomes an option whose value and text are the same
 * string.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.List;

public final class CountrySelectFieldType extends SelectFieldType {
  
  private final static class CountriesListDataProvider extends AbstractDataProvider {
    public CountriesListDataProvider(Context context, FormDefinition definition, Field field) {
      super(context, definition, field);
    }
    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      List<String> countries = new ArrayList<String>();
      NativeTypeConversion.string2list(i18n.core("countries"), countries);
      ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
      for(String country : countries) {
        // Country text is used for both value and label, and null is passed for the description.
        ret.add(SelectFieldType.getStandardViewDataForSelectOption(country, country, null));
      }
      return ret;
    }
  }

  public CountrySelectFieldType(Configuration config) {
    super(config);
  }
  
  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {
    return new CountriesListDataProvider(context, definition, field);
  }

}
