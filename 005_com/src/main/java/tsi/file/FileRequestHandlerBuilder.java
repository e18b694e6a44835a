/*
 * Maps a file request to a FileRequestHandler that the caller then runs. getRequestHandler first
 * turns away methods other than HEAD or GET, blank paths and malformed paths, each with a shared
 * stateless handler. Otherwise it wraps the request in a ValidatedFileRequest and dispatches on
 * its resource class. Most resource classes end in getRequestHandlerForRealFile, which applies an
 * access policy through ValidatedFileRequest.apply and turns auth failures into handlers. It then
 * inspects the file on disk to choose a forbidden, directory, not-found or servable handler.
 * Static resources are looked for in a cache and in the script generator before the disk is
 * consulted.
 */
package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.MethodNotAllowedException;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tools.codegen.js.JavascriptCompiler;

import core.traction.Engine;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.server.WebServer;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.config.ConfigurationManager;
import tsi.http.ByteArrayServable;
import tsi.http.RequestHeaderUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.util.i18nUtil;

public final class FileRequestHandlerBuilder {

	// Runs that are not allowed anywhere in a requested file path; a bare ".." (e.g., /a..b.txt) is still allowed.
	private static final Pattern INVALID_PATH_RUNS_PATTERN = Pattern.compile("(" + Pattern.quote(":") + "|" + Pattern.quote("/..") + "|" + Pattern.quote("../") + "|" + Pattern.quote("//") + ")");
	
	/**
	 * Stateless, so this one instance is returned for every request whose method is neither HEAD
	 * nor GET.
	 */
	@VisibleForTesting static final FileRequestHandler METHOD_NOT_IMPLEMENTED_FILE_REQUEST_HANDLER = new FileRequestHandler() {
		
		@Override public final String toString() {
			return "[request method not implemented FileRequestHandler]";
		}

		@Override public final void handle(TsiServletRequest req, TsiServletResponse res) throws MessageException {
			// A null protocol becomes "" and so gets the plain MessageException; for example
			// "HTTP/1.1" ends with "1.1" and yields MethodNotAllowedException, while "HTTP/1.0"
			// does not.
			if (StringUtils.defaultString(req.getProtocol()).endsWith("1.1")) {
				throw new MethodNotAllowedException("The " + req.getMethod() + " method is not supported for the requested resource.");
			} else {
				throw new MessageException("The " + req.getMethod() + " method is not supported for the requested resource.");
			}
		}
	};

	/**
	 * Returned when the requested path is null, empty or only whitespace.
	 */
	@VisibleForTesting static final FileRequestHandler NO_PATH_SPECIFIED_FILE_REQUEST_HANDLER = new FileRequestHandler() {
		
		@Override public final String toString() {
			return "[no path FileRequestHandler]";
		}

		@Override public final void handle(TsiServletRequest req, TsiServletResponse res) throws MessageException {
			throw new MessageException("No path.");
		}
	};

	@VisibleForTesting static final FileRequestHandler INVALID_PATH_FILE_REQUEST_HANDLER = new FileRequestHandler() {
		
		@Override public final String toString() {
			return "[invalid path FileRequestHandler]";
		}

		@Override public final void handle(TsiServletRequest req, TsiServletResponse res) throws MessageException {
			// Reports the request's effective requested path, which is the value FileServlet's
			// parameters hand over as the requested path that failed isInvalidPath.
			throw new MessageException("Invalid path specification (" + req.getEffectiveRequestedPath() + ").");
		}
	};

	/**
	 * Checks run cheapest first: method, then blank path, then format. A ValidatedFileRequest is
	 * only built for a request that passes all three.
	 */
	public static final FileRequestHandler getRequestHandler(FileRequestParameters req) {
		if (! RequestHeaderUtil.isHeadOrGet(req.getMethod())) {
			return METHOD_NOT_IMPLEMENTED_FILE_REQUEST_HANDLER;
		}

		final String path = req.getRequestedPath();
		if (StringUtils.isBlank(path)) {
			return NO_PATH_SPECIFIED_FILE_REQUEST_HANDLER;
		}

		if (isInvalidPath(path)) {
			return INVALID_PATH_FILE_REQUEST_HANDLER;
		}

		return getRequestHandler(ValidatedFileRequest.createInstance(req));
	}

