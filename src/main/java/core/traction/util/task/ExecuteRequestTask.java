package core.traction.util.task;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/**
 * View that executes a registered {@link com.bralatix.sdk.util.RequestTask} identified by the request URL.
 */
public final class ExecuteRequestTask extends TractionView {

  public ExecuteRequestTask(ViewAssembly assy) {
    super(assy);
  }

  /**
   * Runs only after the request passes the self-induced check, so the registered task is executed
   * only from a recursive request rather than an ordinary one.
   */
  @Override
  public final void generate() throws IOException {
    // require X
    context.getRequest().checkRequireSelfInducedX();
    
    // handle the request
    RequestTaskService.executeRequestedTask(context); 
  }

  @Override
  public final int getVolumeIndex() {
    return 0;
  }

}
