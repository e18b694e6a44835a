/*
 * Abstract base for exceptions raised when a document fails to load. Each constructor forwards its
 * message, cause and suppression value unchanged to the matching TractionException constructor.
 */
package com.bralatix.sdk;

/**
 * Because the class is abstract, only a concrete subclass can be thrown.
 */
public abstract class DocumentLoadFailedException extends TractionException  {
	private static final long serialVersionUID = -7103475084053873014L;

	public DocumentLoadFailedException() {
		super();
	}

	public DocumentLoadFailedException(String message) {
		super(message);
	}

	public DocumentLoadFailedException(Throwable cause) {
		super(cause);
	}

	public DocumentLoadFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DocumentLoadFailedException(String message, int suppressionBehaviour) {
		super(message, suppressionBehaviour);
	}

	public DocumentLoadFailedException(String message, Throwable cause, int suppressionBehaviour) {
		super(message, cause, suppressionBehaviour);
	}
}
