/*
 * Evaluates every attribute against the scope and passes all of them, except the first "set", to
 * FormsServiceUtil.getFormData. An error on the returned form maps to false; otherwise the form
 * values are stored and the tag is true.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.HashMap;

/*
 * Loads form data using the tag's attributes as properties and stores the
 * values in the variable named by the "set" attribute. False if the form has an error.
 */
@Deprecated
public final class DataFormTag extends BooleanScopeTag
  {

  public DataFormTag(Configuration config) {
    super(config);
  }
  public static final String PARAM_SET = "set";
  
  
  /**
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public final boolean isTrue(Scope scope)
    {
    String set = null;
    HashMap<String, String> properties = new HashMap<String, String>();
    Attribute[] attributes = getAttributes();
    for (Attribute a : attributes)
      {
      String name = a.getName();
      // Only the first "set" attribute names the target variable; any later "set" is passed on as
      // an ordinary property.
      if (PARAM_SET.equals(name) && set == null)
        {
        set = a.eval(scope);
        }
      else
        {
        properties.put(name, a.eval(scope));
        }
      }
    try
      {
      // The two extra maps are passed in empty.
      FormData form = FormsServiceUtil.getFormData(
          scope.getContext(),
          properties, 
          new HashMap<>(),
          new HashMap<>());
      
      // On a form error nothing is stored, so the target variable keeps whatever it held before.
      if (form.error != null)
        return false;
      
      scope.setVariable (set, form.values);
      return true;
      }
    catch (FormOperationException e)
      {
      // The checked form exception is rethrown unchecked, because isTrue declares no checked
      // exceptions.
      throw new TractionRuntimeException (e);
      }
    }

  }
