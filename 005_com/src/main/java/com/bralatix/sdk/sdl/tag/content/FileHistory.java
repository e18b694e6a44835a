package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.util.Objects;

/**
 * Iterates over the revisions of the current file, making each one
 * the current file in turn.
 * 
 * @attr.related lang:ForEach
 **/
public class FileHistory extends IteratorLoopTag<File, FileHistory.Results>
{
  /**
   * Return value iterable. 
   */
  public static final class Results implements Iterable<File>
  {
    /**
     * The same iterator is returned on every call, so a Results instance can be iterated only
     * once.
     */
    private final FileIterator history;
    
    private Results(FileIterator history)
    {
      this.history = history;
    }
    
    @Override
    public final FileIterator iterator()
    {
      return history;
    }
  }
  
  /**
   * Variable to which any error messages which occurred while trying to access history is
   * saved.
   */
  private static final String VAR_FILE_HISTORY_ERROR = "file.history.error";


  /**
   * @see com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag#getValues(Scope, Scope)
   */
  @Override
  protected final Results getValues(Scope scope, Scope localScope)
  {
    File file = getFile(scope);
    if (file == null)
    {
      logMissingObjectWarning(scope, File.class);
      // Returning null leaves the loop with no values, so its body never runs.
      return null;
    }
    
    FileIterator history = getHistory(scope, file);
    if (history == null)
    {
      return null;
    }
    
    return new Results(history);
  }
  
  /**
   * Wire the given history version as "current" (and thus available as file)
   * @see IteratorLoopTag#modifyScope(Scope, Iterable, Object, int)
   */
  @Override
  protected void modifyScope(Scope scope, Results values, File historicalVersion, int loopCounter)
  {
    // Making each revision the current file lets the nested tags read it the same way they read
    // the live file.
    FileTag.setCurrentFile(scope, historicalVersion);
  }

  /**
   * FileHistory tag get the History for the current File object
   */
  protected File getFile(Scope scope)
  {
    return scope.getCurrentFile();
  }

  /**
   * This is used to list all versions of the specified file
   */
  private final FileIterator getHistory(Scope scope, File file)
  {
    try
    {
      return file.getHistory();
    }
    catch (AuthenticationException e)
    {
      handleAuthenticationException(scope, file, e);
    }
    catch (Exception e)
    {
      handleOtherException(scope, file, e);
    }
    
    // Reached only after an exception that was recorded rather than rethrown, so the loop then
    // runs no iterations.
    return null;
  }

  /**
   * Handle an authentication exception. Attached to main file? Add error message, and
   * depending on "denied" attribute login, error, or ignore. Ignore puts the error message
   * into the Scope.
   * Thrown a MessageException if we can't handle this
   * @param e
   * @throws MessageException
   */
  private final void handleAuthenticationException(Scope scope, File file, AuthenticationException e)
    throws MessageException
  {
    // If this is the main file, report the error to the user.
    if (treatAsMain(scope, file))
    {
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
    }
    
    // The "denied" attribute defaults to "ignore". Any value other than "login" or "error" only
    // records the message in the scope.
    String denied = getAttributeValue("denied", scope, "ignore");
    if (denied.equals("login"))
    {
      TractionSecurityException.sendLoginPrompt(e, scope.getContext());
      // ViewCompleteException stops rendering once the login prompt has been sent.
      throw new ViewCompleteException();
    }
    
    if (denied.equals("error"))
    {
      throw new MessageException(e.getMessage());
    }
    
    // Record the error in the scope
    scope.setVariable(VAR_FILE_HISTORY_ERROR, e.getMessage());
  }

  /**
   * Handle any non-auth exception. If this is the main file, report to the user. Then, either ignore,
   * put this error into scope and move on, or throw a MessageException
   * @param scope
   * @param file
   * @param e
   * @throws MessageException
   */
  private final void handleOtherException(Scope scope, File file, Exception e)
    throws RuntimeException
  {
    // Only the value "error" rethrows, and an existing MessageException is rethrown as it is
    // rather than wrapped.
    String otherError = getAttributeValue("otherError", scope, "ignore");

    // If this is the main file, report the error to the user.
    if (treatAsMain(scope, file))
    {
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
    }
    
    if (otherError.equals("error"))
    {
      if(e instanceof MessageException)
        throw (MessageException)e;
      else
        throw new MessageException(e.getMessage());
    }
    
    // Record the error in the scope
    scope.setVariable(VAR_FILE_HISTORY_ERROR, e.getMessage());
  }
  
  /**
   * Is this a main file? 
   */
  protected boolean treatAsMain(Scope scope, File file)
  {
    // An explicit "main" attribute overrides the comparison with the view's main file, and
    // unparseable values count as false.
    String mainAttr = getAttributeValue("main", scope);
    if(mainAttr == null)
      return Objects.equals(scope.getContext().getTractionView().getMainFile(), file);
    
    return NativeTypeConversion.stringToBoolean(mainAttr, false);
  }  
  
}
