/*
 * Provides static helpers shared by login managers. One checks for local requests to the /db
 * servlet path, one invalidates a session without ever throwing, and one asks several managers to
 * remove a login and reports their failures as a single exception. Instances also get a default
 * login duration from the server's login rules. They can start an optional timer that reports slow
 * external authentication through the user directory's duration checker.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLoginManager extends SimpleUserDirectoryComponent implements LoginManager {

	public static final String                REALM_NAME                                                                   = "Traction";

	@Override
	public void init(UserDirectory directory, GetProperty settings){
		super.init(directory, settings);
	}

	public static boolean isLocalWebDAV(TractionRequest req) {
		String servletPath = req.getServletPath();
		// Both conditions must hold; any other servlet path returns false even for a local
		// request.
		if("/db".equals(servletPath) &&
				req.isLocalRequest())
			return true;
		return false;
	}

	public static final void tryToInvalidateSession(Class<?> source, TractionRequest req, boolean forLogout) {
		if (forLogout)
			Debug.auth.println(source.getSimpleName(), ": login attempt failed; invalidating current session.");
		else
			Debug.auth.println(source.getSimpleName(), ": invalidating current session for log out.");
		// The inner catch treats IllegalStateException as a session that is already invalid. The
		// outer catch logs any other runtime failure as a warning, so the caller never sees an
		// exception from this method.
		try {
			try {
				req.invalidateSession(forLogout);
				Debug.auth.println(source.getSimpleName(), ": session successfully invalidated.");
			} catch (IllegalStateException e) {
				Debug.auth.println(source.getSimpleName(), ": session already invalid.");
			}
		} catch (RuntimeException e) {
			Debug.logWarning(Debug.auth, e, "Failed to retrieve or invalidate session for " + req);
		}
	}

	protected static final void removeLogin(TractionRequest req, TractionResponse res, Iterable<? extends LoginManager> loginManagers) throws UserDirectoryException {
		ViewCompleteException vcE = null;
		UserDirectoryException udE = null;
		List<Exception> suppressed = new ArrayList<>();
		// Every manager is tried even after an earlier one fails, so one failure does not stop the
		// rest from removing their login.
		for(LoginManager loginManager:loginManagers)
			try {
				loginManager.removeLogin(req, res);
			} catch(ViewCompleteException e) {
				if(vcE==null)
					vcE = e;
				else
					suppressed.add(e);
			} catch(UserDirectoryException e) {
				Debug.logInfo(Debug.auth, e, "removeLogin with "+loginManager+" produced this");
				if(udE==null)
					udE = e;
				else
					suppressed.add(e);
			} catch(Exception e) {//ignore
				Debug.logInfo(Debug.auth, e, "removeLogin failed for "+loginManager);
			}
		// A UserDirectoryException wins over a ViewCompleteException. If the managers throw VCE,
		// UDE1 and UDE2 in turn, UDE1 is thrown with VCE and then UDE2 suppressed. If there are
		// only VCE1 and VCE2, VCE1 is thrown with VCE2 suppressed. Exceptions of any other type
		// are logged and dropped.
		if(udE!=null) {
			if(vcE!=null)
				udE.addSuppressed(vcE);
			suppressed.forEach(udE::addSuppressed);
			throw udE;
		}
		if(vcE!=null) {
			suppressed.forEach(vcE::addSuppressed);
			throw vcE;
		}
	}

	protected static final boolean useOldRedirectToLoginFormOnLogout() {
		return ServerConfiguration.getInstance().getServer().getSettings().getBooleanProperty("logout_use_old_redirect", false);
	}

	protected Timer getExtAuthenticationTimer() {
		return Timer.NO_OP;
	}

	protected final Resource startExtAuthenticationTimer() {
		Timer timer = getExtAuthenticationTimer();
		// When the timer will not run, a no-op resource is returned and checkExtAuthDuration is
		// never called.
		if(timer.willRun())
			return timer.start(this::checkExtAuthDuration);
		return ResourceUtil.NO_OP_RESOURCE;
	}

	protected long getDefaultLoginDuration() {
		return ServerConfiguration.getInstance().getServer().getLoginRules().defaultCookieDuration();
	}

	private final void checkExtAuthDuration(Duration extAuthenticationDuration) {
		Debug.checkPerformanceIssue(Debug.auth, null, getUserDirectory().getExtAuthenticationDurationChecker(), extAuthenticationDuration, ()->"Authentication with external service via "+String.valueOf(this));
	}
}
