/*
 * JSON endpoint that checks whether a configured user directory accepts a username and password.
 * init looks up the directory named by the name parameter, and generate sends the map from
 * doLoginTest's result. doLoginTest checks for POST, a matching referrer, the browser ID and
 * server-admin rights. It then runs a TestLoginRequest in a separate thread as the current user
 * and returns the result that task holds. Failure details come from getErrorMessage, which covers
 * the exception's whole cause chain.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasResponseCode;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A view used to test whether a user directory verifies a login; if the user
 * cannot be logged in, the test returns the error message of the failed
 * verification.
 */
public final class UserDirectoryLoginTester
   extends TractionView
{

   public static final String TRIGGER_LOGIN = "login";

   /**
    * Request parameters read by doLoginTest.
    */
   public static final String PARAM_USERNAME = "username";
   public static final String PARAM_PASSWORD = "password";

   /**
    * Set in init; doLoginTest treats null as no directory specified.
    */
   private UserDirectory userDirectory;


   private static interface LoginTestResult {

      public String getUserName();

      public boolean wasSuccessful();

      /** A succinct message for displaying the result */
      public String getShortMessage();

      /** Details about the result, or null */
      public String getDetailMessage();

      /**
       * LinkedHashMap keeps key order: userName, success, then errorShort and error on failure. A
       * success carries only the first two keys, so its confirmation message is not sent.
       */
      public default Map<String,Object> getResponseData() {
         Map<String,Object> data = new LinkedHashMap<String,Object>();
         data.put("userName", getUserName());
         if (wasSuccessful()) {
            data.put("success", Boolean.TRUE);
         }
         else {
            data.put("success", Boolean.FALSE);
            data.put("errorShort", getShortMessage());
            data.put("error", getDetailMessage());
         }
         return data;
      }

   }


   private static abstract class AbstractLoginTestResult implements LoginTestResult {

      private final String userName;


      private AbstractLoginTestResult(final String userName) {
         super();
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
       * Uses the same text for the short and the detail message.
       */
      private FailedLoginTestResult(final String userName, final String shortErrorMessage) {
         this(userName, shortErrorMessage, shortErrorMessage);
      }


      private FailedLoginTestResult(final String userName, final String shortErrorMessage, final String longErrorMessage) {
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


      private SuccessfulLoginTestResult(final String userName, final String confirmationMessage) {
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
         return null;
      }

   }


   /**
    * Carries one login attempt to the worker thread. result is volatile because execute writes it
    * on that thread and the requesting thread reads it through getResult.
    */
   private static final class TestLoginRequest implements RequestTask {

      private final UserDirectory userDirectory;
      private final String userName;
      private final String password;
      private final ClientCertificate cert;

      private volatile LoginTestResult result;


      private TestLoginRequest(final UserDirectory userDirectory, final String userName,
         final String password, final ClientCertificate cert) {
         super();
         this.userDirectory = userDirectory;
         this.userName = userName;
         this.password = password;
         this.cert = cert;
         // Placeholder failure that getResult returns if execute never stores an outcome.
         this.result = new FailedLoginTestResult(userName, "No result", "The test was not executed");
      }


      @Override
	public final void execute(final Context context) {
         tryVerifyLogin(context);
      }


      @Override
	public final void onError(final Exception e) {
         // Only logs, so result keeps the "not executed" failure.
         Debug.logError(e, "Unexpected error attempting set up a login verification test for "+userDirectory);
      }


      @Override
	public final String getId() {
         return "test-login-"+userDirectory.getName()+"-as-"+userName;
      }


      /**
       * If the authenticator lookup or building the login throws, the result is "Unexpected
       * error". Otherwise success is recorded only when verifyLogin returns normally. Directory
       * and Traction runtime exceptions count as a failed login logged at info, and any other
       * runtime exception is logged as an error and reported as unexpected.
       */
      private final void tryVerifyLogin(final Context context) {
         Authenticator authenticator;
         Login<?> login;
         try {
            authenticator = userDirectory.getAuthenticator();
            login = getLogin();
         }
         catch (final RuntimeException e) {
            Debug.logError(e,"Unexpected error attempting to verify login for "+userDirectory);
            result = new FailedLoginTestResult(userName, "Unexpected error", getErrorMessage(e));
            return;
         }
         try {
            authenticator.verifyLogin(context.getRequest(), context.getResponse(), login, false);
            Debug.logInfo("UserDirectoryTester: successfully verified login "+login+" using "+authenticator+" for "+userDirectory+".");
            result = new SuccessfulLoginTestResult(userName, i18n.core("testuserdir_feedback_successful_login", "Login successful." ));
         }
         catch (UserDirectoryException | TractionRuntimeException e) {
            Debug.logInfo("UserDirectoryTester: failed to verify login "+login+" using "+authenticator+" for "+userDirectory+".");
            result = new FailedLoginTestResult(userName, i18n.core("testuserdir_feedback_failed_login", "Login failed."), getErrorMessage(e));
         }
         catch (final RuntimeException e) {
            Debug.logError(e,"UserDirectoryTester: failed to verify login "+login+" using "+authenticator+" for "+userDirectory+".");
            result = new FailedLoginTestResult(userName, "Unexpected error", getErrorMessage(e));
         }
      }


      /**
       * Pairs the credentials with the client certificate taken from the request.
       */
      private final Login<?> getLogin() {
         return new SimpleLogin(userName, password, cert);
      }

      public final LoginTestResult getResult() {
         return result;
      }

   }


   /**
    * Joins one line per throwable in the cause chain. For example, a wrapper caused by a
    * bad-credentials UserDirectoryException gives two lines: the wrapper's toString, then the
    * standard bad-credentials message.
    */
   public static final String getErrorMessage(final Throwable e) {
      return StringUtil.join(getErrorMessageParts(e), '\n');
   }


   private static final Iterable<String> getErrorMessageParts(final Throwable e) {
      final List<Throwable> all = ExceptionUtils.getThrowableList(e);
      // The Iterable is lazy: the mapping runs each time it is iterated.
      return () -> all.stream().map(UserDirectoryLoginTester::getErrorMessagePart).iterator();
   }


   /**
    * The bad-credentials case matches on the original message. Response-code exceptions gain a
    * suffix such as " (HTTP 401)", and anything else uses toString.
    */
   private static final String getErrorMessagePart(final Throwable e) {
      if ((e instanceof UserDirectoryException) && SecurityViolationType.BadCredentials.getMessage().equals(((UserDirectoryException)e).getOriginalMessage())) {
         // Report bad credentials with the standard bad-credentials message.
         return SecurityViolationType.BadCredentials.getMessage().toString();
      }
      if (e instanceof HasResponseCode) {
         return e + " (HTTP "+((HasResponseCode)e).getHttpResponseStatusCode()+")";
      }
      return e.toString();
   }


   @Override
   protected final void init(final Context context) {
      // Uses UserDirectoryTester's parameter name and lookup, so both views resolve the same
      // directory for the same name.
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


   /**
    * userName is read first, so even a rejected request reports it. Failed request or permission
    * checks return a failure instead of throwing, keeping the response JSON. The password is read
    * only after they pass, and supports_login_test defaults to true.
    */
   private final LoginTestResult doLoginTest() {
      final String userName = SimpleProperties.loadString(context.getUrl(), PARAM_USERNAME);
      try {
         context.getRequest().checkPostX();
         context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
         context.getSecurityManager().checkBrowserIdX(context);
         context.getSecurityManager().checkServerAdminX();
      }
      catch (final AuthenticationException | MessageException e) {
         return new FailedLoginTestResult(userName, "Failed to run a login test.", getErrorMessage(e));
      }
      final String password = SimpleProperties.loadString(context.getUrl(), PARAM_PASSWORD);
      if (userDirectory == null) {
         return new FailedLoginTestResult(userName, "No user directory specified.");
      }
      if (!userDirectory.supportsTesting() || !userDirectory.getConfiguration().getBooleanProperty("supports_login_test", true)) {
         return new FailedLoginTestResult(userName, "This user directory does not support testing.");
      }
      // Run the login test in a separate thread as the current user.
      final TestLoginRequest task = new TestLoginRequest(userDirectory, userName, password, context.getRequest().getClientCertificate());
      // The task runs as the current user, and getResult then returns whatever it stored: the
      // placeholder failure if nothing replaced it.
      RequestTaskService.runInSeparateThreadAsUser(task, (User_) context.getUser());
      return task.getResult();
   }


   @Override
   public boolean requiresCurrentProject() {
      return false;
   }

}
