/*
 * Turns exceptions from Solr client calls into log entries and localized messages for users.
 * getEffectiveErrorMessage cuts an HTML error page down to one cause line, and
 * getExceptionForIndexingError uses it to rewrap indexing failures. createSolrSearchException
 * sends each exception by type to a builder that logs it and picks a message and HTTP status.
 * Every builder then calls the private five-argument createSolrSearchException, which adds an
 * admin-assistance suffix when given a context and copies the original stack trace.
 * checkServerAdminQ decides which extra wording the caller sees.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.IndexUpdateException;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

public final class SolrErrorHandler {

    /**
     * Marker found in Solr's HTML error body; the real cause text starts right after it and runs
     * to the end of that line.
     */
    private static final String RESPONSE_BODY_DOCUMENT_ERROR_MARKER = "<pre>    Server Error</pre></p><h3>Caused by:</h3><pre>";

    private static final Pattern PATTERN_ERROR_FROM_SERVER = Pattern
            .compile("Error from server at https?://.+/solr/[^:]+: (.*)");

    private static final Pattern PATTERN_SYNTAX_ERROR = Pattern.compile("SyntaxError: (.+)");

    /**
     * Cuts the raw message down with getBasePlainTextMessage, then runs it through StringUtil's
     * whitespace normalization and trims it, so the result can be appended after a prefix.
     */
    public static final String getEffectiveErrorMessage(String rawMessage) {
        return StringUtil.collapseAndNormalizeWhitespace(getBasePlainTextMessage(rawMessage), true).trim();
    }

    /**
     * Tries three strategies in order (the marker, then a "Caused by:" line in the HTML, then the
     * raw text); a null rawMessage throws NullPointerException at the first indexOf.
     */
    private static final String getBasePlainTextMessage(String rawMessage) {

        /* there's an easy way to obtain the real error. */
        int errStart = rawMessage.indexOf(RESPONSE_BODY_DOCUMENT_ERROR_MARKER);
        if (errStart != -1) {
            // Keeps only the first line after the marker, e.g. "<pre>java.lang.X: boom\n\tat ..."
            // yields "java.lang.X: boom".
            return rawMessage.substring(errStart + RESPONSE_BODY_DOCUMENT_ERROR_MARKER.length()).split("\\n")[0]
                    .trim();
        }

        /*
         * but we'll never know when that's going to show up. the next best thing is
         * to find the "caused by" line and clean that up.
         *
         * it's not guaranteed to be the *real* cause, but darn it, it is going to have
         * lots of other cruft that we need to get rid of!
         */

        int htmlStart = StringUtils.indexOfIgnoreCase(rawMessage, "<html>");
        if (htmlStart != -1) {
            // Only the text from the first "<html>" (any case) onward is converted, so any prefix
            // before it is dropped.
            String plainTxtMsg = Transformer.htmlToTextOnly().transform(rawMessage.substring(htmlStart));
            for (String line : StringUtil.getTrimmedNonEmptyLines(plainTxtMsg)) {
                int idx = StringUtils.indexOfIgnoreCase(line, "Caused by:");
                if (idx != -1) {
                    // 10 is the length of "Caused by:", so this returns the text after the label;
                    // the first matching line wins.
                    return line.substring(idx + 10).trim();
                }
            }
            // HTML without any "Caused by:" line falls back to the whole converted text.
            return plainTxtMsg;
        }

        // Not HTML at all, so the message is used unchanged.
        return rawMessage;
    }

    /**
     * Only a SolrException is rewrapped, as an IndexUpdateException with a localized prefix and
     * the cleaned message; its stack trace is copied so logs point at the original throw site, and
     * any other exception is returned as it is.
     */
    public static final Exception getExceptionForIndexingError(Exception e) {
        if (e instanceof SolrException) {
            String message = i18n.msg("@solr", "Solr_server_error_message_description") + ": "
                    + getEffectiveErrorMessage(e.getMessage());
            Exception useException = new IndexUpdateException(message);
            useException.setStackTrace(e.getStackTrace());
            return useException;
        }
        return e;
    }

    /**
     * The type checks run in this order, and anything matching none of them gets the generic
     * unknown-failure message.
     */
    public static final SolrSearchException createSolrSearchException(Exception e, Context context) {

        if (e instanceof SolrServerException) {
            return createSolrSearchExceptionForServerError((SolrServerException) e, context);
        }
        if (e instanceof IOException) {
            return createSolrSearchExceptionForIOException((IOException) e, context);
        }
        if (e instanceof SolrException) {
            return createSolrSearchExceptionForSolrError((SolrException) e, context);
        }

        return createSolrSearchExceptionForOther(e, context);
    }

    private static final SolrSearchException createSolrSearchExceptionForServerError(SolrServerException e,
            Context context) {
        // Unwraps the cause: an I/O cause gets the communication message, any other cause the
        // generic one, and only a causeless exception reaches the raw-message path below.
        Throwable cause = e.getCause();
        if (cause instanceof IOException) {
            return createSolrSearchExceptionForIOException((IOException) cause, context);
        }
        if (cause != null) {
            return createSolrSearchExceptionForOther(cause, context);
        }

        Debug.logError(e,
                "There was a problem reaching Solr, or the Solr service failed to process the query");

        return createSolrSearchException(e, e.getMessage(), context, false, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    private static final SolrSearchException createSolrSearchExceptionForIOException(IOException e,
            Context context) {

        Debug.logError(e,
                "There was a low-level I/O problem when attempting to communicate with the Solr server");

        String message = i18n.core("error_message_extsearch_query_failure_communication");

        // Only admins see the underlying I/O text, e.g. "... (Connection refused)"; a blank
        // message adds nothing.
        if (context.getSecurityManager().checkServerAdminQ()) {
            String originalMessage = e.getMessage();
            if (StringUtils.isNotBlank(originalMessage)) {
                message += " (" + originalMessage.trim() + ")";
            }
        }

        return createSolrSearchException(e, message, context, false, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    private static final SolrSearchException createSolrSearchExceptionForSolrError(SolrException e,
            Context context) {

        /* retrieve the error code. */
        SolrException.ErrorCode code = SolrException.ErrorCode.getErrorCode(e.code());
        // Used only for logging, so the log shows the cleaned Solr message instead of the raw
        // HTML.
        Exception cleanException = getCleanedException(e, code);

        final String baseMessage;
        final boolean error;
        final boolean details;
        final int httpResponseCode;

        // Every branch assigns all four final locals, which the compiler checks before they are
        // read below.
        switch (code) {

        /*
         * this code is a bit unique because it means that we queried an index that
         * doesn't exist. that can only happen if there's no content for the current
         * journal, which means that something is going very very wrong.
         */
        case NOT_FOUND:

            Debug.logError(cleanException,
                    "This error likely means that Solr doesn't have a collection for the current journal");
            // details is false here, so the user sees this message without a log-file or
            // assistance hint.
            baseMessage = i18n.core("error_message_extsearch_query_failure_no_collection");
            error = true;
            details = false;
            httpResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

            break;

        case SERVICE_UNAVAILABLE:

            Debug.logError(cleanException, "The Solr service is resported as unavailable");
            baseMessage = i18n.core("error_message_extsearch_query_failure_service_unavailable");
            details = true;
            error = true;
            httpResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

            break;

        case BAD_REQUEST:

            Debug.logWarning(Debug.extsearch, cleanException,
                    "The Solr service indicates that the query was invalid");
            baseMessage = i18n.core("error_message_extsearch_query_failure_invalid");
            details = true;
            // error is false, so no context is passed on and no admin suffix is added, and the
            // exception is marked friendly with status 400 because the query itself was at fault.
            error = false;

            /* this is 400 rather than 500. i guess. */
            httpResponseCode = HttpServletResponse.SC_BAD_REQUEST;

            break;

        case UNAUTHORIZED:
        case FORBIDDEN:
        case INVALID_STATE:
        case CONFLICT:
        case UNSUPPORTED_MEDIA_TYPE:

            Debug.logError(cleanException,
                    "The Solr service returned a strange error code for a query (" + code + ")");
            baseMessage = i18n.core("error_message_extsearch_query_failure_service_other");
            error = true;
            details = true;
            httpResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

            break;

        case SERVER_ERROR:

            Debug.logError(cleanException,
                    "The Solr service reported that it encountered some sort of error");
            baseMessage = i18n.core("error_message_extsearch_query_failure_service_other");
            error = true;
            details = true;
            httpResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

            break;

        default:
            Debug.logError(cleanException, "There was an unknown error (code = " + code + ")");
            baseMessage = i18n.core("error_message_extsearch_query_failure_unknown");
            error = true;
            details = true;
            httpResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

        String message;

        /* if there are details, we will do something special. */
        if (details) {

            if (context.getSecurityManager().checkServerAdminQ()) {
                /* if admin, let them know to check the log file. */
                message = baseMessage + " " + i18n.core("generic_message_see_logfile_details");
            } else {
                /* if not, just admin. */
                message = baseMessage + " " + i18n.core("generic_server_admin_assistance_message");
            }

        } else {

            /* if no details or an error that's not Solr's fault, just say what's up. */
            message = baseMessage;
        }

        // Only non-error cases pass a null context, so error cases get a second suffix from the
        // builder; e.g. a non-admin SERVER_ERROR reads base + assistance message +
        // request-assistance suffix. friendly is the inverse of error, so only BAD_REQUEST is
        // friendly.
        return createSolrSearchException(e, message, error ? context : null, !error, httpResponseCode);
    }

    /**
     * Catch-all for unexpected throwables; it logs a warning rather than an error and always uses
     * the unknown-failure message.
     */
    private static final SolrSearchException createSolrSearchExceptionForOther(Throwable e, Context context) {

        Debug.logWarning(Debug.extsearch, e,
                "There was an unexpected error attempting to send this query to Solr");

        String message = i18n.core("error_message_extsearch_query_failure_unknown");

        return createSolrSearchException(e, message, context, false, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Appends the suffix only when context is non-null; the new exception gets null as its second
     * argument and takes its stack trace from e, so e must not be null.
     */
    private static final SolrSearchException createSolrSearchException(Throwable e, String message,
            Context context, boolean friendly, int httpResponseCode) {

        /* if there's a context, try to add some information about admin assistance. */
        if (context != null) {
            if (context.getSecurityManager().checkServerAdminQ()) {
                message += " " + i18n.core("error_message_extsearch_suffix_admin_intervention");
            } else {
                message += " " + i18n.core("error_message_suffix_generic_request_admin_assistance");
            }
        }

        SolrSearchException useException = new SolrSearchException(message, null, friendly,
                httpResponseCode);
        useException.setStackTrace(e.getStackTrace());

        return useException;
    }

    /**
     * Builds a log-only copy of the Solr error: friendly only for BAD_REQUEST, and -1 as the HTTP
     * status.
     */
    private static final SolrSearchException getCleanedException(SolrException e,
            SolrException.ErrorCode code) {
        String message = getEffectiveErrorMessage(e.getMessage());
        boolean friendly = code == SolrException.ErrorCode.BAD_REQUEST;

        SolrSearchException useException = new SolrSearchException(message, null, friendly, -1);
        useException.setStackTrace(e.getStackTrace());

        return useException;
    }

}
