package com.bralatix.search.shared.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.SearchFormParser;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * a custom form parser for search engines that turns off
 * rapid selector, thus allowing you to type a literal query
 **/
public class SharedSearchFormParser
    extends SearchFormParser
{
    /**
     * Null when the source config names no engine, which makes the user's preferred engine apply.
     */
    private final String engineName;

    public SharedSearchFormParser(Configuration sourceFactoryConfig, TractionRequest attachedRequest) {
        super(sourceFactoryConfig, attachedRequest);
        engineName = SimpleProperties.loadString(sourceFactoryConfig,"engine");
    }

    /**
     * Ignores the supplied expression and always uses the raw content value, which keeps the rapid
     * selector from rewriting the query.
     */
    @Override
    public String search2rs(String suppliedRSExpr)
    {
        return SimpleProperties.loadSplitString(getContext().getUrl(),"content_value"," ","");
    }

    /**
     * Returns the content value without unescaping it, or null if it
     * is missing or starts with "/".
     */
    private String getUnescapedContentValue()
    {
        String content_value =
            SimpleProperties.loadSplitString(getContext().getUrl(),
                                             "content_value", " ", "");
        if (content_value != null &&
            !content_value.startsWith("/"))
            return content_value;

        return null;
    }


    @Override
    public String getRedirectURL() {

        // A value starting with "/" yields no redirect, leaving it to the standard parser.
        String search = getUnescapedContentValue();
        if (search == null) {
            return null;
        }

        // a blank search with a default rapid selector expression gets no redirect
        String suppliedRSExpr = getDefaultRapidSelectorExpr();

        // Only a blank search combined with a default rapid selector expression is left alone; a
        // blank search without one still redirects.
        if (search.isBlank() &&
            !StringUtils.isBlank(suppliedRSExpr)) {
            return null;
        }

        // Copies the current URL so its other parameters survive while type, query, brief and
        // project are replaced.
        TractionUrl url = getContext().getUrl().copy();

        url.setType(getSearchViewType());
        url.setParameter("query",search);

        // Falls back to "s" when the configuration sets no "brief" value.
        String defaultVolume = SimpleProperties.loadString(getConfiguration(), "brief",String.valueOf('s'));

        url.setBrief(defaultVolume);
        // Searches all projects unless the URL explicitly turns "projects_all" off.
        if ( SimpleProperties.loadBoolean(url,"projects_all",true) ) {
            url.setProj("*");
        } else {
            url.setProj(getProject());
        }

        return url.toString();
    }

    /**
     * Only the presence of an engine is checked; which engine it is does not affect the view type.
     */
    protected String getSearchViewType() {
        SearchEngine engine = getEngine();
        if ( engine == null ) {
            return "search";
        } else { // set to the extsearch view for the engine
            return "extsearch";
        }
    }

    private final SearchEngine getEngine()
    {
        if ( engineName != null )
            return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        else
            return getContext().getPersonal().getPreferences().getSearchEngine();
    }

}
