package tsi.file.webdav.slide;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import org.apache.commons.lang3.StringUtils;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.SlideToken;
import org.apache.slide.content.Content;
import org.apache.slide.lock.Lock;
import org.apache.slide.security.Security;
import org.apache.slide.structure.Structure;
import org.apache.slide.webdav.util.WebdavUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Principal_;

/**
 * This is a simple container for a bunch of Slide context objects (namespace
 * access token, content helper, etc.) that are accessible from our servlet
 * context.
 *
 * It also holds some static methods to help us distinguish Traction webdav
 * files from other Traction files.
 */
public class SlideContext {

	/*-------------------------------------------------------------------------
	 * Static (utility) goodness
	 *-----------------------------------------------------------------------*/

	/**
	 * Extracts a core.traction.journal.atom.User_ reference from the 'creator'
	 * or 'modifier' property value on a Slide Content or Structure object.
	 * 
	 * @param slidePropertyValue
	 * @return the User_ whose name is embedded in the property value, or the
	 *         Traction invalid user if the user is not found or could not be
	 *         decoded.
	 */
	static final public User_ slidePropertyToUser(String slidePropertyValue) {
		if (slidePropertyValue == null) {
			return Engine.atoms.getInvalidUser();
		}

		slidePropertyValue = getUserSpecFromPath(slidePropertyValue);

		// First try decoding a security principal, then a Traction user login.
		User_ ret = getUserFromPrincipal(slidePropertyValue);
		// A principal that resolves but isn't a named account is overridden here, so the login
		// lookup gets a chance before an anonymous or guest match is accepted.
		if (ret == null || !ret.isNamedAccount()) {
			ret = Engine.atoms.getUser(slidePropertyValue);
		}

		// Next, try treating it as a userId.
		if (ret == null || !ret.isNamedAccount()) {
			ret = Engine.atoms.getUserFromId(slidePropertyValue);
		}

		// Finally, try treating it as a Traction user login encoding.
		if (ret == null || !ret.isValid()) {
			ret = tsi.sdk.admin.principal.TractionUser.getNamedUserForTractionUserEncoding(slidePropertyValue);
		}

		// Nothing could be decoded: fall back to the invalid user.
		if (ret == null) {
			return Engine.atoms.getInvalidUser();
		} else {
			return ret;
		}
	}

	/**
	 * Strips a leading "users/" or "db/users/" path prefix from a user spec.
	 * 
	 * @param user
	 * @return the user spec without the path prefix
	 */
	private static final String getUserSpecFromPath(String user) {
		if (StringUtils.isBlank(user)) {
			return user;
		}
		// Only one leading slash is removed. For example "/db/users/jsmith" becomes "jsmith",
		// while "//users/x" keeps a slash and no prefix is stripped.
		user = StringUtils.removeStart(user, "/");
		if (user.startsWith("users/")) {
			return user.substring("users/".length());
		}
		if (user.startsWith("db/users/")) {
			return user.substring("db/users/".length());
		}

		return user;
	}

	/**
	 * Tries decoding a user from a security principal name.
	 * 
	 * @param principalEncoding
	 * @return the User_ extracted from the principal, or null if we cannot
	 *         resolve an account
	 */
	private static final User_ getUserFromPrincipal(String principalEncoding) {
		// The context argument is null, so decoding relies on the encoding string alone.
		Principal principal = Principal_.create(null, principalEncoding);
		if (principal == null) {
			return null;
		}
		try {
			User_ ret = (User_) principal.getTractionUser();
			Debug.webdav.println("Found a webdav user encoded as a security principal: ", principalEncoding, " -> ",
			        ret);
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Determines whether the journal file repository persists as Slide files.
	 * 
	 * @return true if the journal uses Slide files.
	 */
	static final public boolean isSlideFileRepository() {
		return ServerAdmin.getJournalInfo().getFileRepository() instanceof SlideFileRepository;
	}

	/**
	 * Evaluates a relative file path to determine whether it's a Slide file
	 * (regardless of the underlying file system).
	 * 
	 * @param path
	 * @return true if the path refers to a Slide file
	 */
	static final public boolean isSlideFile(String path) {
		// With WebDAV disabled nothing counts as a Slide file, even paths under the Slide
		// namespaces.
		if (ServerAdmin.getDisableWebDAV()) {
			return false;
		}

		// The share, test and history namespaces are always Slide files.
		boolean ret = path.startsWith("/db/share/") || path.startsWith("/db/test/")
		        || path.startsWith("/db/history/")
		        || path.equals("/db/share")
		        || path.equals("/db/test")
		        || path.equals("/db/history");

		// The repository lookup runs only when the namespace prefixes didn't match, because the
		// share, test and history paths never depend on it.
		if (!ret && isSlideFileRepository()) {
			// Attachments are Slide files only when the journal uses the Slide
			// file repository.
			ret = path.startsWith("/db/attachments/")
			        || path.equals("/db/attachments");
		}

		return ret;
	}

	static private final NamespaceAccessToken getNamespaceAccessToken(Context_ ctx) {
		// The attribute is cast only when it is assignment compatible. The helper getters below
		// call through this token, so they need a servlet context that holds it.
		return ObjectsUtil.castIfAssignmentCompatible(
		        ctx.req.getServletConfig().getServletContext().getAttribute("org.apache.slide.NamespaceAccessToken"),
		        NamespaceAccessToken.class);
	}

	/*-------------------------------------------------------------------------
	 * Instance methods and members
	 *-----------------------------------------------------------------------*/

	final private Context_ ctx;

	final private NamespaceAccessToken nat;

	// Created lazily by getSlideToken().
	private SlideToken token;

	/**
	 * The namespace token is read once, at construction. The Slide token waits until first use.
	 */
	public SlideContext(Context_ ctx) {
		this.ctx = ctx;
		this.nat = getNamespaceAccessToken(ctx);
	}

	/**
	 * The token is cached per instance, so every call on one SlideContext gets the same token for
	 * the request in ctx.
	 */
	public SlideToken getSlideToken() {
		if (token == null) {
			token = WebdavUtils.getSlideToken(ctx.req);
		}
		return token;
	}

	public NamespaceAccessToken getNamespace() {
		return nat;
	}

	public Content getContentHelper() {
		return nat.getContentHelper();
	}

	public Lock getLockHelper() {
		return nat.getLockHelper();
	}

	public Security getSecurityHelper() {
		return nat.getSecurityHelper();
	}

	public Structure getStructureHelper() {
		return nat.getStructureHelper();
	}

	public static final String URL_PATH_COMPONENT_TEST = "test";

}
