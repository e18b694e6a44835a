/*
 * Finishes file operations handled by AbstractFileView by turning their Result into an HTTP
 * response. Requests must first pass a browser ID check. sendResponse never returns normally: it
 * throws ViewCompleteException once it has written a confirmation page or redirect, or wraps a
 * file load failure in TractionRuntimeException. The default redirect goes to the file details
 * view and carries the result's path plus any error text collected from single or multiple
 * results.
 */
package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UploadsFailedException;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.all.AbstractFileView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------
// FileView
/**
 * A unified view for copying, deleting, uploading, etc for a single file
 */
//------------------------------------------------------------------------------
public class FileView
    extends AbstractFileView
{

@Override
protected void checkValidRequestX() throws MessageException {
    try
    {
        // A mismatch is logged to the webdav debug channel and the same exception is rethrown, so
        // the request is still rejected.
        context.getSecurityManager().checkBrowserIdX(context);
    }
    catch( MessageException me )
    {
        Debug.logWarning( Debug.webdav, me, "FileView requests require Browser ID match" );
        throw me;
    }
}


@Override
protected void sendResponse( Result result ) throws IOException {
    Exception error = result.getError();
    // Error checks come first. An authentication failure lets the exception write its own
    // response, and a file load failure aborts as a runtime error before any redirect.
    if( error instanceof AuthenticationException )
    {
        ((AuthenticationException)error).bail( context );
        throw new ViewCompleteException();
    }
    else if( error instanceof FileLoadFailedException )
    {
        throw new TractionRuntimeException( error );
    }
    
    String methodName = result.getMethodName();
    // A delete ends on a confirmation page that names the requested path, not on a redirect.
    if( "delete".equals( methodName ) ) {
        OperationComplete.display(
                context,
                i18n.core("Deleted", "Deleted"),
                i18n.core("cfi_filedetails_delete_confirmation_message", new String[] { result.getRequestedPath() }),
                0,
                -1);
        throw new ViewCompleteException();
    }

    // A redirect supplied by the parent view takes precedence over the default file details
    // redirect.
    String redirect = getRedirect();
    if (redirect != null) {
        context.getResponse().sendRedirect(redirect);
        throw new ViewCompleteException();
    }
    
    TractionUrl url = context.getUrl().copy();
    // Keeps a cfi or filedetails type, and switches any other type to filedetails.
    if( ! "filedetails".equals( url.getType() ) && ! "cfi".equals( url.getType() ))
    {
        url.setType( "filedetails" );
    }
    
    String errorMessageParameterName = getErrorMessageParameterName();
    if (errorMessageParameterName != null) {
        String useErrorMessage = getErrorMessage(result);
        if (useErrorMessage != null) {
            url.setParameter(errorMessageParameterName, useErrorMessage);
        }
    }
    // Points the details view at the result's new or requested path.
    url.setParameter( "path", result.getNewOrRequestedPath() );
    context.getResponse().sendRedirect( url.toString() );
    throw new ViewCompleteException();
}

protected String getErrorMessageParameterName() {
    // The URL's perror value chooses which parameter carries the error text. When it is absent,
    // the parameter is named error.
    return SimpleProperties.loadString(context.getUrl(), "perror", "error");
}

private final String getErrorMessage(Result result) {
    if (result instanceof MultiResult)
        return getCombinedErrorMessage((MultiResult)result);
    else
        return getSingleErrorMessage(result);
}

private final String getSingleErrorMessage(Result result) {
    Exception error = result.getError();
    if (error == null)
        return null;
    else
        return error.getMessage();
}

/**
 * Plain errors contribute their own message. Failed uploads from every result are merged into one
 * UploadsFailedException, whose HTML is added last. For example, a result failing with message A
 * plus two upload failures yields A<br> followed by one combined upload report. Returns null when
 * no result has an error.
 */
private final String getCombinedErrorMessage(MultiResult result) {
    List<String> messages = new ArrayList<String>();
    List<TempFile> failedUploads = new ArrayList<TempFile>();

    for (SingleResult r : result.results) {
        Exception error = r.getError();
        if (error == null)
            continue;
        if (error instanceof UploadsFailedException) {
            failedUploads.addAll(((UploadsFailedException)error).getErrors());
        } else {
            messages.add(error.getMessage());
        }
    }
    if (! failedUploads.isEmpty())
        messages.add(new UploadsFailedException(failedUploads).getErrorHtml());
    if (messages.isEmpty())
        return null;
    return StringUtil.join(messages, "<br>");
}

}
