/*
 * Builds suggest-box options and ready-made search controls for each kind of lookup. Each
 * getOptionsFor method makes a new SimpleSuggestBoxOptions, sets the presets for that search kind,
 * then calls applyProperties so that supplied properties override those presets. A null property
 * source leaves the presets untouched. The one-argument createFor methods pair a newly built
 * oracle with those options, while the no-argument ones hand off to the search class's own default
 * factory. Nothing is kept between calls: the options, oracles and type sets made here are new on
 * every call.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.props.GetProperty;

import java.util.HashSet;

public class SimpleSuggestBoxFactory
{
    
    /**
     * Sets only the popup style, the same one user search uses, so every other option keeps its
     * field default from SimpleSuggestBoxOptions.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForMemberSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-users");
        
        // Property overrides run after the presets, so a popup_style_name property replaces
        // "search-popup-users" instead of being overwritten by it.
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForUserSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-users");
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForEmailAddressSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-emails");
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * Turns on the drop-down, hiding on Escape and suggestions for an empty query. It differs from
     * the entry-label presets only in using a query delay of 0 instead of 200.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForLabelNameSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-labels");
        
        oret.setQueryDelay(0);
        
        oret.setShowDropDown(true);
        oret.setHideSuggestionsOnEscape(true);
        oret.setShowSuggestionsForEmptyQuery(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForEntryLabelNameSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-labels");
        
        oret.setQueryDelay(200);
        
        oret.setShowDropDown(true);
        oret.setHideSuggestionsOnEscape(true);
        oret.setShowSuggestionsForEmptyQuery(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * These presets match getOptionsForItemSearch exactly: same popup style, delay 200, drop-down,
     * Escape hiding and empty-query suggestions.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForEntrySearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-entries");
        
        oret.setQueryDelay(200);
        
        oret.setShowDropDown(true);
        oret.setHideSuggestionsOnEscape(true);
        oret.setShowSuggestionsForEmptyQuery(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * Unlike getOptionsForEntrySearch, only the popup style is set here, so the drop-down and
     * Escape hiding stay at their default of false.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForDefaultEntrySearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
                
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-entries");
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * No popup style name is set, so popupStyleName stays null unless inProps supplies
     * popup_style_name. Hiding on Escape is the only preset.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForGenericSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
                
        oret = new SimpleSuggestBoxOptions();
        
        oret.setHideSuggestionsOnEscape(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForItemSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-entries");
        
        oret.setQueryDelay(200);
        
        oret.setShowDropDown(true);
        oret.setHideSuggestionsOnEscape(true);
        oret.setShowSuggestionsForEmptyQuery(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * Sets no popup style and leaves hideSuggestionsOnEscape false, but shows the drop-down and
     * offers suggestions for an empty query.
     */
    public static final SimpleSuggestBoxOptions 
    getOptionsForGoalSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setShowDropDown(true);
        
        oret.setShowSuggestionsForEmptyQuery(true);
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForPrincipalSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-principals");
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    public static final SimpleSuggestBoxOptions 
    getOptionsForProjectSearch(GetProperty inProps)
    {
        SimpleSuggestBoxOptions oret;
        
        oret = new SimpleSuggestBoxOptions();
        
        oret.setPopupStyleName("search-popup-projects");
        
        oret.applyProperties(inProps);
        
        return oret;
    }
    
    /**
     * Returns whatever GenericSearch builds with its own defaults; no options from this class are
     * involved.
     */
    public static final GenericSearch createForGenericSearch()
    {
        return GenericSearch.createWithDefaultOptions();
    }
    
    public static final EmailAddressSearch createForEmailAddress()
    {
        return EmailAddressSearch.createDefaultInstance();
    }
    
    /**
     * Builds a fresh oracle and passes the email presets, as overridden by inProps, into
     * EmailAddressSearch.createInstance.
     */
    public static final EmailAddressSearch createForEmailAddress(GetProperty inProps)
    {
        return EmailAddressSearch.createInstance(new EmailAddressOracle(), getOptionsForEmailAddressSearch(inProps));
    }
    
    public static final LabelNameSearch createForLabelName()
    {
        return LabelNameSearch.createDefaultInstance();
    }
    
    public static final LabelNameSearch createForLabelName(GetProperty inProps)
    {
        return LabelNameSearch.createInstance(
                new LabelNameOracle(), getOptionsForLabelNameSearch(inProps));
    }
    
    public static final EntryLabelNameSearch createForEntryLabelName()
    {
        return EntryLabelNameSearch.createDefaultInstance();
    }
    
    public static final EntryLabelNameSearch createForEntryLabelName(GetProperty inProps)
    {
        return EntryLabelNameSearch.createInstance(
                new EntryLabelNameOracle(), getOptionsForEntryLabelNameSearch(inProps));
    }
    
    public static final ItemSearch createForItemReference()
    {
        return ItemSearch.createDefaultInstance();
    }
    
    /**
     * The value provider goes to the new ClassicItemOracle, and the options are the item-search
     * presets with inProps applied on top.
     */
    public static final ItemSearch createForItemReference(
            DisplayValuePairProvider<? super ItemDetails> inValueProvider, 
            GetProperty inProps)
    {
        ClassicItemOracle oItemOracle;
        SimpleSuggestBoxOptions oSuggestBoxOptions;
        
        oItemOracle = new ClassicItemOracle(inValueProvider);
        
        oSuggestBoxOptions = getOptionsForItemSearch(inProps);
        
        return ItemSearch.createInstance(oItemOracle, oSuggestBoxOptions);
    }
    
    public static final EntrySearch createForEntryReference()
    {
        return ClassicEntrySearch.createDefaultInstance();
    }
    
    /**
     * Builds a ClassicEntryOracle around the given provider and returns a ClassicEntrySearch typed
     * as EntrySearch.
     */
    public static final EntrySearch createForEntryReference(
            DisplayValuePairProvider<? super EntryDetails> inValueProvider, 
            GetProperty inProps)
    {
        ClassicEntryOracle oEntryOracle;
        SimpleSuggestBoxOptions oSuggestBoxOptions;
        
        oEntryOracle = new ClassicEntryOracle(inValueProvider);
        
        oSuggestBoxOptions = getOptionsForItemSearch(inProps);
        
        return ClassicEntrySearch.createInstance(oEntryOracle, oSuggestBoxOptions);
    }
    
    /**
     * Passing null makes applyProperties return at once, so the options are exactly the goal
     * presets.
     */
    public static final EntrySearch createForGoal()
    {
        return createForGoal(getOptionsForGoalSearch(null));
    }
    
    public static final EntrySearch createForGoal(
            SimpleSuggestBoxOptions inOptions)
    {
        ClassicEntryOracle oEntryOracle;
        
        oEntryOracle = new ClassicEntryOracle(ItemDetails.getIdOrContentDisplayFqidValueProvider(66));
        
        // Limits the oracle's indexed entry types to a set holding only "goal".
        oEntryOracle.setIndexEntryTypes(getOneTypeSet("goal"));
        
        // inOptions is passed through unchanged, so a caller of this overload chooses every option
        // itself.
        return ClassicEntrySearch.createInstance(oEntryOracle, inOptions);
    }
    
    /**
     * The two flags go only to the MemberSearch oracle. The options come from MemberSearch's own
     * defaults, not from getOptionsForMemberSearch.
     */
    public static final MemberSearch createForMember(boolean inRequireEmailAddress, boolean inSearchOtherEmailAddresses)
    {
        return MemberSearch.createInstanceWithDefaultOptions(new MemberOracle(inRequireEmailAddress, inSearchOtherEmailAddresses));
    }

    /**
     * Same result as createForMember(true, true).
     */
    public static final MemberSearch createForInvitation()
    {
        return MemberSearch.createInstanceWithDefaultOptions(new MemberOracle(true, true));
    }
    
    public static final UserSearch createForUser()
    {
        return UserSearch.createDefaultInstance();
    }
    
    public static final UserSearch createForUser(GetProperty inProps)
    {
        return UserSearch.createInstance(
                new UserOracle(), getOptionsForUserSearch(inProps));
    }
    
    public static final ProjectSearch createForProject()
    {
        return ProjectSearch.createDefaultInstance();
    }
    
    public static final ProjectSearch createForProject(GetProperty inProps)
    {
        return ProjectSearch.createInstance(
                new ProjectOracle(), getOptionsForProjectSearch(inProps));
    }
    
    public static final PrincipalSearch createForPrincipal()
    {
        return PrincipalSearch.createDefaultInstance();
    }
    
    public static final PrincipalSearch createForPrincipal(GetProperty inProps)
    {
        return PrincipalSearch.createInstance(
                new PrincipalOracle(), getOptionsForPrincipalSearch(inProps));
    }

    /**
     * Each call builds a separate one-element set, so sets handed to different oracles are never
     * the same object.
     */
    private static final HashSet<String> getOneTypeSet(String inType)
    {
        HashSet<String> oret;
        
        oret = new HashSet<String>();
        
        oret.add(inType);
        
        return oret;
    }
    
    /**
     * Returns false for null or for text that trims to nothing, so "  " counts as not specified,
     * while " a " counts as specified.
     */
    private static final boolean isSpecified(String in)
    {
        if ((in == null) || (in.trim().isEmpty()))
        {
            return false;
        }
        return true;
    }
    
}
