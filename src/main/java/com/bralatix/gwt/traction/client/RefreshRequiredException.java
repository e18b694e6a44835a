package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * Exception indicating that the client must be refreshed because the remote
 * service is incompatible.
 */
public final class RefreshRequiredException extends GwtTractionException
{

	private static final long serialVersionUID = -6840521362736771113L;

	/**
	 * Creates an exception instance using the
	 * {@link IncompatibleRemoteServiceException#getMessage()} as the basis of
	 * the exception message.
	 *
	 * @param e Underlying exception that caused the broken remote service
	 *        interaction. The RefreshRequiredException will be populated with
	 *        the stack trace from the supplied exception.
	 * @return Exception instance.
	 */
	public static RefreshRequiredException createInstance(IncompatibleRemoteServiceException e) {
		RefreshRequiredException ret = new RefreshRequiredException(e);
		// Copies the cause's stack trace as text so it survives transfer where the cause's stack
		// would not.
		ret.setStack(GwtUtil.getStackTrace(e, "\n"));
		return ret;
	}

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public RefreshRequiredException() {  }

	/**
	 * Creates an exception wrapping the specified incompatibility exception.
	 */
	public RefreshRequiredException(IncompatibleRemoteServiceException irse) {
		// The message comes from the incompatibility exception; the meaning of 3 is set by the
		// superclass.
		super(irse.getMessage(), 3);
		this.irse = irse;
	}

	public IncompatibleRemoteServiceException getReason() {
		return irse;
	}

	private IncompatibleRemoteServiceException irse;

}
