package core.traction.util.task;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.journal.atom.User_;
import core.traction.server.WebServerUtils;

import java.util.concurrent.CountDownLatch;

/**
 * A task that renders one view by issuing a request to this server in the running thread, as a
 * given user, with a fresh request id sent as the X-Request-ID header. Its settings are volatile
 * so a task configured in one thread can be run by another.
 */
public class ViewBasedTask implements Taskable {

    /**
     * Creates a new {@link ViewBasedTask} with the given type and as the
     * requesting user.
     * 
     * @param viewType The type of view to be rendered.
     * @param requestAsUser The user that the request should be run as.
     * @return Returns a new {@code ViewBasedTask} instance.
     */
    public static final ViewBasedTask createViewRequestTask(String viewType, User_ requestAsUser) {
        return new ViewBasedTask(viewType, requestAsUser);
    }
    
    
    /**
     * Must be non-null by the time getRequestId or run is called, since the request id reads this
     * user's name.
     */
    private volatile User_ requestingUser;
    
    private volatile String viewType;
    
    /**
     * Null means only the type parameter is sent; otherwise the text is appended after an
     * ampersand exactly as given, with no encoding.
     */
    private volatile String otherUrlParameters = null;
    
    /**
     * Default user agent passed to the default request headers when no other is set.
     */
    private volatile String userAgentName = "mozilla";
    
    private volatile int priority = 5;
    
    /**
     * Optional; when set it is counted down exactly once per run, even if the request throws.
     */
    private volatile CountDownLatch countDownOnCompletion = null;
    
    /**
     * Set to the value of X-Request-ID in the headers used to execute the 
     * request. This value is used to identify the request.
     */
    private final String reqUuid;
    
    
    /**
     * Creates a new instance of {@link ViewBasedTask}.
     */
    protected ViewBasedTask(String viewType, User_ requestAsUser) { 
        this.viewType = viewType;
        this.requestingUser = requestAsUser;
        // Fixed for the life of the task, so running it again reuses the same X-Request-ID and
        // isSameRequest still matches.
        this.reqUuid = JdbcUtil.newIdString();
    }
    
    /**
     * Sets the view type that will be used when loading the given page.
     * 
     * @param type The view type.
     */
    public final void setType(String type) {
        this.viewType = type;
    }
    
    
    /**
     * Gets the view type that will be used when loading the given page.
     */
    public final String getType() {
        return this.viewType;
    }
    
    
    /**
     * Sets the parameters that will be appended to the url that will be used to
     * retrieve the content for the given view. For instance, if this was set to
     * {@code "id=12&tag=hello"} then the url would be 
     * {@code "/traction?type=..&id=12&tag=hello"}.
     * 
     * @param params The url parameters.
     */
    public final void setParameters(String params) {
        this.otherUrlParameters = params;
    }
    
    /**
     * Returns the parameters that will be used when loading the given page.
     */
    public final String getParameters() {
        return this.otherUrlParameters;
    }
    
    
    /** 
     * Changes the user that the request will be executed as.
     * 
     * @param user The new user.
     */
    public final void setUser(User_ user) {
        this.requestingUser = user;
    }
    
    
    /**
     * Gets the user that the request will be executed as.
     */
    public final User_ getUser() {
        return this.requestingUser;
    }
    
    
    /**
     * Changes the name of the mock user agent that will be supplied when 
     * retrieving the view.
     * 
     * @param userAgent The user agent name.
     */
    public final void setUserAgent(String userAgent) {
        this.userAgentName = userAgent;
    }
    
    /**
     * Gets the user agent name.
     */
    public final String getUserAgent() {
        return this.userAgentName;
    }
    
    
    /** 
     * Specifies a count down latch that will be counted down when the task
     * completes.
     * 
     * @param countDownOnCompletion A latch that should be counted down after this
     *     task completes execution.
     */
    public final void setCountDownLatch(CountDownLatch countDownOnCompletion) {
        this.countDownOnCompletion = countDownOnCompletion;
    }
    
    
    /** 
     * Sets the priority for the task.
     * 
     * @param priority The new priority of the task.
     */
    public final void setPriority(int priority) {
        this.priority = priority;
    }
    
    /**
     * Returns the priority that was assigned to the task.
     */
    @Override
    public final int getPriority() {
        return this.priority;
    }
    
    /**
     * Executes the given task. This implementation delegates the execution
     * to {@link #requestView()} and ensures that {@link #onBeforeRun()} and 
     * {@link #onAfterRun()} are called, as well as any count down latch
     * that was registered using {@link #setCountDownLatch(CountDownLatch)}.
     */
    @Override
    public final void run() {
        // The outer finally releases the latch even if onAfterRun itself throws, so a waiter never
        // blocks on a failed cleanup.
        try {
            try {
                this.onBeforeRun();
                this.requestView();
            } finally {
                // Runs even when onBeforeRun or the request throws, so cleanup always follows an
                // attempted start.
                this.onAfterRun();
            }
        } finally {
            if (this.countDownOnCompletion != null) {
                this.countDownOnCompletion.countDown();
            }
        }
    }
    
    
    /**
     * Calls the server to request the view associated with this task. This
     * method is invoked by {@link #run()}.
     */
    private final void requestView() {
        
        // generate the URL to the view
        String myurl = "/traction?type=" + this.viewType;
        // For type "x" and parameters "id=12", the URL becomes "/traction?type=x&id=12".
        if (this.otherUrlParameters != null) {
            myurl += ("&" + this.otherUrlParameters);
        }
        
        // execute the request in this thread
        WebServerUtils.runRecursiveRequestInCurrentThread(this.getRequestId(), myurl,
                this.requestingUser, WebServerUtils.createDefaultHeaders(
                        this.userAgentName, this.reqUuid));        
    }
    
    
    /**
     * Method that is called before the task actually executes. This 
     * implementation does nothing but may be overridden by subclasses that
     * wish to initialize resources needed by the task. Note that subclasses
     * are not obligated to invoke this method.
     */
    protected void onBeforeRun() {
        // default implementation does nothing
    }
    
    /**
     * Method that is called after the task executes, before any associated
     * count down latch is notified. This implementation does nothing but may
     * be overridden by subclasses that wish to release and clean up resources
     * that were used by the task. Note that subclasses are not obligated to
     * invoke this method.
     */
    protected void onAfterRun() {
        // default implementation does nothing
    }
    
    /** 
     * Returns an identifier for the request made by this task, formed from
     * the view type and the name of the requesting user.
     */
    public String getRequestId() {
        // Not unique: two tasks for the same view and user share this id; reqUuid is what tells
        // them apart.
        return this.viewType + "-" + this.requestingUser.getName();
    }
    
    
    /**
     * Determines if the provided application context represents the HTTP
     * request that was initiated using this task.
     * 
     * @param context The application context for an inbound request that
     *     was placed into the queue.
     * @return Returns {@code true} if the context represents the request, else
     *     {@code false}.
     */
    public final boolean isSameRequest(Context context) {
        // Compares against the header of the inbound request; a missing header gives false.
        if (this.reqUuid.equals(context.getRequest().getHeader(
                "X-Request-ID"))) {
            return true;
        } else {
            return false;
        }            
    }
    
}