	private static final FileRequestHandler getRequestHandler(final ValidatedFileRequest vr) {
		// A switch expression over the enum with no default, so adding a resource class without a
		// case here fails to compile.
		return switch (vr.getResourceClass()) {
		case FS_SHARE_REPOSITORY		-> getRequestHandlerForFsShareRepository(vr);
		case REPOSITORY_ROOT_DIRECTORY	-> getRequestHandlerForRepositoryRootDirectory(vr);
		case RAPID_SELECTOR_OVERRIDE	-> getRequestHandlerForRapidSelectorOverride(vr);
		case TEMP_FILE					-> getRequestHandlerForTempFile(vr);
		case CLASSIC_ATTACHMENT			-> getRequestHandlerForClassicAttachment(vr);
		case JOURNAL_DIRECTORY			-> getRequestHandlerForJournalDirectory(vr);
		case JOURNAL_RESOURCE_UNKNOWN	-> getRequestHandlerForUnknownJournalResource(vr);
		case STATIC_NON_PERMISSIONED	-> getRequestHandlerForStaticNonPermissionedResource(vr);
		case PUBLIC_NON_PERMISSIONED	-> getRequestHandlerForPublicNonPermissioned(vr);
		case ROOT						-> getRequestHandlerForRoot(vr);
		case ROBOTS						-> getRequestHandlerForRobots(vr);
		case LICENSE					-> getRequestHandlerForLicense(vr);
		case LIB						-> getRequestHandlerForLib(vr);
		case SECURITY_DATA				-> getRequestHandlerForSecurityData(vr);
		case OTHER						-> getRequestHandlerForOther(vr);
		};
	}

