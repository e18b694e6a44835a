/*
 * Serves a TempFile over HTTP by delegating size, modification time, content type, input stream
 * and name to it, with the file itself used as the identity. It runs with a no-op timer and
 * reports itself as not cacheable by clients.
 */
package tsi.file;

import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.Timer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

import tsi.http.AbstractServable;

/**
 * A {@link tsi.http.Servable} that can serve a {@link TempFile}.
 * 
 *
 */
public final class TempFileServable extends AbstractServable {

	private final TempFile file;
	
	public TempFileServable(final TempFile file) {
		super(Timer.NO_OP);
		this.file = file;
	}

	@Override
	public final long getByteSize() {
		return file.getByteSize();
	}

	@Override
	public final long getLastModified() {
		return file.getLastModified().getTime();
	}

	@Override
	public final String getContentType() {
		final String contentType = file.getContentType();
		// A null or blank content type from the file falls back to the type chosen by
		// AbstractServable.
		if (StringUtils.isBlank(contentType)) {
			return super.getContentType();
		}
		return contentType;
	}

	@Override
	protected final InputStream createInputStream() throws IOException {
		return file.getInputStream();
	}

	@Override
	public final boolean isCacheableByClient() {
		return false;
	}

	@Override
	protected final Object getIdentity() {
		return file;
	}

	@Override
	protected final String getFileName() {
		return file.getTempFilePath();
	}

}
