/*
 * Holds the display and behaviour settings for a suggest box, layered on the oracle options it
 * inherits. Fields start at built-in defaults. The factory methods change some of them with
 * setters, then applyProperties overlays values read by key from a property source. Getters and
 * setters do no checking, so any string, null included, is stored as given.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.props.GetProperty;

public class SimpleSuggestBoxOptions extends TractionSuggestOracle.OracleOptions
{

    /**
     * waitForCompletion, acceptOnAutoClose, ignoreFirstEmptySuggestionRequest and both auto-select
     * flags default to true; the other flags default to false.
     */
    private boolean waitForCompletion = true;
    private boolean hideSuggestionsOnEscape = false;
    private boolean showDropDown = false;
    private boolean showSuggestionsOnFocus = false;
    private boolean acceptOnAutoClose = true;
    private boolean ignoreFirstEmptySuggestionRequest = true;
    private boolean autoSelectFirstResult = true;
    /**
     * Only its setter changes this value; applyProperties reads no key for it.
     */
    private boolean autoSelectFirstResultEmptyQuery = true;

    /**
     * Null until a factory or the popup_style_name property sets it. The generic and goal presets
     * leave it null.
     */
    private String popupStyleName = null;
    /**
     * Kept separate from popupStyleName and defaults to "pillbox-popup" unless the
     * popup_style_base property replaces it.
     */
    private String popupStyleBase = "pillbox-popup";
    
    private String placeholderText = null;
    private String noMatchesText = null;
    
    public boolean getWaitForCompletion()
    {
        return waitForCompletion;
    }
    public void setWaitForCompletion(boolean waitForCompletion)
    {
        this.waitForCompletion = waitForCompletion;
    }
    public boolean getHideSuggestionsOnEscape()
    {
        return hideSuggestionsOnEscape;
    }
    public void setHideSuggestionsOnEscape(boolean hideSuggestionsOnEscape)
    {
        this.hideSuggestionsOnEscape = hideSuggestionsOnEscape;
    }
    public boolean getShowDropDown()
    {
        return showDropDown;
    }
    public void setShowDropDown(boolean showDropDown)
    {
        this.showDropDown = showDropDown;
    }
    public boolean getShowSuggestionsOnFocus()
    {
        return showSuggestionsOnFocus;
    }
    public void setShowSuggestionsOnFocus(boolean in)
    {
        this.showSuggestionsOnFocus = in;
    }
    public boolean getAcceptOnAutoClose()
    {
        return acceptOnAutoClose;
    }
    public void setAcceptOnAutoClose(boolean in)
    {
        this.acceptOnAutoClose = in;
    }

    public String getPopupStyleName()
    {
        return popupStyleName;
    }
    public void setPopupStyleName(String in)
    {
        this.popupStyleName = in;
    }
    
    public String getPopupStyleBase()
    {
        return popupStyleBase;
    }
    public void setPopupStyleBase(String in)
    {
        this.popupStyleBase = in;
    }
    
    public String getPlaceholderText()
    {
        return placeholderText;
    }
    public void setPlaceholderText(String in)
    {
        this.placeholderText = in;
    }
    
    public boolean getIgnoreFirstEmptySuggestionRequest()
    {
        return ignoreFirstEmptySuggestionRequest;
    }
    public void setIgnoreFirstEmptySuggestionRequest(boolean in)
    {
        ignoreFirstEmptySuggestionRequest = in;
    }

    public String getNoMatchesText()
    {
        return noMatchesText;
    }
    public void setNoMatchesText(String in)
    {
        noMatchesText = in;
    }
    
    public boolean getAutoSelectFirstResult()
    {
        return autoSelectFirstResult;
    }
    public void setAutoSelectFirstResult(boolean in)
    {
        autoSelectFirstResult = in;
    }
    
    public boolean getAutoSelectFirstResultEmptyQuery()
    {
        return autoSelectFirstResultEmptyQuery;
    }
    public void setAutoSelectFirstResultEmptyQuery(boolean in)
    {
        autoSelectFirstResultEmptyQuery = in;
    }
    
    /**
     * Each key is read only when hasProperty reports it, so a missing key keeps the current value.
     * For example, label-search options with no show_dropdown key keep the true value set by the
     * factory.
     */
    @Override
    public 
    void applyProperties(GetProperty in)
    {
        // A null source returns before super.applyProperties, so the inherited options are left
        // untouched as well.
        if (in == null)
        {
            return;
        }
        if (in.hasProperty("wait_for_completion"))
        {
            // The current value is passed as the fallback to getPropertyBoolean, so this call can
            // only ever fall back to what is already set.
            setWaitForCompletion(in.getPropertyBoolean("wait_for_completion", this.getWaitForCompletion()));
        }        
        if (in.hasProperty("hide_suggestions_on_esc"))
        {
            setHideSuggestionsOnEscape(in.getPropertyBoolean("hide_suggestions_on_esc", this.getHideSuggestionsOnEscape()));
        }
        if (in.hasProperty("show_dropdown"))
        {
            setShowDropDown(in.getPropertyBoolean("show_dropdown", this.getShowDropDown()));
        }
        if (in.hasProperty("show_suggestions_on_focus"))
        {
            setShowSuggestionsOnFocus(in.getPropertyBoolean("show_suggestions_on_focus", this.getShowSuggestionsOnFocus()));
        }
        if (in.hasProperty("accept_on_auto_close"))
        {
            setAcceptOnAutoClose(in.getPropertyBoolean("accept_on_auto_close", this.getAcceptOnAutoClose()));
        }
        if (in.hasProperty("popup_style_name"))
        {
            // Whatever getProperty returns replaces the style name directly, with no check on its
            // content.
            setPopupStyleName(in.getProperty("popup_style_name"));
        }        
        if (in.hasProperty("popup_style_base"))
        {
            setPopupStyleBase(in.getProperty("popup_style_base"));
        }
        if (in.hasProperty("placeholder_text"))
        {
            setPlaceholderText(in.getProperty("placeholder_text"));
        }
        if (in.hasProperty("ignore_first_empty_suggestion_request"))
        {
            setIgnoreFirstEmptySuggestionRequest(in.getPropertyBoolean("ignore_first_empty_suggestion_request", this.getIgnoreFirstEmptySuggestionRequest()));
        }
        if (in.hasProperty("no_matches_text"))
        {
            setNoMatchesText(in.getProperty("no_matches_text"));
        }
        if (in.hasProperty("auto_select_first_result"))
        {
            setAutoSelectFirstResult(in.getPropertyBoolean("auto_select_first_result", this.getAutoSelectFirstResult()));
        }
        
        // The inherited option keys are applied last, after all of this class's keys.
        super.applyProperties(in);
    }

}
