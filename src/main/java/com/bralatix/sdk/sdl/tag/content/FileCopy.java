package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.WebdavUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies the current file to another location in this repository:
 * 
 * <pre>
 * &lt;file.copy dest="/FileUtilities/Source" /&gt;
 * </pre>
 * 
 * The resulting file URL would be <code>"/FileUtilities/Source" + file.getPath()</code>.
 * For a directory, the destination directories are created instead.
 * 
 */
public class FileCopy extends Tag {
	public static final String ATTR_DEST = "dest";

	public FileCopy(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		File src = scope.getCurrentFile();
	    if (src == null){
	    	logMissingObjectWarning(scope, File.class);
	    	return;
	    }
	    String dest = getAttributeValue(ATTR_DEST, scope);
	    // A blank destination makes the tag do nothing apart from logging a warning.
	    if (StringUtils.isBlank(dest)) {
	    	// If no destination is specified, issue a warning and ignore tag.
	    	Debug.logWarning(Debug.sdl,
	    			new IllegalArgumentException(), "No destination specified for file copy", scope);
	    	return;
	    }
	    Context context = scope.getContext();
	    try {
			// For a directory, only the destination directories are created. Its contents are not
			// copied by this tag.
			if (src.isDirectory()) {
				WebdavUtil.mkdirs(context, src, dest);
				return;
			}
			// The destination is prefixed directly to the source path. For example, dest "/A" with
			// path "/b/c.txt" gives "/A/b/c.txt", so dest should not end in a slash.
			String targetFileURL = dest+src.getPath();
			// try-with-resources closes the target reference even when the copy fails.
			try(FileRef targetFileRef = context.getJournal().getFileRef(targetFileURL)) {
				WebdavUtil.copyAllVersions(src, targetFileRef, context, Debug.sdl);
			}
		} catch (Exception e) {
			// Failures are only logged, so template output continues without any error shown.
			Debug.logError(e, "Failed to copy all versions of "+src+" to "+dest);
		}
	}
}
