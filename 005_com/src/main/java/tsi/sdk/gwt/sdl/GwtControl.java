package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * An SDL tag that generates a GWT control. It stores its attributes in a new scope, includes the control
 * template, evaluates its children with itself as their parent, and then includes the add template and,
 * if configured, the end template.
 */
public class GwtControl extends Tag {

  /**
   * Hands out names x0, x1, x2 from a counter kept in the scope variable "counter"; calling init
   * again restarts the count at x0.
   */
  public static final class NameGenerator {

    /** our variable name within the current scope */
    public static final String VAR_COUNTER = "counter";

    /** get the next generated name from the name generator within the given scope */
    public static final String getName(Scope scope) {
      // Assumes init has already run in this scope chain, because get returns null otherwise.
      NameGenerator gen = get(scope);
      return gen.nextName();
    }

    /** init or re-init the name counter within scope */
    public static final void init(Scope scope) {
      scope.setVariable(VAR_COUNTER, new NameGenerator());
    }

    /** get the given name generator or null if there isn't one */
    public static final NameGenerator get(Scope scope) {
      return (NameGenerator) scope.getVariable(VAR_COUNTER);
    }

    // the internal number to use when generating the next
    // name
    private int num = 0;

    public String nextName() {
      // Post-increment, so the first name is "x0" and the next call returns "x1".
      return "x" + num++;
    }
  }

  public static final String VAR_PARENT = "parent";

  public static final String createControlName(Scope scope) {
    return NameGenerator.getName(scope);
  }

  // this is inside control which has an attr object
  // so we can take all the attrs and put them into a
  // place where the widget implementation can pick them
  // up from all sub-elements
  public static final String getAttribute(Scope scope, String name) {
    // Reads the "attrs" object that setAttributes stored; outside a control this is null and the
    // method returns null.
    GetPutProperty attrs = (GetPutProperty) scope.getVariable("attrs", GetPutProperty.class);
    if (attrs == null) {
      return null;
    } else {
      return attrs.getProperty(name);
    }
  }

  public static final void setAttribute(Scope scope, String name, String value) {
    GetPutProperty attrs = (GetPutProperty) scope.getVariable("attrs", GetPutProperty.class);
    // Silently does nothing when there is no enclosing "attrs" object.
    if (attrs != null) {
      attrs.putProperty(name, value);
    }
  }

  /**
   * Evaluates every attribute in this scope and stores them as "attrs". Returns the explicit
   * "name" attribute, or a generated one when none was given.
   */
  public static final String setAttributes(Scope scope, Attribute[] attributes, String control) {

    String name = null;
    Map<String, String> attrMap = new HashMap<String, String>();

    for (Attribute attribute : attributes) {
      String attrName = attribute.getName();
      String attrValue = attribute.eval(scope);
      attrMap.put(attrName, attrValue);
      // A named control is also registered as a variable, but only when a control type is known.
      if (attrName.equals("name") && control != null) {
        name = attrValue;
        GwtWidget.storeVariable(scope, name, control);
      }
    }

    // The generated name is put into attrMap after this wrapping, so it appears in attrs only if
    // the wrapper reflects later changes to the map.
    GetPutProperty attrs = SimpleProperties.asGetPutProperty(attrMap);
    scope.setVariable("attrs", attrs);

    // if we didn't get a name, then we have to set one so when we
    // evaluate our template and our children, everyone has the
    // same accurate name
    if (name == null) {
      // create a new name variable
      name = createControlName(scope);
      // add the name that we created to the attrs
      attrMap.put("name", name);
      // save this so that anyone who is trying to pull this
      // variable into a local var can only pick up the one-time
      // created variable, but that the caller is still able
      // to use the name
      attrs.putBooleanProperty("localvar", true);
    } else {
      // An explicit name means the control is not limited to a one-time local variable.
      attrs.putBooleanProperty("localvar", false);
    }

    return name;
  }

  private String control = null;
  private String template = null;
  private String addtemplate = null;
  private String endtemplate = null;

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {

    // The configuration is read into fields on the first eval only, and those fields then stay for
    // later evals.
    String currentControl = control;
    
    // check if we've overridden the control buildtime or runtime
    if (control == null) {
      // load our settings (runtime for the control attribute)
      control = SimpleProperties.loadString(getConfiguration(), "control", null);
      // These defaults point at the generator's own control and add templates.
      template = SimpleProperties.loadString(getConfiguration(), "template", "tsi.sdk.gwt.sdl.gwtgenerator#control");
      addtemplate = SimpleProperties.loadString(getConfiguration(), "addtemplate", "tsi.sdk.gwt.sdl.gwtgenerator#add");
      endtemplate = SimpleProperties.loadString(getConfiguration(), "endtemplate", null);
      
      // With no configured control, the control attribute is read again on every eval, so
      // different uses of the tag can differ.
      if (control == null) {
        // if there isn't a control at build or run time
        // use the current context
        currentControl = getAttributeValue("control", scope, null);
      } else {
        currentControl = control;
      }
    } else {
      // there is a build time control, always
      // override and use it, no matter in which 
      // scope we are within
      currentControl = control;
    }

    // force a new scope
    Scope s = scope.create(this);

    // set all our attributes into a GetPutProperty so we can
    // pull the attributes in at generation time again
    // NOTE: this also sets the 'attrs' object into the new Scope
    // which is what we want
    String name = setAttributes(s, this.getAttributes(), currentControl);

    // save the control that we were passed, if there was
    // one. otherwise null
    SimpleProperties.saveString(s, "control", currentControl);

    // now we have a config object so we have a name and
    // configuration, but we don't yet have any calls to this
    // element's children as the name will need to be passed
    // down to them.
    SimpleProperties.saveString(s, "addtemplate", addtemplate);

    // save the name (whether we were supplied it or created it)
    SimpleProperties.saveString(s, "name", name);

    // pass in our tag name (wouldn't have to pass this in if we
    // had our own eval() or if there was some way to get this from
    // utility code somewhere else.
    SimpleProperties.saveString(s, "tag", getConfiguration().getName());

    // pass our configuration to the template
    s.setVariable("config", getConfiguration());

    // now output all the sub-tags we're going to need
    GwtOutput.includeSdl(template, s, out);
    
    // so before we do the children, save the parent as the name of the object
    SimpleProperties.saveString(s, VAR_PARENT, name);
    
    // and do our children
    evalChildren(s, out);

    // Clears parent after the children so that later siblings don't attach to this control.
    SimpleProperties.saveString(s, VAR_PARENT, null);

    // now output the add calls (all the params are fine already
    // and this needs to be done AFTER all the children are
    // evaluated
    String parentAddTemplate = SimpleProperties.loadString(scope, "addtemplate", "tsi.sdk.gwt.sdl.gwtgenerator#add");
    // The add template comes from the enclosing scope, so the parent control decides how this
    // child is added to it.
    GwtOutput.includeSdl(parentAddTemplate, s, out);

    // now output the endtemplate, if we've got one
    if (endtemplate != null) {
      // The end template runs only after the add call has been output.
      GwtOutput.includeSdl(endtemplate, s, out);
    }
  }

}
