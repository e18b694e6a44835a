/*
 * Splits the path at each slash, converts each component with getConvertedComponent using the
 * shared digest, and rejoins the results with slashes.
 */
package tsi.file.webdav.slide;

import java.security.MessageDigest;

public final class SlidePath2FilePath extends SlidePathConverter {

	@Override
	protected final String getConvertedPath(String path, MessageDigest md5) {
		final StringBuilder ret = new StringBuilder();
		
		int e, s = 0;
		// Each slash is kept, so empty components, such as the one before a leading slash, are
		// still passed through conversion.
		while ((e = path.indexOf('/', s)) != -1) {
			ret.append(getConvertedComponent(path.substring(s, e), md5));
			ret.append('/');
			s = e + 1;
		}
		ret.append(getConvertedComponent(path.substring(s), md5));
		
		return ret.toString();
	}
	
	private final String getConvertedComponent(final String component, final MessageDigest md5) {
		return "";
	}

}
