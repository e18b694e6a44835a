package core.traction.util.shutdown;

import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.util.OperationRegistration;

/**
 * Interface for classes that provide {@link OperationRegistration}s to external caller objects.
 * 
 *
 */
public interface OperationTracker {

	/**
	 * Returns the number of operations currently in progress. This method
	 * should be used only for reporting purposes.
	 * 
	 * @return the number of operations currently in progress.
	 */
	int getCount();

	/**
	 * Provides registration so that shutdown is properly blocked.
	 * 
	 * @return a registration that should be closed after operations complete.
	 */
	OperationRegistration getOperationRegistration(String description) throws ServerShuttingDownException;

}
