package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.InvocationException;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.RefreshRequiredException;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Implements {@link AsyncCallback} in such a way that the {@link #onFailure(Throwable)} method provides out-of-the-box
 * behavior.
 */
public abstract class AsyncSuccessCallback<T> implements AsyncCallback<T>
{
    /**
     * Callback that ignores results but still gets the default failure handling.
     */
    public static final <T> AsyncSuccessCallback<T> noOp()
    {
        return new AsyncSuccessCallback<T>()
        {
            @Override
            public final void onSuccess(T result)
            {
                /* no-op */
            }
        };
    }

    /**
     * Handles a few of the most common GWT exception types.
     */
    public static void onThrowable(Throwable t)
    {
        if (t instanceof InvocationException)
            defaultHandleInvocationException((InvocationException) t);
        else if (t instanceof GwtTractionException)
            defaultHandleGwtTractionException((GwtTractionException) t);
        else if (t instanceof IncompatibleRemoteServiceException)
            defaultHandleIncompatibleRemoteServiceException((IncompatibleRemoteServiceException) t);
        else
            defaultHandleOtherException(t);
    }

    public static void defaultHandleOtherException(Throwable t)
    {
        SubmitFeedbackDialog.handle(t);
    }

    /**
     * Default processing for {@link GwtTractionException}. Checks if it extends {@link RefreshRequiredException}. If it
     * does, calls {@link #defaultHandleRefreshRequiredException(RefreshRequiredException)}. Otherwise calls
     * {@link #defaultHandleFriendlyGwtTractionException(GwtTractionException)} or
     * {@link #defaultHandleOtherGwtTractionException(GwtTractionException)} as appropriate.
     */
    public static void defaultHandleGwtTractionException(GwtTractionException e)
    {
        if (e instanceof RefreshRequiredException)
            defaultHandleRefreshRequiredException((RefreshRequiredException) e);
        else if (e.isFriendlyMessage())
            defaultHandleFriendlyGwtTractionException(e);
        else
            defaultHandleOtherGwtTractionException(e);
    }

    /**
     * Displays the specified {@link GwtTractionException}'s message to the user.
     * 
     * @param e
     *            {@link GwtTractionException}.
     */
    public static final void defaultHandleFriendlyGwtTractionException(GwtTractionException e)
    {
        GwtUtil.showAlertMessage(e.getMessage());
    }

    /**
     * Processes a {@link GwtTractionException} other than a {@link RefreshRequiredException} or a
     * {@link GwtTractionException#isFriendlyMessage()}. Checks the redirect and offers to redirect as appropriate.
     * Otherwise shows the feedback dialog.
     * 
     * @param e
     *            Exception to process.
     */
    public static void defaultHandleOtherGwtTractionException(GwtTractionException e)
    {
        final String redirect = e.getRedirect();
        // A non-null redirect is offered as a login navigation; otherwise the error is treated as
        // unexpected.
        if (redirect != null)
            offerToRedirectToLoginForm(redirect);
        else
            showFeedbackDialog(e);
    }

    /**
     * Handles standard GWT-based exceptions with reasonable defaults. Does <u>not</u> log or otherwise handle
     * {@link GwtTractionException}s for which {@link GwtTractionException#isFriendlyMessage()} is <code>false</code>.
     * 
     * @return <code>true</code> if the exception was handled. <code>false</code> if it's not one of pre-identified
     *         types.
     * @see #defaultHandleIncompatibleRemoteServiceException(IncompatibleRemoteServiceException)
     * @see #defaultHandleInvocationException(InvocationException)
     * @see GwtTractionException#isFriendlyMessage()
     * @see #defaultHandleFriendlyGwtTractionException(GwtTractionException)
     */
    public static boolean defaultHandleStandardGwtException(Throwable t)
    {
        if (t instanceof IncompatibleRemoteServiceException)
        {
            defaultHandleIncompatibleRemoteServiceException((IncompatibleRemoteServiceException) t);
            return true;
        }

        if (t instanceof InvocationException)
        {
            defaultHandleInvocationException((InvocationException) t);
            return true;
        }

        if ((t instanceof GwtTractionException) && ((GwtTractionException) t).isFriendlyMessage())
        {
            defaultHandleFriendlyGwtTractionException((GwtTractionException) t);
            return true;
        }

        return false;
    }

    /**
     * Offers to reload the page.
     * 
     * @see #offerToReloadOutOfDatePage()
     */
    public static void defaultHandleIncompatibleRemoteServiceException(IncompatibleRemoteServiceException t)
    {
        offerToReloadOutOfDatePage();
    }

    /**
     * @see #defaultHandleIncompatibleRemoteServiceException(IncompatibleRemoteServiceException)
     */
    public static void defaultHandleRefreshRequiredException(RefreshRequiredException t)
    {
        // Delegates using the wrapped reason, so both paths end in the same reload prompt.
        defaultHandleIncompatibleRemoteServiceException(t.getReason());
    }

    /**
     * Shows a generic 'request failed' alert message.
     */
    public static final void defaultHandleInvocationException(@SuppressWarnings("unused") InvocationException e)
    {
        showRequestFailedAlertMessage();
    }

    public static void offerToReloadOutOfDatePage()
    {
        final String message = i18n.core.gwtrpc_error_message_version_mismatch_reload_page() + "\n\n"
                + i18n.core.generic_ok_to_continue_message() + "\n" + i18n.core.generic_cancel_to_stay_message();
        // Reload happens only if the user confirms; Cancel leaves the page as is.
        if (Window.confirm(message))
            Window.Location.reload();
    }

    /**
     * Shows a generic 'request failed' alert message by calling {@link GwtUtil#showAlertMessage(String)}.
     */
    public static void showRequestFailedAlertMessage()
    {
        GwtUtil.showAlertMessage(i18n.core.xmlrequest_failed_alert_message());
    }

    /**
     * Shows the feedback dialog for the specified throwable.
     */
    public static void showFeedbackDialog(Throwable t)
    {
        SubmitFeedbackDialog.handle(t);
    }

    /**
     * Prompts the user and then redirects to the specified location if confirmed.
     * 
     * @param redirectUrl
     *            URL to redirect to.
     */
    public static final void offerToRedirectToLoginForm(String redirectUrl)
    {
        final String message = i18n.core.gwtrpc_error_message_with_redirect_continue_and_login() + "\n\n"
                + i18n.core.generic_ok_to_continue_message() + "\n" + i18n.core.generic_cancel_to_stay_message();
        // Navigation happens only if the user confirms.
        if (Window.confirm(message))
            Window.Location.assign(redirectUrl);
    }

    /**
     * Instance version of onThrowable: same dispatch order, but through overridable handlers.
     * As in defaultHandleGwtTractionException, RefreshRequiredException is singled out in handleGwtTractionException.
     */
    @Override
    public void onFailure(Throwable t)
    {
        // A null failure is ignored silently.
        if (t == null)
            return;

        if (t instanceof InvocationException)
            this.handleInvocationException((InvocationException) t);
        else if (t instanceof GwtTractionException)
            this.handleGwtTractionException((GwtTractionException) t);
        else if (t instanceof IncompatibleRemoteServiceException)
            this.handleIncompatibleRemoteServiceException((IncompatibleRemoteServiceException) t);
        else
            this.handleOtherException(t);
    }

    /**
     * Chains onto the specified call back.
     * 
     * @param next
     *            Next callback to chain onto. Pass <code>null</code> if there are no more.
     */
    public AsyncCallback<T> andThen(AsyncCallback<T> next)
    {
        if (next == null)
            return this;

        return new AsyncCallback<T>()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public final void onFailure(Throwable caught)
            {
                AsyncSuccessCallback.this.onFailure(caught);
                next.onFailure(caught);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public final void onSuccess(T result)
            {
                AsyncSuccessCallback.this.onSuccess(result);
                next.onSuccess(result);
            }
        };
    }

    protected void handleIncompatibleRemoteServiceException(IncompatibleRemoteServiceException t)
    {
        defaultHandleIncompatibleRemoteServiceException(t);
    }

    protected void handleInvocationException(InvocationException e)
    {
        defaultHandleInvocationException(e);
    }

    protected void handleOtherException(Throwable t)
    {
        defaultHandleOtherException(t);
    }

    /**
     * Default behavior for {@link GwtTractionException}. Offers a reload for {@link RefreshRequiredException};
     * otherwise dispatches to friendly or other handling depending on {@link GwtTractionException#isFriendlyMessage()}.
     */
    private void handleGwtTractionException(GwtTractionException e)
    {
        if (e instanceof RefreshRequiredException)
            defaultHandleRefreshRequiredException((RefreshRequiredException) e);
        else if (e.isFriendlyMessage())
            handleFriendlyGwtTractionException(e);
        else
            handleOtherGwtTractionException(e);
    }

    protected void handleOtherGwtTractionException(GwtTractionException e)
    {
        defaultHandleOtherGwtTractionException(e);
    }

    protected void handleFriendlyGwtTractionException(GwtTractionException e)
    {
        defaultHandleFriendlyGwtTractionException(e);
    }
}
