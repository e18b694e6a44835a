/*
 * A Runnable that carries its own priority, which Task(Taskable) copies when wrapping it.
 */
package core.traction.util.task;

public interface Taskable extends Runnable {
	public int getPriority();
}
