package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.WebServer;

import java.io.File;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.config.ConfigurationManager;

/**
 * An object representing a {@link FileRequestParameters file request} that has
 * been validated for integrity, but not necessarily for access.
 */
public final class ValidatedFileRequest extends ForwardingFileRequestParameters {

	/**
	 * Classification of a requested path. Only STATIC_NON_PERMISSIONED is marked client-cacheable.
	 */
	public enum ResourceClass {
		STATIC_NON_PERMISSIONED,
		PUBLIC_NON_PERMISSIONED,
		REPOSITORY_ROOT_DIRECTORY,
		RAPID_SELECTOR_OVERRIDE,
		TEMP_FILE,
		CLASSIC_ATTACHMENT,
		JOURNAL_DIRECTORY,
		JOURNAL_RESOURCE_UNKNOWN,
		ROOT,
		ROBOTS,
		LICENSE,
		LIB,
		SECURITY_DATA,
		FS_SHARE_REPOSITORY,
		OTHER;

		public final boolean shouldBeClientCacheable() {
			if (this == STATIC_NON_PERMISSIONED) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * The returned object is valid, but not necessarily access
	 * controlled.  Here's the abbreviated list of steps that occur inside
	 * this factory method.
	 * <ul>
	 * <li>Strip version string from path if versioned resource is request,</li>
	 * <li>determine what type of resource is requested,</li>
	 * <li>map file path to a file on the local file system.</li>
	 * </ul>
	 *
	 *@param req
	 *            the servlet request containing the servable file
	 * @return possibly non-access-controlled file request parameters object
	 */
	public static final ValidatedFileRequest createInstance(final FileRequestParameters req) {
		// Assumes the requested path starts with "/"; it is stripped to form pathName, and the
		// empty root becomes "./".
		String path = req.getRequestedPath();
		
		//the full URL path relative to the web root, minus the leading "/"
		String pathName = path.substring(1);
		if (pathName.isEmpty()) {
			pathName = "./";
		} else {
			/*
			 * Strip the version string from a versioned resource path.
			 */
			if (FileUtil.isVersionedResourcePath(pathName)) {
				final String srcpath = FileUtil.stripVersionedResourcePath(pathName);
				// An empty stripped result keeps the versioned path unchanged rather than mapping
				// to the root.
				if (!"".equals(srcpath)) {
					pathName = srcpath;
					path = "/" + srcpath;
				}
			}
		}

		// Minification is checked after version stripping, so "x/v123/foo.js"-style paths map to
		// the stripped ".jsmin" name. Appending "min" to both forms turns "a.js" into "a.jsmin"
		// and keeps path and pathName in step.
		if (useMinifiedJavascript(pathName)) {
			/*
			 * Replace .js with .jsmin.
			 */
			pathName = pathName + "min";
			path = path + "min";
		}
		// Classification uses the canonical path after version stripping and the .jsmin rewrite.
		final ResourceClass type = getResourceClass(path, req.getFullRequestUrl());
		final String fileName = getFileName(path, pathName);
		return new ValidatedFileRequest(req, type, path, pathName, fileName);
	}

	/** Whether the URL names a versioned static resource such as "/j/123/x/y.js". */
	public static final boolean isVersionedResourceUrl(final String url) {
		return FileUtil.isVersionedResourcePath(url);
	}

	/** The URL without its version segment ("/j/123/x/y.js" gives "/x/y.js"); other URLs are returned unchanged. */
	public static final String stripVersionedResourceUrl(final String url) {
		if (!isVersionedResourceUrl(url)) return url;
		final String stripped = FileUtil.stripVersionedResourcePath(url);
		return url.startsWith("/") ? "/" + stripped : stripped;
	}

	private static final String getFileName(final String path, String fileName) {

		/*
		 * Remove trailing slash, if any.
		 */
		fileName = fileName.replace('/', File.separatorChar);
		// Assumes a non-empty name; "./" from the root becomes ".".
		if (fileName.charAt(fileName.length() - 1) == File.separatorChar) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}

		/*
		 * Obtain the absolute path and see if an attachment with the
		 * given path of the specified parent entity exists.
		 */
		fileName = WebServer.getRealPath(fileName);
		/*
		 * If an attachment matches, modify the file name to
		 * point to the attachment file.  Otherwise, keep using
		 * the file name derived from the given URI.
		 */
		fileName = ConfigurationManager.getPluginFactory().getMappedFilepath(fileName);
		if (fileName != null && path.startsWith("/db/attachments/"))
			fileName = FileRepositoryUtil.getWarpedAttachmentFilePath(path, fileName, Debug.file);
		return fileName;
	}

	private static final boolean minifiedJavascriptEnabled() {
		// Minified JavaScript is turned off while file debugging is on or in dev mode.
		if (Debug.file.enabled() || Engine.startup.getArguments().dev) {
			return false;
		}
		return true;
	}

