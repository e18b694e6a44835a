package tsi.file;

import com.bralatix.sdk.PreConditionFailedMessageException;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Objects;

import tsi.http.FileResponseWriter;
import tsi.http.RequestHeaderUtil;
import tsi.http.RequestRange;
import tsi.http.Servable;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A {@link FileRequestHandler} implementation that serves another {@link Servable}, 
 * also taking care of headers like If-Modified-Since, Range, and so on.
 * 
 *
 */
public final class ServableFileRequestHandler implements FileRequestHandler {

	private final Servable servable;
	
	
	private static final boolean isImage(final TsiServletRequest req) {
		if (req.getEffectiveRequestedPath().startsWith("/images/")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Write the source to the response.
	 * 
	 * @param req the original request
	 * @param res the response to write to
	 * @param source the source entity to serve
	 *
	 * @throws IOException if writing the response fails
	 */
	public static final void serve(final TsiServletRequest req, final TsiServletResponse res, 
			final Servable source) throws IOException {
		Debug.fileservlet.println("Serving ", source);
		// Image requests are logged only while image debugging is on; all other served files are
		// not logged.
		if (isImage(req) && Debug.img.enabled()) {
			req.setLogLevel(TsiServletRequest.LogLevel.NORMAL);
		}
		else {
			req.setLogLevel(TsiServletRequest.LogLevel.NONE);
		}

		getResponseWriter(req, source).write(res, source);
	}
	
	/**
	 * Conditional headers are checked in order: If-Modified-Since yields 304 before
	 * If-Unmodified-Since yields 412, and only then is Range considered.
	 */
	public static final FileResponseWriter getResponseWriter(final TsiServletRequest req, final Servable source) 
		throws PreConditionFailedMessageException {

		final long lastMod = source.getLastModified();
		
		// if the content was not modified
		if (RequestHeaderUtil.getIfModifiedSinceCondition(req, lastMod).failed()) {
			return FileResponseWriter.NOT_MODIFIED_RESPONSE_WRITER;
		}
		
		// If-Unmodified-Since
		if (RequestHeaderUtil.getIfUnmodifiedSinceCondition(req, lastMod).failed()) {
			return FileResponseWriter.PRECONDITION_FAILED_RESPONSE_WRITER;
		}

		final RequestRange range = RequestRange.getInstance(req, source.getByteSize(), lastMod);
		// No usable range means the whole entity is sent, with a body only for non-HEAD requests.
		if (range == null) {
			if (RequestHeaderUtil.isHead(req)) {
				return FileResponseWriter.FULL_ENTITY_HEAD_FILE_RESPONSE_WRITER;
			}
			return FileResponseWriter.FULL_ENTITY_GET_FILE_RESPONSE_WRITER;
		}
		else {
			return range.getResponseWriter(source, RequestHeaderUtil.isHead(req));
		}
	}
	
	public ServableFileRequestHandler(final Servable servable) {
		this.servable = servable;
	}
	
	@Override
	public final String toString() {
		return "File Request [" + servable + "]"; 
	}

	@Override
	public final boolean equals(final Object other) {
		if (other instanceof ServableFileRequestHandler otherHandler) {
			return Objects.equals(this.servable, otherHandler.servable);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		// Throws on a null servable, although equals accepts one.
		return 31 * servable.hashCode();
	}

	@Override
	public final void handle(final TsiServletRequest req, final TsiServletResponse res) throws IOException {
		serve(req, res, servable);
	}

	@Override
	public final void close() {
		// Closing the handler closes the servable it wraps.
		servable.close();
	}

}
