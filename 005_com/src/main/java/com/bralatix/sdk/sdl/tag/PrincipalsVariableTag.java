package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

/**
 * Principals loop tag whose list is read from a variable whose name can be configured.
 */
public final class PrincipalsVariableTag
extends PrincipalsTag
implements RetrievalTag {

	/**
	 * Config parameter: names a variable whose value must refer
	 * either to an Iterable of Principal or to an array of Principal.
	 */
	public static final String ATTR_VAR = "variable";

	/**
	 * Config'd loading is done once at load-time.
	 */
	private volatile String configVariableName = null;

	public PrincipalsVariableTag (Configuration config) {
		super(config);
		// A configured variable name takes precedence over the tag attribute for every evaluation;
		// the configuration's own name is the default.
		this.configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final Iterable<? extends Principal> getValues (Scope scope) {
		// Accepts an Iterable or a Principal array; any other type logs a warning and yields null.
		// Element types are not checked.
		Object val = VariableLocalGet.retrieve(scope, this, this.getVariableName(scope), "index");
		if (val == null) {
			this.logMissingObjectWarning(scope, new MissingObjectException("Principal Collection"));
			return null;
		} else if (val instanceof Iterable<?>) {
			// The unchecked cast is only detected when an element is used as a Principal.
			return (Iterable<Principal>)val;
		} else if (val instanceof Principal[]) {
			return Arrays.<Principal>asList((Principal[])val);
		} else {
			logWarning(
					scope,
					new ClassCastException(val.getClass().getName()),
					VariableTag.getVariableName(this) + " does not appear to be an Iterable/Iterator of Activity.");
			return null;
		}
	}

	@Override
	public final Object get (Scope scope, String name) {
		return scope.getVariable(name);
	}

	private final String getVariableName (Scope scope) {
		// With no configuration loaded, the name is read from the attribute on every evaluation.
		if (this.configVariableName == null) {
			return getAttributeValue(ATTR_VAR, scope);
		} else {
			return this.configVariableName;
		}
	}

}
