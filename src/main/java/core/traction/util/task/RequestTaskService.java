package core.traction.util.task;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.User_;
import core.traction.server.RecursiveRequestUtil;

import java.lang.ref.Cleaner;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for using {@link RequestTask}s to run tasks within a 
 * recursive request.
 * <p>
 * Tasks are registered under a random key that is passed in the request URL.
 * The key is removed when the task is looked up, so each registration can
 * be executed at most once.
 */
public final class RequestTaskService {

  /**
   * Ties a registration key's lifetime to this object. The key is removed on close, or by the
   * cleaner if the object becomes unreachable without being closed.
   */
  private static final class TaskRegistration implements AutoCloseable {
    
    private final String key;
    private final Cleaner.Cleanable cleaner;
    
    private TaskRegistration(String key) {
      this.key = key;
      // The cleanup lambda captures only the key, never this object. Capturing this would keep it
      // reachable, and the cleaner would never run.
      this.cleaner = JavaUtil.RESOURCE_CLEANER.register(this, 
          () -> RequestTaskService.unregister(key));
    }

    public String getKey() {
      return key;
    }

    public String getUrl(String servletRoot, Map<String, String> extraUrlParameters) {
      return RequestTaskService.getUrl(servletRoot, key, extraUrlParameters);
    }

    /**
     * Cleanable.clean runs the unregister action at most once, so closing after the cleaner has
     * already fired is harmless.
     */
    @Override
    public void close() {
      // deregister by calling the cleaner
      cleaner.clean();
    }
    
  }
  
  /**
   * Adapts a Consumer into a RequestTask. A null onError falls back to logging the error.
   */
  private static final class SimpleRequestTask implements RequestTask {
    
    private final String id;
    private final Consumer<Context> taskImpl;
    private final Consumer<Exception> onError;
    
    private SimpleRequestTask(String id, Consumer<Context> taskImpl, 
        Consumer<Exception> onError) {
      this.id = id;
      this.taskImpl = taskImpl;
      this.onError = onError;
    }
    
    @Override
    public void execute(Context context) {
      this.taskImpl.accept(context);
    }
    
    @Override
    public void onError(Exception e) {
      if (onError != null) {
        onError.accept(e);
      } else {
        Debug.logError(e, "Unexpected error in running task " + taskImpl + " (" + id + ")");
      }
    }
    
    @Override
    public String getId() {
      return id;
    }
    
  }
  
  /**
   * Tasks waiting to be enqueued. 
   */
  private static final ConcurrentMap<String, RequestTask> waitingToEnqueue = new ConcurrentHashMap<String, RequestTask>();
  
  /**
   * Task key byte size
   */
  private static final int KEY_BYTE_SIZE = 16;
  
  /**
   * "key" param name.
   */
  private static final String PARAM_NAME_KEY = "key";
  
  /**
   * Specifies that the task implementation {@link RequestTask} runs in a 
   * view managed by this {@link RequestTaskService}. 
   */
  public static final String REQUEST_TASK_VIEW_TYPE = "requesttask";
  
  /**
   * Public API to run a task recursively in the current thread as a specific
   * {@link User_} using the default servlet URL root.
   */
  public static final void runInCurrentThreadAsUser(RequestTask task, User_ user) {
    runInCurrentThreadAsUser(task, user, TractionUrlGenerator.getReadWriteFormAction());
  }
  
  /**
   * Public API to run a task recursively in the current thread as a specific
   * {@link User_} using the specified servlet URL root.
   */
  public static final void runInCurrentThreadAsUser(RequestTask task, User_ user, String servletRoot) {
    runInCurrentThreadAsUser(task, user, servletRoot, null);
  }
  
  /**
   * Public API to run a task recursively in the current thread as a specific
   * {@link User_} using the specified servlet URL root and extra URL parameters.
   */
  public static final void runInCurrentThreadAsUser(RequestTask task, User_ user, String servletRoot, Map<String, String> extraUrlParameters) {
    // The registration is closed when the recursive request returns. The key is therefore gone
    // afterwards whether or not the task view removed it.
    try(TaskRegistration reg = createRegistration(task)) {
      RecursiveRequestUtil.runRecursiveRequestInCurrentThread(getRequestId(task, user), 
          reg.getUrl(servletRoot, extraUrlParameters), user);
    } catch (Exception e) {
      onError(task, e);
    }
  }
  
  /**
   * Public API to run a task recursively in a separate thread as a specific
   * {@link User_} using the default servlet URL root.
   */
  public static final void runInSeparateThreadAsUser(RequestTask task, User_ user) {
    runInSeparateThreadAsUser(task, user, TractionUrlGenerator.getReadWriteFormAction());
  }
  
  /**
   * Public API to run a task recursively in a separate thread as a specific
   * {@link User_} using the specified servlet URL root.
   */
  public static final void runInSeparateThreadAsUser(RequestTask task, User_ user, String servletRoot) {
    runInSeparateThreadAsUser(task, user, servletRoot, null);
  }
  
  /**
   * Public API to run a task recursively in a separate thread as a specific
   * {@link User_} using the specified servlet URL root and extra URL parameters.
   */
  public static final void runInSeparateThreadAsUser(RequestTask task, User_ user, String servletRoot, Map<String, String> extraUrlParameters) {
    // The registration is closed as soon as the hand-off returns. A separate-thread request that
    // looks up the key only after that finds nothing and gets a not-found error.
    try(TaskRegistration reg = createRegistration(task)) {
      RecursiveRequestUtil.runRecursiveRequestInSeparateThread(getRequestId(task, user), 
          reg.getUrl(servletRoot, extraUrlParameters), user);
    } catch (Exception e) {
      onError(task, e);
    }
  }
  
