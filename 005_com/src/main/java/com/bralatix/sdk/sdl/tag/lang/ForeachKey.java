package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplestGetPropertyAt;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Iterates the keys of a map defined in a variable.
 */
public class ForeachKey extends AbstractForeachKey<Object> {
	/**
	 * Delegate that resolves listvariable and listvariableindex the same way Foreach does, so its
	 * configuration, attributes and position must be kept in sync with this tag.
	 */
	private final Foreach foreach = new Foreach();
	
	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		this.foreach.setConfiguration(config);
	}
	
	@Override
	public void addAttribute(Attribute attribute) {
		super.addAttribute(attribute);
		
		// Only the list variable attributes are forwarded; a null attribute name becomes an empty
		// string, which falls to the default branch.
		switch (StringUtils.defaultString(attribute.getName())) {
		case Foreach.ATTR_LISTVAR:
		case Foreach.ATTR_LISTVAR_INDEX:
			this.foreach.addAttribute(attribute);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		this.foreach.setFilename(filename);		
	}
	
	@Override
	public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		this.foreach.setLineNumber(lineNumber);
	}
	
	@Override
	protected final Object getMapSource(Scope scope) {
		Object variable = this.getVariableValue(scope);
		if (variable == null) {
			this.logWarning(scope, new MissingObjectException(), "No variable for " + this.getName() + "?");
			return null;
		}
		
		return variable;
	}
	
	@Override
	protected final Map<?, ?> getMap(Scope scope, Object mapSource) {
		return this.getMapFromObject(scope, mapSource);
	}
	
	@Override
	protected final String getMapVariableName(Scope scope, AbstractForeachKey<Object>.MapWrapper wrapper) {
		// When the source already is a Map, no variable name for the map is returned; other
		// sources get the name from setmap, defaulting to "map".
		if (wrapper.getMapSource() instanceof Map) {
			return null;
		}
		
		return this.getAttributeValue(
			"setmap",
			scope,
			"map"
		);
	}
	
	/**
	 * Gets the value of the listvariable attribute. 
	 * 
	 * @param scope
	 * @return
	 */
	protected Object getVariableValue(Scope scope) {
		return this.foreach.getListVariable(scope);
	}
	
	/**
	 * Attempts to derive a Map from the given value.
	 * 
	 * @param scope
	 * @param object
	 * @return
	 */
	protected Map<?, ?> getMapFromObject(Scope scope, Object object) {
		if (object instanceof Map) {
			return (Map<?, ?>)object;
		}
		
		if (object instanceof GetProperty) {
			return ((GetProperty)object).getAllProperties();
		}
		
		if (object instanceof ConfiguredElement) {
			return ((ConfiguredElement)object).getConfiguration().getAllProperties();
		}
		
		if (object instanceof Object[]) {
			// An array becomes a property map built from its list of elements.
			return SimplestGetPropertyAt.getInstance(Arrays.asList((Object[])object)).asGetProperty().getAllProperties();
		}
		
		if (object instanceof String) {
			return this.getMapFromSerialization(scope, (String)object);
		}
		
		return this.getMapFromOtherObject(scope, object);
	}
	
	/**
	 * Called if the value is a {@link String}, which may be interpreted as a serialized
	 * representation of a Map.
	 * 
	 * @param scope
	 * @param s
	 * @return
	 */
	protected Map<String, String> getMapFromSerialization(Scope scope, String s) {
		HashMap<String, String> m = new HashMap<String, String>();
		
		// A string that string2map cannot parse yields null, not an empty map.
		if (NativeTypeConversion.string2map(s, m)) {
			return m;
		}
		
		return null;
	}
	
	/**
	 * Called by {@link #getMapFromObject(Scope, Object)} when the object is unrecognized.
	 * <p>
	 * Generally, subclasses overriding this method will return something other than null. 
	 * Subclasses should thus be certain to issue a warning to the debug stream and/or 
	 * the scope to help users identify whether or not they've passed in a bad value. 
	 * 
	 * @param scope
	 * @param object
	 * @return
	 */
	protected Map<String, String> getMapFromOtherObject(Scope scope, Object object) {
		this.logMissingObjectWarning(scope, Map.class, this.getName() + " failed to determine a Map from " + object);
		return null;
	}
}
