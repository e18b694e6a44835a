package tsi.sdk.data.tag;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import java.util.HashMap;

/**
 * Tag that loads form data and stores its field values in a variable.
 * 
 * <p style='border : 1px solid #aaaaaa; background-color : #F8F8F8;'>
 * <dia:attribute name='set' type='variable' required='true'>
 * The variable in which to place the field data, stored as a map of keys to values.
 * </dia:attribute>
 * 
 * <dia:attribute name='<i>Name</i>'>
 * These attributes are passed as properties to
 * FormsServiceUtil#getFormData().
 * </dia:attribute>
 * 
 * <p>
 * This tag will return true when the values are loaded. If an error occurs,
 * the tag will return false, and the variable errorMessage is set.
 **/

@Deprecated
public final class DataFormTag extends BooleanScopeTag {
  
  public static final String PARAM_SET="set"; 


 @Override
 public final boolean isTrue(Scope scope) {
   String set=null;
   HashMap<String, String> properties=new HashMap<String, String>();
   Attribute[] attributes=getAttributes();
   for(Attribute a: attributes) {
     final String name=a.getName();
     // Only the first "set" attribute names the target variable; a repeated "set" falls through
     // and is passed on as a form property like any other attribute.
     if (PARAM_SET.equals(name) && (set == null)) {
       set=a.eval(scope);
     } else {
       properties.put(name, a.eval(scope));
     }
   }

   try {
     FormData form=FormsServiceUtil.getFormData(scope.getContext(), properties, new HashMap<>(), new HashMap<>());
     // If no "set" attribute was given, set is still null here and the values are stored under a
     // null variable name.
     scope.setVariable(set, form.values);
   } catch (FormOperationException e) {
      logWarning(scope, e, "Failed to get form data (properties = " + properties + ")");
      // Callers read errorMessage only after a false result; the success path never clears an
      // earlier message.
      scope.setVariable("errorMessage", e.getMessage());
      return false;
    } 

 
   return true;
 }

}
