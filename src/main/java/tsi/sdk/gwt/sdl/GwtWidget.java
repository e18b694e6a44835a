package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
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

public class GwtWidget extends Tag {
	public static final String ATTR_NAME = "name";
	public static final String ATTR_EXTENDS = "extends";
	public static final String ATTR_CONTAINER = "container";
	public static final String ATTR_CLASS = "class";

	public static final String VAR_NAME = ATTR_NAME;
	public static final String VAR_EXTENDS = ATTR_EXTENDS;
	public static final String VAR_PACKAGE = "package";
	public static final String VAR_HANDLERS = "handlers";
	public static final String VAR_CONTAINER = ATTR_CONTAINER;
	public static final String VAR_CLASS = ATTR_CLASS;
	public static final String VAR_FIELDS = "fields";

	private static final String WIDGET_CLASS_NAME_COMPOSITE_FORM = "com.bralatix.gwt.view.client.controls.FormComposite";
	private static final String WIDGET_CLASS_NAME_COMPOSITE_GENERIC = "Composite";

	private static final String SDL_TEMPLATE_SPEC_BASE_GWT_GENERATOR = "tsi.sdk.gwt.sdl.gwtgenerator";
	private static final String SDL_TEMPLATE_SPEC_WIDGET_START = "tsi.sdk.gwt.sdl.gwtgenerator#widget_open";
	private static final String SDL_TEMPLATE_SPEC_WIDGET_END = "tsi.sdk.gwt.sdl.gwtgenerator#widget_close";

	@SuppressWarnings("deprecation")
	public static final void storeField(Scope scope, String name, String type) {
		// Needs the fields map that GwtWidget installs in an enclosing scope; outside a widget
		// this throws NullPointerException.
		scope.getVariable(VAR_FIELDS, Map.class).put(name, type);
	}

	public GwtWidget(Configuration config) {
		super(config);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		String widgetClassName = this.getAttributeValue(ATTR_NAME, scope);
		File widgetJavaFile = GwtOutput.getFile(scope, widgetClassName);
		// The timer wraps the whole file write; by default it is NO_OP.
		try (Resource runningTimer = this.getTimer(widgetJavaFile).start()) {
			try (PrintWriter pw = JavaFileUtil
					.getBufferedUtf8PrintWriter(widgetJavaFile)) {
				generateWidgetJavaFile(scope, pw, widgetClassName);
			}
		}
	}

	protected Timer getTimer(File file) {
		return Timer.NO_OP;
	}

	@SuppressWarnings("deprecation")
	private final void generateWidgetJavaFile(Scope scope, PrintWriter pw,
			String widgetClassName) throws IOException {
		// Prepare Map of handlers
		Map<String, String> handlers = new TreeMap<>();

		// Prepare Map of fields added via child elements
		Map<String, String> fields = new TreeMap<>();

		// Prepare list of forms
		ArrayList<String> form = new ArrayList<>();
		
		String container = this.getAttributeValue(ATTR_CONTAINER, scope,
				"FlowPanel");

		// A form configuration selects the FormComposite base class, which the extends attribute
		// can still override.
		String extendsClass = getBaseWidgetClassName();

		// now set in scope
		Scope s = scope.create(this);

		// install the namegenerator
		GwtControl.NameGenerator.init(s);

		s.setVariable(VAR_NAME, widgetClassName);
		s.setVariable(VAR_PACKAGE, GwtOutput.getPackage(scope));
		s.setVariable(VAR_EXTENDS, this.getAttributeValue(ATTR_EXTENDS, scope,
				extendsClass));
		s.setVariable(VAR_CONTAINER, container);
		s.setVariable(VAR_HANDLERS, handlers);
		s.setVariable(VAR_FIELDS, fields);
		s.setVariable("line", getFilename());
		s.setVariable("date", new Date());
		s.setVariable("form", form);

		// import the attributes into the scope so the gwtgenerator can access
		// the packagename, etc
		GwtControl.setAttributes(s, this.getAttributes(), /* control */null);

		GwtOutput.includeSdl(SDL_TEMPLATE_SPEC_WIDGET_START, s, pw);

		// set up the parent here.
		s.setVariable(GwtControl.VAR_PARENT, !container.isEmpty() ? "container" : "");

		// then process the children
		this.evalChildren(s, pw);

		// now include the post/end stuff
		GwtOutput.includeSdl(SDL_TEMPLATE_SPEC_WIDGET_END, s, pw);
	}

	/**
	 * Returns the fully-qualified name of the base class for this widget.
	 * Defaults to the non-form <code>Composite</code>,
	 * <code>FormComposite</code> if property <code>form</code> is true.
	 * 
	 * @return The fully qualified Java class name for this widget's base class
	 */
	private final String getBaseWidgetClassName() {
		// Reads the tag configuration, not the widget's attributes.
		if (SimpleProperties.loadBoolean(getConfiguration(), "form", false)) {
			return WIDGET_CLASS_NAME_COMPOSITE_FORM;
		}
		return WIDGET_CLASS_NAME_COMPOSITE_GENERIC;
	}
}
