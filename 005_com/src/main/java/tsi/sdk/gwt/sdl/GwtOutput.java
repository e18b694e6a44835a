package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * The root tag for GWT generation. It sets the output path variable for its child tags.
 * 
 * <pre>
 * &lt;output path=&ldquo;&rdquo;&gt;
 *  &lt;!-- all the sub-nodes --&gt;
 * &lt;/output&gt;        
 * </pre>
 */
public class GwtOutput extends Tag {

  /**
   * the path attribute name, which is all the filesystem information to get to the parent folder for this source file
   */
  public static final String ATTR_PATH = "path";

  /**
   * the variable holding the output path (prefixed with src/ by {@link #getFile} if missing)
   */
  public static final String VAR_PATH = "gwt.output.path";
  
  /**
   * Get the path to GWT source code for the given Java file name, using information from the SDL
   * as necessary.
   */
  public static final File getFile(Scope scope, String javaFileName) {
    // The path variable must be set by an enclosing output tag; otherwise it throws
    // NullPointerException.
    Objects.requireNonNull(javaFileName, "Java file name");
    
    // get the path from the output tag
    String path = scope.getVariable(VAR_PATH, String.class);
    
    // add on the src/ part if we're missing it
    if (!path.startsWith("src/")) {
      // For example, "com/x" becomes "src/com/x", and the result file is src/com/x/Foo.java.
      path = "src/" + path;
    }
    
    // our path should be relative, it shouldn't matter what the base
    // is for this
    return new File(path, javaFileName + ".java");
  }
  
  /**
   * Get the package name for the specified scope using the path variable
   */
  public static final String getPackage(Scope scope) {
    // replace all slashes with dots, remove a leading dot and
    // strip a trailing one
    String path = (String) scope.getVariable(VAR_PATH);
    // For example, "/com/x/" becomes "com.x". Only one leading and one trailing dot are removed,
    // and a "src/" prefix is kept.
    String pkg = path.replace('/', '.');
    if (pkg.startsWith(".")) {
      pkg = pkg.substring(1);
    }
    if (pkg.endsWith(".")) {
      pkg = pkg.substring(0, pkg.length() - 1);
    }
    return pkg;
  }
  
  /**
   * Include a child SDL template from the source `current` template into the `out`.
   * @return true if the template was found and included.
   */
  public static boolean includeSdl(String template, Scope scope, PrintWriter out) throws IOException {
    // Includes need the generator state that compile placed in the scope; without it the include
    // is skipped with a warning.
    GwtGenerator.GeneratorState state = scope.getCurrent(GwtGenerator.GeneratorState.class);
    if (state == null) {
      Debug.logWarning(Debug.sdl, new MissingObjectException(GwtGenerator.GeneratorState.class.getSimpleName()), "No GWT generator state available");
      return false;
    } else {
      CompiledTemplate source = scope.getVariable("current.CompiledTemplate", CompiledTemplate.class);
      if (source == null) {
        Debug.logWarning(Debug.sdl, new MissingObjectException(CompiledTemplate.class.getSimpleName()), "No current CompiledTemplate available");
        return false;
      } else {
        // The include is resolved relative to the current compiled template.
        Template include = state.sdlFactory().createInclude(source, 1, template, null);
        if (include == null) {
          Debug.logWarning(Debug.sdl, new ConfigurationException("Template " + template + " could not be found."),
              "GWT output Include failed");
          return false;
        } else {
          include.eval(scope, out);
          return true;
        }
      }
    }
  }
  
  public void eval(Scope scope, PrintWriter out) throws IOException {
    String path = getAttributeValue(ATTR_PATH, scope);

    // create our new scope and set variables
    Scope s = scope.create(this);
    // The path is set on a child scope, so it applies only to the tags nested inside this one.
    s.setVariable(VAR_PATH, path);

    evalChildren(s, out);
  }

}
