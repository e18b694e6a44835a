package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

public class GwtString extends TransformingTag {
  
  /**
   * The format is not thread-safe, and this single shared instance is used on every call.
   */
  private static final MessageFormat SET_VARIABLE_TO_STRING_LITERAL_ASSIGNMENT_TEMPLATE = 
      new MessageFormat("{0} = \"{1}\"");

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) throws IOException {
    // The literal is escaped and the assignment is stored as a String variable rather than written
    // to out.
    String name = getAttributeValue("name", scope);
    
    // build the assignment of the literal to the variable
    String value = SET_VARIABLE_TO_STRING_LITERAL_ASSIGNMENT_TEMPLATE.format(new Object[] {
      // variable name
      name, 
      GwtJavaUtil.getGwtJavaJavascriptLiteral(input)
    });
    
    // store the assignment as a String variable
    GwtWidget.storeVariable(scope, value, "String");
  }
}
