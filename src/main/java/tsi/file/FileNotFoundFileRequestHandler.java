package tsi.file;

import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;

/**
 * A file request handler that throws a {@link FileNotFoundException}
 * to indicate the requested resource could not be found.
 */
public final class FileNotFoundFileRequestHandler extends AbstractThrowExceptionFileRequestHandler<FileNotFoundException> {
	public FileNotFoundFileRequestHandler(final String aPath) {
		// The path appears in the exception message so the missing resource is identifiable in
		// logs.
		super(aPath, new FileNotFoundException(i18n.core("HTTP_NOT_FOUND") + " (" + aPath + ")"));
	}

	@Override
	protected final String getDescription() {
		// path is inherited from the abstract base class.
		return "File not found request path " + path;
	}
}