	private static final boolean useMinifiedJavascript(final String pathName) {
		if (minifiedJavascriptEnabled() && pathIsEligibleForMinifiedJavascript(pathName)) {
			return true;
		} else {
			return false;
		}
	}

	@VisibleForTesting
	protected static final boolean pathIsEligibleForMinifiedJavascript(String path) {
		if (path.endsWith(".js")) {
			/*
			 * Please ensure there is a .jsmin file for each of these .js files.
			 */
			if (path.startsWith("images/modern/js/")) {
				return true;
			} else if (path.startsWith("html/js/")) {
				// Strips "html/js/" (8 characters), so only files directly in that directory
				// qualify; "html/js/a.js" does, "html/js/x/a.js" does not.
				path = path.substring(8);
				return path.indexOf('/') == -1;
			}
		}
		return false;
	}

	@VisibleForTesting
	protected static final ResourceClass getResourceClass(final String path, final String fullRequestUrl) {
		if (isStaticNonPermissionedResource(path)) {
			return ResourceClass.STATIC_NON_PERMISSIONED;
		}
		if (isOtherPublicNonPermissionedResource(path)) {
			return ResourceClass.PUBLIC_NON_PERMISSIONED;
		}
		if (isRepositoryRootDirectory(path)) {
			return ResourceClass.REPOSITORY_ROOT_DIRECTORY;
		}
		if (FormUtil.getRsFromUrl(fullRequestUrl) != null) {
			return ResourceClass.RAPID_SELECTOR_OVERRIDE;
		}
		
		if (isRootFileOrDirectory(path)) {
			return ResourceClass.ROOT;
		}
		if (isRobotsFile(path)) {
			return ResourceClass.ROBOTS;
		}
		if (path.startsWith("/db/drafts")) {
			return ResourceClass.TEMP_FILE;
		}
		if (path.startsWith("/db/attachments/")) {
			return ResourceClass.CLASSIC_ATTACHMENT;
		}
		if (ServerAdmin.getJournalInfo().containsURL(path)) {
			return ResourceClass.JOURNAL_DIRECTORY;
		}
		if (path.startsWith("/db/")) {
			return ResourceClass.JOURNAL_RESOURCE_UNKNOWN;
		}
		// The license file is checked before the wider "/lib" rule so it gets its own class.
		if (path.equals("/lib/Traction.lic")) {
			return ResourceClass.LICENSE;
		}
		if (isOrContainedByDirectory(path, "/lib")) {
			return ResourceClass.LIB;
		}
		if (isOrContainedByDirectory(path, "/settings/security")) {
			return ResourceClass.SECURITY_DATA;
		}
		if (path.startsWith("/share/")) {
			return ResourceClass.FS_SHARE_REPOSITORY;
		}

		/*
		 * Home dir security special exceptions:
		 * 
		 * /settings/security
		 * /lib/Traction.lic
		 * /favicon.ico
		 * /lib
		 */
		if (Engine.config.isHomeDescendantOfWorkingDirectory()) {
			// path.substring(1) drops the leading "/" before turning the path into a platform
			// path.
			final String homeRelativePath = Engine.config.getHomeRelativePath(
					new File(FileUtil.platformSpecificPath(path.substring(1))));
			if (homeRelativePath != null) {
				if ("lib/Traction.lic".equals(homeRelativePath)) {
					return ResourceClass.LICENSE;
				}
				if (FileUtil.isOrIsDescendantPath("lib", homeRelativePath)) {
					return ResourceClass.LIB;
				}
				if (FileUtil.isOrIsDescendantPath("settings/security", homeRelativePath)) {
					return ResourceClass.SECURITY_DATA;
				}
				/*
				 * favicon.ico under the home directory is served without permission checks.
				 */
				if ("favicon.ico".equals(homeRelativePath)) {
					return ResourceClass.STATIC_NON_PERMISSIONED;
				}
			}
		}

		return ResourceClass.OTHER;
	}

	@VisibleForTesting
	protected static final boolean isDirectory(final String requestUri, final String directoryUriWithoutTrailingSlash) {
		// Matches the directory with or without a trailing slash, but nothing beneath it.
		if (requestUri.equals(directoryUriWithoutTrailingSlash) ||
				requestUri.equals(directoryUriWithoutTrailingSlash + "/")) {
			return true;
		}
		return false;
	}

	@VisibleForTesting
	protected static final boolean isOrContainedByDirectory(final String requestUri,
			final String directoryUriWithoutTrailingSlash) {
		// The appended "/" keeps "/lib" from matching "/library".
		if (requestUri.equals(directoryUriWithoutTrailingSlash) ||
				requestUri.startsWith(directoryUriWithoutTrailingSlash + "/")) {
			return true;
		}
		return false;
	}

