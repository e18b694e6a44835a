/*
 * Serves a plain-text view that reads the "path" request parameter and writes the result of a
 * subclass's getConvertedPath. A missing or empty parameter produces only a line separator. One
 * digest instance is created per request and passed to the subclass.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public abstract class SlidePathConverter extends TractionView {

	@Override
	public final void generate() throws IOException {
		// The digest is obtained before any output, so an unavailable algorithm fails the request
		// with a TractionRuntimeException before the response writer is used.
		final MessageDigest md5 = getMD5Digest();
		context.getResponse().setContentType("text/plain");
		final PrintWriter out = context.getResponse().getWriter();

		// A missing parameter becomes an empty string, which the check below treats the same as an
		// empty value.
		final String path = StringUtils.defaultString(context.getUrl().getParameter("path"));

		if (path.isEmpty()) {
			out.println();
			return;
		}

		out.print(getConvertedPath(path, md5));
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}

	private final MessageDigest getMD5Digest() throws TractionRuntimeException {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			Debug.logSevere(e, "The MD5 digest algorithm was not available");
			throw new TractionRuntimeException("Failed to create MD5 helper", e);
		}
	}

	protected abstract String getConvertedPath(String path, MessageDigest md5);

}
