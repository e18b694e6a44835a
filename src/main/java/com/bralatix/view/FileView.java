package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.UploadsFailedException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.all.AbstractFileView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileView
extends AbstractFileView
{

	public FileView(ViewAssembly assembly)
	{
		super(assembly);
	}

	/**
	 * Requests whose browser ID does not match are logged to the webdav channel and rejected with
	 * the original exception.
	 */
	@Override
	protected void checkValidRequestX()
	throws MessageException
	{
		try
		{
			context.checkBrowserIdX();
		}
		catch (MessageException e)
		{
			Debug.logWarning(Debug.webdav, e, "FileView requests require Browser ID match");
			throw e;
		}
	}

	/**
	 * Every path ends by throwing, either ViewCompleteException after the response is written or a
	 * runtime exception, so callers never continue rendering.
	 */
	@Override
	protected void sendResponse(Result result)
	throws IOException
	{
		Exception error = result.getError();
		// Authentication errors must be handled before the redirect logic, since bail writes its
		// own response.
		if (error instanceof AuthenticationException)
		{
			((AuthenticationException)error).bail(context);
			throw new ViewCompleteException();
		}
		else if (error instanceof FileLoadFailedException)
		{
			// A file load failure is rethrown unchecked instead of redirecting with an error
			// parameter.
			throw new TractionRuntimeException(error);
		}
		String methodName = result.getMethodName();
		if ("delete".equals(methodName))
		{
			OperationComplete.display(context, i18n.core("Deleted", "Deleted"), i18n.core("cfi_filedetails_delete_confirmation_message", new String[]{result.getRequestedPath()}), 0, -1);
			throw new ViewCompleteException();
		}
		else
		{
			// Redirect to the configured target, else to the file information page based on the current URL.
			{
				// A configured redirect takes priority and skips passing the error message and
				// path entirely.
				String redirect = getRedirect();
				if (redirect != null)
				{
					context.getResponse().sendRedirect(redirect);
					throw new ViewCompleteException();
				}
			}
			TractionUrl url = context.getUrl().copy();
			// Keeps the current page type when it is already a file information view, otherwise
			// switches to filedetails.
			if (!"filedetails".equals(url.getType()) && !"cfi".equals(url.getType()))
			{
				url.setType("filedetails");
			}
			String errorMessageParameterName = getErrorMessageParameterName();
			if (errorMessageParameterName != null)
			{
				String useErrorMessage = getErrorMessage(result);
				if (useErrorMessage != null)
				{
					url.setParameter(errorMessageParameterName, useErrorMessage);
				}
			}
			// Uses the new path when the operation produced one, so a rename or move lands on the
			// file's new location.
			url.setParameter("path", result.getNewOrRequestedPath());
			context.getResponse().sendRedirect(url.toString());
			throw new ViewCompleteException();
		}
	}

	//
	// Error Index Page Support
	//

	/**
	 * Gets the name of the URL parameter for passing the error message to the target page, or null if the error message
	 * should not be passed as a URL parameter.
	 * <p>
	 * By default, uses the value of the perror Simple Property, which defaults to "error" if undefined.
	 * */
	protected String getErrorMessageParameterName()
	{
		// A subclass can return null to keep the error message out of the URL.
		return SimpleProperties.loadString(context.getUrl(), "perror", "error");
	}

	private final String getErrorMessage(Result result)
	{
		if (result instanceof MultiResult)
		{
			return getCombinedErrorMessage((MultiResult)result);
		}
		else
		{
			return getSingleErrorMessage(result);
		}
	}

	/**
	 * If the result had an error, gets its error message, else <code>null</code>
	 * */
	private final String getSingleErrorMessage(Result result)
	{
		Exception error = result.getError();
		if (error == null) {return null;}
		else {return error.getMessage();}
	}

	/**
	 * Scans all the results and combines their error messages. <br>
	 * <br>
	 * Upload errors are treated as a special case and combined into a single HTML message.<br>
	 * <br>
	 * @return error message in case of one or more errors; otherwise <code>null</code>.
	 * */
	private final String getCombinedErrorMessage(MultiResult result)
	{
		List<String> messages = new ArrayList<>();
		List<TempFile> failedUploads = new ArrayList<>();
		// Upload failures from all results are merged into one HTML message placed after the plain
		// messages.
		for (SingleResult single : result.results)
		{
			Exception error = single.getError();
			if (error == null){continue;}  // Not an error

			if (error instanceof UploadsFailedException)
			{
				// Combine these
				failedUploads.addAll(((UploadsFailedException)error).getErrors());
			}
			else
			{
				// Regular error
				messages.add(error.getMessage());
			}
		}
		if (!failedUploads.isEmpty())
		{
			// Converts the failed uploads to an HTML string
			messages.add(new UploadsFailedException(failedUploads).getErrorHtml());
		}

		// Messages are joined with <br>, so the result is HTML and mixes plain text with the
		// upload error markup.
		if (messages.isEmpty()) {return null;}  // No errors
		else {return StringUtil.join(messages, "<br>");}
	}
}
