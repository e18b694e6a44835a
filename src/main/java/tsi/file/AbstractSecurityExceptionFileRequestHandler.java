package tsi.file;

/**
 * A type of failed FileRequestHandler that encapsulates the reason for the failure as
 * a security-related exception.
 *
 * @param <X> The type of Exception that caused this FileRequestHandler to be used.
 */
public abstract class AbstractSecurityExceptionFileRequestHandler<X extends Exception>
		extends AbstractFailedFileRequestHandler<X> {

	/**
	 * Adds no behaviour; it only groups failures caused by security exceptions under one type.
	 */
	protected AbstractSecurityExceptionFileRequestHandler(final String Path, final X E) {
		super(Path, E);
	}
}
