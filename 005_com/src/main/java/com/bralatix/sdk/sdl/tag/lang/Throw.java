package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Throws an exception.
 */
public class Throw extends Tag {
	/**
	 * The message of the exception to throw.
	 */
	public static final String ATTR_MESSAGE = "message";

	/**
	 * Throws an exception and causes the SDL program to stop
	 * executing. See the subclasses for specific functionality.
	 */
	@Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Flushing first keeps output written before the throw from being lost when evaluation
        // aborts.
        out.flush();
        throw exception(scope);
    } /** eval **/

	/**
	 * Returns the exception that will be thrown.
	 * @param scope The current scope.
	 * @return The exception to throw.
	 */
	protected RuntimeException exception(Scope scope) {
	    String message = getMessage(scope, null);
	    // A message gives a MessageException; without one a generic runtime exception is used.
	    if(message!=null) {
	        return new MessageException(message);
	    }
	    return new TractionRuntimeException("This exception was created by the SDL throw tag.");
	}
    
    protected String getMessage(Scope scope, String defaultMessage) {
        return getAttributeValue(ATTR_MESSAGE, scope, defaultMessage);
    }
}
