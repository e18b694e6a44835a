package tsi.file;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.QuickExitException;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MethodNotAllowedException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A 'bean' that is part of the 'command' pattern: Implements the handling of a
 * request by probing a file path if necessary and writing a response to the
 * response Servlet parameter.
 * 
 * Request handling errors (including permissions) are signaled via thrown
 * exceptions rather than via return values.
 */
public interface FileRequestHandler extends AutoCloseable {

	/**
	 * Take a file request servlet request object and its corresponding response
	 * object, and do what's necessary to place an appropriate response on the
	 * response parameter.
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 * @throws ForbiddenException
	 *             the request cannot be served due to permission issues.
	 * @throws FileNotFoundException
	 *             the requested resource could not be found.
	 * @throws ViewCompleteException
	 *             execution is complete and the response has been handled
	 *             elsewhere.
	 * @throws QuickExitException
	 * @throws TractionRuntimeException
	 */
	public void handle(TsiServletRequest req, TsiServletResponse res) throws IOException, MethodNotAllowedException, ForbiddenException, FileNotFoundException, ViewCompleteException, QuickExitException, TractionRuntimeException;

	/**
	 * Releases what the handler holds; handlers that hold nothing keep this default.
	 */
	@Override
	public default void close() {
	}

}
