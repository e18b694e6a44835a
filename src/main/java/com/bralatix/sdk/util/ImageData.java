/*
 * Describes an image as a file name, MIME type, byte size, pixel dimensions and readable stream,
 * with subclasses supplying each value. Callers can look these values up by property name through
 * getProperty. Subclasses can also call loadImageProperties to read the dimensions from the stream
 * and log a summary.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageData implements GetProperty {
	public static final String PROP_WIDTH = "width";
	public static final String PROP_HEIGHT = "height";
	public static final String PROP_SIZE = "size";
	public static final String PROP_FILENAME = "filename";
	public static final String PROP_MIMETYPE = "mimetype";
	public static final String PROP_DISPLAYNAME = "displayname";


	public ImageData() {
	}


	public abstract String getFileName();
	public abstract String getMimeType();
	public abstract InputStream getInputStream() throws IOException;
	public abstract long getByteSize();
	public abstract int getWidth();
	public abstract int getHeight();


	/**
	 * Falls back to the file name unless a subclass overrides it.
	 */
	public String getDisplayName() {
		return getFileName();
	}


	@Override
	public String getProperty(String propName) {
		// Numeric values come back as decimal strings. Names that match no constant, including
		// null, give null.
		if (PROP_WIDTH.equals(propName)) return String.valueOf(getWidth());
		if (PROP_HEIGHT.equals(propName)) return String.valueOf(getHeight());
		if (PROP_SIZE.equals(propName)) return String.valueOf(getByteSize());
		if (PROP_FILENAME.equals(propName)) return getFileName();
		if (PROP_MIMETYPE.equals(propName)) return getMimeType();
		if (PROP_DISPLAYNAME.equals(propName)) return getDisplayName();
		return null;
	}


	/**
	 * Opens a new stream on each call and closes it in the finally block. Any exception is printed
	 * to the debug log and null is returned, so callers must handle null.
	 */
	protected final int[] loadImageProperties() {
		InputStream imageFileStream = null;
		try {
			imageFileStream = getInputStream();
			final int[] dimensions = ImageUtil.getImageSize(getFileName(), imageFileStream);
			Debug.usersetup.println("Finished loading image file properties. ", " (", Integer.valueOf(dimensions[0]),  "x", Integer.valueOf(dimensions[1]), ", ", Long.valueOf(getByteSize()), "b, ", getFileName(), " => ", getMimeType(), ")");
			return dimensions;
		} catch (Exception e) {
			e.printStackTrace(Debug.usersetup);
		} finally {
			FileUtil.close(imageFileStream);
		}
		return null;
	}
}
