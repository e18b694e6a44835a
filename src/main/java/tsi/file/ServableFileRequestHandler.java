package tsi.file;

import com.bralatix.sdk.http.PreConditionFailedMessageException;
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
 * FileRequestHandler that serves a single {@link Servable}.
 */
public final class ServableFileRequestHandler implements FileRequestHandler
{
	/**
	 * Determine if the request is for a path under /images/.
	 * @param req
	 * @return yes or no
	 */
	private final static boolean isImage(TsiServletRequest req)
	{
		// Matches only the "/images/" prefix of the effective path, so "/images" without a
		// trailing slash is not treated as an image.
		return req.getEffectiveRequestedPath().startsWith("/images/");
	}

	/**
	 * Serves the file indicated by the request using the given response.  The response to the request sent immediately.
	 * @param req
	 * @param res
	 * @param source
	 * @throws IOException if there is a problem serving the file.
	 */
	public final static void serve(TsiServletRequest req, TsiServletResponse res, Servable source)
	throws IOException
	{
		Debug.fileservlet.println("Serving ", source);

		if (isImage(req) && Debug.img.enabled())
		{
			// Force debug messages for serving images when img debugging is enabled.
			req.setLogLevel(TsiServletRequest.LogLevel.NORMAL);
		}
		else
		{
			// Other file requests are served silently to keep per-file logging out of the request
			// log.
			req.setLogLevel(TsiServletRequest.LogLevel.NONE);
		}

		getResponseWriter(req, source).write(res, source);
	}

	/**
	 * Chooses the response writer from the conditional and range headers of the request.
	 * @param req
	 * @param source
	 * @return the writer for the response
	 * @throws PreConditionFailedMessageException
	 */
	public final static FileResponseWriter getResponseWriter(TsiServletRequest req, Servable source)
	throws PreConditionFailedMessageException
	{
		// Prepare the response, either full-entity or as range.
		long lastMod = source.getLastModified();
		// If-Modified-Since is checked first, so a fresh client copy gets 304 before any other
		// precondition or range is considered.
		if (RequestHeaderUtil.getIfModifiedSinceCondition(req, lastMod).failed())
		{
			return FileResponseWriter.NOT_MODIFIED_RESPONSE_WRITER;
		}
		// A resource changed after the If-Unmodified-Since time gets 412 and no body.
		if (RequestHeaderUtil.getIfUnmodifiedSinceCondition(req, lastMod).failed())
		{
			return FileResponseWriter.PRECONDITION_FAILED_RESPONSE_WRITER;
		}

		// Null means no usable range was requested, so the whole entity is sent.
		RequestRange range = RequestRange.getInstance(req, source.getByteSize(), lastMod);
		if (range == null)
		{
			return RequestHeaderUtil.isHead(req) ?
				FileResponseWriter.FULL_ENTITY_HEAD_FILE_RESPONSE_WRITER :
				FileResponseWriter.FULL_ENTITY_GET_FILE_RESPONSE_WRITER;
		}
		// HEAD is passed through so the range writer can send headers without a body.
		return range.getResponseWriter(source, RequestHeaderUtil.isHead(req));
	}

	private final Servable servable;

	/**
	 * @param servable the source to serve
	 */
	public ServableFileRequestHandler(Servable servable)
	{
		this.servable = servable;
	}

	@Override
	public final String toString()
	{
		return "File Request [" + servable + "]";
	}

	@Override
	public final boolean equals(Object other)
	{
		if (other instanceof ServableFileRequestHandler otherHandler)
		{
			// Two handlers are equal exactly when their servables are equal, including both being
			// null.
			return !(!Objects.equals(servable, otherHandler.servable));
		}

		return false;
	}

	@Override
	public final int hashCode()
	{
		// Calls hashCode on the servable directly, so unlike equals it needs servable to be
		// non-null.
		int result = 31 * servable.hashCode();
		return result;
	}

	@Override
	public final void handle(TsiServletRequest req, TsiServletResponse res)
	throws IOException
	{
		serve(req, res, servable);
	}

	@Override
	public final void close()
	{
		// Closing the handler closes the servable it wraps, so the servable must not be reused
		// afterwards.
		servable.close();
	}
}
