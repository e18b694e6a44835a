/*
 * Describes an icon image kept under a configured directory; the file on disk, the direct URL and
 * the local URL are all built from that directory and the stored file name. Subclasses supply only
 * the directory path.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.AbstractSimpleIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.UrlUtil;

import core.traction.Engine;
import core.traction.sdk.view.IncludeManager_;

import java.io.File;

import tsi.util.ThreadLocalData_;

public abstract class AbstractTrustedPathIconFile extends AbstractSimpleIconFile {

	/**
	 * The directory is resolved through the engine configuration, which places a relative path
	 * under the home directory, and the file name is joined onto it.
	 */
	protected static final File getFile(String trustedPath, String filename) {
		return new java.io.File(Engine.config.getFileOrHomeDirectoryRelativeFile(trustedPath), filename);
	}

	private final String fileName;

	public AbstractTrustedPathIconFile(String fileName, Dimensions<Integer> preferredDimensions) {
		super(preferredDimensions);
		this.fileName = fileName;
	}

	@Override
	public final File getFileOnDisk() { return getFile(getTrustedDirectoryPath(),fileName); }

	@Override
	public final String getFilename() { return fileName; }

	protected abstract String getTrustedDirectoryPath();

	@Override
	protected Dimensions<Integer> getInitDimensions() {
		// Nothing is known up front beyond the constructor's dimensions; the image itself is read.
		return null;
	}

	@Override
	public final String getURL(TractionUrlGenerator urlgen) {
		return getDirectURL(urlgen);
	}

	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen) {
		return TractionUrlGenerator.fullyQualify(urlgen, IncludeManager_.getImageUrl(getFilename(), getTrustedDirectoryPath()));
	}

	@Override
	public final String getLocalURL() {
		// A local URL is given only when the current request context allows local file URLs. A
		// NullPointerException along the lookup, such as having no request on this thread, is
		// dropped, so it too ends in ForbiddenException.
		try {
			if(ThreadLocalData_.getRequest().ctx.canUseLocalFileUrls()) {
				// The directory path is turned into URL form, the file name is appended, and the
				// whole path is URL-encoded behind the "local:" prefix.
				return "local:"+UrlUtil.getUrlEncoding("/"+UrlUtil.directoryPathToUrlPath(getTrustedDirectoryPath())+"/"+getFilename());
			}
		} catch (NullPointerException pass) {}
		throw new ForbiddenException();
	}

}
