/*
 * Signals a range that cannot be found, and reports HTTP status 416 (Requested Range Not
 * Satisfiable) as its response code.
 */
package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

public final class RangeNotFoundMessageException
	extends MessageException
{
	private static final long serialVersionUID = 7502706648351320824L;

	public RangeNotFoundMessageException()
	{
		super();
	}

	public RangeNotFoundMessageException(String pDetailMessage)
	{
		super(pDetailMessage);
	}

	public RangeNotFoundMessageException(Throwable pThrowable)
	{
		super(pThrowable);
	}

	public RangeNotFoundMessageException(String pDetailMessage, Throwable pThrowable)
	{
		super(pDetailMessage, pThrowable);
	}

	/**
	 * The status is the same for every constructor, whatever message or cause is supplied.
	 */
	@Override
	public final int getHttpResponseStatusCode()
	{
		return HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
	}
}
