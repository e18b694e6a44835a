/*
 * Builds icon file references for labels, resolving file names against the shared icons directory,
 * which the superclass treats as the trusted location, and tagging them as label icons.
 */
package core.traction.sdk.util;

import com.bralatix.Environment;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.UrlUtil;

import java.io.File;

public final class LabelIconFile
extends AbstractTrustedPathIconFile {

	public static final String LABEL_ICONS_DIRECTORY_PATH = Environment.SHARE_TSI_DIRECTORY_PATH + File.separator + "icons";
	/**
	 * The URL path is derived from the icons directory path and prefixed with a slash.
	 */
	public static final String LABEL_ICONS_URL_PATH = "/" + UrlUtil.directoryPathToUrlPath(LABEL_ICONS_DIRECTORY_PATH);
	public static final String EMPTY_LABEL_ICON_PLACEHOLDER_URL_PATH = "/" + UrlUtil.directoryPathToUrlPath("images") + "/transparent16x16.gif";

	public static final LabelIconFile createInstance(String labelIconFileName) {
		// No preferred dimensions are given, so null is passed on to the superclass.
		return createInstance(labelIconFileName, null);
	}
	public static final LabelIconFile createInstance(String labelIconFileName, Dimensions<Integer> preferredDimensions) {
		return new LabelIconFile(labelIconFileName, preferredDimensions);
	}

	private LabelIconFile(String labelIconFileName, Dimensions<Integer> preferredDimensions) {
		super(labelIconFileName, preferredDimensions);
	}

	@Override
	protected final String getTrustedDirectoryPath() {
		return LABEL_ICONS_DIRECTORY_PATH;
	}
	@Override
	public final Icon.ImageResourceType getImageResourceType() {
		return Icon.ImageResourceType.LABEL_ICON;
	}
}
