package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.marx.jt.HeicMetaReader;
import com.marx.jt.entity.ImageSimpleMeta;

import java.io.IOException;
import java.io.InputStream;

/** 
 * A class containing static methods to read information from a HEIF image file.
 * 
 */
@Beta
public final class HEIFUtil {
	
	/**
	 * @return the image dimensions for displaying the image in pixels,
	 * as read from the image data
	 * @throws IOException if an I/O error occurs
	 */
	public static final Dimensions<Integer> getDimensions(InputStream input) throws IOException {
		// The whole stream is handed to the reader; the caller owns the stream and must close it.
		ImageSimpleMeta meta = HeicMetaReader.decodeInputStream(input);
		// Both sizes come straight from the read metadata, so the result is always in pixels.
		return Dimensions.getInstanceInPixels(meta.getWidth(), meta.getHeight());
	}
	
}
