package com.bralatix.search.shared.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.SearchFormParser;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclass of SearchFormParser which allows the search engine to be specified in the parser configuration
 * through the "engine" setting.
 */

public class SharedSearchFormParser extends SearchFormParser {
  private String engineName;
 
  /**
   * The engine name is read once when configuration is loaded; if it is absent the user's
   * preference is used per request.
   */
  @Override
  public void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    this.engineName = SimpleProperties.loadString(config, "engine");
  }
   
  /** 
   * Returns the raw content value without escaping the search string.
   */ 
  @Override
  public String search2rs(Context context, String suppliedRSExpr) {
   
    // Spaces are used to join a multi-valued "content_value", and nothing is escaped, so the text
    // is returned just as the user typed it.
    return SimpleProperties.loadSplitString(context.getUrl(), "content_value", " ", "");     
  }

  /**
   * Gets the unescaped content value from the input field of the search control, if any. 
   * 
   * @param context  the current context
   * @return  the unescaped text value, can be null
   */
  private String getUnescapedContentValue(Context context) {
   
    String content_value = SimpleProperties.loadSplitString(context.getUrl(), "content_value", " ", "");    
    
    // Values starting with "/" are not treated as text searches, so no redirect is made for them.
    if(content_value==null || content_value.startsWith("/")) return null;
    return content_value;    
  }
  
  /**
   * Builds the search results URL, using the view type that matches the configured search engine.
   */
  @Override
  public String getRedirectURL(Context context) {
  
    String search=getUnescapedContentValue(context);
    if(search==null) return null;
    
    String suppliedRSExpr = getDefaultRapidSelectorExpr(context);
    // A blank search defers to the rapid selector expression when one exists; with no expression,
    // a blank search still redirects.
    if (search.isBlank() && !StringUtils.isBlank(suppliedRSExpr)) return null;
       
    // create search on copy of current url
    TractionUrl url = context.getUrl().copy();
   
    // set the search view and query (using URL with context url attributes intact)
    url.setType(getSearchViewType(context)); 
    // Working on a copy keeps the context's own URL unchanged while the original URL attributes
    // are kept.
    url.setParameter("query", search);
     
    // add the configured brief value, or 's' by default
    String defaultVolume = SimpleProperties.loadString(getConfiguration(), "brief", Character.valueOf('s').toString());
    url.setBrief(defaultVolume);
    
    // Searches all projects unless "projects_all" is set to false on the URL, in which case only
    // the parser's project is searched.
    if(SimpleProperties.loadBoolean(url, "projects_all", true)) {
      url.setProj("*");
    }
    else url.setProj(getProject());
    
    // return the URL
    return url.toString();
  }  
  
  /**
   * An engine, whether configured or preferred, selects the "extsearch" view; with none, the
   * built-in "search" view is used.
   */
  protected String getSearchViewType(Context context) {
    SearchEngine<?, ?> engine = getEngine(context);
    if (engine == null) 
        return "search";
    return "extsearch";  
  }
  
  private final SearchEngine<?, ?> getEngine(final Context context) {
    if (engineName != null) return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
    return context.getUser().getUserPreferences(context).getSearchEngine();
  }
}
