/*
 * Suggestion oracle whose results come from evaluating a configurable SDL template on the server.
 * For each query a GetVariables strategy builds the template variables and the SDK service
 * evaluates the template. The returned JSON is parsed, and its "results" list of Options goes to
 * the inherited ResultCallback; gotSuggestions then also notifies the strategy. setup must run
 * before getSuggestions, because the no-argument constructor leaves the template and the strategy
 * null.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class GenericOracle extends TractionSuggestOracle<Options>
{

    public interface GetVariables
    {
        /**
         * This should return the variables for a SDL template such that when
         * associated with the SDL template, a JSON structure containing \"results\"
         * key is returned.
         * @param query Query
         * @return See above.
         */
        HashMap<String,String> getVariables(String query);
        /**
         * Called with the suggestions received for a query.
         */
        void gotNewSuggestions(String query, ArrayList<Options> results);
    }

    /**
     * Default strategy: it maps the raw query to a single variable, so query "abc" yields {q=abc},
     * and it ignores the suggestions it receives.
     */
    public static class SimpleGetVariables implements GetVariables
    {
        @Override
        public HashMap<String,String> getVariables(String query)
        {
            HashMap<String,String> ret = new HashMap<String,String>();
            ret.put("q", query);
            return ret;
        }
        @Override
        public void gotNewSuggestions(String query,
                ArrayList<Options> results)
        {
            // nothing for Generic Oracle
        }
    }
    
    private String sdlTemplate;
    private GetVariables getVariables;
    
    public GenericOracle()
    {
    }
    
    public GenericOracle(String sdlTemplate, GetVariables getVariables)
    {
        setup(sdlTemplate, getVariables);
    }
    
    /**
     * The single-argument form uses SimpleGetVariables, so the template receives only the q
     * variable.
     */
    public void setup(String sdlTemplate)
    {
        setup(sdlTemplate, new SimpleGetVariables());
    }
    
    public void setup(String sdlTemplate, GetVariables getVariables)
    {
        this.sdlTemplate = sdlTemplate;
        this.getVariables = getVariables;
    }
    
    @Override
    public void getSuggestions(String query, int count)
    {
        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        final ResultCallback callback = new ResultCallback(query);        
        sdk.evalSdlTemplate(sdlTemplate , getVariables.getVariables(query), new AsyncCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                 // The template output must be JSON carrying a "results" list, which becomes the
                 // suggestion entries.
                 Options options = Options.parseStrict(result);
                 callback.onSuccess(options.getOptionsList("results"));
            }
            @Override
            public void onFailure(Throwable caught)
            {
                callback.onFailure(caught);
            }
        });        
    }

    /**
     * The display text prefers the entry's "html" field and falls back to "value", so an entry
     * {value: x} shows x.
     */
    @Override
    public String getResultName(String query, Options result)
    {
        String ret = result.getString("html");
        if(ret != null)
        {
            return ret;
        }
        ret = result.getString("value");
        return ret;
    }

    @Override
    public String getResultValue(Options result)
    {
        return result.getString("value");
    }
    
    @Override
    public void gotSuggestions(String query, ArrayList<Options> results)
    {
        // The inherited handling runs first, then the strategy sees the same query and results.
        super.gotSuggestions(query, results);
        getVariables.gotNewSuggestions(query, results);
    }
}
