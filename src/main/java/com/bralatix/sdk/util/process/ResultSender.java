package com.bralatix.sdk.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionResponse;

/** Sends a Result as the HTTP response of the context's request. */
public class ResultSender {

    /** Sends the result to be shown by the browser. */
    public static final void sendHttpNormal(final Context context, final Result result, final String contentType) throws IOException {
        final TractionResponse response = context.getResponse();
        response.setContentType(contentType);
        send(response, result);
    }

    /** Sends the result as a download (attachment) named fileName. */
    public static final void sendHttpDownload(final Context context, final Result result, final String contentType, final String fileName)
        throws IOException {
        final TractionResponse response = context.getResponse();
        response.setDefaultDownloadHeaders(fileName, contentType);
        send(response, result);
    }

    private static final void send(final TractionResponse response, final Result result) throws IOException {
        final long length = result.getLength();
        if (length >= 0) response.setContentLengthLong(length);
        try (InputStream in = result.getInputStream()) {
            final OutputStream out = response.getTractionOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }
}
