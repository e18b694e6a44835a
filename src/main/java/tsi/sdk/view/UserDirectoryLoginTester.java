/*
 * Answers a server administrator's request to test a login against one user directory, always
 * replying with JSON built from a LoginTestResult. The constructor resolves the directory from the
 * "name" parameter. doLoginTest first requires POST, a matching referrer, a browser id and server
 * admin rights, and turns any failure there into a failed result. If the directory allows testing,
 * a TestLoginRequest is handed to RequestTaskService to run in a separate thread as the current
 * user. The request's result is then read and sent back. Error texts come from getErrorMessage,
 * which flattens an exception and all its causes into one message per line.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.HasResponseCode;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Tests login for a particular user directory.
 */
public final class UserDirectoryLoginTester extends TractionView {

	public static final String TRIGGER_LOGIN = "login";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";

	private static interface LoginTestResult {

		public String getUserName();

		public boolean wasSuccessful();

		public String getShortMessage();

		public String getDetailMessage();

		/**
		 * A LinkedHashMap keeps keys in insertion order. A success holds only userName and
		 * success, while a failure also carries errorShort and error.
		 */
		default public Map<String, Object> getResponseData() {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("userName", getUserName());
			if (wasSuccessful()) {
				data.put("success", Boolean.TRUE);
			} else {
				data.put("success", Boolean.FALSE);
				data.put("errorShort", getShortMessage());
				data.put("error", getDetailMessage());
			}
			return data;
		}

	}

	private static abstract class AbstractLoginTestResult implements LoginTestResult {

		private final String userName;

		private AbstractLoginTestResult(String userName) {
			this.userName = userName;
		}

		@Override
		public final String getUserName() {
			return userName;
		}

	}

	private static final class FailedLoginTestResult extends AbstractLoginTestResult {

		private final String shortErrorMessage;
		private final String longErrorMessage;

		/**
		 * With one message, it serves as both the short and the detail text.
		 */
		private FailedLoginTestResult(String userName, String shortErrorMessage) {
			this(userName, shortErrorMessage, shortErrorMessage);
		}

		private FailedLoginTestResult(String userName, String shortErrorMessage, String longErrorMessage) {
			super(userName);
			this.shortErrorMessage = shortErrorMessage;
			this.longErrorMessage = longErrorMessage;
		}

		@Override
		public final boolean wasSuccessful() {
			return false;
		}

		@Override
		public final String getShortMessage() {
			return shortErrorMessage;
		}

		@Override
		public final String getDetailMessage() {
			return longErrorMessage;
		}

	}

	private static final class SuccessfulLoginTestResult extends AbstractLoginTestResult {

		private final String confirmationMessage;

		private SuccessfulLoginTestResult(String userName, String confirmationMessage) {
			super(userName);
			this.confirmationMessage = confirmationMessage;
		}

		@Override
		public final boolean wasSuccessful() {
			return true;
		}

		@Override
		public final String getShortMessage() {
			return confirmationMessage;
		}

		@Override
		public final String getDetailMessage() {
			// Never reaches the JSON, because getResponseData reads details only for failures.
			return null;
		}

	}

	private static final class TestLoginRequest implements RequestTask {

		private final UserDirectory userDirectory;
		private final String userName;
		private final String password;
		private final ClientCertificate cert;

		/**
		 * Volatile because the value is written by the task's thread and read by the view's
		 * thread. It starts as a "No result" failure, so a task that never assigns a result still
		 * yields a failed response.
		 */
		private volatile LoginTestResult result;

		private TestLoginRequest(UserDirectory userDirectory, String userName, String password, ClientCertificate cert) {
			this.userDirectory = userDirectory;
			this.userName = userName;
			this.password = password;
			this.cert = cert;
			result = new FailedLoginTestResult(userName, "No result", "The test was not executed");
		}

		@Override
		public final void execute(Context context) {
			tryVerifyLogin(context);
		}

		@Override
		public final void onError(Exception e) {
			Debug.logError(e, "Unexpected error attempting set up a login verification test for " + userDirectory);
		}

		@Override
		public final String getId() {
			// The id combines directory name and user name, for example
			// "test-login-corp-as-alice".
			return "test-login-" + userDirectory.getName() + "-as-" + userName;
		}

