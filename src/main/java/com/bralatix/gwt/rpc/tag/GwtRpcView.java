/*
 * Base tag that turns a page tag into a ViewData node in a tree for the GWT client. eval finds the
 * current parent view, or creates a root holding rData on first use, and builds this tag's view in
 * a child scope. It then copies the tag's attributes into properties and evaluates the children
 * into a buffer with the new view as current. Non-blank buffered output is stored on the view,
 * subclasses adjust it through modifyViewData, and the view is attached to its parent under the
 * key attribute. A runtime failure in the children is logged and added to the parent as an error
 * view.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class GwtRpcView extends Tag {

	public static final String ATTR_NAME                   = "name";
	public static final String ATTR_KEY                    = "key";

	/**
	 * The root is held as a scope global, so nested scopes reach the same tree.
	 */
	public static final ViewData getRootViewData( Scope scope ) {
		return scope.getCurrentGlobal( ViewData.class );
	}

	public static final void setRootViewData( Scope scope, ViewData root ) {
		scope.setCurrentGlobal( ViewData.class, root );
	}

	/**
	 * On first use the new root becomes both the global root and the current view, so later tags
	 * in the same scope nest under it.
	 */
	public static final ViewData getOrCreateCurrentView( Scope scope ) {

		ViewData current = scope.getCurrent(ViewData.class);
		if (current!=null) {
			return current;
		}

		// no current view data exists yet - create the root and return it
		current = createRootView( scope.getContext(), scope.getCurrentJournalRequest() );
		setRootViewData( scope, current );
		scope.setCurrent(ViewData.class, current);
		return current;
	}

	public static final ViewData createRootView( Context context, CJournalRequest jrequest ) {

		ViewData root = new ViewData( "" );
		root.addContent( "rData", RpcFactory.createRootData( jrequest ) );

		return root;
	}

	/**
	 * Error views always go under the "views" key, whatever key the failing tag had.
	 */
	public static final void logAndAddErrorViewData( Context context, Throwable e, ViewData parent ) {

		Throwable report = e;

		// report the root cause where there is one
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause!=null) {
			report = rootCause;
		}

		ProblemInfo problem = context.getServer().createProblemInfo( context.getRequest(), report);
		problem.log();
		parent.addView( "views", createErrorViewData(problem) );
	}

	public static final ViewData createErrorViewData( ProblemInfo problem ) {

		String message = problem.getErrorMessage();

		ViewData error = new ViewData( "error" );
		error.putProperty( "message",          message                                                  );
		error.putProperty( "messageTextOnly",  Transformer.htmlToTextOnly().transform(message)               );
		// Only problems at the ISSUE level are marked as not friendly.
		error.putPropertyBoolean( "friendly",  problem.getLevel()!=ProblemInfo.Level.ISSUE );
		error.putProperty( "stack",            problem.getStackTrace()                                  );

		return error;
	}

	public GwtRpcView( Configuration config ) {
		super( config );
	}

	public String getName(Scope scope) {
		return this.getAttributeValue(ATTR_NAME, scope);
	}

	public void modifyViewData(Scope scope, ViewData parent, PrintWriter parentOutput, ViewData data, PrintWriter output) throws IOException {
	}
	
	public String getAttributeValue(Attribute attribute, Scope scope) {
		return attribute.eval( scope );
	}

	@Override
	public void eval( Scope scope, PrintWriter out ) throws IOException {

		String key = getAttributeValue(ATTR_KEY, scope, "views");

		ViewData parent = getOrCreateCurrentView( scope );

		Scope s = scope.create(this);

		// A null view means the children are never evaluated and nothing is attached.
		ViewData view = createViewData( scope, s );
		if ( view==null ) {
			return;
		}

		storeAttributesInProperties( scope, view );

		// Setting the view as current in the child scope makes it the parent that nested tags
		// find.
		s.setCurrent(ViewData.class, view);

		StringWriter sw = new StringWriter();
		PrintWriter pw = SingleThreadPrintWriter.createInstance( sw );

		try {
			evalChildren( s, pw );
		} catch (ViewCompleteException e) {
			// completion of the view is signalled by this exception - pass it on
			throw e;
		} catch( RuntimeException e ) {
			// After an error the view itself is still attached below, carrying whatever output was
			// buffered before the failure.
			logAndAddErrorViewData( scope.getContext(), e, parent );
		}
		pw.flush();

		String output = sw.toString();
		if ( StringUtils.isNotBlank(output) ) {
			view.setOutput( output );
		}

		// The buffer has already been read at this point, so anything written to output here does
		// not reach the view's output, while out is the page's own writer.
		modifyViewData( s, parent, out, view, pw );

		// the view is added to its parent only once all output has been generated
		parent.addView( key, view );
	}

	protected ViewData createViewData( Scope parentScope, Scope scope ) {
		return new ViewData( getName( parentScope ) );
	}

	/**
	 * With the attributes name, key, name and class, the first name and key are skipped, and the
	 * second name and class become properties.
	 */
	private void storeAttributesInProperties( Scope scope, ViewData view ) {
		// the first name and key attributes are not stored as properties
		boolean skipFirstName = true;
		boolean skipFirstKey = true;
		for (Attribute a : getAttributes()) {
			String aName = a.getName();
			if (ATTR_NAME.equals(aName) && skipFirstName) {
				skipFirstName = false;
				continue;
			}
			if (ATTR_KEY.equals(aName) && skipFirstKey) {
				skipFirstKey = false;
				continue;
			}
			view.putProperty( aName, getAttributeValue( a, scope ) );
		}
	}
}
