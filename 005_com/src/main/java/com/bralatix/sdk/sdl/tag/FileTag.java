package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;

/**
 * Scope tag that sets the current file from the "url" or "default" attribute.
 * 
 * TODO: add an error attribute: e.g. isrequired
 */
public class FileTag extends BooleanScopeTag {
    public FileTag(Configuration config) {
        super(config);
    }


  // can be relative to context (path) or fully qualified (/db/share/...)
  public static final String ATTR_URL = "url";

  // For admin area forms, specify what entry is to be selected (path)
  // instead of "url" attribute.
  private static final String ATTR_DEFAULT = "default";

  private static final String ATTR_DENIED = "denied";

  private static final String ATTR_OTHER_ERROR = "otherError";

  /**
   * setting this attr true validates that the file is current or that we have a main journal -- this
   * determines whether files with errors will stop the view from rendering. Specifically, if the file is
   * invalid and it's the main file in the view then the entire view is bad.
   * 
   * Because of how we now retrieve files (like forward links), we sometimes just don't want to specify
   * this, though that probably isn't a good design...
   * 
   * @FIXME -- the main journal thing isn't true... not sure exactly what it is anymore...
   */
  private static final String ATTR_MAIN = "main";

  // the nested tags will have to check this if we don't do it...
  private static final String ATTR_VALIDATE = "validate";

  // if ATTR_VALIDATE set this specifies whether or not the file has to be a file or directory; leaving the
  // attribute off entirely indicates either. Note we don't do this validation for all entries because it's pretty expensive...
  private static final String ATTR_REQUIRED_TYPE = "requiredType";

  public enum FileType {
    FILE, DIRECTORY, ANY;

    /**
     * Throws a MessageException if the file does not match this type.
     */
    public final void checkMatchesX(File file) throws MessageException {
      if (!checkMatchesQ(file)) {
        if (file.isDirectory()) {
          // A directory failing the check must have needed a file; any other failure means a
          // directory was required.
          throw new MessageException(i18n.core("file_other_message_file_required", new String[] { file.getDisplayURL(null) }));
        } else {
          throw new MessageException(i18n.core("file_other_message_directory_required", new String[] { file.getDisplayURL(null) }));
        }
      }
    }

    /**
     * Returns <code>true</code> if the file matches this type. (This is the usual version for NOT throwing an exception.)
     */
    public final boolean checkMatchesQ(File file) {
      switch (this) {
      case FILE:
        return !file.isDirectory();
      case DIRECTORY:
        return file.isDirectory();
      // ANY matches both files and directories.
      default:
        return true;
      }
    }
  }

  // Each file tag sets a file.error variable that subtags ordered
  // after this one can reference to customize output.
  private static final String VAR_FILE_ERROR = "file.error";

  public static final void setCurrentFile(Scope scope, File file) {
    // The file is also set as the current document so generic entry tags see it.
    scope.setCurrentFile(file);
    // set it as the document as well
    Entries.setCurrentDocument(scope, file);
  }

  /**
   * Get the current file -- null if there isn't one.
   */
  public static final File getCurrentFile(Scope scope) {
    return scope.getCurrentFile();
  }

  // may be overridden to handle default in a different way
  protected String getFileUrl(Scope scope) {
    String url = getAttributeValue(ATTR_URL, scope, null);
    if (url != null) {
      return url;
    } else {
      // Only used when "url" is absent; the "default" path goes through the request helper.
      return FileUtil.getPathFromRequest(scope.getContext(), getAttributeValue(ATTR_DEFAULT, scope, null));
    }
  }

  protected File getFile(Scope scope) throws AuthenticationException, MessageException {
    return getFileFromUrl(scope);
  }

  // getFile may be overridden by subclasses, so this stays final
  protected final File getFileFromUrl(Scope scope) throws AuthenticationException, MessageException {
    String url = getFileUrl(scope);
    if (url == null) {
      return getFileFromNoUrl(scope);
    } else {
      // The lookup uses the scope's current journal request, so permissions and project follow
      // that request.
      return scope.getContext().getJournal().getFile(url, scope.getCurrentJournalRequest());
    }
  }

  // if url is null then what? copying entries tag was just depending on current bubbling. Don't think that
  // should be allowed?
  protected File getFileFromNoUrl(Scope scope) throws AuthenticationException, MessageException {
    // A main file must have a path; a missing one is an error, while a non-main tag is just false.
    if (isMainFileForView(scope)) {
      throw new MessageException(i18n.core("fileinspect_failure_no_path_message"));
    } else {
      // if not main, then not required so just return null
      return null;
    }
  }

  protected String getUrlForError(Scope scope) {
    return getFileUrl(scope);
  }

