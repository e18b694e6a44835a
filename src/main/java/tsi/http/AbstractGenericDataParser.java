package tsi.http;

import com.bralatix.sdk.util.UrlUtil;

import java.util.Map;

import javax.servlet.RequestDispatcher;

/**
 * Base of the data parsers TsiServletRequest makes for a request (GenericDataParser,
 * FileUploadDataParser, MultipartDataParser, PutDataParser): it starts from the parameters the
 * servlet container parsed (query string and url-encoded form body). Subclasses add what they read
 * from the request body, then call setCleanData.
 */
public abstract class AbstractGenericDataParser extends DataParser {

    protected AbstractGenericDataParser(final TsiServletRequest req) {
        super(req);
        // An internal redirect forwards the request, and the container then merges the original query's parameters
        // into the new location's: the redirected request's data is the new location's query alone.
        if (req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI) != null) {
            UrlUtil.parseUrlParameterSequence(req.getQueryString(), true, this::addValue);
            return;
        }
        // Each value of a repeated parameter is added in turn, so addValue joins them with commas.
        for (final Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            addValues(param.getKey(), param.getValue());
        }
    }

}