	/**
	 * Tries three sources in order and returns the first non-null result: the file cache, then the
	 * script/style generator, then the disk with no access check. A cached copy therefore shadows
	 * both a generated one and the disk file.
	 */
	private static final FileRequestHandler getRequestHandlerForStaticNonPermissionedResource(final ValidatedFileRequest vr) {
		FileRequestHandler fromCache = getRequestHandlerForCachedFile(vr.getRequestedFileName());
		if (fromCache != null) {
			return fromCache;
		}

		FileRequestHandler autoGend = getRequestHandlerForAutoGeneratedFile(vr.getCanonicalRequestPath(), vr.getFullRequestedPathName(), vr.getRequestedFileName());
		if (autoGend != null) {
			return autoGend;
		}

		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.ALWAYS);
	}

	/**
	 * Null when CacheableFile yields no instance for the path, which tells the caller to fall
	 * through to the next source.
	 */
	private static final FileRequestHandler getRequestHandlerForCachedFile(final String filePath) {
		final CacheableFile cf = CacheableFile.getOrLoadInstanceIfEnabledAndSupported(filePath);
		if (cf == null) {
			return null;
		}
		return new ServableFileRequestHandler(cf.getServable(filePath));
	}

	private static final FileRequestHandler getRequestHandlerForAutoGeneratedFile(final String path, final String pathName, final String fileName) {
		// Only .js and .css names are candidates, and only when java.io.File finds no file of that
		// name; relative names resolve against the working directory. Null means the caller falls
		// through to the disk.
		if (fileName.endsWith(".js") || fileName.endsWith(".css")) {
			if (new File(fileName).exists()) {
				return null;
			}
			Debug.fileservlet.println("Checking for auto-gen file: ", fileName);
			// The generator is looked up by the full path name, while the served bytes are
			// labelled with the bare file name.
			JavascriptCompiler.State state = ConfigurationManager.getJavascriptFactory().getState(pathName);
			if (state != null) {
				byte[] bytes = null;
				try {
					bytes = state.getContents(Debug.sdl, Debug.err);
				} catch (final Exception e) {
					// A failure while producing the contents is reported for this path by its own
					// handler rather than falling through to the disk file.
					return new FailedAutoGeneratedResourceFileRequestHandler(path, e);
				}
				// The servable takes its modification time from the generator state, not from any
				// file.
				return new ServableFileRequestHandler(new ByteArrayServable(bytes, state.lastModified(), fileName, true));
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Public resources skip the security check but still pass through the same existence,
	 * readability and directory checks as protected ones.
	 */
	private static final FileRequestHandler getRequestHandlerForPublicNonPermissioned(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.ALWAYS);
	}

	private static final FileRequestHandler getRequestHandlerForRepositoryRootDirectory(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
	}

	private static final FileRequestHandler getRequestHandlerForRapidSelectorOverride(final ValidatedFileRequest vr) {
		// The rapid selector comes from the full URL, not from the requested path, and is
		// URL-decoded before use; the debug line also records whether it is basic Latin.
		final String rs = UrlUtil.getUrlDecoded(UrlUtil.getRsFromUrl(vr.getFullRequestUrl()));
		if (Debug.rs.enabled()) {
			Debug.rs.println("path=", vr.getFullRequestUrl(), " rs=", rs, " (latin=" + i18nUtil.isBasicLatin(rs) + ")");
		}
		return new RapidSelectorFileRequestHandler(rs);
	}

	private static final FileRequestHandler getRequestHandlerForRoot(final ValidatedFileRequest vr) {
		final UserAgent ua = (vr.getUserAgent());
		// The splash screen is served from disk unless the user agent's "splashscreen" property is
		// false; when the property is unset the default is true, so the redirect happens only when
		// it is explicitly turned off.
		if (SimpleProperties.loadBoolean(ua, "splashscreen", true)) {
			return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.ALWAYS);
		} else {
			return new RedirectFileRequestHandler("/traction");
		}
	}

	private static final FileRequestHandler getRequestHandlerForRobots(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.ALWAYS);
	}

	private static final FileRequestHandler getRequestHandlerForTempFile(final ValidatedFileRequest vr) {
		// The canonical path is mapped to a real file name through the web server before the temp
		// file registry is asked for it.
		final String fileName = WebServer.getRealPath(vr.getCanonicalRequestPath());
		Debug.fileservlet.println("in /db/drafts, requested path '", vr.getCanonicalRequestPath(), "', using real filename '", fileName, "'");
		// The security check runs before the registry lookup, so an unauthorised request gets the
		// auth handler whether or not the temp file exists.
		FileRequestHandler failure = getRequestHandlerForFailedAccessPolicyTest(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
		if (failure != null) {
			return failure;
		}
		
		final AbstractTempFile file = Engine.files.getExistingTempFile(fileName);
		if (file != null) {
			try {
				return new ServableFileRequestHandler(file.getServable());
			} catch (final FileNotFoundException e) {
				// A temp file that is registered but whose servable throws FileNotFoundException
				// is logged and then reported like a missing file.
				Debug.logWarning(Debug.fileservlet, e, "Apparently existing temp file " + file + " could not be found to serve?");
			}
		}
		return new FileNotFoundFileRequestHandler(vr.getCanonicalRequestPath());
	}

	private static final FileRequestHandler getRequestHandlerForClassicAttachment(final ValidatedFileRequest vr) {
		// When the journal's file repository is WebDAV, classic attachment paths are left
		// unhandled here rather than being read from disk.
		if (ServerAdmin.getJournalInfo().getFileRepository().isWebDAV()) {
			return new UnhandledPathFileRequestHandler(vr.getCanonicalRequestPath());
		} else {
			return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
		}
	}

	private static final FileRequestHandler getRequestHandlerForLicense(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
	}

	private static final FileRequestHandler getRequestHandlerForLib(final ValidatedFileRequest vr) {
		// Lib, security data, journal directory and unknown journal resource paths are refused for
		// every user, with no access check or disk lookup.
		return new OutrightForbiddenFileRequestHandler(vr.getCanonicalRequestPath());
	}

	private static final FileRequestHandler getRequestHandlerForSecurityData(final ValidatedFileRequest vr) {
		return new OutrightForbiddenFileRequestHandler(vr.getCanonicalRequestPath());
	}

	private static final FileRequestHandler getRequestHandlerForJournalDirectory(final ValidatedFileRequest vr) {
		return new OutrightForbiddenFileRequestHandler(vr.getCanonicalRequestPath());
	}

	private static final FileRequestHandler getRequestHandlerForUnknownJournalResource(final ValidatedFileRequest vr) {
		return new OutrightForbiddenFileRequestHandler(vr.getCanonicalRequestPath());
	}

	private static final FileRequestHandler getRequestHandlerForFsShareRepository(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
	}

	private static final FileRequestHandler getRequestHandlerForOther(final ValidatedFileRequest vr) {
		return getRequestHandlerForRealFile(vr, RealFileServeAccessAllowedPolicy.WITH_SECURITY_CHECK);
	}

	/**
	 * Returns null when the policy passes. AuthException and AuthenticationException each map to
	 * their own handler, and any other exception from apply propagates to the caller.
	 */
	private static final FileRequestHandler getRequestHandlerForFailedAccessPolicyTest(final ValidatedFileRequest vr, final RealFileServeAccessAllowedPolicy policy) {
		try {
			vr.apply(policy);
		} catch (final AuthException e) {
			return new AuthExceptionFileRequestHandler(vr.getCanonicalRequestPath(), e);
		} catch (final AuthenticationException e) {
			return new AuthenticationExceptionFileRequestHandler(vr.getCanonicalRequestPath(), e);
		}
		return null;
	}

	/**
	 * The policy comes first, then the disk. A SecurityException raised while inspecting the file
	 * is reported as forbidden instead of propagating.
	 */
	private static final FileRequestHandler getRequestHandlerForRealFile(final ValidatedFileRequest vr, final RealFileServeAccessAllowedPolicy policy) {
		FileRequestHandler failure = getRequestHandlerForFailedAccessPolicyTest(vr, policy);
		if (failure != null) {
			return failure;
		}
		
		try {
			return getRequestHandlerForRealAllowedFile(vr);
		} catch (final java.lang.SecurityException e) {
			return new OutrightForbiddenFileRequestHandler(vr.getCanonicalRequestPath());
		}
	}

	/**
	 * Order matters: existence, then readability, then directory, then a trailing slash on a plain
	 * file (so "/a.txt/" is not found), then serve. A missing file named index.html falls back to
	 * a view of the allowed parent; any other missing file is not found.
	 */
	private static final FileRequestHandler getRequestHandlerForRealAllowedFile(final ValidatedFileRequest vr) throws java.lang.SecurityException {
		final String path = vr.getCanonicalRequestPath();
		final File file = vr.getFile();
		if (file.exists()) {
			if (!file.canRead()) {
				return new OutrightForbiddenFileRequestHandler(path);
			} else if (file.isDirectory()) {
				return getRequestHandlerForRealAllowedDirectory(file, path, vr.getRequestedFileName());
			} else if (path.endsWith("/")) {
				return new FileNotFoundFileRequestHandler(path);
			} else {
				// Served under the requested file name rather than the real file's name.
				return getRequestHandlerForRealAllowedFile(file, vr.getRequestedFileName(), vr.getResourceClass().shouldBeClientCacheable());
			}
		} else if (file.getName().equals("index.html")) {
			final String parentPath = vr.getAllowedParentPath();
			// A null parent path means there is no allowed parent to show, so the request ends as
			// not found below.
			if (parentPath != null) {
				Debug.fileservlet.println("serving directory ", parentPath, " instead of non-existent index.html");
				return new DirectoryViewRedirectFileRequestHandler(parentPath);
			}
		}
		Debug.fileservlet.println("FileServlet: can't find the file ", file);
		return new FileNotFoundFileRequestHandler(path);
	}

	/**
	 * A SecurityException while probing for index.html is logged, and the directory view is used
	 * instead.
	 */
	private static final FileRequestHandler getRequestHandlerForRealAllowedDirectory(final File directory, final String path, final String reqFileName) {
		// A readable index.html in the directory is served in place of a directory view.
		try {
			final File indexFile = new File(directory, "index.html");
			if (indexFile.exists() && indexFile.canRead()) {
				// The served name is the requested name plus the platform separator and
				// index.html, so "docs" on a '/' platform becomes "docs/index.html"; this copy is
				// never marked client cacheable.
				return getRequestHandlerForRealAllowedFile(indexFile, reqFileName + File.separator + "index.html", false);
			}
		} catch (final SecurityException e) {
			Debug.logWarning(Debug.fileservlet, e, "An unexpected error was encountered while looking for an index.html file in the " + directory + " directory");
		}
		Debug.fileservlet.println("serving directory ", path);
		return new DirectoryViewRedirectFileRequestHandler(path);
	}

	/**
	 * Every disk file that is served passes through here; the client sees useFileName, not
	 * necessarily the file's own name.
	 */
	private static final FileRequestHandler getRequestHandlerForRealAllowedFile(final File file, final String useFileName, final boolean shouldBeClientCacheable) {
		return new ServableFileRequestHandler(new FileServable(file, useFileName, shouldBeClientCacheable));
	}

	/**
	 * Rapid selector and permalink paths are never considered invalid here.
	 *
	 * @return true if the file path requested has an invalid format (such as containing a "/.." run)
	 */
	private static final boolean isInvalidPath(final String path) {
		// first weed out any rs commands
		if (StringUtils.startsWithAny(path, "/rs/", "/traction/rs/", "/traction/permalink/")) {
			// A prefix match exempts the whole path, so for example "/rs/a/../b" is not rejected
			// here.
			return false;
		}
		return isInvalidFilePath(path);
	}

	/**
	 * Rejects file paths that are empty, relative, or contain runs that could
	 * reach outside of the hierarchy specified.
	 */
	public static final boolean isInvalidFilePath(String str) {
		// first weed out any non or empty file paths
		if (StringUtils.isEmpty(str)) {
			// Null and "" are invalid. A blank but non-empty string such as " " goes on and is
			// rejected below because it does not start with '/'.
			return true;
		}

		// second, weed out any special chars - Windows names can't contain a ":"
		if (str.indexOf(':') != -1) {
			return true;
		}

		// The path must be absolute and free of runs such as /../ or //
		str = JavaFileUtil.platformIndependentPath(str);
		// Relative paths such as "a/b.txt" are rejected here; the first character is read only
		// after conversion to the platform-independent form.
		if (str.charAt(0) != '/') {
			return true;
		}
		// find() matches anywhere in the path: "/a/../b" hits "/.." and "/a//b" hits "//", while
		// "/a..b.txt" contains none of the runs and is valid.
		return INVALID_PATH_RUNS_PATTERN.matcher(str).find();
	}

}
