/*
 * Defines the edit action for a single existing entry: a display that decides how the edit link
 * opens, and a handler that redirects to the entry's update URL. The display chooses between a GWT
 * form, a publisher-client URL and a web edit-view URL. The GWT form is used when the skin
 * supports GWT actions and the entry class has an edit form factory. The client URL is used when a
 * client protocol is configured, and otherwise the edit URL is derived from the current URL. Most
 * display getters return null when there is no entry, and the action applies only when both the
 * entry's permissions and its entry class allow editing.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A default action to update an entry.
 */
public class Update extends AbstractSingleExistingEntryFormLauncherViewAction
{
	protected class UpdateDisplay extends AbstractSingleExistingEntryFormLauncherViewAction.AbstractSingleExistingEntryFormLauncherDisplay
	{
		protected UpdateDisplay()
		{
			super();
		}
		
		/**
		 * The item, entry and view names all reuse the tool text, which the entry class supplies
		 * through getUpdateActionDisplayText.
		 */
		public String getItemDisplayName()
		{
			return getToolDisplayName();
		}

		public String getEntryDisplayName()
		{
			return getToolDisplayName();
		}

		public String getViewDisplayName()
		{
			return getToolDisplayName();
		}

		public String getToolDisplayName()
		{
	        Entry entry = getEntry();
	        if (entry == null) {
	            return null;
	        }
			EntryClass ec = entry.getEntryClass();
			return getUpdateActionDisplayText(ec);
		}
		
        /**
         * Returning null when the skin lacks GWT support makes getUseGwtAction false even if the
         * entry class has a form factory.
         */
        protected final FormFactory getEditFormFactoryFromEntryClass()
        {
        	if (!skinSupportsGwtActions())
        	{
        		return null;
        	}
        	return getEditFormFactoryFromEntryClass(getEntry());
        }
        
        protected final FormFactory getEditFormFactoryFromEntryClass(Entry entry)
        {
            if (entry == null)
            {
                return null;
            }
            return entry.getEntryClass().getEditEntryFormFactory();
        }
        
        public boolean getUseGwtAction()
        {
        	final FormFactory ff = getEditFormFactoryFromEntryClass();
        	if (ff == null) {
        		return false;
        	}
        	return true;
        }
        
	    /**
	     * Writes the properties the GWT form reads: the form name, the entry's fqid, the exact
	     * flag, an optional onsave value passed through from the URL, and then the subclass
	     * additions; this path uses the overload that skips the skin check.
	     */
	    protected void setGwtActionProperties(GetPutProperty gwtActionProps)
	    {
        	final Entry entry = getEntry();
        	if (entry == null)
        	{
       			return;
        	}
        	final FormFactory editFormFactory = getEditFormFactoryFromEntryClass(entry);
        	if (editFormFactory == null)
        	{
        		return;
        	}
			SimpleProperties.saveString(
				gwtActionProps,
				"form",
				editFormFactory.getName());
			SimpleProperties.saveLong(
				gwtActionProps,
				"fqid",
				getEntry().getTractionId().getFqid());
			
			// The exact flag is written only when true, so a missing key means the entry is not
			// exact.
			if (entry.isExact())
			{
				SimpleProperties.saveBoolean(gwtActionProps, "exact", true);
			}
			
			final String onSave = context.getUrl().getParameter("onsave");
			if (onSave != null)
			{
				SimpleProperties.saveString(
					gwtActionProps,
					"onsave",
					onSave);
			}
			// apply any customizations...
			modifyNormalGwtActionProperties(gwtActionProps);
	    }
		
		public String getGwtActionKey()
		{
			return "form";
		}

		/**
		 * Hook whose default adds the entry class's edit-link text under html; subclasses may
		 * override it to add or change properties.
		 */
		protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
		{
			final Entry entry = getEntry();
			if (entry != null)
			{
				gwtActionProps.putProperty("html", 
						entry.getEntryClass().getEditEntryLinkText());
			}
		}

		protected final String getEditViewFromEntryClass()
		{
	        Entry entry = getEntry();
	        if (entry == null) {
	            return null;
	        }
	        return entry.getEntryClass().getEditEntryViewType(context);
		}
		
		/**
		 * Falls back to the editentry view when the entry class gives no view type, which includes
		 * the case of no entry.
		 */
		protected String getEditViewType() 
		{
		    String viewType = getEditViewFromEntryClass();
		    if (viewType == null)
		    {
		        viewType = "editentry";
		    }
		    return viewType;
		}
		
