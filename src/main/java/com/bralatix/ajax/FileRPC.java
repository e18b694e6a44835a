package com.bralatix.ajax;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.all.AbstractFileView;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Filesystem operations (RPC / Ajax)
 */
public class FileRPC extends AbstractFileView
{
  private static final String RESULT_PROP_NAME_FILEDATA = "filedata";
  private static final String RESULT_PROP_NAME_SUCCESS = "success";
  private static final String RESULT_PROP_NAME_SUCCESS_MESSAGE = "successMessage";
  private static final String RESULT_PROP_NAME_WARNING_MESSAGE = "warningMessage";
  private static final String RESULT_PROP_NAME_ERROR_MESSAGE = "errorMessage";
  private static final String SERVER_PROP_NAME_SKIP_CSRF_CHECKS = "filerpc_skip_csrf_checks";
  private static final String PARAM_NAME_BASE64 = "base64";
  
  public FileRPC(ViewAssembly assembly)
  {
    super(assembly);
  }
  
  /**
   * Check some additional items for CSRF protection: the POST method, the Referer base
   * and the browser ID.
   * 
   * The checks are skipped when the {@code filerpc_skip_csrf_checks} server property is set.
   * 
   * @throws MessageException on various illegal invocation conditions.
   */
  protected void checkValidRequestX() throws MessageException
  {
    // Returning here skips all three checks below (POST, Referer base, browser ID), not just one
    // of them.
    if ( context.getServer().getSettings().getBooleanProperty(SERVER_PROP_NAME_SKIP_CSRF_CHECKS) )
    {
      // Checks disabled by server configuration
      return;
    }

    // Checks run in a fixed order and stop at the first failure, so a non-POST request is rejected
    // before its Referer is examined.
    try
    {
      context.getRequest().checkPostX();
    } 
    catch (MessageException e)
    {
      String logMessage = "FileRPC requests must use the POST method";
      Debug.logWarning( Debug.webdav, e, logMessage );
      // The original exception is rethrown after logging, so the caller still sees the same
      // failure.
      throw e;
    }

    try 
    {
      context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
    } 
    catch (MessageException e)
    {
      String logMessage = "FileRPC failed to match the base from the Referer URL" + 
                         " with the Scheme/Host or with the published base URL for this server";
      Debug.logWarning( Debug.webdav, e, logMessage );
      throw e;
    }

    try 
    {
      context.checkBrowserIdX();
    } 
    catch (MessageException e) 
    {
      Debug.logWarning( Debug.webdav, e, "FileView requests require Browser ID match" );
      throw e;
    }
  }
  
  /**
   * Sends a JSON response to the client, based on the result of a file operation. 
   * 
   * @throws IOException on problem sending response.
   */
  @Override
  protected final void sendResponse(Result result) throws IOException
  {
    JSONUtil.sendResponse( context, getResponseObject(result), result.getHttpResponseStatusCode() );
  }
  
  /**
   * Builds the response body: a single data map for a single result, or a list of
   * data maps for a multi result.
   */
  private final Object getResponseObject(Result result)
  {
    if (result instanceof SingleResult)
    {
      return getSingleData((SingleResult) result);
    }
    
    // Any result that is not a SingleResult is cast to MultiResult; the body becomes a list
    // holding one data map per contained result, in the same order.
    return ((MultiResult) result).results.stream()
                                         .map(this::getSingleData)
                                         .collect(Collectors.toList());
  }

  private final HashMap<String, Object> getSingleData(final SingleResult result)
  {
    HashMap<String, Object> data = new HashMap<>();
    // The overwrite flag is set whether or not the move succeeded, so a failed move can still ask
    // the client to confirm overwriting.
    if (result.prompt && "move".equals(result.getMethodName()))
    {
      data.put("requiresOverwrite", "1");
    }
    if (result.wasSuccessful())
    {
      data.put(RESULT_PROP_NAME_SUCCESS, 1);
      // A null confirmation message becomes an empty string, so successMessage is always present
      // on success.
      data.put(RESULT_PROP_NAME_SUCCESS_MESSAGE, StringUtils.defaultString(result.confirmationMessage));
      if (result.warning != null)
      {
        data.put(RESULT_PROP_NAME_WARNING_MESSAGE, result.warning.getMessage());
      }
      addFileData(result, data);
    }
    else
    {
      data.put(RESULT_PROP_NAME_SUCCESS, 0);
      if (result.error != null)
      {
        data.put(RESULT_PROP_NAME_ERROR_MESSAGE, result.error.getMessage());
      }
      else
      {
        // A failure with no error object still gets a generic localized message, so errorMessage
        // is never missing on failure.
        data.put(RESULT_PROP_NAME_ERROR_MESSAGE, i18n.core("Error"));
      }
    }
    return data;
  }

  /**
   * Adds the file data, except for delete and clear-caches operations, which need none.
   */
  private final void addFileData(final SingleResult result, HashMap<String, Object> data)
  {
    // Delete and clear-caches return before any metadata lookup, so their success responses carry
    // no filedata key.
    if ("delete".equals(result.getMethodName()) || "clearcaches".equals(result.getMethodName()))
    {
      return;
    }
    
    // The key is added only when metadata was found; a failed lookup leaves filedata out instead
    // of sending null.
    CollectionsUtil.putIfNotNull(RESULT_PROP_NAME_FILEDATA, getFileMetadata(
                                                                result.getNewOrRequestedPath()), data);
  }
  
  /**
   * Gets the metadata of the given file, or null if it can't be retrieved.
   */
  private final Map<String, Object> getFileMetadata(String filePath)
  {
    Map<String, Object> metadata = null;
    
    try
    {
      // Any exception from the lookup is caught, so a metadata failure never turns a successful
      // operation into an error response.
      metadata = context.getJournal().getFile(filePath, context.getDefaultJournalRequest()).getMetadata();
    } 
    catch (Exception e)
    {
      // The failure is only logged; the response goes out without file data
      Debug.logWarning(Debug.webdav, e, "Unexpected failure retrieving filedata (FileRPC) for " + filePath);
    }
    return metadata;
  }
}
