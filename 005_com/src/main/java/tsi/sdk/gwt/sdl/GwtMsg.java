package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Generates a call to the GWT i18n bundle for the given message key, to be placed inside a string literal:
 * <pre>
 * "+i18n.{bundle}.{key}()+"
 * </pre>
 * 
 * Message arguments are not supported.
 */
public class GwtMsg extends Tag {

  public static final String ATTR_BUNDLE = "bundle";
  public static final String ATTR_KEY = "key";
  public static final String ATTR_ARG = "arg";

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // now we need to generate a call to the i18n class that was automatically
    // generated for GWT
    String key = getAttributeValue(ATTR_KEY, scope);
    // A missing key writes a Java comment in place of the call, so generation carries on.
    if (key == null) {
      logMissingObjectWarning(scope, new MissingObjectException("key attribute"));
      out.print("/* I18N ERROR: " + getName() + " requires key= attribute */");
    } else {
      // Keys are cleaned into method names, so distinct keys such as "a-b" and "a.b" map to the
      // same call.
      String gwtFunction = GwtJavaUtil.getValidGwtJavaIdentifier(key);
      String bundle = getAttributeValue(ATTR_BUNDLE, scope, "core");
      Attribute[] params = getAttributesByName(ATTR_ARG);
      if (ArrayUtils.isNotEmpty(params)) {
        // arguments are not supported yet
        out.print("/* I18N ERROR: " + getName() + " does not currently support args */");
      } else {
        // Closes the current string literal, concatenates the bundle call and reopens the literal,
        // which is why the escaping keeps quotes next to '+'.
        out.print("\"+i18n." + bundle + "." + gwtFunction + "()+\"");
      }
    }
  }

}
