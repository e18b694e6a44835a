/*
 * Runs a view as a background task: run() issues a recursive request in the current thread for
 * "/traction?type=<viewType>" as the configured user, with default headers built from the user
 * agent name and an id fixed at construction. The settings are volatile, so a setter called from
 * one thread is seen by the thread running the task. Subclasses hook onBeforeRun and onAfterRun
 * around the request.
 */
package core.traction.util.task;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.journal.atom.User_;
import core.traction.server.RecursiveRequestUtil;

import java.util.concurrent.CountDownLatch;

import tsi.http.RecursiveRequest;

public class ViewBasedTask implements Taskable {

  private volatile User_ requestingUser;
  private volatile String viewType;
  private volatile String otherUrlParameters = null;
  private volatile String userAgentName = "teampage";
  private volatile int priority = 5;
  private volatile CountDownLatch countDownOnCompletion = null;

  /**
   * Generated once per instance, so every run of the same object sends the same id.
   */
  private final String reqUuid;

  public static final ViewBasedTask createViewRequestTask(String viewType, User_ requestAsUser) {
    return new ViewBasedTask(viewType, requestAsUser);
  }

  protected ViewBasedTask(String viewType, User_ requestAsUser) {
    this.viewType = viewType;
    this.requestingUser = requestAsUser;
    reqUuid = JdbcUtil.newIdString();
  }

  public final void setType(String type) {
    this.viewType = type;
  }

  public final String getType() {
    return viewType;
  }

  public final void setParameters(String params) {
    this.otherUrlParameters = params;
  }

  public final String getParameters() {
    return otherUrlParameters;
  }

  public final void setUser(User_ user) {
    this.requestingUser = user;
  }

  public final User_ getUser() {
    return requestingUser;
  }

  public final void setUserAgent(String userAgent) {
    this.userAgentName = userAgent;
  }

  public final String getUserAgent() {
    return userAgentName;
  }

  public final void setCountDownLatch(CountDownLatch countDownOnCompletion) {
    this.countDownOnCompletion = countDownOnCompletion;
  }

  public final void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public final int getPriority() {
    return priority;
  }

  @Override
  public final void run() {
    // The nested finally counts the latch down even if the request or onAfterRun throws, so a
    // thread waiting on it is not left blocked.
    try {
      onBeforeRun();
      requestView();
    } finally {
      try {
        onAfterRun();
      } finally {
        if (countDownOnCompletion != null) {
          countDownOnCompletion.countDown();
        }
      }
    }
  }

  private final void requestView() {
    // Parameters are appended as given, so they must already form a query fragment; for example
    // "a=1&b=2" with type "x" gives "/traction?type=x&a=1&b=2".
    String myurl = "/traction?type=" + viewType;
    if (otherUrlParameters != null) {
      myurl += "&" + otherUrlParameters;
    }
    RecursiveRequestUtil.runRecursiveRequestInCurrentThread(getRequestId(), myurl, requestingUser, 
        RecursiveRequest.createDefaultHeaders(userAgentName, reqUuid));
  }

  protected void onBeforeRun() {
  }

  protected void onAfterRun() {
  }

  public String getRequestId() {
    // Dereferences the user, so a null user fails here.
    return viewType + "-" + requestingUser.getName();
  }
  
  // the request ID header carries this task's unique id
  public final boolean isSameRequest(Context context) {
    // Calling equals on reqUuid makes a missing header yield false rather than throw.
    if (reqUuid.equals(context.getRequest().getHeader("X-Request-ID"))) {
      return true;
    }
    return false;
  }

}
