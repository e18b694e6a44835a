/*
 * Wraps a Runnable with an int priority and orders tasks so that a higher priority comes first in
 * a priority queue. The priority range is not enforced.
 */
package core.traction.util.task;

public final class Task implements Runnable, Comparable<Task> {
	public static final int MAX_PRIORITY = 10;
	public static final int MIN_PRIORITY = 1;
	public static final int NORM_PRIORITY = 5;

	private final Runnable task;
	private final int priority;

	public Task(Taskable task) {
		this(task, task.getPriority());
	}

	public Task(Runnable task, int priority) {
		this.task = task;
		this.priority = priority;
	}

	@Override
	public final String toString() {
		return "Task[" + task + "]";
	}

	@Override
	public final int compareTo(Task other) {
		if (other == null) {
			return 1;
		} else {
			// Negated so that priority 10 against 5 gives -compare(10, 5) = -1, placing the 10
			// ahead.
			return -Integer.compare(priority, other.priority);
		}
	}

	@Override
	public final void run() {
		task.run();
	}
}
