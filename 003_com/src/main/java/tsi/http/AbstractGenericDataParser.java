package tsi.http;

import java.util.Map;

/**
 * Base of the data parsers TsiServletRequest makes for a request (GenericDataParser,
 * FileUploadDataParser, MultipartDataParser, PutDataParser): it starts from the parameters the
 * servlet container parsed (query string and url-encoded form body). Subclasses add what they read
 * from the request body, then call setCleanData.
 */
public abstract class AbstractGenericDataParser extends DataParser {

    protected AbstractGenericDataParser(final TsiServletRequest req) {
        super(req);
        // Each value of a repeated parameter is added in turn, so addValue joins them with commas.
        for (final Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            addValues(param.getKey(), param.getValue());
        }
    }

}
