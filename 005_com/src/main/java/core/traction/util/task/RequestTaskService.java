/*
 * Runs a RequestTask as a given user by storing it in a shared static map under a fresh random
 * key. It then builds a URL for the "requesttask" view that carries that key, and asks
 * WebServerUtils to issue a recursive request to that URL. The request can run in the current
 * thread, in a separate thread, or be enqueued. On the receiving side, ExecuteRequestTask calls
 * executeRequestedTask, which removes the task by key and executes it, so each registered task can
 * be fetched only once. A TaskRegistration removes the key if the task was never fetched, either
 * when it is closed or, through a Cleaner, once it becomes unreachable. Failures are routed to the
 * task's own onError.
 */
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
import core.traction.server.WebServerUtils;

import java.lang.ref.Cleaner;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class RequestTaskService {
	/**
	 * Ties a map entry's lifetime to this object. The cleaning action captures only the key
	 * string, never this, so the Cleaner can still see the registration become unreachable and
	 * unregister the key.
	 */
	private static final class TaskRegistration implements AutoCloseable {
		private final String key;
		private final Cleaner.Cleanable cleaner;

		private TaskRegistration(String key) {
			this.key = key;
			this.cleaner = JavaUtil.RESOURCE_CLEANER.register(this, () -> unregister(key));
		}

		public final String getKey() {
			return key;
		}

		public final String getUrl(String servletRoot, Map<String, String> extraUrlParameters) {
			return RequestTaskService.getUrl(servletRoot, key, extraUrlParameters);
		}

		@Override
		public final void close() {
			// Cleanable.clean runs the action at most once, and removing a key that the view
			// already took out of the map does nothing, so closing after the task ran is harmless.
			cleaner.clean();
		}
	}

	/**
	 * Adapts a pair of consumers to RequestTask, so callers can enqueue a lambda without writing a
	 * class.
	 */
	private static final class SimpleRequestTask implements RequestTask {
		private final String id;
		private final Consumer<Context> taskImpl;
		private final Consumer<Exception> onError;

		private SimpleRequestTask(String id, Consumer<Context> taskImpl, Consumer<Exception> onError) {
			this.id = id;
			this.taskImpl = taskImpl;
			this.onError = onError;
		}

		@Override
		public final void execute(Context context) {
			taskImpl.accept(context);
		}

		@Override
		public final void onError(Exception e) {
			// With no error consumer, the exception is only logged, together with the consumer and
			// the id.
			if (onError != null) {
				onError.accept(e);
			} else {
				Debug.logError(e, "Unexpected error in running task " + taskImpl + " (" + id + ")");
			}
		}

		@Override
		public final String getId() {
			return id;
		}
	}

	/**
	 * Shared by all threads. Entries are put by createRegistration and removed either by
	 * executeRequestedTask or by a registration's cleanup, whichever comes first.
	 */
	private static final ConcurrentMap<String, RequestTask> waitingToEnqueue = new ConcurrentHashMap<>();
	/**
	 * Number of random bytes requested from getSecureRandomKey for each registration key.
	 */
	private static final int KEY_BYTE_SIZE = 16;
	private static final String PARAM_NAME_KEY = "key";
	public static final String REQUEST_TASK_VIEW_TYPE = "requesttask";

	public static final void runInCurrentThreadAsUser(RequestTask task, User_ user) {
		runInCurrentThreadAsUser(task, user, TractionUrlGenerator.getReadWriteFormAction());
	}

	public static final void runInCurrentThreadAsUser(RequestTask task, User_ user, String servletRoot) {
		runInCurrentThreadAsUser(task, user, servletRoot, null);
	}

	public static final void runInCurrentThreadAsUser(RequestTask task, User_ user, String servletRoot, Map<String, String> extraUrlParameters) {
		// Try-with-resources closes the registration once the recursive request call returns or
		// throws, so the key never outlives this method. Any exception, including one from
		// building the URL, goes to the task's onError.
		try (
				TaskRegistration reg = createRegistration(task)
				) {
			WebServerUtils.runRecursiveRequestInCurrentThread(getRequestId(task, user), reg.getUrl(servletRoot, extraUrlParameters), user);
		} catch (Exception e) {
			onError(task, e);
		}
	}

	public static final void runInSeparateThreadAsUser(RequestTask task, User_ user) {
		runInSeparateThreadAsUser(task, user, TractionUrlGenerator.getReadWriteFormAction());
	}

	public static final void runInSeparateThreadAsUser(RequestTask task, User_ user, String servletRoot) {
		runInSeparateThreadAsUser(task, user, servletRoot, null);
	}

	public static final void runInSeparateThreadAsUser(RequestTask task, User_ user, String servletRoot, Map<String, String> extraUrlParameters) {
		// As above, the registration is closed, and the key unregistered, as soon as
		// runRecursiveRequestInSeparateThread returns.
		try (
				TaskRegistration reg = createRegistration(task)
				) {
			WebServerUtils.runRecursiveRequestInSeparateThread(getRequestId(task, user), reg.getUrl(servletRoot, extraUrlParameters), user);
		} catch (Exception e) {
			onError(task, e);
		}
	}

	public static final void enqueueInSeparateThreadAsUser(User_ user, Consumer<Context> taskImpl) {
		// Uses "async" as the task id, no error consumer, and the non-critical setting.
		enqueueInSeparateThreadAsUser(user, "async", taskImpl, null, false);
	}

	public static final void enqueueInSeparateThreadAsUser(User_ user, String id, Consumer<Context> taskImpl, Consumer<Exception> onError, boolean critical) {
		enqueueInSeparateThreadAsUser(user, createSimpleRequestTask(id, taskImpl, onError), null, null, critical);
	}

	public static final RequestTask createSimpleRequestTask(String id, Consumer<Context> taskImpl, Consumer<Exception> onError) {
		return new SimpleRequestTask(id, taskImpl, onError);
	}

	public static final void enqueueInSeparateThreadAsUser(User_ user, RequestTask task, String servletRoot, Map<String, String> extraUrlParameters, boolean critical) {
		// Unlike the run methods, this does not close the registration. It is passed along with
		// the request, so the key stays registered after this method returns, until that
		// registration is closed or collected.
		TaskRegistration reg = createRegistration(task);
		try {
			WebServerUtils.enqueueTaskForRecursiveRequest(
					getRequestId(task, user),
					reg.getUrl(servletRoot, extraUrlParameters),
					user, reg, critical
					);
		} catch (Exception e) {
			onError(task, e);
		}
	}

	public static final String getUrl(String servletRoot, String key, Map<String, String> extraUrlParameters) {
		// A blank or null servletRoot falls back to the read-write form action. Example:
		// servletRoot "" gives the form action URL plus type=requesttask and the key.
		UrlBuilder url = new UrlBuilder(StringUtils.defaultIfBlank(servletRoot, TractionUrlGenerator.getReadWriteFormAction()));
		PutProperty urlAsProps = url.asPutProperty(true);
		urlAsProps.putProperty("type", REQUEST_TASK_VIEW_TYPE);
		urlAsProps.putProperty(PARAM_NAME_KEY, key);
		// Extra parameters are merged only when the map is non-null and non-empty, with the key
		// and type names passed as the set argument to putProperties.
		if (!CollectionsUtil.isNullOrEmpty(extraUrlParameters)) {
			urlAsProps.putProperties(SimpleProperties.asGetProperty(extraUrlParameters), ImmutableSet.of(PARAM_NAME_KEY, "type"));
		}
		return url.toString();
	}

	public static final void executeRequestedTask(Context context) {
		// A missing key parameter loads as the default, and the lookup then proceeds with that
		// value.
		String key = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_KEY, "");
		// Remove-and-return makes each key single-use. A second request with the same key finds
		// nothing and ends in GenericNotFoundMessageException.
		RequestTask task = getAndUnregister(key);
		if (task == null) {
			throw new GenericNotFoundMessageException();
		} else {
			try {
				// Exceptions from the task are handed to its onError instead of propagating out of
				// the view.
				task.execute(context);
			} catch (Exception e) {
				task.onError(e);
			}
		}
	}

	private static final TaskRegistration createRegistration(RequestTask task) {
		// Each registration gets a new key from the server's secure random source.
		String key = ServerConfiguration.getInstance().getServer().getCryptUtil().getSecureRandomKey(KEY_BYTE_SIZE);
		register(key, task);
		return new TaskRegistration(key);
	}

	private static final void register(String key, RequestTask task) {
		waitingToEnqueue.put(key, task);
	}

	private static final void unregister(String key) {
		waitingToEnqueue.remove(key);
	}

	private static final RequestTask getAndUnregister(String key) {
		return waitingToEnqueue.remove(key);
	}

	private static final String getRequestId(RequestTask task, User_ user) {
		// Example: task id "async" run as user "guest" gives "requesttask-async-guest".
		return "requesttask-" + task.getId() + "-" + user.getName();
	}

	private static final void onError(RequestTask task, Exception e) {
		// If the task's own error handler throws, both stack traces are printed and nothing
		// propagates to the caller.
		try {
			task.onError(e);
		} catch (Exception x) {
			e.printStackTrace();
			x.printStackTrace();
		}
	}
}
