package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * the NewsHeaderParser class parses the results of a submission to the headers of classic news.
 */
@Deprecated
public class NewsHeaderParser extends StandardFormParser {
	
	public static final String FORM_NAME = "newsheader";

    /** same as ModernHeaderParser */
    private final String searchfor;


	public NewsHeaderParser(Configuration config, TractionRequest req) {
		super(config, req);
        // Read once, with no trigger check as in ModernHeaderParser, so any submitted searchfor
        // takes precedence over the superclass expression.
        searchfor = getRequestParameterValue("searchfor");
	}

    /**
     * no volume here.
     */
    @Override
    public char getVolume() {
        return '\0';
    }

    /**
     *  implements getRapidSelectorMode
     */
    @Override
    public int getRapidSelectorMode()
    {
        // Always mode 1.
        return 1;
    }

    @Override
    public String getRapidSelectorExpr()
    {
        return (searchfor != null ? searchfor : super.getRapidSelectorExpr());
    }

}
