/*
 * Declares a read-only interface exposing a single integer task count.
 */
package core.traction.util.task;

public interface TaskProcessorMBean {

	public int getTaskCount();
}
