/*
 * Writes one generated Java source file for a widget tag, naming it and placing it through
 * GwtOutput by the tag's "name" attribute. Generation runs inside a timer and a UTF-8 writer, both
 * closed when it ends. The code builds a child scope holding the widget's name, package, base
 * class, container, an empty handlers map, a vars map and a form list. It then emits the opening
 * template, evaluates the child tags and emits the closing template, all under that child scope.
 * Child tags add entries to the vars map through storeVariable.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.Timer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class GwtWidget extends Tag
{
    public static final String ATTR_NAME = "name";
    public static final String ATTR_EXTENDS = "extends";
    public static final String ATTR_CONTAINER = "container";
    public static final String ATTR_CLASS = "class";
    
    public static final String VAR_NAME = "name";
    public static final String VAR_EXTENDS = "extends";
    public static final String VAR_PACKAGE = "package";
    public static final String VAR_HANDLERS = "handlers";
    public static final String VAR_CONTAINER = "container";
    public static final String VAR_CLASS = "class";
    public static final String VAR_VARS = "vars";

    private static final String WIDGET_CLASS_NAME_COMPOSITE_FORM = "com.bralatix.gwt.view.client.controls.FormComposite";
    private static final String WIDGET_CLASS_NAME_COMPOSITE_GENERIC = "Composite";
    
    private static final String SDL_TEMPLATE_SPEC_BASE_GWT_GENERATOR = "tsi.sdk.gwt.sdl.gwtgenerator";
    private static final String SDL_TEMPLATE_SPEC_WIDGET_START = SDL_TEMPLATE_SPEC_BASE_GWT_GENERATOR +
        "#widget_open";
    private static final String SDL_TEMPLATE_SPEC_WIDGET_END = SDL_TEMPLATE_SPEC_BASE_GWT_GENERATOR +
        "#widget_close";

    /**
     * Puts name→type into the VAR_VARS map that generateWidgetJavaFile places in its child scope,
     * so callers must be evaluated under that scope; a repeated name replaces the earlier type.
     */
    public final static void storeVariable(Scope scope, String name, String type)
    {
        Map<String, String> vars = scope.getVariable(VAR_VARS, Map.class);

        vars.put(name, type);
    }

    public GwtWidget()
    {
        super();
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String widgetClassName = getAttributeValue(ATTR_NAME, scope);
        File widgetJavaFile = GwtOutput.getFile(scope, widgetClassName);
        // The writer is declared in the inner try, so it is flushed and closed before the timer
        // resource ends, and the measured time includes writing the whole file.
        try(Resource $ = getTimer( widgetJavaFile).start())
        {
            try(PrintWriter pw = JavaFileUtil.getBufferedUtf8PrintWriter( widgetJavaFile))
            {
                generateWidgetJavaFile(scope, pw, widgetClassName);
            }
        }
    }
    
    /**
     * Default does no timing; subclasses can return a real timer per generated file.
     */
    protected Timer getTimer( File file)
    {
        return Timer.NO_OP;
    }

    private final void generateWidgetJavaFile(Scope scope, PrintWriter pw,
            String widgetClassName) throws IOException
    {
        // TreeMaps iterate in key order, so anything that walks handlers or vars sees them sorted
        // by name rather than by insertion order.
        final Map<String, String>  handlers = new TreeMap<String, String>();
        final Map<String, String>  vars = new TreeMap<String, String>();
        final ArrayList<String>    form = new ArrayList<String>();
        // Falls back to "FlowPanel" when the attribute is absent; an explicit empty value is kept
        // and later turns the "parent" variable into an empty string.
        final String               container = getAttributeValue(ATTR_CONTAINER, scope, "FlowPanel");
        final String               extendsClass = getBaseWidgetClassName();
        final Scope                s = scope.create(this);

        GwtControl.NameGenerator.init(s);
        s.setVariable(VAR_NAME, widgetClassName);
        s.setVariable(VAR_PACKAGE, GwtOutput.getPackage(scope));
        // An explicit "extends" attribute overrides the base class chosen from configuration.
        s.setVariable(VAR_EXTENDS, getAttributeValue(ATTR_EXTENDS, scope, extendsClass));
        s.setVariable(VAR_CONTAINER, container);
        s.setVariable(VAR_HANDLERS, handlers);
        s.setVariable(VAR_VARS, vars);
        s.setVariable("line", getFilename());
        s.setVariable("date", new Date());
        s.setVariable("form", form);
        GwtControl.setAttributes(s, getAttributes(), null); // Scope var attributes to this class.
        GwtOutput.includeSdl(SDL_TEMPLATE_SPEC_WIDGET_START, s, pw);
        // Set only after the opening template has run, so it is visible to child tags and the
        // closing template; it holds the variable name "container", not the panel class.
        s.setVariable("parent", !container.isEmpty() ? VAR_CONTAINER : "");
        evalChildren(s, pw);
        GwtOutput.includeSdl(SDL_TEMPLATE_SPEC_WIDGET_END, s, pw);
    }

    /**
     * Chooses the form composite when the tag's configuration has "form" set true, otherwise the
     * plain Composite name; a missing setting counts as false.
     */
    private final String getBaseWidgetClassName()
    {
        if (SimpleProperties.loadBoolean(getConfiguration(), "form", false))
        {
            return WIDGET_CLASS_NAME_COMPOSITE_FORM;
            
        }
        return WIDGET_CLASS_NAME_COMPOSITE_GENERIC;
    }
}
