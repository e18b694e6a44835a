package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract Filter that modifies the Journal Iterator to return a set of Entries related to the 
 * current Entry, if the current Entry matches the required Entry Class and Custom Entry Type.  Subclasses
 * specify what type of relation is retrieved.
 * 
 * @see {@link Scope#getCurrentEntry()}
 *
 */

@Beta
public abstract class SimpleCustomEntryRelatedEntries extends AbstractCustomEntries {
    
    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS = "required_current_entry_class";
    public static final String PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE = "required_current_entry_custom_type";
    
    public SimpleCustomEntryRelatedEntries() {
       
    }
    
    @Override
    protected final EntryIterator getCustomEntryIterator(Scope scope, CJournalRequest localJreq) {
        Entry current = getCurrentEntry(scope);
        // With no current Entry there is nothing to relate to, so the tag iterates nothing rather
        // than failing.
        if(current == null) {
            logMissingObjectWarning(scope, Entry.class);
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        
        Set<String> requiredClasses = getCurrentEntryRequiredEntryClassNames(scope);
        // The class check runs before the custom type check, so a wrong class is reported on its
        // own even when the type would also fail.
        if(!SdkServiceUtil.checkRequiredEntryClass(current, requiredClasses)) {
            logMissingObjectWarning(scope, new IllegalArgumentException(
                FormUtil.join(requiredClasses,',') + " Entry (" + current.getEntryClass().getName() + ")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        String requiredType = getCurrentEntryRequiredCustomType(scope);
        
        if(!SdkServiceUtil.checkRequiredCustomEntryType(current, requiredType)) {
            logMissingObjectWarning(scope, new IllegalArgumentException(
                requiredType + " Entry (" 
                    + StringUtils.defaultString(current.getCustomEntryType(),"(none)")+ ")"));
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
                
        // Reached only when both required checks pass, which is the precondition that subclasses
        // rely on.
        return getRelatedEntryIterator(scope, current, localJreq);
    }
    
    @Override
    protected void modifyLocalJournalRequest(JournalRequest localJreq, Scope parentScope) {
        // Searching is limited to the configured index Entry types.
        SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, getIndexEntryTypes(parentScope));
        // Requested entry types are cleared after the index-type search is added.
        localJreq.setRequestedEntryTypes(null);
    }
    
    /** Return the Entries related to the current Entry, which has already passed the required
     * Entry Class and Custom Entry Type checks.
     * @param current Never null.  Current Entry.
     * @param localJreq Tag's own JREQ for this context.
     * @return EntryIterator or EntryIterator.EMPTY_ENTRY_ITERATOR.
     */
    protected abstract EntryIterator getRelatedEntryIterator(Scope scope, Entry current, CJournalRequest localJreq);
       
    /** Return current Entry from Scope
     * 
     * @return Entry or null
     */
    protected Entry getCurrentEntry(Scope scope) {
        return scope.getCurrentEntry();
    }
    
    /** Return required Entry Class names from config.
     * 
     * @return Java String_Set.
     */
    protected Set<String> getCurrentEntryRequiredEntryClassNames(Scope scope) {       
        // Read from configuration on every call.
        return SimpleProperties.loadSet(
            getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_ENTRY_CLASS);
    }
    
    /** Return required Custom Entry Type from config.
     * 
     * @return String, may be NULL.
     */
    protected String getCurrentEntryRequiredCustomType(Scope scope) {
        // May be null.
        return SimpleProperties.loadString(
            getConfiguration(), PROP_NAME_REQUIRED_CURRENT_ENTRY_CUSTOM_TYPE);
    }
    
    
}
