package com.bralatix.sdk.props;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This provides a way to create HTML components that will edit property values
 * and have the results stored in one of several different types of PropStore
 * formats. 
 *
 */
public interface PropEditingInterface {

	/**
	 * This method will supply HTML code to the given PrintWriter. These
	 * components can reflect values supplied by the given PropStore.
	 * 
	 * @param scope
	 *            the runtime evaluation context.
	 * @param out
	 *            the place where the HTML code that is the component will be
	 *            written.
	 * @param fromProps
	 *            the source of the current property values that will be
	 *            reflected in the HTML code.
	 * @throws IOException
	 *             when writing fails.
	 */
	public void renderFormComponent(Scope scope, PrintWriter out,
			GetProperty fromProps) throws IOException;

	/**
	 * This method will examine the given submitted properties for values that
	 * pertain to this component and (potentially) make changes to
	 * corresponding properties.
	 * 
	 * @param fromProps
	 *            the HTML code provided for this component submitted.
	 * @param toProps
	 *            the original property values before the HTML code was
	 *            submitted.
	 * @param errors
	 *            the error handler to use in case anything went wrong.
	 */
	public void parseFormComponent(GetProperty fromProps,
			GetPutProperty toProps, PropEditingErrors errors);
}
