/*
 * Presents one file on disk as a servable resource: size and modification time are read from the
 * file on every call, while the name clients see and whether they may cache it are fixed at
 * construction. Each content request opens a new buffered stream over the file.
 */
package tsi.file;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import tsi.http.AbstractServable;

public final class FileServable extends AbstractServable {

	private final File file;

	/**
	 * The file name the file is served under, which may differ from the real file's name.
	 */
	private final String useFileName;

	private final boolean clientCacheable;

	public FileServable(final File file, final String useFileName, final boolean clientCacheable) {
		super(getTimer(useFileName));
		this.file = file;
		this.useFileName = useFileName;
		this.clientCacheable = clientCacheable;
	}

	/**
	 * File.length yields 0 for a missing file rather than throwing, so a deleted file reports an
	 * empty size.
	 */
	@Override public final long getByteSize() {
		return file.length();
	}

	@Override public final long getLastModified() {
		return file.lastModified();
	}

	@Override public final boolean isCacheableByClient() {
		return clientCacheable;
	}

	@Override protected final Object getIdentity() {
		return file;
	}

	@Override protected final String getFileName() {
		return useFileName;
	}

	@Override protected final InputStream createInputStream() throws IOException {
		return JavaFileUtil.getBufferedInputStream(file);
	}

}
