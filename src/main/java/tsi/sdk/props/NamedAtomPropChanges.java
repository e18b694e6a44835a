package tsi.sdk.props;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetPutPropertyChangeTracker;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.NamedAtomData;
import core.traction.journal.record.SettingsChangeRecord;
import core.traction.journal.record.UserField;
import core.traction.sdk.UserContext;

import java.util.Objects;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * Base class for holding property changes to be saved (and firing events) at
 * the end of the admin console.
 */
public abstract class NamedAtomPropChanges<I, D extends NamedAtomData<I>, R extends SettingsChangeRecord>
  implements PropStore
{
  protected final D data;
  protected final UserContext adminUserContext;

  /**
   * An {@code int} that tells whether {@link #commitChanges(AdminRecord)} has
   * been called and if so, what it returned.
   */
  private volatile int commitCode = Integer.MIN_VALUE;

  // Other property changes being tracked
  protected final GetPutPropertyChangeTracker changes;

  /**
   * A failure that occurred when changes where applied.
   */
  private Exception error;

  protected NamedAtomPropChanges(D data, UserContext adminUserContext)
  {
    this.data = data;
    this.adminUserContext = adminUserContext;
    // Non-special changes are tracked against the data's current properties and are only applied
    // by save.
    changes = new GetPutPropertyChangeTracker(data.getProperties());
  }

  @Override
  public String toString()
  {
    return "PropStore: " + data.getId() + " changes {special: " + specialChangesToString() +
      "; other: " + changes + "}";
  }

  @Override
  public final String getName()
  {
    return data.getName();
  }

  @Override
  public final String getProperty(String name)
  {
    if (isSpecialPropertyName(name))
    {
      return getSpecialProperty(name);
    }
    else
    {
      return changes.getProperty(name);
    }
  }

  @Override
  public final Set<String> getPropertyNames()
  {
    return changes.getPropertyNames();
  }

  @Override
  public final void putProperty(String name, String value)
  {
    // Writing after a commit throws, because the commit has already been recorded.
    checkNotCommitted();

    if (isSpecialPropertyName(name))
    {
      try
      {
        boolean wasSet = putSpecialProperty(name, value);
        if (!wasSet)
        {
          // This should never occur as isSpecialProperty() is a precondition.
          Debug.logError(new TractionRuntimeException(),
            getClass() + " failed to set the special property '" + name + "'.");
        }
      }
      catch (AuthenticationException | SettingsChangeException
        | MessageException e)
      {
        if (error == null)
        {
          error = e;
        }
        else
        {
          error.addSuppressed(e);
        }
      }
    }
    else
    {
      changes.applyPropertyChange(name, value, this::valueChanged);
    }
  }

  /**
   * This method is not synchronized, so a put that runs alongside a commit is guarded only by the
   * volatile read.
   */
  private final void checkNotCommitted()
  {
    if (commitCode != Integer.MIN_VALUE)
    {
      throw new IllegalStateException(
        "These changes have already been committed.");
    }
  }

  @Override
  public final synchronized int commitChanges(AdminRecord adminRec)
  {
    checkNotCommitted();

    // If commitChanges_ throws, this value stays at MIN_VALUE. The finally block then records it
    // as 1, so a later commit cannot retry.
    int actualCommitCode = Integer.MIN_VALUE;
    try
    {
      actualCommitCode = commitChanges_(adminRec);
    }
    finally
    {
      if (actualCommitCode != Integer.MIN_VALUE)
      {
        commitCode = actualCommitCode;
      }
      else
      {
        // error
        commitCode = 1;
      }
    }

    // success
    if (commitCode == 2)
    {
      safeFireEvents();
    }

    return commitCode;
  }

  private final int commitChanges_(AdminRecord adminRec)
  {
    // A deferred error from putProperty takes priority, so nothing is saved even if other changes
    // are valid.
    if (error != null)
    {
      Debug.logError(error, "Failed to save " + getName() + " properties");
      return 1;
    }

    if (!hasChanges())
    {
      // no changes
      return 0;
    }

    try
    {
      save(adminRec);
    }
    catch (SettingsChangeException e)
    {
      // Since these were calculated already, there is almost
      // certainly a bug in this class.
      Debug.logError(e,
        "Unexpected problem saving " + getName() + " properties");
      return 1;
    }

    return 2;
  }

  /**
   * Indicate whether {@link #putSpecialProperty(String, String)} can be used with a
   * given property or not.
   * @param name The name of the property.
   * @return true The property is special and can be set by {@link #putSpecialProperty(String, String)}.
   */
  abstract protected boolean isSpecialPropertyName(String name);

  /**
   * Retrieve a special property.
   * @param name The name of the property.
   * @return The value.
   */
  abstract protected String getSpecialProperty(String name);

  /**
   * Update the value of a special property.
   * @param name The property name.
   * @param value The new value.
   * @return true iff the name was recognized.
   * @throws AuthenticationException on authentication issues (together with a failure)
   * @throws SettingsChangeException on any setting change errors
   * @throws MessageException various message-handling related errors
   */
  abstract protected boolean putSpecialProperty(String name, String value)
    throws AuthenticationException, SettingsChangeException;

  /**
   * Test whether a value has changed.
   * <p>The default implementation compares the values using {@link Objects#equals(Object, Object)}.
   * @param currentValue The old value.
   * @param newValue The new value.
   * @return true If the values are different.
   */
  protected boolean valueChanged(String currentValue, String newValue)
  {
    // Returning false here makes the tracker treat the new value as unchanged.
    return !Objects.equals(currentValue, newValue);
  }

  private final boolean hasChanges()
  {
    // Special changes are checked before the tracked ones.
    return hasSpecialChanges() || changes.hasChanges();
  }

  /**
   * Indicate if there are changes to special properties.
   * @return true If {@link #getSpecialProperty(String)} will not return the same value as
   * was originally returned by {@link #putSpecialProperty(String, String)} and there was no error.
   */
  abstract protected boolean hasSpecialChanges();

  protected final void applyAdminUser(R record)
  {
    record.user = UserField.fromUser(adminUserContext.getUser());
  }

  /**
   * Save the changes.
   * @param adminRec The record explaining what is being changed.
   * @throws SettingsChangeException
   */
  abstract protected void save(AdminRecord adminRec)
    throws SettingsChangeException;

  /**
   * Debugging support to summarize other changes.
   * <p>There is a summary of the non-special changes called for free.</p>
   * @return A readable summary of other changes.
   */
  abstract protected String specialChangesToString();

  private final void safeFireEvents()
  {
    Context_ ctx;

    // Without a context there is nowhere to get an event generator, so listeners are skipped. The
    // save has already happened.
    if ((ctx = adminUserContext.getContext()) == null)
    {
      Debug.event.println("Skipping event listeners for " + this);
    }
    else
    {
      try
      {
        fireEvents(ctx);
      }
      catch (RuntimeException e)
      {
        Debug.logWarning(e,
          "Unexpected exception firing event after admin operation");
      }
    }
  }

  /**
   * Fire any appropriate events.
   * <p>Assume that {@code adminUserContext.getUser()} returns non null and
   * data is not null.
   * @param ctx The context that can be used to get an {@code EventGenerator} instance.
   */
  protected abstract void fireEvents(Context_ ctx);
}
