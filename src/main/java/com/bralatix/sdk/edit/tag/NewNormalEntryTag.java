package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag for creating an ordinary entry, or a named page when a forward-link name is supplied.
 */
public class NewNormalEntryTag extends NewEntryTag<NewEntry>
{	
    public static final String VAR_EDIT_FORWARD_LINK_NAME_UNAVAIALBLE = "edit.forwardlink.name.unavailable";
    
	//=================================================================================================================
    /**
     * Create out a tag.
     */
    public NewNormalEntryTag(Configuration config)
    {
    	super(config);
    }

	//=================================================================================================================
    // implementation of base class methods
    @Override public final NewEntry getCurrent(Scope scope)
    {
        return scope.getCurrent(NewEntry.class);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    @Override final protected NewEntry setUpNewEntry(final Scope scope, final EditFormData form)
    throws AuthenticationException, NamingCollisionException
    {
        final Context context = scope.getContext();
        final NewEntry newEntry;
         
        // A non-null page name means the form came from a forward link, so a named page is created
        // and may throw NamingCollisionException when the name is taken.
        final PageName forwardLinkPageName = getForwardLinkPageName(scope, form);
        if (forwardLinkPageName == null)
        {
        	newEntry = context.getSdkFactory().createNewEntry(getPostProject(scope, form));
        }
        else
        {
        	newEntry = context.getSdkFactory().createNewNamedPage(getPostProject(scope, form), forwardLinkPageName);
        }
        
    	modifyNewEntryCommon(scope, form, newEntry);
    	modifyNewEntry(scope, form, newEntry);
    	
        return newEntry;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    protected PageName getForwardLinkPageName(final Scope scope, final EditFormData form)
    {
	    // No forward-link state means a plain entry.
	    if (form.forwardLinkNameState == null)
	        return null;
	    	
	   	return form.forwardLinkNameState.getPageNameForCurrentName(scope.getContext().createCleanJournalRequest());
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    @Override protected void modifyScopeForFailure(final Scope scope, final @SuppressWarnings("unused") EditFormData form, final Exception x)
    {
        // Always written on failure, so any other exception resets the flag to false rather than
        // leaving an earlier true.
        scope.putBooleanProperty(VAR_EDIT_FORWARD_LINK_NAME_UNAVAIALBLE, x instanceof NamingCollisionException);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Get the display text, as appears to the user in the edit form, for the entry.
     *
     * @param newComment the entry to set display text for.
     * @return the display text.
     */
    @Override protected final String getDisplayTargetText(final NewEntry newComment)
    {
    	// A new plain entry has no target, so the display text is empty.
    	return "";
    }
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Get any custom properties that should be used in the API request for the API resource used to create a new entry for
     * an entry/content type default implementation returns null (no custom/required properties).
     * 
     * @param scope
     * @return null, as a new entry has no custom properties.
     */
    @Override protected GetProperty getCustomRequestProperties(final Scope scope)
    {
    	return null;
    }
    
    //=================================================================================================================
    //helper methods
    //=================================================================================================================
    @Override protected final void setCurrent(Scope scope, NewEntry newEntry)
    {
    	scope.setCurrent(NewEntry.class, newEntry);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
}
