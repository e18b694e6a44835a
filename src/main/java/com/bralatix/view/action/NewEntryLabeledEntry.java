/*
 * Offers a new-entry action that labels the new entry with the current entry's label. The display
 * shows the tool only when there is a current entry with a custom entry type whose label the user
 * may reclassify, and the inherited authoring check also passes. In the non-GWT editor URL the
 * same conditions decide whether the label parameters are added. The GWT form instead takes its
 * default tags from the label. The handler redirects to the newentry view with the target entry's
 * original ID as the label, turning lookup failures into a login prompt, a user message or a
 * runtime error.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

public class NewEntryLabeledEntry extends NewArticle
{
  public NewEntryLabeledEntry(Configuration config)
  {
    super(config);
  }

  
  /**
   * Specialized display that only shows itself in the right context. 
   */
  protected class Display extends NewArticleDisplay
  {
    Display(Context context)
    {
      super(context);
    }

    @Override
    public int showToolMode() {
      Entry currentEntry = getEntryFromScopeOrView();
      // Returning 0 hides the tool; otherwise NewArticle's authoring check still decides.
      if (currentEntry == null || currentEntry.getCustomEntryType() == null || !context.getSecurityManager().checkReclassifyQ(currentEntry.getLabelName())) {
        return 0;
      } else {
        return super.showToolMode(); // else what's in NewArticle
      }
    }

    @Override
    protected void modifyNormalNewUrl(TractionUrl url)
    {
      Entry currentEntry = getEntryFromScopeOrView();
      // This replaces the inherited entry-class parameters instead of adding to them, because
      // super is not called.
      if (currentEntry != null && currentEntry.getCustomEntryType() != null && context.getSecurityManager().checkReclassifyQ(currentEntry.getLabelName()))
        {
        url.setParameter("edit_entry_labels", currentEntry.getTractionId().getName());
        url.setParameter("refreshOpener", "true");
        }
    }

    @Override
    protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
    {
      Entry currentEntry = getEntryFromScopeOrView();
      if (currentEntry == null) {
        return;
      }
      LabelName entryTag = currentEntry.getLabelName(); 
      // Unlike the URL path, this checks only the label and the reclassify right, not the custom
      // entry type.
      if (entryTag == null || !context.getSecurityManager().checkReclassifyQ(entryTag)) {
        return;
      }
      
      // default the tags to the existing value
      SimpleProperties.saveString(getGwtActionPropertiesFormDefaults(gwtActionProps), "tags", currentEntry.getLabelName().getRapidSelectorFormat(null));
      
      // This runs after setGwtActionProperties has copied any onsave from the current URL, so "rv"
      // overwrites it.
      SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
    }
    
  }

  /**
   * Default handler
   */
  protected class NewEntryWithEntryLabelViewRedirectHandler extends RedirectViewActionHandler
  {
    NewEntryWithEntryLabelViewRedirectHandler(Context context)
    {
      super(context);
    }

    @Override
    protected final String getRedirectUrl()
    {
      try
      {
        Entry entry = getTargetEntry(false);    

        TractionUrl newUrl = context.getUrl().copy();
        newUrl.setParameter("edit_entry_labels", entry.getOriginalId().getName());
        newUrl.setParameter("refreshOpener", "true");
        
        return newUrl.getUrlGenerator().newentry();
      }
      catch (AuthenticationException e)
      {
        TractionSecurityException.sendLoginPrompt(e,context);
        // After the login prompt is sent, ViewCompleteException ends the request without returning
        // a redirect URL.
        throw new ViewCompleteException();  // finished
      }
      catch (EntryOutOfRangeException e)
      {
        throw new MessageException(e);
      }
      catch (DocumentLoadFailedException e)
      {
        // The load failure is logged here because the runtime exception thrown next carries no
        // cause.
        Debug.logError(e,"Failed to load target for NewEntryLabeledEntry action handler");
        throw new TractionRuntimeException();
      }
    }

  }
  
  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new Display(context);
  }

  @Override
  public ViewActionHandler createActionHandler(Context context)
  {
    // Unlike NewArticle, this always uses this handler and never consults
    // supportsViewBasedEntryCreation.
    return new NewEntryWithEntryLabelViewRedirectHandler(context);
  }
  
}
