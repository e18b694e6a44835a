package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.ForbiddenException;

/**
 * An internal-only {@link FileRequestHandler} for contexts that do 
 * not allow raw file access.  
 * 
 *
 */
@VisibleForTesting
public final class OutrightForbiddenFileRequestHandler extends AbstractThrowExceptionFileRequestHandler<ForbiddenException> {

	public OutrightForbiddenFileRequestHandler(final String path) {
		// Every request handled by this instance fails with this same exception.
		super(path, new ForbiddenException());
	}

	@Override
	protected final String getDescription() {
		return "Outright forbidden request for file at path " + path;
	}

}
