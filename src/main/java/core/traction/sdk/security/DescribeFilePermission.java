/*
 * Decides whether the context's user may describe a file: it requires edit access to the file's
 * description entry or, when there is none, author access to its project. Instead of a bare status
 * it builds a Result. A Result is either a StatusResult pairing a DescribeFilePermissionStatus
 * with the file path, or a wrapper around an exception raised by a security check, so checkQ sees
 * false and checkX rethrows that same exception. Unnamed accounts, files with no project and
 * entry-share folders are decided before any permission call, and a passing check reports
 * ALLOWED_BUT_NON_EXISTENT when the file is not valid.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.sdk.Context_;

public final class DescribeFilePermission {

  /*****************************************************************************
   * General Methods
   ****************************************************************************/

  /**
   * Check to see if the current user has describe permission on the target file in the context
   * of the target Context.
   */
  public static final boolean checkQ(Context_ ctx, File file) {
    // A denial captured as an exception result counts as false here; only checkX rethrows it.
    return getInstance(ctx, file).isPermitted();
  }

  public static final void checkX(Context_ ctx, File file)
      throws AuthenticationException, MessageException {
    getInstance(ctx, file).checkPermitted();
  }

  private static final DescribeFilePermission getInstance(Context_ ctx, File file) {
    return new DescribeFilePermission(ctx, file);
  }

  /*****************************************************************************
   * Result Model
   ****************************************************************************/

  private interface Result {
    public boolean isAllowed();
    public void throwException() throws AuthenticationException, MessageException;
  }

  /**
   * Every wrapped exception means denial, so isAllowed is fixed to false and each subclass only
   * decides how to rethrow its exception type.
   */
  private static abstract class AbstractWrappedExceptionResult<X extends Exception>
      implements Result {

    protected final X e;

    protected AbstractWrappedExceptionResult(X e) {
      this.e = e;
    }

    @Override
    public final boolean isAllowed() {
      return false;
    }
  }

  private static final class AuthenticationExceptionResult
      extends AbstractWrappedExceptionResult<AuthenticationException>
      implements Result {

    private AuthenticationExceptionResult(AuthenticationException e) {
      super(e);
    }

    @Override
    public final void throwException() throws AuthenticationException {
      throw e;
    }
  }

  private static final class MessageExceptionResult
      extends AbstractWrappedExceptionResult<MessageException>
      implements Result {

    private MessageExceptionResult(MessageException e) {
      super(e);
    }

    @Override
    public final void throwException() throws MessageException {
      throw e;
    }
  }

  /**
   * Wraps unchecked failures so they are raised only when checkX runs, and checkQ reports them as
   * false.
   */
  private static final class TractionRuntimeExceptionResult
      extends AbstractWrappedExceptionResult<TractionRuntimeException>
      implements Result {

    private TractionRuntimeExceptionResult(TractionRuntimeException e) {
      super(e);
    }

    @Override
    public final void throwException() throws TractionRuntimeException {
      throw e;
    }
  }

  /**
   * Keeps the file path because the status builds its exception from the path rather than from the
   * user.
   */
  private static final class StatusResult implements Result {

    private final String filePath;
    private final DescribeFilePermissionStatus status;

    private StatusResult(String filePath, DescribeFilePermissionStatus status) {
      this.filePath = filePath;
      this.status = status;
    }

    @Override
    public final boolean isAllowed() {
      return status.isAllowed();
    }

    @Override
    public final void throwException() throws AuthenticationException, MessageException {
      status.throwException(filePath);
    }
  }

  /*****************************************************************************
   * Instance Model
   ****************************************************************************/

  private DescribeFilePermission(Context_ ctx, File file) {
    // Neither argument is null-checked, so a null context or file fails only when getResult
    // dereferences it.
    this.ctx = ctx;
    this.file = file;
  }

  /*****************************************************************************
   * Instance Methods
   ****************************************************************************/

  private final boolean isPermitted() {
    return getResult().isAllowed();
  }

  private final void checkPermitted() throws AuthenticationException, MessageException {
    getResult().throwException();
  }

  /*****************************************************************************
   * Helper Methods
   ****************************************************************************/

  private final Result getResult() {
    // Accounts that are not named are denied before the file is looked at, with an access-denied
    // exception kept for checkX.
    if(!ctx.getUser().isNamedAccount()) {
      return new AuthenticationExceptionResult(
          SecurityExceptionUtil.accessDeniedException(ctx.user())); }
    Project project = file.getProject();
    if(project == null) {
      return new StatusResult(file.getPath(), DescribeFilePermissionStatus.UNSUPPORTED_NO_PROJECT); }
    if(file.isEntryShareFolder())  {
      return new StatusResult(file.getPath(), DescribeFilePermissionStatus.UNSUPPORTED_ENTRY_SHARE); }
    try {
      // Looking up the description entry can raise EntryOutOfRangeException, which the outer try
      // wraps as a runtime failure.
      TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntryId(file);
      if(descriptionEntryId != null) {
        // An existing description entry requires edit access to it.
        try {
          // Checked failures keep their own type, and any other runtime failure is converted to
          // TractionRuntimeException, so this step ends in a Result rather than a throw.
          ctx.security().checkEditX(descriptionEntryId);
        } catch (AuthenticationException e) {
          return new AuthenticationExceptionResult(e);
        } catch (MessageException e) {
          return new MessageExceptionResult(e);
        } catch (RuntimeException e) {
          return new TractionRuntimeExceptionResult(TractionRuntimeException.fromException(e));
        }
        // Passing edit on the description entry reports ALLOWED_AUTHOR, the same status as the
        // project-author path below.
        return getResultOrNonExistent(DescribeFilePermissionStatus.ALLOWED_AUTHOR);
      }
    } catch (EntryOutOfRangeException e) {
      return new TractionRuntimeExceptionResult(new TractionRuntimeException(e));
    }
    // Without a description entry, author access to the project is required.
    try {
      // This line is reached only when the file has no description entry, so project author access
      // is the deciding test.
      ctx.security().checkAuthorX(project);
    } catch (AuthenticationException e) {
      return new AuthenticationExceptionResult(e);
    } catch (MessageException e) {
      return new MessageExceptionResult(e);
    }
    return getResultOrNonExistent(DescribeFilePermissionStatus.ALLOWED_AUTHOR);
  }

  private final StatusResult getResultOrNonExistent(
      DescribeFilePermissionStatus status) {
    // Validity is tested only after permission passes, so a missing file that the user may not
    // describe still reports the permission failure.
    if(!file.isValid()) {
      return new StatusResult(file.getPath(), DescribeFilePermissionStatus.ALLOWED_BUT_NON_EXISTENT); }
    return new StatusResult(file.getPath(), status);
  }

  /*****************************************************************************
   * Instance Properties
   ****************************************************************************/

  private final Context_ ctx;
  private final File file;

}
