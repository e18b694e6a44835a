package com.bralatix.sdk.util.httpclient;

import com.bralatix.sdk.file.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.entity.mime.AbstractContentBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityTemplate;

/**
 * A file sent in an HTTP request: as a part of a multipart body or as the whole body. The file is read each time the
 * body is written.
 */
public final class FileInfo2ContentBody extends AbstractContentBody {

	private final FileInfo file;

	public static final FileInfo2ContentBody createInstance(FileInfo file) {
		return new FileInfo2ContentBody(file);
	}

	private FileInfo2ContentBody(FileInfo file) {
		super(getContentType(file));
		this.file = file;
	}

	/** The file's content type (application/octet-stream if it has none or an unreadable one). */
	private static final ContentType getContentType(FileInfo file) {
		try {
			return ContentType.parse(StringUtils.defaultIfBlank(file.getContentType(), ContentType.APPLICATION_OCTET_STREAM.getMimeType()));
		} catch (RuntimeException e) {
			return ContentType.APPLICATION_OCTET_STREAM;
		}
	}

	@Override
	public final String getFilename() {
		return file.getFilename();
	}

	@Override
	public final long getContentLength() {
		return file.getByteSize();
	}

	@Override
	public final void writeTo(OutputStream out) throws IOException {
		try (InputStream in = file.getInputStream()) {
			in.transferTo(out);
		}
	}

	/** The file as the whole body of a request. */
	public final HttpEntity asEntity() {
		return new EntityTemplate(getContentLength(), getContentType(), null, this::writeTo);
	}
}
