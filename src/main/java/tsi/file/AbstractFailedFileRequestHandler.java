package tsi.file;

import java.util.Objects;

/**
 * A {@link FileRequestHandler} that represents a file request which failed with an 
 * exception.
 *
 * @param <X> The type of Exception associated with this failure.
 */
public abstract class AbstractFailedFileRequestHandler<X extends Exception>
		implements FileRequestHandler {
	protected final String path;
	protected final X e;

	protected AbstractFailedFileRequestHandler(final String Path, final X E) {
		this.path = Path;
		this.e = E;
	}

	@Override
	public final String toString() {
		return this.getDescription();
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == null) return false;
		
		// Requiring the exact same class keeps handlers of different subclasses unequal even with
		// the same path and exception.
		if (!this.getClass().equals(o.getClass())) return false;
		
		final AbstractFailedFileRequestHandler<?> other =
			(AbstractFailedFileRequestHandler<?>)o;
		if (!Objects.equals(this.path, other.path)) return false;
		// Only the exception's class is compared, not its message or instance, so two failures of
		// the same kind on the same path are equal; hashCode uses the same fields to stay
		// consistent.
		if (!Objects.equals(this.e.getClass(), other.e.getClass())) return false;
		
		return true;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.getClass(), this.path, this.e.getClass());
	}

	protected abstract String getDescription();
}
