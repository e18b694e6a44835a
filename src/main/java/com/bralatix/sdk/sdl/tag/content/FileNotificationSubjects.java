/*
 * Derives the subscription subjects that a notification about a file is published under, and runs
 * the tag body once per subject. getSource takes the "path" attribute or the current file's
 * display URL and rewrites database attachment and share paths to use the project id. It expands
 * the result into one subject per ancestor folder, and drops the broadest subjects for attachments
 * of separator entries. getAdjustedNotificationPath is also used by FileNotificationUrl.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNotificationSubjects extends SimpleAbstractForeach<String> {

	/**
	 * The two project kinds are chosen only when the path's project resolves to a valid project;
	 * every other path is OTHER.
	 */
	public static enum FileNotificationPathType {
		PROJECT_SHARE,
		ATTACHMENT_OR_ENTRY_SHARE,
		OTHER
	}

	public static final class FileNotificationPath {

		public final String path;

		public final FileNotificationPathType type;

		public final Project project;

		public FileNotificationPath(String path,
				FileNotificationPathType type,
				Project project) {
			this.path = path;
			this.type = type;
			this.project = project;
		}

		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(this.path);
			ret.append(" (");
			ret.append(this.type);
			if (this.project != null) {
				ret.append(this.project);
			}
			ret.append(")");
			return ret.toString();
		}

	}

	/**
	 * Group 3 must begin with '/', so a path that stops right after the project segment, such as
	 * "/db/share/Proj", matches neither prefix pattern.
	 */
	private static final String REMAINDER_PATTERN_SPEC = "([^/]+)(/.*)";
	private static final Pattern ATTACHMENT = Pattern.compile("(/db/attachments/)" + REMAINDER_PATTERN_SPEC);
	private static final Pattern PROJ_SHARE = Pattern.compile("(/db/share/)" + REMAINDER_PATTERN_SPEC);
	/**
	 * Group 1 is the entry number; it must start with 1 to 9, so zero and leading zeros never
	 * match.
	 */
	private static final Pattern ATTACHMENT_ENTRY = Pattern.compile("attachments/[^/]+/([1-9][0-9]*)(/.*)?");

	public FileNotificationSubjects(Configuration config) {
		super(config);
	}

	/**
	 * substring(4) drops the leading "/db/" and the project segment is replaced by the project id,
	 * so "/db/attachments/Proj/a.txt" becomes "attachments/7/a.txt" when Proj has id 7. An invalid
	 * project keeps its segment and gets type OTHER; a path matching neither pattern comes back
	 * unchanged as OTHER.
	 */
	public static final FileNotificationPath getAdjustedNotificationPath(Context context, String notificationPath) {
		Matcher m = ATTACHMENT.matcher(notificationPath);
		if (m.matches()) {
			String projNameOrId = m.group(2);
			Project proj;
			// Attachment paths may name the project by number, looked up as an id; share paths
			// below resolve only by name.
			if (StringUtil.isNonNegativeNumber(projNameOrId)) {
				proj = context.getSdkFactory().createProject(NativeTypeConversion.stringToInt(projNameOrId, -1));
			} else {
				proj = context.getSdkFactory().createProject(projNameOrId);
			}
			String notificationPathRemainder = m.group(3);
			if (proj.isValid()) {
				// /db/attachments/<projNameOrId>/...
				//   => attachments/<projId>/...
				notificationPath = (m.group(1).substring(4)) + proj.getId() + notificationPathRemainder;
				return new FileNotificationPath(notificationPath, FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE, proj);
			} else {
				notificationPath = m.group(1).substring(4) + projNameOrId + notificationPathRemainder;
				return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
			}
		}
		m = PROJ_SHARE.matcher(notificationPath);
		if (m.matches()) {
			String projName = m.group(2);
			Project proj = context.getSdkFactory().createProject(projName);
			if (proj.isValid()) {
				// /db/share/<projName>/...
				//   => share/<projId>/...
				notificationPath = (m.group(1).substring(4)) + proj.getId() + m.group(3);
				return new FileNotificationPath(notificationPath, FileNotificationPathType.PROJECT_SHARE, proj);
			} else {
				notificationPath = m.group(1).substring(4) + projName + m.group(3);
				return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
			}
		}
		return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
	}

	public static final ArrayList<String> getSubjectsFromPath(String path) {
		return getSubjectsFromPath(path, false);
	}

	public static final ArrayList<String> getSubjectsFromPath(String path, boolean includeLocalSubscriptions) {
		ArrayList<String> ret = new ArrayList<String>();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		String[] parts = path.split("/");
		// split drops the trailing empty part of a folder path, so isFolder must test the string
		// itself; the folder is then added after the loop together with its own wildcard.
		boolean isFolder = path.endsWith("/");
		for (int i = 0; i < parts.length - 1; i++) {
			if (includeLocalSubscriptions) {
				ret.add(join(parts, i + 1));
			}
			ret.add(join(parts, i+1) + "*");
		}
		if (isFolder) {
			ret.add(path);
			ret.add(path + "*");
		} else {
			if (!includeLocalSubscriptions) {
				ret.add(join(parts, parts.length - 1));
			}
			ret.add(path);
		}
		Debug.subscription.println("getSubjectsFromPath: ", path, " -> ", ret);
		return ret;
	}

	/**
	 * Builds the entry id from the resolved project and the number in the path, reduced to its
	 * original id; load failures are logged and count as false, so every subject is kept.
	 */
	private static final boolean isAttachmentToIgnoredEntry(Context context, FileNotificationPath processedPath) {
		if (processedPath.type != FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE) {
			return false;
		}
		Matcher m = ATTACHMENT_ENTRY.matcher(processedPath.path);
		if (m.matches()) {
			String recSpec = m.group(1);
			try {
				TractionId entryId = context.getSdkFactory().createTractionId(processedPath.project, NativeTypeConversion.stringToInt(recSpec, -1)).getOriginal();
				return context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()).isSeparator();
			} catch (JournalException | AuthenticationException e) {
				Debug.logWarning(Debug.subscription, e, "Unable to load entry for attachment " + processedPath.path);
				return false;
			}
		}
		return false;
	}

	/**
	 * Any prefix shorter than the whole array ends in '/', because only the array's last part is
	 * appended without one.
	 */
	private static final String join(String[] parts, int end) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < end; i++) {
			ret.append(parts[i]);
			if (i != parts.length - 1) {
				ret.append('/');
			}
		}
		return ret.toString();
	}

	@Override
	public final List<String> getSource(Scope scope) {
		String notificationPath = getNotificationPath(scope);
		if (notificationPath == null) {
			return null;
		}
		FileNotificationPath processedPath = getAdjustedNotificationPath(scope.getContext(), notificationPath);
		Debug.subscription.println("Adjusted notification path for file.notificationsubjects was ", processedPath);
		ArrayList<String> ret = getSubjectsFromPath(processedPath.path);
		if (isAttachmentToIgnoredEntry(scope.getContext(), processedPath)) {
			return ret.subList(2, ret.size());
		} else {
			return ret;
		}
	}

	private final String getNotificationPath(Scope scope) {
		// The attribute wins over the current file; with neither, getSource returns null without
		// logging a warning.
		String notificationPath = getAttributeValue("path", scope, null);
		if (notificationPath != null) {
			return notificationPath;
		}
		File f = scope.getCurrentFile();
		if (f != null) {
			// Folders must end in '/' so that getSubjectsFromPath treats them as folders.
			return UrlUtil.ensureTrailingSlashIfDirectoryPath(
					f.getDisplayURL(scope.getCurrentUrlGenerator()), f::isDirectory);
		} else {
			return null;
		}
	}

}
