package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implements an SDL tag for throwing exceptions.
 *
 */
public class Throw extends Tag
{
	public Throw(Configuration config)
	{
		super(config);
	}

	/** Attribute for setting the exception message.  Default: null */
	public static final String ATTR_MESSAGE = "message";
	
	@Override
	public void eval( Scope aScope, PrintWriter anOut ) throws IOException
	{
		// Flushes first, so output written before the throw is not lost when the exception
		// unwinds.
		anOut.flush();
		
		throw this.exception( aScope );
	}
	
	/**
	 * Subclasses can override this method to create custom exceptions.
	 * @param aScope The Scope where the throw is happening
	 */
	protected RuntimeException exception( Scope aScope )
	{
		String message = this.getMessage( aScope, null );
		// A generic message is used when the message attribute is absent.
		return( message != null ) ? new MessageException( message ) : new TractionRuntimeException( "This exception was created by the SDL throw tag." );
	}
	
	/**
	 * Use this method for sub-classes to get the message attribute for the
	 * exception
	 * @param aScope The Scope where the throw is happening
	 * @param aDefaultMessage The default message to show
	 */
	protected String getMessage( Scope aScope, String aDefaultMessage )
	{
		return this.getAttributeValue( ATTR_MESSAGE, aScope, aDefaultMessage );
	}
}
