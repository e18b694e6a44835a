package core.traction.sdk.event;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.sdk.Context_;

/**
 * This view task fires the "init" event to all of the listeners that is used to
 * indicate that the server has started up.
 *
 */
public final class InitListeners extends TractionView
{
  /**
   * The view type for {@link InitListeners}.
   */
  public static final String DEFAULT_VIEW_TYPE = "init_listeners";

  /**
   * The first/new parameter name.
   */
  public static final String PARAM_NAME_FIRST = "first";

  /**
   * Track whether or not we have run the first init sequence yet.
   * <p/>
   * This is initialized to false when the code is loaded, and is set to true
   * once {@link #dispatchInit()} has finished.
   */
  private static final AtomicBoolean didFirstInit = new AtomicBoolean(false);

  /**
   * @return {@link #didFirstInit}.
   */
  public static final boolean didFirstInit()
  {
    return didFirstInit.get();
  }

  /**
   * Creates an {@link InitListeners} instance to fire the "init" event.
   *
   * @param assembly
   *        The assembly using this.
   */
  public InitListeners(ViewAssembly assembly)
  {
    super(assembly);
  }

  /**
   * {@inheritDoc}
   * <p>
   * In this implementation, this fires off an "init" event, either during
   * startup or later when it is re-triggered.
   */
  @Override
  public final void generate() throws IOException
  {
    if (SimpleProperties.loadBoolean(this.context.getUrl(),
      PARAM_NAME_FIRST, false))
    {
      this.dispatchInit();
    }
    else
    {
      this.dispatchReinit();
    }
  }

  /**
   * Fire an "init" event and wait for all tasks to complete before returning.
   */
  private final void dispatchInit()
  {
    Debug.logInfo("Firing server initialization event (waiting for event listener tasks to complete).");

    // Blocks until every listener task completes, so startup waits for the init listeners.
    SdkEventManager.getInstance().scheduleListenersAndWaitForCompletion(
      (Context_)this.context,
      EventContext_.forSystemEvent("init", new Date()),
      "/traction?proj=*&first=true");

    Debug.logInfo("Server initialization event listeners complete.");

    // Runs only after the listeners finish; it is reached only on the first-init path.
    Engine.startup.onStartupInitListenersComplete();

    // Set last, so didFirstInit() is true only once the startup hook has run.
    didFirstInit.set(true);
  }

  /**
   * Re-fire an "init" event without waiting for the listener tasks to complete.
   */
  private final void dispatchReinit()
  {
    Debug.logInfo("Firing server re-initialization event.");

    // Re-init fires the same "init" event name, but does not wait and leaves didFirstInit
    // unchanged.
    SdkEventManager.getInstance().scheduleListeners(
      (Context_)this.context,
      EventContext_.forSystemEvent("init", new Date()),
      "/traction?proj=*&first=false");
  }

  @Override
  public final int getVolumeIndex()
  {
    return 0;
  }
}
