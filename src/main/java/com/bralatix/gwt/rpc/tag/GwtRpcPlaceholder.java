/*
 * Base for tags that leave a span in the parent page's output as a placeholder and record the
 * span's generated id and a placeholder name in the view data. modifyViewData writes the span,
 * wrapping any output the children produced, and then calls otherModifyViewData so that subclasses
 * can add more. Subclasses may also change where the name comes from by overriding
 * getPlaceholderName.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class GwtRpcPlaceholder extends GwtRpcView {

	private static final String BASE = "-id-base";
	private static final String PART = "-id-part";

	/**
	 * An id is a base kept as a scope global, set from the current time in milliseconds on the
	 * first call, plus a counter also kept as a string global; with base B the calls return B-0,
	 * B-1, B-2 in turn.
	 */
	public static final String createUniqueId( Scope scope ) {

		String base = scope.getGlobalVariable(BASE, String.class);
		if (base==null) {
			base = String.valueOf(System.currentTimeMillis());
			scope.setGlobalVariable(BASE, base);
		}

		// The counter starts from 0 when it has not been stored yet, and it is written back
		// incremented before the id is built.
		int part = NativeTypeConversion.string2int(scope.getGlobalVariable(PART, String.class), 0);
		scope.setGlobalVariable(PART, String.valueOf(part+1));
		return base+"-"+part;
	}

	public GwtRpcPlaceholder( Configuration config ) {
		super( config );
	}

	@Override
	public final void modifyViewData( Scope scope,
			ViewData parent, PrintWriter parentOutput,
			ViewData data, PrintWriter output ) throws IOException {

		String id = createUniqueId( scope );
		data.putProperty( "-id", id );
		data.putProperty( "name", getPlaceholderName(scope) );

		String classname = getAttributeValue( "class", scope );

		//<span id="ID" class="X">..</span>
		// the class is optional and the contents are the output supplied, if any
		{
			parentOutput.print("<span id=\"");
			parentOutput.print(id);
			if (classname!=null) {
				parentOutput.print("\" class=\"");
				parentOutput.print(classname);
			}
			parentOutput.print("\">");
			// eval sets this output only when the children wrote non-blank text, so the span is
			// otherwise empty.
			String dataOutput = data.getOutput();
			if (dataOutput!=null) {
				// no encoding - let the caller decide
				parentOutput.print( dataOutput );
			}
			parentOutput.print("</span>");
		}

		// The hook runs after the span has been written, so subclass additions follow it in the
		// parent output.
		otherModifyViewData( scope, parent, parentOutput, data, output );
	}

	protected void otherModifyViewData( Scope scope,
			ViewData parent, PrintWriter parentOutput,
			ViewData data, PrintWriter output ) throws IOException {
	}

	protected String getPlaceholderName( Scope scope ) {
		return getPlaceholderNameFromNameAttribute( scope );
	}

	protected final String getPlaceholderNameFromNameAttribute( Scope scope ) {
		return getAttributeValue( "name", scope, null );
	}
}
