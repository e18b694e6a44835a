package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

/**
 * parses the results of a submission of the search header form.
 */
public class SearchHeaderParser extends StandardFormParser
{
    public static final String TRIGGER_SHOW = "Show";
    public static final String TRIGGER_SEARCH = "Search";
    public static final String FORM_CHUNKSIZE = "hchunksize";
    public static final String FORM_SEARCHTYPE = "searchtype";
    public static final String FORM_SEARCHFOR = "searchfor";
    
    /* searchtype form field values */
    public static final String SEARCHTYPE_NEW = "new";
    public static final String SEARCHTYPE_WITHIN = "within";
    
    public static final String FORM_NAME = "searchheader";

    /**
     * fields to sticky by default in a search session
     */
    public static final String STICKY_BY_DEFAULT = "normalsdate,normaledate,normalproj";
    
    private boolean newSearch = false;
    
    public SearchHeaderParser(Configuration config, TractionRequest req)
    {
        super(config, req);
        // Compares the cached int code from trigger(), not the trigger string.
        newSearch = trigger() == SEARCH;
    }
    
    public static final int NONE = 0;
    public static final int SHOW = 1;
    public static final int SEARCH = 2;
    private int trigger_ = -1;
    public int trigger()
    {
        // -1 marks not yet computed. The trigger is looked up once and cached as NONE, SHOW or
        // SEARCH, so repeated calls do not search the request again.
        if(trigger_ == -1) {
            String t = getRequestData().findTrigger();
            if(TRIGGER_SHOW.equals(t)) {
                trigger_ = SHOW;
            } else if(TRIGGER_SEARCH.equals(t)) {
                trigger_ = SEARCH;
            } else {
                trigger_ = NONE;
            }
        }
        return trigger_;
    }
    
    /**
     * a new show or search starts at offset 0; otherwise the submitted offset is kept.
     */
    public String getResultsOffset()
    {
        // A fresh Show or Search resets paging to offset 0. Otherwise the submitted offset is
        // returned, which may be null.
        if(trigger() == SHOW || trigger() == SEARCH) {
            return "0";
        } else {
            return getRequestParameterValue("offset");
        }
    }

    @Override
    public String getStickyParams()
    {
        // The defaults always come first; for example, a superclass value of 'x' gives
        // 'normalsdate,normaledate,normalproj,x'.
        String ret = STICKY_BY_DEFAULT;
        String sticky = super.getStickyParams();
        if(sticky != null) {
            ret += "," + sticky;
        }
        return ret;
    }
    
    /**
     * implements rapidselectormode: if this wasn't a new search, just continue rs style, otherwise force HEADER mode.
     */
    @Override
    public int getRapidSelectorMode()
    {
        return newSearch ? 1 : super.getRapidSelectorMode();
    }
    
    @Override
    public String getRapidSelectorExpr()
    {
        String searchfor = null;
        // searchfor is used only for a new search. Otherwise, or when it is absent, the superclass
        // expression continues.
        if(newSearch) {
            searchfor = getRequestParameterValue(FORM_SEARCHFOR);
        }
        return (searchfor != null ? searchfor : super.getRapidSelectorExpr());
    }
    
}
