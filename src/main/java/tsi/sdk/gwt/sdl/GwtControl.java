package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An SDL tag that outputs GWT JAVA code to create and populate the specified
 * GWT Control class.
 *
 *
 */
public class GwtControl extends Tag {

	// you can put stuff in this to make the parent available to sub controls/widgets
	public static final String VAR_PARENT="parent";
	
	// generates unique local variable names for unnamed controls
	public static final class NameGenerator {
		/**
		 * Assumes a NameGenerator was installed in this scope chain by init; GwtWidget does that
		 * before any child control is evaluated.
		 */
		public static final String getName(Scope scope) {
			return scope.getCurrent(NameGenerator.class).nextName();
		}
		public static final void init(Scope scope) {
			scope.setCurrent(NameGenerator.class, new NameGenerator());
		}
		public static final NameGenerator get(Scope scope) {
			return scope.getCurrent(NameGenerator.class);
		}
		private int num = 0;
		/**
		 * Names run x0, x1, x2 within one widget, because each widget installs a fresh generator.
		 */
		public String nextName() {
			return "x" + num++;
		}
	}
	
	public static final String createControlName(Scope scope) {
		return	NameGenerator.getName(scope);
	}

	public static final String getAttribute(Scope scope, String name) {
		GetPutProperty attrsStore = scope.getVariable("attrs", GetPutProperty.class);
		if(attrsStore == null) return null;
		
		return attrsStore.getProperty(name);
	}
	public static final void setAttribute(Scope scope, String name, String value) {
		GetPutProperty attrsStore = scope.getVariable("attrs", GetPutProperty.class);
		if(attrsStore != null) attrsStore.putProperty(name, value);
	}
	
	static final class FieldInfo {
		String name = null;
		boolean inherited = false;
	}
	
	/**
	 * Returns the Java variable name for the control: the name attribute, or a generated one when
	 * absent or when control is null. Also publishes all attribute values as "attrs" in the scope.
	 */
	public static final String setAttributes(Scope scope, List<Attribute> attrs, String control) {
		FieldInfo fieldInfo = new FieldInfo();
		Map<String,String> attrsMap = new HashMap<String,String>();

		for(final Attribute attribute: attrs) {
			String attrName = attribute.getName();			
			String value = attribute.eval(scope);
			attrsMap.put(attrName, value);

			// A name attribute on a call with a null control (the widget itself) is still copied
			// into attrsMap but never becomes a field name.
			if(attrName.equals(GwtWidget.ATTR_NAME)) {
				// only remember the name and return it for a control (non-null control);
				// only then is a field created
				if(control != null) {
					fieldInfo.name = value;
				} 
			} else if("inherited".equals(attrName)) {
				// Anything other than a recognised true value, including a missing value, leaves
				// inherited false.
				fieldInfo.inherited = NativeTypeConversion.stringToBoolean(value,false);
			}
		}
		
		// store the attributes into a simple get/put property (the access code is shared w/ other tags)
		GetPutProperty attrsStore = SimpleProperties.asGetPutProperty(attrsMap);
		// Set before the generated-name and localvar entries are added; those later puts show up
		// only if the store reads through to attrsMap.
		scope.setVariable("attrs", attrsStore);
					
		// decide what to do if there is no name
		String useName;
		// A null control always lands here, so the widget tag gets a generated name and
		// localvar=true.
		if(fieldInfo.name == null) {
			useName = createControlName(scope);
			// make sure when the other tags ask there is a name there
			attrsMap.put(GwtWidget.ATTR_NAME, useName);
			
			// the template might use this, but might not; to be consistent w/ others
			// record the fact that there WAS no name for later use
			attrsStore.putBooleanProperty("localvar", true);			
		} else {
			useName=fieldInfo.name;
			// only remember that this is a "field" if this value isn't an inherited name
			if(!fieldInfo.inherited) {
				// Inherited names are declared by the base class, so they are kept out of the
				// fields map to avoid redeclaring them.
				GwtWidget.storeField(scope, useName, control);
			}
			attrsStore.putBooleanProperty("localvar",false);
		}

		return useName;
	}

	
	private String control;
	private String template;
	private String addtemplate;
	private String endtemplate;
	
	public GwtControl(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
	    // After the first evaluation control is cached, so later evaluations reuse it and skip the
	    // configuration and attribute lookup.
	    String ctrl = control;
	    
	    // load the configuration values prior to entering the scope
	    if(control == null) {
	    	// notice the configuration can override the control type
	    	control = SimpleProperties.loadString(this.getConfiguration(),"control",null);
	    	// The template values are loaded only once, together with control, and stay fixed on
	    	// this tag instance from then on.
	    	template = SimpleProperties.loadString(this.getConfiguration(),"template","tsi.sdk.gwt.sdl.gwtgenerator#control");
	    	addtemplate = SimpleProperties.loadString(this.getConfiguration(),"addtemplate","tsi.sdk.gwt.sdl.gwtgenerator#add");
	    	endtemplate = SimpleProperties.loadString(this.getConfiguration(),"endtemplate",null);
	    	
	    	// safe to ask this here always controls are inline and will exist within another object
	    	if(control == null)
	    		ctrl = getAttributeValue("control",scope,null);
	    	else
	    		ctrl = control;
	    }
	    
		// now enter scope
		Scope s = scope.create(this);
		
		// setup attributes into the scope
		String name = setAttributes(s,this.getAttributes(),ctrl);

		// all of these variables are specific to this tag, so they are set into the scope directly
		SimpleProperties.saveString(s, "control", ctrl);
		// Children read this value as their enclosing addtemplate, which decides how they are
		// added to this control.
		SimpleProperties.saveString(s, "addtemplate", addtemplate);
		// notice that the name var might be set in the Scope but not in the instance attributes
		SimpleProperties.saveString(s, "name", name);
		// The configuration name lets shared templates tell which tag produced the control.
		SimpleProperties.saveString(s, "tag", this.getConfiguration().getName());
	    
		// make the configuration of this tag available
		s.setVariable("config",this.getConfiguration());

		// need to include the outer stuff
		GwtOutput.includeSdl(template,s,out);

		// make this control the parent of the children
		SimpleProperties.saveString(s, VAR_PARENT, name);
		
		// then process the children; but don't leave the parent in there
		this.evalChildren(s,out);
		// Cleared so the add and end templates, which use the same scope, do not see this control
		// as its own parent.
		SimpleProperties.saveString(s, VAR_PARENT, null);
		
		// the add template comes from the enclosing scope
		String parentAddTemplate = SimpleProperties.loadString(scope, "addtemplate", "tsi.sdk.gwt.sdl.gwtgenerator#add");
		// Uses the enclosing scope's addtemplate, so the parent decides how this child is
		// attached; the default applies at the top level.
		GwtOutput.includeSdl(parentAddTemplate,s,out);		
		
		if(endtemplate!=null) {
		    // we might need to know info about the ending of the control
			GwtOutput.includeSdl(endtemplate,s,out);		
		}//if
	}
	
}
