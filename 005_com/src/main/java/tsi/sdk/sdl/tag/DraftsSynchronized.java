package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.Synchronized;

import tsi.draft.SqlDbPrivateDraftManager;

/**
 * Will cause whatever tags is contained in to be synchronized on the
 * schema manipulation lock of the SqlDbPrivateDraftManager.
 */
public final class DraftsSynchronized extends Synchronized
  {

  public DraftsSynchronized(Configuration config) {
    super(config);
  }
  
  protected final Object getLockObject(Scope scope)
    {
    // Body runs holding the draft manager's schema manipulation lock.
    return SqlDbPrivateDraftManager.getSchemaManipulationLockObject();
    }

  }
