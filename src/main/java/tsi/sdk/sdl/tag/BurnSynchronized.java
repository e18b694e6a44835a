package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.Synchronized;

import core.traction.sdk.util.PMUtil;

/**
 * Everything enclosed in this tag will be synchronized on the burn database write lock.
 */
public final class BurnSynchronized extends Synchronized
  {

  public BurnSynchronized(Configuration config) {
    super(config);
  }
  
  /**
   * Body runs holding the burn database write lock.
   */
  protected final Object getLockObject(Scope scope)
    {
    return PMUtil.getBurnDbWriteLockObject();
    }

  }
