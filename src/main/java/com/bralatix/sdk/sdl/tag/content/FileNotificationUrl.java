/*
 * Prints the notification path for the "path" attribute or the current file, rewritten by
 * FileNotificationSubjects.getAdjustedNotificationPath so that database attachment and share paths
 * carry the project id.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class is intentionally {@code final}.
 */
public final class FileNotificationUrl extends Tag {

	public FileNotificationUrl(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String notificationPath = getNotificationPath(scope);
		// Nothing is printed when neither the attribute nor a current file is available; a missing
		// file is logged as a warning.
		if (notificationPath == null) {
			return;
		}
		out.print(FileNotificationSubjects.getAdjustedNotificationPath(scope.getContext(), notificationPath).path);
	}

	private final String getNotificationPath(Scope scope) {
		String notificationPath = getAttributeValue("path", scope);
		if (notificationPath != null) {
			return notificationPath;
		}
		File f = scope.getCurrentFile();
		if (f == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}
		String displayUrl = f.getDisplayURL(scope.getCurrentUrlGenerator());
		// Directories get a trailing '/' so the path reads as a folder, e.g. "share/docs" becomes
		// "share/docs/".
		if (f.isDirectory() && displayUrl.charAt(displayUrl.length() - 1) != '/') {
			return displayUrl + '/';
		}
		return displayUrl;
	}

}
