/*
 * Serves a plain-text UTF-8 view that reads the "path" URL parameter and prints that path as
 * converted by a subclass, which receives an MD5 digest for the work.
 */
package tsi.file.webdav.slide;

import com.google.common.net.MediaType;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;

public abstract class SlidePathConverter extends TractionView {
	
	public SlidePathConverter(final ViewAssembly volumes) {
		super(volumes);
	}
	
	@Override
	public final void generate() throws IOException {
		this.context.getResponse().setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());
		
		final PrintWriter out = this.context.getResponse().getWriter();
		
		// A missing parameter becomes the empty string, so absent and empty paths both print only
		// a blank line.
		final String path = StringUtils.defaultString(this.context.getUrl().getParameter("path"));
		
		if (path.isEmpty()) {
			
			out.println();
			return;
		}
		
		// Uses print rather than println, so the response has no trailing newline.
		out.print(this.getConvertedPath(path, MD5Util.getMessageDigest()));
	}	
	
	protected abstract String getConvertedPath(final String path, final MessageDigest md5);

	@Override
	public final int getVolumeIndex() {
		return 0;
	}

}
