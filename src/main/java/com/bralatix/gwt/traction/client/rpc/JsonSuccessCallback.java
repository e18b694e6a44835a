package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONException;
import com.bralatix.gwt.traction.client.Options;

/**
 * Provides out-of-the-box behavior for {@link #onResponseReceived(Request, Response)}. Interprets responses with Json.
 * 
 * The response is first checked for an error; if one is found, it is passed to <code>onError</code>. Otherwise the
 * response is parsed strictly into {@link Options} and passed to {@link #onJsonReceived(Request, Response, Options)}.
 * Parse failures are passed to <code>onError</code>.
 */
public abstract class JsonSuccessCallback extends RequestSuccessCallback
{
    /**
     * Only JSONException is caught; other exceptions from parsing or onJsonReceived go to the
     * caller.
     */
    public void onResponseReceived(Request request, Response response)
    {
        try
        {
            final String json = response.getText();
            final String error = RestService.findErrorInResponse(json);
            if (error != null)
            {
                // A server-reported error goes to onError as a plain Throwable carrying its text,
                // and the body is not parsed.
                onError(request, new Throwable(error));
            }
            else
            {
                Options options = Options.parseStrict(json);
                onJsonReceived(request, response, options);
            }
        }
        catch (JSONException e)
        {
            onError(request, e);
        }
    }

    /**
     * Called only when the response has no error and parses strictly.
     */
    public abstract void onJsonReceived(Request request, Response response, Options json);
}