  @Override
  public boolean isTrue(Scope scope) {
    try {
      File file = getFile(scope);
      if (file == null) {
        return false;
      }
      // The file is made current before validation, so an invalid file stays current even though
      // the tag reports false.
      setCurrentFile(scope, file);
      validateIfNecessary(scope, file);
      // after validation, if it's the main file do some stuff
      // such as set the journal to the files request
      if (isMainFileForView(scope)) {
        // Handled only after validation passes, so an invalid main file never replaces the view's
        // journal request.
        handleMainFile(scope, file);
      }
      return true;
    } catch (AuthenticationException e) {
      handleAuthException(scope, e);
    } catch (RuntimeException e) {
      // MessageExceptions from validation are routed here, so "otherError" controls whether they
      // stop rendering.
      handleOtherException(scope, e);
    }
    return false;
  }

  private final void handleMainFile(Scope scope, File file) throws MessageException {
    scope.getContext().getTractionView().setMainFile(file);

    Project fileProj = file.getProject();
    if (fileProj != null) {
      // copy the current journal request and point it at the file's project
      JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
      jrequest.setProject(fileProj);
      // set it
      scope.getContext().getTractionView().setMainJournalRequest(jrequest);
      // The same copy becomes the view, context default and scope request, so later tags all query
      // the file's project.
      scope.getContext().setDefaultJournalRequest(jrequest);
      scope.setCurrentJournalRequest(jrequest);
    }
  }

  private final void handleAuthException(Scope scope, AuthenticationException e) throws MessageException {
    // register that we have auth troubles...
    if (isMainFileForView(scope)) {
      // The view error is recorded for a main file whatever the "denied" setting is.
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
    }

    String denied = getAttributeValue(ATTR_DENIED, scope, "ignore");
    // "denied" defaults to "ignore", which only sets file.error; "login" redirects and "error"
    // stops rendering.
    if (denied.equals("login")) {
      // just send to auth
      try {
        // A failed redirect is ignored and the tag still returns false.
        e.bail(scope.getContext());
      } catch (IOException e1) {
      } // ignore
    } else if (denied.equals("error")) {
      // just bail out!!!!
      throw new MessageException(i18n.core("file_authentication_error_message", new String[] { getUrlForError(scope) }));
    } else {
      // just ignore
      scope.setVariable(VAR_FILE_ERROR, i18n.core("file_authentication_error_message", new String[] { getUrlForError(scope) }));
    }
  }

  private final void handleOtherException(Scope scope, RuntimeException e) throws RuntimeException {
    // catch NPE and miscellaneous other exceptions...
    String errorMessage = i18n.core("file_other_error_message", new String[] { e.getMessage() });
    String otherError = getAttributeValue(ATTR_OTHER_ERROR, scope, "ignore");
    if (isMainFileForView(scope)) {
      scope.getContext().getTractionView().addErrorMessage(errorMessage);
    }
    // Unless otherError is "error", the failure is only exposed through file.error and the tag
    // returns false.
    if (otherError.equals("error")) {
      // just bail out!!!!
      throw new MessageException(errorMessage);
    } else {
      // just ignore
      scope.setVariable(VAR_FILE_ERROR, errorMessage);
    }
  }

  /**
   * false unless the file must be valid
   */
  protected boolean shouldValidate(Scope scope) {
    // A main file is always validated, whatever the validate attribute says.
    return isMainFileForView(scope) ? true : NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_VALIDATE, scope, null), false);
  }

  private final void validateIfNecessary(Scope scope, File file) throws MessageException {
    if (!shouldValidate(scope)) {
      return;
    }
    // validate that it's a valid object
    if (!file.isValid()) {
      // Checked before the type, because an invalid file may not report its directory flag
      // reliably.
      throw messageExceptionForInvalidFile(file);
    }
    // make sure it's the correct type
    getRequiredFileType(scope).checkMatchesX(file);
  }

  /**
   * The file we're trying to fetch out is the main one for this view.
   */
  protected boolean isMainFileForView(Scope scope) {
    // Any value that does not parse as true means the file is not the main one.
    return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_MAIN, scope, null), false);
  }

  /**
   * A standard message exception for an invalid file
   */
  protected final MessageException messageExceptionForInvalidFile(File file) {
    return new MessageException(i18n.core("file_other_message_invalid_file_url", new String[] { file.getDisplayURL(null) }));
  }

  /**
   * The required file type and {@link FileType#ANY} if not specified.
   */
  protected FileType getRequiredFileType(Scope scope) {
    // An absent or unrecognised requiredType means ANY, so only validity is checked.
    return ObjectsUtil.enumFromString(FileType.class, getAttributeValue(ATTR_REQUIRED_TYPE, scope, null), FileType.ANY);
  }
}
