/*
 * Calls checkRequireSelfInducedX on the request, then hands the context to RequestTaskService to
 * run the task whose key the URL carries.
 */
package core.traction.util.task;

import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

public final class ExecuteRequestTask extends TractionView {
	@Override
	public final void generate() throws IOException {
		context.getRequest().checkRequireSelfInducedX();
		RequestTaskService.executeRequestedTask(context);
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
}