  /**
   * Enqueues a non-critical task to be run in a separate thread as the 
   * specified {@link User_}, using the id "async".
   */
  public static final void enqueueInSeparateThreadAsUser(User_ user, Consumer<Context> taskImpl) {
    enqueueInSeparateThreadAsUser(user, "async", taskImpl, null, false);
  }
  
  /**
   * Enqueues a task to be run in a separate thread as the 
   * specified {@link User_}. The task queue is specified by the boolean critical.
   */
  public static final void enqueueInSeparateThreadAsUser(User_ user, 
      String id, Consumer<Context> taskImpl, Consumer<Exception> onError, boolean critical) {
    enqueueInSeparateThreadAsUser(user, createSimpleRequestTask(id, taskImpl, onError),
        null, null, critical); 
  }
  
  /**
   * Creates a simple {@link RequestTask} using the specified identifier and 
   * task implementation {@link Consumer}<{@link Context}>. 
   */
  public static final RequestTask createSimpleRequestTask(String id, Consumer<Context> taskImpl,
        Consumer<Exception> onError) {
    return new SimpleRequestTask(id, taskImpl, onError);
  }
  
  /**
   * Enqueues a task to be run in a separate thread as the 
   * specified {@link User_}. The task queue is specified by the boolean critical.
   */
  public static final void enqueueInSeparateThreadAsUser(User_ user, RequestTask task, 
        String servletRoot, Map<String, String> extraUrlParameters, boolean critical) {
    // The registration is not closed here. It is passed to the enqueue call, which takes over its
    // lifetime.
    final TaskRegistration reg = createRegistration(task);
    
    try {
      RecursiveRequestUtil.enqueueTaskForRecursiveRequest(getRequestId(task, user), 
          reg.getUrl(servletRoot, extraUrlParameters), user, reg, critical);
    } catch (Exception e) {
      onError(task, e);
    }
  }
  
  /**
   * Generates the URL of the request task view for the given key and
   * extra URL parameters. 
   */
  public static final String getUrl(String servletRoot, String key,
    Map<String, String> extraUrlParameters) {
    
    // A blank servlet root falls back to the default read-write form action.
    UrlBuilder url = new UrlBuilder(StringUtils.defaultIfBlank(servletRoot, 
        TractionUrlGenerator.getReadWriteFormAction()));
    
    PutProperty urlAsProps = url.asPutProperty(true); 
    urlAsProps.putProperty("type", REQUEST_TASK_VIEW_TYPE);
    urlAsProps.putProperty(PARAM_NAME_KEY, key);
    
    if (!CollectionsUtil.isNullOrEmpty(extraUrlParameters)) {
      // The extra parameters are added with "key" and "type" excluded, so callers cannot redirect
      // the request to another view or task.
      urlAsProps.putProperties(SimpleProperties.asGetProperty(extraUrlParameters), 
          ImmutableSet.of(PARAM_NAME_KEY, "type"));
    }
    
    return url.toString();
  }
  
  /**
   * Executes the {@link RequestTask} registered using the "key" specified
   * by the {@link Context#getUrl()}.
   */
  public static final void executeRequestedTask(Context context) {
    // A missing key parameter yields "", which getAndUnregister treats as unknown.
    String key = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_KEY, "");
    // The lookup also removes the key, so a replayed URL finds nothing and gets not-found.
    RequestTask task = getAndUnregister(key);

    if (task == null) {
      throw new GenericNotFoundMessageException();
    }
    
    // Failures in the task go to its own onError and are not propagated to the view.
    try {
      task.execute(context);
    } catch (Exception e) {
      task.onError(e);
    }
  }
  
  private static final TaskRegistration createRegistration(RequestTask task) {
    // The key comes from a secure random source of 16 bytes, so it cannot be guessed from other
    // keys.
    String key = ServerConfiguration.getInstance().getServer()
        .getCryptUtil().getSecureRandomKey(KEY_BYTE_SIZE);
    register(key, task);
    return new TaskRegistration(key);
  }
  
  /**
   * Registers a {@link RequestTask} that may be looked up by key
   * dynamically later.
   */
  private static final void register(String key, RequestTask task) {
    // Blank keys are never stored, so a blank lookup can never match a task.
    if (StringUtils.isNotBlank(key)) {
      waitingToEnqueue.put(key, task);
    }
  }
  
  /**
   * Unregisters a key.
   */
  private static final void unregister(String key) {
    if (StringUtils.isNotBlank(key)) {
      waitingToEnqueue.remove(key);
    }
  }
  
  /**
   * Returns the {@link RequestTask} registered for the given 
   * key or null if none. The key is removed so it cannot be accessed again.
   */
  private static final RequestTask getAndUnregister(String key) {
    // The remove is atomic. When two requests race for the same key, only one of them gets the
    // task.
    if (StringUtils.isNotBlank(key)) {
      return waitingToEnqueue.remove(key);
    } else {
      return null;
    }
  }
  
  /**
   * For example, task id "async" run by user "bob" gives "requesttask-async-bob".
   */
  private static final String getRequestId(RequestTask task, User_ user) {
    return REQUEST_TASK_VIEW_TYPE + "-" + task.getId() + "-" + user.getName();
  }
  
  /**
   * Keeps a failing onError handler from escaping. Both the original exception and the handler's
   * exception are printed.
   */
  private static final void onError(RequestTask task, Exception e) {
    try {
      task.onError(e);
    } catch (Exception x) {
      // Print the exception if the onError method failed. 
      e.printStackTrace();
      x.printStackTrace();
    }
  }
}
