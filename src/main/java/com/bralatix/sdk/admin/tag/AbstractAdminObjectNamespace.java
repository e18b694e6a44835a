/*
 * Tag that prints a name namespaced by both container and admin object. eval finds a
 * ContainerProcessor, asks the subclass for the current admin object through getAdminObject, and
 * joins the container name, the object name and the optional name attribute with
 * SimplePropertyNameMapper.ns. When no processor or no admin object is found, nothing is printed.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractAdminObjectNamespace extends Tag {

	public final static String ATTR_NAME = "name";

	public AbstractAdminObjectNamespace(final Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public void eval(final Scope scope, final PrintWriter sink) throws IOException {
		// Reads the scope variable current.ContainerProcessor; a value of another type makes this
		// cast throw ClassCastException.
		ContainerProcessor processor = (ContainerProcessor) scope.getVariable("current.ContainerProcessor");
		if (null == processor) {
			// attempt to get a processor
			processor = scope.getContext().getSettingManager().getProcessor(null);
		}
		// Still null after the setting manager fallback, so the tag prints nothing and reports no
		// error.
		if (null == processor) {
			return;
		}

		final AdminObject adminObject = getAdminObject(scope);
		if (adminObject == null) {
			return;
		}

		// Object name comes first, then the name attribute, which is null when the attribute is
		// absent.
		final String objectNamespaced = SimplePropertyNameMapper.ns(adminObject.getName(), getName(scope));

		sink.print(SimplePropertyNameMapper.ns(processor.getContainer().getName(), objectNamespaced));
	}
	
	protected abstract AdminObject getAdminObject(final Scope scope);

	/**
	 * The default is null, so a tag without a name attribute passes null to ns.
	 */
	protected String getName(final Scope scope) {
		return getAttributeValue(ATTR_NAME, scope, null);
	}
	
}
