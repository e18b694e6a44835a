package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public abstract class LockTag extends ConditionalWithResourcesTag
{
  private static final String ATTR_MAX_LOCK_WAIT_TIME_MS = "maxLockWaitTimeMs";
  private static final String ATTR_LOCK_INTERRUPTIBLY = "lockInterruptibly";

  private static final class LockWrapper implements AutoCloseable
  {
    private final Lock lock;

    private LockWrapper(Lock lock)
    {
      this.lock = lock;
    }

    @Override
    public final void close()
    {
      try
      {
        // Failures here are logged rather than thrown, so a failed unlock cannot hide an earlier
        // exception from the body.
        lock.unlock();
      }
      catch (RuntimeException e)
      {
        Debug.logSevere(e, "Failed to release the lock " + lock + ", which may indicate a bug");
      }
    }
  }

  @Override
  public final Resource.LoadAttemptResult tryToLoadResource(final Scope current)
  {
    final Lock lock = getLock(current);
    // A missing lock is a SETUP failure; an acquisition failure is an OPEN failure.
    if (lock == null)
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("No Lock was available."));
    try
    {
      tryToAcquireLock(current, lock);
      // The lock is put on the scope only after it is held.
      current.setCurrent(Lock.class, lock);
      // Closing the resource releases the lock.
      return ResourceUtil.createSuccessfulResult(new LockWrapper(lock));
    }
    catch (TractionRuntimeException e)
    {
      return Resource.LoadErrorType.OPEN.createFailedAttemptResult(e);
    }
  }

  private final void tryToAcquireLock(final Scope current, final Lock lock)
  {
    long maxLockWaitTimeMs = getMaxLockWaitTimeMs(current);
    // Zero or more means a timed tryLock, and 0 means a single non-waiting attempt. Any negative
    // value waits without limit.
    if (maxLockWaitTimeMs >= 0)
    {
      boolean acquired;
      try
      {
        acquired = lock.tryLock(maxLockWaitTimeMs, TimeUnit.MILLISECONDS);
      }
      catch (final InterruptedException ie)
      {
        // The interrupt flag is restored here; the interruption is turned into a runtime
        // failure.
        Thread.currentThread().interrupt();
        throw new TractionRuntimeException("Interrupted while waiting to acquire the lock.", ie);
      }
      catch (RuntimeException e)
      {
        throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
      }
      if (!acquired)
        throw new TractionRuntimeException("Lock acquisition attempt timed out after " + maxLockWaitTimeMs + "ms.");
    }
    else
    {
      if (shouldLockInterruptibly(current))
      {
        try
        {
          lock.lockInterruptibly();
        }
        catch (final InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          throw new TractionRuntimeException("Interrupted while waiting to acquire the lock.", ie);
        }
        catch (RuntimeException e)
        {
          throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
        }
      }
      else
      {
        try
        {
          lock.lock();
        }
        catch (RuntimeException e)
        {
          throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
        }
      }
    }
  }

  /**
   * @param current The current scope to gather attributes.
   * @return The Lock to use, or <code>null</code> if none is available.
   */
  protected abstract Lock getLock(final Scope current);

  /**
   * @param current The current scope to gather attributes.
   * @return Max time to wait for a lock to be acquired in milliseconds. <code>-1</code> switches to <code>lock</code> or <code>lockInterruptibly</code>.
   */
  protected long getMaxLockWaitTimeMs(final Scope current)
  {
    // With the attribute missing or unparsable, the result is -1, which waits without a timeout.
    return NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MAX_LOCK_WAIT_TIME_MS, current, null), /*by default, no timeout is specified*/-1L);
  }

  /**
   * @param current The current scope to gather attributes.
   * @return <code>true</code> if the lock should be acquired interruptibly, if the underlying locking mechanism supports it.
   */
  protected boolean shouldLockInterruptibly(final Scope current)
  {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCK_INTERRUPTIBLY, current), false);
  }

  @Override
  protected FailureMode getDefaultSetupFailureMode(Scope current)
  {
    return FailureMode.ERROR;
  }

  @Override
  protected FailureMode getDefaultOpenFailureMode(Scope current)
  {
    return FailureMode.ERROR;
  }

}
