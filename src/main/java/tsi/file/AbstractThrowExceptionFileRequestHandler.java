package tsi.file;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * An abstract implementation class for {@link FileRequestHandler} objects that 
 * do not serve the requested file. They have their particular exception thrown by the
 * {@code handle()} method.
 *
 * @param <X> The type of Exception thrown by this {@link FileRequestHandler}.
 */
public abstract class AbstractThrowExceptionFileRequestHandler<X extends TractionRuntimeException>
		extends AbstractFailedFileRequestHandler<X> {

	protected AbstractThrowExceptionFileRequestHandler(final String Path, final X E) {
		super(Path, E);
	}

	@Override
	public final void handle(TsiServletRequest Req, TsiServletResponse Res)
			throws X {
		Debug.fileservlet.println("FileServlet not serving the requested resource: ", this);
		// The stored exception instance is thrown as is, so every handle call throws that same
		// object.
		throw this.e;
	}
}
