/*
 * Builds a converted path by splitting the input on '/' and joining the converted components with
 * '/' again.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.view.ViewAssembly;

import java.security.MessageDigest;

public final class SlidePath2FilePath extends SlidePathConverter {

	public SlidePath2FilePath(final ViewAssembly volumes) {
		super(volumes);
	}
	
	@Override
	protected final String getConvertedPath(final String path, final MessageDigest md5) {
		final StringBuilder ret = new StringBuilder();
		
		int start = 0, end = start;
		
		// For "a/b/" the loop emits component "a", "/", component "b", "/", and the final append
		// then converts the empty remainder after the last slash.
		while ((end = path.indexOf('/', start)) != -1) {			
			ret.append(this.getConvertedComponent(path.substring(start, end), md5));
			ret.append('/');
			
			start = end + 1;
		}
		
		ret.append(this.getConvertedComponent(path.substring(start), md5));
		
		return ret.toString();
	}
	
	private final String getConvertedComponent(final String component, final MessageDigest md5) {
		return "";
	}

}