		/**
		 * The first try isolates failures in obtaining the authenticator or building the login, so
		 * the second block can always log both. Expected directory or platform failures are
		 * reported as "Login failed." Any other runtime exception becomes "Unexpected error", and
		 * that catch must stay after the narrower one.
		 */
		private final void tryVerifyLogin(Context context) {
			Authenticator authenticator;
			Login<?> login;
			try {
				authenticator = userDirectory.getAuthenticator();
				login = getLogin();
			} catch (RuntimeException e) {
				Debug.logError(e, "Unexpected error attempting to verify login for " + userDirectory);
				result = new FailedLoginTestResult(userName, "Unexpected error", getErrorMessage(e));
				return;
			}
			try {
				authenticator.verifyLogin(context.getRequest(), context.getResponse(), login);
				logSuccess(authenticator, login);
				result = new SuccessfulLoginTestResult(userName, i18n.core("testuserdir_feedback_successful_login", "Login successful."));
			} catch (UserDirectoryException | TractionRuntimeException e) {
				logFailure(authenticator, login, e);
				result = new FailedLoginTestResult(userName, i18n.core("testuserdir_feedback_failed_login", "Login failed."), getErrorMessage(e));
			} catch (RuntimeException e) {
				logError(authenticator, login, e);
				result = new FailedLoginTestResult(userName, "Unexpected error", getErrorMessage(e));
			}
		}

		private final Login<?> getLogin() {
			return new SimpleLogin(userName, password, cert);
		}

		public final LoginTestResult getResult() {
			return result;
		}

		private final void logSuccess(Authenticator authenticator, Login<?> login) {
			Debug.logInfo("UserDirectoryTester: successfully verified login " + login + " using " + authenticator + " for " + userDirectory + ".");
		}

		/**
		 * The stack trace is logged only when auth debugging is on; otherwise just the message is
		 * logged.
		 */
		private final void logFailure(Authenticator authenticator, Login<?> login, Exception e) {
			String message = "UserDirectoryTester: failed to verify login " + login + " using " + authenticator + " for " + userDirectory + ".";
			if (Debug.auth.enabled()) {
				Debug.logInfo(Debug.auth, e, message);
			} else {
				Debug.logInfo(message);
			}
		}

		private final void logError(Authenticator authenticator, Login<?> login, Exception e) {
			Debug.logError(e, "UserDirectoryTester: an unexpected error attempting to verify login " + login + " using " + authenticator + " for "
					+ userDirectory + ".");
		}

	}

	/**
	 * For an exception wrapping an HTTP-aware cause with status 401, this gives two lines, the
	 * second ending " (HTTP 401)".
	 */
	public static final String getErrorMessage(Throwable e) {
		return StringUtil.join(getErrorMessageParts(e), '\n');
	}

	private static final Iterable<String> getErrorMessageParts(Throwable e) {
		List<Throwable> all = ExceptionUtils.getThrowableList(e);
		// The Iterable is lazy, and each iteration streams the captured cause chain afresh.
		return () -> all.stream().map(UserDirectoryLoginTester::getErrorMessagePart).iterator();
	}

	private static final String getErrorMessagePart(Throwable e) {
		if (e instanceof UserDirectoryException) {
			// When a directory failure's original message is exactly the bad-credentials message,
			// only that message is returned, without the exception class text.
			if (SecurityViolationType.BadCredentials.getMessage().equals(((UserDirectoryException) e).getOriginalMessage())) {
				return SecurityViolationType.BadCredentials.getMessage().toString();
			}
		}
		if (e instanceof HasResponseCode) {
			return e + " (HTTP " + ((HasResponseCode) e).getHttpResponseStatusCode() + ")";
		}
		return e.toString();
	}

	private final UserDirectory userDirectory;

	public UserDirectoryLoginTester(ViewAssembly assembly) {
		super(assembly);
		// This may be null when the name is missing or unknown, and doLoginTest answers that case.
		userDirectory = UserDirectoryTester.getUserDirectory(SimpleProperties.loadString(context.getUrl(), UserDirectoryTester.PARAM_NAME));
	}

	@Override
	public final void generate() throws IOException {
		JSONUtil.sendResponse(context, doLoginTest().getResponseData());
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}

	private final LoginTestResult doLoginTest() {
		// The user name is read before the checks so that even a refused request echoes it. The
		// password is read only after all checks pass.
		String userName = SimpleProperties.loadString(context.getUrl(), PARAM_USERNAME);
		try {
			context.getRequest().checkPostX();
			context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
			context.checkBrowserIdX();
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException | MessageException e) {
			return new FailedLoginTestResult(userName, "Failed to run a login test.", getErrorMessage(e));
		}
		String password = SimpleProperties.loadString(context.getUrl(), PARAM_PASSWORD);
		if (userDirectory == null) {
			return new FailedLoginTestResult(userName, "No user directory specified.");
		} else if (userDirectory.supportsTesting()
				&& userDirectory.getConfiguration().getBooleanProperty("supports_login_test", true)) {
			TestLoginRequest task = new TestLoginRequest(userDirectory, userName, password, context.getRequest().getClientCertificate());
			RequestTaskService.runInSeparateThreadAsUser(task, (User_) context.getUser());
			// Whatever the task has assigned at this point is returned, or the initial "No result"
			// failure if nothing was assigned.
			return task.getResult();
		} else {
			return new FailedLoginTestResult(userName, "This user directory does not support testing.");
		}
	}

	@Override
	public boolean requiresCurrentProject() {
		// Runs outside any project, since the test concerns server-level directories.
		return false;
	}

}
