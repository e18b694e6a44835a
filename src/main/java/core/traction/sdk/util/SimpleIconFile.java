/*
 * Presents an image file on disk as an icon, with an image resource type fixed at creation. getURL
 * and getDirectURL return the same address: the file's image URL from IncludeManager_, made fully
 * qualified with the given generator. Instances come only from createInstance, which rejects a
 * null file or type.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.AbstractSimpleIconFile;
import com.bralatix.sdk.util.Dimensions;

import core.traction.sdk.view.IncludeManager_;

import java.io.File;
import java.util.Objects;

public final class SimpleIconFile extends AbstractSimpleIconFile {

	public static final SimpleIconFile createInstance(File file, Icon.ImageResourceType imageResourceType) {

		Objects.requireNonNull(file, "icon file");
		Objects.requireNonNull(imageResourceType, "image resource type");

		return new SimpleIconFile(file, imageResourceType);
	}

	private final File file;
	private final Icon.ImageResourceType imageResourceType;

	private SimpleIconFile(File file, Icon.ImageResourceType imageResourceType) {

		this.file = file;
		this.imageResourceType = imageResourceType;
	}

	@Override
	public final File getFileOnDisk() {
		return this.file;
	}

	@Override
	protected final Dimensions<Integer> getInitDimensions() {
		// Not known up front: they are read from the file.
		return null;
	}

	@Override
	public final String getURL(TractionUrlGenerator urlgen) {
		// Because getURL delegates here, changing getDirectURL changes both results.
		return getDirectURL(urlgen);
	}

	@Override
	public final String getDirectURL(TractionUrlGenerator urlgen) {
		return TractionUrlGenerator.fullyQualify(urlgen, IncludeManager_.getImageUrl(this.file));
	}

	@Override
	public final Icon.ImageResourceType getImageResourceType() {
		return this.imageResourceType;
	}
}
