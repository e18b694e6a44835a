package tsi.sdk.data.tag;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import java.util.HashMap;

/**
 * A tag that puts the form values into a variable.
 */
@Deprecated
public final class DataFormTag extends BooleanScopeTag
{
  public static final String PARAM_SET = "set";

  /**
   * The only parameter we recognize is 'set', which is the name of the
   * variable into which we put the form values.
   * Everything else we treat as a property.
   */
  public DataFormTag (Configuration config)
  {
    super (config);
  }

  /**
   * Evaluates every attribute against the scope. Only the first 'set' fills the target variable
   * name; any later 'set' is passed on as an ordinary form property.
   */
  public final boolean isTrue (Scope scope)
  {
    String set = null;
    HashMap<String,String> properties = new HashMap<> ();
    for (Attribute attribute : getAttributes())
    {
      String name = attribute.getName();
      if (PARAM_SET.equals (name) && set == null)
        set = attribute.eval (scope);
      else
        properties.put (name, attribute.eval (scope));
    }

    try
    {
      FormData form = FormsServiceUtil.getFormData (
        scope.getContext(), properties, new HashMap<>(), new HashMap<>());
      // If no 'set' attribute was given, set is still null here and is passed to setVariable as
      // is.
      scope.setVariable (set, form.values);
      return true;
    }
    catch (FormOperationException e)
    {
      logWarning (scope, e, "Failed to get form data (properties = " + properties + ")");
      // On failure the message is exposed to SDL as errorMessage and the tag body is treated as
      // false.
      scope.setVariable ("errorMessage", e.getMessage());
      return false;
    }
  }
}
