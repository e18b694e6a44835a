/*
 * Lets a form field show HTML built from an SDL template given by the field's html_sdl
 * configuration property. When the field is added to a form definition, onFieldAdded registers a
 * WidgetDataProvider that keeps the template. Each later getFieldData call evaluates the template
 * again and returns the result as one view item under the key text. A field whose template is
 * missing or blank gets no provider, and a warning is logged.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public final class WidgetFieldType extends FieldType
{
  /*======================================================
    Constructors/Initializers
   ======================================================*/

  public WidgetFieldType (Configuration config)
  {
    super (config);
  }

  /*======================================================
    Overrides of FieldType
   ======================================================*/

  public final boolean onFieldAdded (Context context, FormDefinition definition, Field field)
  {
    String htmlSdlTemplate = SimpleProperties.loadString (field.getConfiguration(), "html_sdl", null);
    // isBlank treats null, empty and whitespace-only values alike, so a setting like "html_sdl=
    // " counts as missing, just as an absent property does.
    if (!StringUtils.isBlank (htmlSdlTemplate))
    {
      definition.addDataProvider (field, new WidgetDataProvider (context,definition,field,htmlSdlTemplate));
      // Returning true reports that a provider was registered for this field; the false path below
      // registers nothing.
      return true;
    }
    Debug.logWarning (this + " failed to identify a DataProvider for the field " + field
                        + ": the configuration does not specify an html_sdl= property.");
    return false;
  }

  /*======================================================
    WidgetDataProvider
   ======================================================*/

  private static final class WidgetDataProvider extends AbstractDataProvider
  {
    /**
     * The raw template text is kept and evaluated on each request, not once at construction.
     */
    private final String htmlSdlTemplate;

    private WidgetDataProvider (Context context, FormDefinition definition, Field field, String htmlSdlTemplate)
    {
      super (context, definition, field);
      this.htmlSdlTemplate = htmlSdlTemplate;
    }

    public final ArrayList<ViewContent> getFieldData (GetProperty formValues)
    {
      ArrayList<ViewContent> ret = new ArrayList<>();
      // A new evaluator is built on every call from the provider's context, so the output reflects
      // that context at the time of the request.
      SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator (context, this.htmlSdlTemplate);
      if (sdlEval.isValid())
      {
        ViewData data = new ViewData();
        // On success the returned list always holds exactly one ViewData, and its text property
        // carries the evaluated HTML.
        data.putProperty ("text", sdlEval.eval());
        ret.add (data);
      }
      else
      {
        // A template that cannot be resolved makes the call throw rather than return an empty
        // list.
        throw new ConfigurationException ("Unable to render the HTML for the " + field.getName()
                                            + " widget because the SDL template '" + htmlSdlTemplate
                                            + "' could not be resolved.");
      }
      return ret;
    }
  }
}
