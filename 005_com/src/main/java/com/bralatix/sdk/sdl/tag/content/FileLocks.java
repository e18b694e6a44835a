package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Iterates over all Locks on the current file, putting each under current.Lock.
 * 
 * @attr.related locks:ForEach
 * @attr.seealso UserLocks
 */
public class FileLocks extends SimpleIteratorLoopTag<Lock>
{
  /**
   * @see SimpleIteratorLoopTag#modifyScope(Scope, Iterable, Object, int)
   */
  @Override
  protected void modifyScope(Scope scope, Iterable<? extends Lock> values, Lock lock, int loopCounter)
  {
    scope.setVariable("current.Lock", lock);
  }

  /**
   * @see com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag#getValues(Scope, Scope)
   */
  @Override
  protected Iterable<? extends Lock> getValues(Scope scope, Scope localScope)
  {
    File file = scope.getCurrentFile();
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      return null;
    }
      
    // Each lock becomes current.Lock in turn through modifyScope.
    return file.getLocks();
  }
}
