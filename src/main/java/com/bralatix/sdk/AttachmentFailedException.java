/*
 * Signals that adding an attachment failed. It passes an optional message, cause and recycle code
 * through to TractionException, and reports HTTP 403 as its response status.
 */
package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * A common exception that can be thrown when adding an attachment.
 */
public class AttachmentFailedException extends TractionException
{
	private static final long serialVersionUID = -5729557112658524190L;

	public AttachmentFailedException(){
		super();
	}

	public AttachmentFailedException(String message){
		super(message);
	}

	public AttachmentFailedException(Throwable cause){
		super(cause);
	}

	public AttachmentFailedException(String message, Throwable cause){
		super(message, cause);
	}

	public AttachmentFailedException(String message, int recycleCode){
		super(message, recycleCode);
	}

	public AttachmentFailedException(String message, Throwable cause, int recycleCode){
		super(message, cause, recycleCode);
	}
	
	// HTTP 403 Forbidden
	@Override
	public int getHttpResponseStatusCode(){
		// Overrides the inherited status, so handlers that ask this exception for a code answer
		// with 403 Forbidden rather than whatever the parent class returns.
		return HttpServletResponse.SC_FORBIDDEN;
	}
}
