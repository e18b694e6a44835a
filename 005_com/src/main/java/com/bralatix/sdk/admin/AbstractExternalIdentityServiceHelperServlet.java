package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract base class for UserDirectory-associated servlets that provide
 * helper functions for the external identity service.
 * 
 * @param <T> target class
 */
public abstract class AbstractExternalIdentityServiceHelperServlet<T> extends AbstractTractionHttpServlet {
        /**
         * Generic base that resolves a target of type T from each request and hands GET and POST
         * to one handler.
         */
        private static final long serialVersionUID = 6112638884846605552L;

        /**
         * {@link TractionHttpService} used to find {@code UserDirectory}s based on {@code TractionRequest}
         * information.
         */
        protected final TractionHttpService httpService;

        /**
         * Supplies the current or active {@code UserDirectory}.
         */
        protected final Supplier<? extends UserDirectory> currentUserDirectory;

        /**
         * Finds a test {@code UserDirectory} by name.
         */
        protected final Function<String, ? extends UserDirectory> testingUserDirectories;

        /**
         * @param httpService             {@link TractionHttpService} used to find {@code UserDirectory}s based on
         *                                {@code TractionRequest} information.
         * @param currentUserDirectory    Supplies the current or active {@code UserDirectory}.
         * @param testingUserDirectories  Finds a test {@code UserDirectory} by name.
         */
        public AbstractExternalIdentityServiceHelperServlet(TractionHttpService httpService,
                                                            Supplier<? extends UserDirectory> currentUserDirectory,
                                                            Function<String, ? extends UserDirectory> testingUserDirectories) {
                this.httpService = httpService;
                this.currentUserDirectory = currentUserDirectory;
                this.testingUserDirectories = testingUserDirectories;
        }

        /**
         * @param req
         *            HTTP servlet request.
         * @param resp
         *            HTTP servlet response.
         *
         * @see #doSupportedRequest(HttpServletRequest, HttpServletResponse)
         * @throws ServletException
         *            If a problem occurred during servlet processing.
         * @throws IOException
         *            If there is an I/O error reading the file or writing the response.
         */
        @Override
        protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                // GET and POST both go through the same path, so subclasses cannot tell them apart
                // here.
                doSupportedRequest(req, resp);
        }

        /**
         * Supports POST requests as if they were GETs.
         *
         * @param req
         *            HTTP servlet request.
         * @param resp
         *            HTTP servlet response.
         *
         * @see #doSupportedRequest(HttpServletRequest, HttpServletResponse)
         * @throws ServletException
         *            If a problem occurred during servlet processing.
         * @throws IOException
         *            If there is an I/O error reading the file or writing the response.
         */
        @Override
        protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                doSupportedRequest(req, resp);
        }

        /**
         * Always returns HTTP response code 405 (method not allowed) for HEAD requests.
         *
         * @param req
         *            HTTP servlet request.
         * @param resp
         *            HTTP servlet response.
         *
         * @throws ServletException
         *            If a problem occurred during servlet processing.
         * @throws IOException
         *            If there is an I/O error reading the file or writing the response.
         */
        @Override
        protected final void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                // HEAD is refused rather than answered from the GET handler, which would otherwise
                // run the handler's side effects.
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }

        /**
         * @param req
         *            HTTP servlet request.
         * @param resp
         *            HTTP servlet response.
         */
        @Override
        protected final void doOptions(HttpServletRequest req, HttpServletResponse resp) {
                // Only sets the Allow header; the list must be kept in step with the overridden
                // doX methods.
                resp.setHeader("Allow", StringUtil.join(ImmutableList.of("GET", "POST", "OPTIONS"), ", "));
        }

        /**
         * Determines the target for the request and passes the request and the
         * response on to {@link #doSupportedRequest(TractionRequest, TractionResponse, Object)}.
         *
         * @param request
         *            Request to handle.
         * @param response
         *            Response to use for handling the request.
         * @throws ServletException
         *            If there is a problem handling the request.
         * @throws IOException
         *            If there is an I/O error handling the request.
         */
        private final void doSupportedRequest(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
                // The casts below depend on this check passing first.
                requireTractionRequestAndResponse(request, response);

                TractionRequest tractionReq = (TractionRequest)request;
                TractionResponse tractionRes = (TractionResponse)response;

                T target = getTarget(tractionReq);
                if (target == null) {
                        // A request that matches no target gets a generic not-found error, so
                        // subclasses never see a null target.
                        throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
                }

                // Responses are never to be cached.

                response.setHeader("Cache-Control", "no-store");

                doSupportedRequest(tractionReq, tractionRes, target);
        }

        /**
         * Given a request, determine if it has the applicable service context and a valid request; return that target object.
         *
         * @param request
         *            Request to determine the target for.
         *
         * @return the target, or {@code null} if the request does not apply to this instance.
         */
        protected abstract T getTarget(TractionRequest request);

        /**
         * Responds to the GET or POST request.
         *
         * @param request
         *            Request to process.
         * @param response
         *            Response to use for processing the request.
         * @param target
         *            The target externalIdentiftyService associated with the request.
         * @throws ServletException
         *            If a problem occurred during servlet processing.
         * @throws IOException
         *            If there is an I/O error reading the file or writing the response.
         */
        protected abstract void doSupportedRequest(TractionRequest request, TractionResponse response, T target) throws ServletException, IOException;

}
