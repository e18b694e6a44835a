package com.bralatix.ajax;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.google.gwt.user.server.Base64Utils;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A view for a delegate to handle Ajax JSON RPC style calls. The component
 * extending this view can be used to create custom operations.
 */
@Beta
public final class CustomAjaxRPC extends TractionView
{
    private static final String VIEW_PROP_NAME_DELEGATE = "delegate";
    private static final String PARAM_NAME_BASE64 = "base64";

    /**
     * The component that handles this custom operation.
     */
    @Beta
    public static interface Delegate extends AutoCloseable
    {
        /**
         * Runs this operation.
         *
         * @param context   the context
         *
         * @throws IOException if an error occurs working with the input or output
         */
        public abstract void run(final Context context) throws IOException;

        /**
         * Closes any resources being held by this delegate.
         */
        @Override
        public abstract void close();
    }

    /**
     * A base class for a delegate that involves performing some sort of operation
     * and returning some data in response based on the result.
     */
    @Beta
    public static abstract class AbstractOperationDelegate implements Delegate
    {
        /**
         * Creates a data map for a successful operation based on the result of
         * the operation.
         *
         * @param context   the context
         * @param result    the result of a successful operation
         *
         * @return the map that contains the data to be included in the response
         */
        protected abstract Map<String, ?> getResponseData(final Context context, final OperationResult result);

        /**
         * Creates a response data map using the given SDL template, with the
         * result data set as variables of the evaluator.
         *
         * @param context           the context
         * @param result            the result of the operation
         * @param responseSdlSpec   the SDL template for the response data
         *
         * @return the response data map, or an empty map if the template is
         *          missing or invalid
         */
        protected final Map<String, ?> getResultResponseFromSdl(
                final Context context,
                final OperationResult result,
                final String responseSdlSpec) {
            // A missing template is logged and an empty map is returned, so the client still gets
            // a well formed response rather than an error.
            if (StringUtils.isBlank(responseSdlSpec)) {
                Debug.logError(new ConfigurationException("No SDL template specified for the response data"),
                        "Can't create the response data");
                return ImmutableMap.of();
            }

            final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, responseSdlSpec);

            if (!eval.isValid()) {
                Debug.logError(new ConfigurationException("No SDL template specified for the response data"),
                        "Can't create the response data");
                return ImmutableMap.of();
            }

            // The evaluator fills this map through the "response" variable, so its entries are
            // whatever the template writes. A LinkedHashMap keeps them in the order the template
            // adds them.
            final Map<String, String> responseData = new LinkedHashMap<>();
            // Result data is set as variables before evaluation; a failed result never reaches
            // here, because sendResponse only calls getResponseData on success.
            eval.setVariables(result.getData());
            eval.setVariable("response", responseData);
            eval.eval();
            return responseData;
        }

        /**
         * Performs the operation.  This will run only as part of a POST.
         *
         * @param context   the context
         *
         * @return the result of the operation (must not be null)
         */
        protected abstract OperationResult doOperation(final Context context);

        /**
         * {@inheritDoc}
         *
         * This performs an operation and returns some data in response based on
         * the result.
         */
        @Override
        public final void run(final Context context) throws IOException
        {
            final OperationResult result = doOperation(context);
            Debug.view.println("CustomAjaxRPC operation delegate result: ", result);
            sendResponse(context, result);
        }

        /**
         * The result of an operation.
         */
        @Beta
        public interface OperationResult
        {
            /**
             * Get the success status of the performed operation.
             *
             * @return true if the operation was performed successfully, false otherwise
             */
            public boolean wasSuccessful();

            /**
             * Get the exception that caused a fatal error in the operation.
             * This could be null or irrelevant if the operation was successful.
             *
             * @return error if the operation failed, null otherwise
             */
            public Exception getFatalError();

            /**
             * Get the result data for the operation.  This should not be used
             * in the response if the operation was not successful.  The idea is
             * that this contains data returned or created as part of a successful
             * operation.
             *
             * @return result data predetermined as a map
             */
            public Map<String, ?> getData();
        }

        /**
         * Sends the server response for the given operation result.
         *
         * @param context   the context
         * @param result    the result of the operation
         *
         * @throws IOException if an error occurs working with the input or output
         */
        private final void sendResponse(final Context context, OperationResult result) throws IOException
        {
            if (result.wasSuccessful()) {
                sendResponseImpl(context, getResponseData(context, result));
            }
            else {
                // A failed result must carry a fatal error, because its message is read here with
                // no null check.
                sendResponseImpl(context, ImmutableMap.of(
                        "success", Boolean.FALSE,
                        "error", result.getFatalError().getMessage()));
            }
        }

        private final void sendResponseImpl(final Context context, final Map<String, ?> responseData)
                throws IOException {
            final PrintWriter out = context.getWriter();

            // When the base64 URL parameter is true, the JSON is base64 encoded inside a pre
            // element served as HTML instead of raw JSON. The bytes are UTF-8, so non-ASCII text
            // survives the encoding.
            if (useHtmlWrappedBase64EncodedResponse(context)) {
                context.getResponse().setContentType("text/html");
                out.print("<pre>");
                final StringWriter sw = new StringWriter();

                JSONUtil.printObject(sw, responseData);
                out.print(Base64Utils.toBase64(sw.toString().getBytes(StandardCharsets.UTF_8)));
                out.print("</pre>");
            }
            else {
                context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
                JSONUtil.printObject(out, responseData);
            }

            // The writer is flushed and closed here, so a delegate must not write further output
            // after sendResponse.
            out.flush();
            out.close();
        }

        private final boolean useHtmlWrappedBase64EncodedResponse(final Context context) {
            return SimpleProperties.loadBoolean(context.getUrl(), PARAM_NAME_BASE64, false);
        }
    }

    public CustomAjaxRPC(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    public final void generate() throws IOException
    {
        // The request checks run before the delegate is created, so a request that fails them
        // never builds or runs a delegate.
        checkRequestX();

        // The try-with-resources block closes the delegate even if run throws.
        try (final Delegate delegate = createDelegate()) {
            delegate.run(context);
        }
    }

    @Override
    public final int getVolumeIndex() {
        // This view always reports volume index 0.
        return 0;
    }

    private final void checkRequestX()
    {
        context.getRequest().checkPostX();
        context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
        context.checkBrowserIdX();
    }

    private final Delegate createDelegate() {
        // The delegate class comes from the view's "delegate" setting; if it can't be loaded, this
        // stops with a configuration error instead of a later null pointer.
        final Delegate delegate = SimpleProperties.loadInstance(config, VIEW_PROP_NAME_DELEGATE, Delegate.class, null);

        if (delegate == null)
            throw new ConfigurationException("Failed to create the delegate for this CustomAjaxRPC.");

        return delegate;
    }
}