	public static final boolean isStaticNonPermissionedResource(final String path) {
		if (isOrContainedByDirectory(path, "/images") ||
				isOrContainedByDirectory(path, "/html") ||
				isOrContainedByDirectory(path, "/share/tsi/styles") ||
				isOrContainedByDirectory(path, "/share/tsi/logos") ||
				isOrContainedByDirectory(path, "/share/tsi/icons") ||
				isOrContainedByDirectory(path, "/config/useragents") ||
				isOrContainedByDirectory(path, "/config/i18n/resources") ||
				isOrContainedByDirectory(path, "/com/bralatix/resources") ||
				path.equals("/favicon.ico")) {
			return true;
		}
		return false;
	}

	private static final boolean isOtherPublicNonPermissionedResource(final String path) {
		// Checked after the static rules, so "/share/tsi/styles" stays static while other
		// "/share/tsi" paths fall here.
		if (isOrContainedByDirectory(path, "/share/tsi") ||
				isOrContainedByDirectory(path, "/pub")) {
			return true;
		}
		return false;
	}

	private static final boolean isRepositoryRootDirectory(final String path) {
		if (isDirectory(path, "/db") ||
				isDirectory(path, "/share") || /* /share */
				isDirectory(path, "/db/attachments")) { /* /db/attachments */
			return true;
		}
		return false;
	}
	
	private static final boolean isRootFileOrDirectory(final String path) {
		if (path.equals("/index.html") ||
				path.equals("/rsd.xml") ||
				path.equals("/")) {
			/*
			 * Final case is for home page /.
			 */
			return true;
		}
		return false;
	}
	
	private static final boolean isRobotsFile(final String path) {
		if (path.equals("/sitemap.xml") ||
				path.equals("/robots.txt")) {
			return true;
		}
		return false;
	}

	private final FileRequestParameters req;
	private final ResourceClass type;
	private final String path;
	private final String pathName;
	private final String fileName;
	
	private ValidatedFileRequest(final FileRequestParameters req,
			final ResourceClass type,
			final String path,
			final String pathName,
			final String fileName) {
		this.req = req;
		this.type = type;
		this.path = path;
		this.pathName = pathName;
		this.fileName = fileName;
	}

	@Override
	protected final FileRequestParameters delegate() {
		return req;
	}
	
	/**
	 * Return the Unix-style path portion of the URL, where <ul>
	 * <li>The version string is removed if versioned resource is requested.</li>
	 * <li>.js is mapped to .jsmin when minified JavaScript is used.</li>
	 * </ul>
	 *
	 * @return the canonical resource path used to delegated to servlet
	 */
	public final String getCanonicalRequestPath() {
		return path;
	}

	/**
	 * Return the requested path relative to the web root, without the leading slash.
	 *
	 * @return the requested path name
	 */
	public final String getFullRequestedPathName() {
		return pathName;
	}
	
	/**
	 * The File.getPath() value for this file.
	 * @return the mapped local file path
	 */
	public final String getRequestedFileName() {
		return fileName;
	}
	
	/**
	 * @return the file represented by this request
	 */
	public final File getFile() {
		return new File(fileName);
	}

	/**
	 * Return the resource class.
	 *
	 * @return the resource class
	 */
	public final ResourceClass getResourceClass() {
		return type;
	}

	/**
	 * If a file has an access security dependency, check that the user has the appropriate privileges.
	 *
	 * @throws AuthenticationException
	 * @throws AuthException
	 */
	public final void apply(final RealFileServeAccessAllowedPolicy policy)
	throws AuthException, AuthenticationException {
		// ALWAYS skips checks; FOR_SERVER_ADMINISTRATORS needs server admin; every other policy
		// needs read permission on the canonical path. The checks signal denial by throwing.
		switch (policy) {
			case ALWAYS:
				// no action: always serve
				return;
			case FOR_SERVER_ADMINISTRATORS:
				Debug.fileservlet.println("The requested file ", path, " requires server setup permission.");
				req.getUser().createSecurityManager().checkServerAdminX();
				return;
			default:
				Debug.fileservlet.println("The requested file ", path, " requires read permission.");
				req.getUser().createSecurityManager().checkFileX(path, Permission.READ);
				return;
		}
	}

	/**
	 * If a request identifies a file name that does not exist, try its parent directory if possible.
	 *
	 * @return the parent path, or null if it can't be served
	 * @throws SecurityException
	 */
	public final String getAllowedParentPath() throws SecurityException {
		// The "/db" root never falls back to a parent.
		if (isDirectory(path, "/db")) {
			return null;
		}
		final File parent = getFile().getParentFile();
		// A parent that does not exist on disk yields null.
		if (!parent.exists()) {
			return null;
		}
		final String parentPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
		try {
			req.getUser().createSecurityManager().checkFileX(parentPath, Permission.READ);
			return parentPath;
		} catch (AuthException | AuthenticationException e) {
			Debug.logInfo(Debug.fileservlet, e, "Unable to serve parent path " + parentPath + " in place of " + path);
			return null;
		}
	}
}