		protected final String getTIPEditUrl()
		{
			PublisherClientSettings cs = context.getPersonal().getPublisherClientSettings();
			// A configured publisher-client protocol sends editing to the client's URL for the
			// entry instead of the web editor.
			if (cs.getProtocol() != null)
			{
				Entry entry = getEntry();
				// Without an entry, the client still gets its base edit URL rather than null.
				return entry == null ? cs.getEditEntryBaseUrl() : cs.getEditEntryUrl(entry.getTractionId());
			}
			return null;			
		}
		
		public String getWindowUrl() 
		{
			// A publisher-client URL takes precedence over the web edit URL.
			String tipEditUrl = getTIPEditUrl();
			if (tipEditUrl != null)
			{
				return tipEditUrl;
			}
			else
			{
				return getNormalEditUrl();
			}
		}
		
		protected final String getNormalEditUrl()
		{
	        Entry entry = getEntry();
	        if (entry == null) {
	            return null;
	        }
	        TractionUrl url = context.getUrl().copy();
	        // The current view type is kept in origtype while the type switches to the edit view;
	        // exact entries also get edit_exactentry set to true.
	        url.setParameter("origtype", context.getUrl().getType());
	        url.setType(getEditViewType());
	        if (entry.isExact())
	        {
	        	SimpleProperties.saveBoolean(url, "edit_exactentry", true);
	        }
	        
	        modifyNormalEditUrl(url);
	        
	        return url.toString();
		}

		/**
		 * Empty hook that lets subclasses adjust the edit URL before it is turned into a string.
		 */
		protected void modifyNormalEditUrl(TractionUrl url)
		{
		}
		
		protected final String getWindowFeaturesFromEntryClass()
		{
	        Entry entry = getEntry();
	        if (entry == null) {
	            return null;
	        }
	        EntryClass entryClass = entry.getEntryClass();
	        // When the entry class names a key, the features are read from the user agent under
	        // that key, with the user agent's new-entry specs as the default; otherwise the entry
	        // class supplies the features directly.
	        String key = entryClass.getEditorWindowFeaturesKey(context);
	        if (key == null) {
	        	return entryClass.getEditorWindowFeatures(context);
	        }
	        return SimpleProperties.loadString(context.getUserAgent(), 
	        		key, context.getUserAgent().getNewEntrySpecs());
		}
		
		public String getWindowFeatures()
		{
		    return getWindowFeaturesFromEntryClass();
		}
		
		protected final String getWindowNameFromEntryClass()
		{
	        Entry entry = getEntry();
	        if (entry == null) {
	            return null;
	        }
	        EntryClass entryClass = entry.getEntryClass();
	        return entryClass.getEditorWindowName(context);
		}
		
	    public String getWindowName() 
	    {
	        // A window name from the entry class wins; otherwise the inherited name is used.
	        String wn = getWindowNameFromEntryClass();
	        if (wn != null)
	        {
	        	return wn;
	        }
	        return super.getWindowName();
	    }
	}	
	
	protected class UpdateHandler extends AbstractSingleExistingEntryHandler
	{
		protected UpdateHandler()
		{
			super();
		}
		

	    public final void execute() throws IOException
	    {
	        final Entry entry;
	        
	        // Authentication failures are passed to bail and then end the view with
	        // ViewCompleteException; a load failure becomes a MessageException carrying its
	        // message, and a missing entry gets a localized message.
	        try
	        {
	            entry = getEntry();
	        }
	        catch (AuthenticationException e)
	        {
	           e.bail(context);
	           throw new ViewCompleteException();
	        }
	        catch (DocumentLoadFailedException e)
	        {
	            throw new MessageException(e.getMessage());
	        }
	        if (entry == null)
	        {
	            throw new MessageException(i18n.core("editentry_no_edit_target_message"));
	        }
	        TractionUrl url = context.getUrl().copy();
            if (entry.isExact())
            {
            	SimpleProperties.saveBoolean(url, "edit_exactentry", true);
            }
	        
	        // The redirect target comes from this URL's generator for the entry's id.
	        context.getHttpResponse().sendRedirect(
	            url.getUrlGenerator().update(entry.getTractionId()));
	    }
	}
	
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false;
    }

    public ViewActionDisplay createActionDisplay()
    {
        return new UpdateDisplay();
    }
    
    public ViewActionHandler createActionHandler()
    {
    	return new UpdateHandler();
    }

	protected final boolean isApplicable(Entry entry)
	{
		// Applicability is exactly editability.
		if (canEdit(entry))
		{
			return true;
		}
		return false;
	}
	
	protected final boolean canEdit(Entry entry)
	{
        // Entry permissions are checked first; the entry class check is then given the original id
        // for an exact entry, and the entry's own id otherwise.
        if (!entry.getPermissions().canEdit())
        {
           return false;
        }
        EntryClass ec = entry.getEntryClass();
        return ec.canEdit(entry.getContext(), 
            entry.isExact() ? entry.getOriginalId() : entry.getTractionId());		
	}

}
