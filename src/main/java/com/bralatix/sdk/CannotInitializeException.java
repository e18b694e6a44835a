package com.bralatix.sdk;

/**
 * Thrown when initialization failed due to some external, and
 * perhaps correctable problem.  The exception may suggest
 * that the application should be rebuilt.
 * 
 */
public final class CannotInitializeException extends TractionRuntimeException {

	private static final long serialVersionUID = 5139105726910692025L;
	/**
	 * Defaults to false unless a constructor that takes the flag sets it.
	 */
	private final boolean rebuild;
	
	public CannotInitializeException(final String msg, final Throwable e, final boolean rebuild){
		super(msg, e);
		this.rebuild = rebuild;
	}

	public CannotInitializeException(final String msg, final Throwable e){
		// Without an explicit flag, no rebuild is suggested.
		this(msg, e, false);
	}
	
	public CannotInitializeException(final Throwable e){
		super(e);
		this.rebuild = false;
	}
	
	public CannotInitializeException(final String message, final boolean rebuild){
		super(message);
		this.rebuild = rebuild;
	}
	
	public CannotInitializeException(final String message){
		super(message);
		this.rebuild = false;
	}

	/**
	 * @return true if a rebuild of the application is suggested
	 */
	public final boolean getSuggestRebuild() {
		return rebuild;
	}
}
