/*
 * A view action that opens a new entry whose content lists the entries shown at the current URL,
 * keeping only those the security manager lets the user read. The display part offers the action
 * for items, entries, the view and the tool, and points its window at this action's URL. The
 * handler answers by redirecting to a new-entry URL built with a content renderer. That renderer
 * assembles the list text on first use from four optional configuration properties and caches it.
 */
package com.bralatix.sdk.examples.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ContentRenderer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ListEntries extends ViewAction
{
  /**
   * Configuration keys for the four display names; each display getter reads its key and passes a
   * default name such as "List Item" or "List Entries".
   */
  public static final String ITEM_DISPLAY_NAME    = "itemdisplayname";
  public static final String ENTRY_DISPLAY_NAME   = "entrydisplayname";
  public static final String VIEW_DISPLAY_NAME    = "viewdisplayname";
  public static final String TOOL_DISPLAY_NAME    = "tooldisplayname";

  private final class ListEntriesDisplay extends AbstractViewActionDisplay
  {
    public ListEntriesDisplay(Context context)
    {
      super(context);
    }
    
    @Override
    public boolean showForItems()
    {
      // Offer the action for items.
      return true;
    }
    
    @Override
    public boolean showForEntries()
    {
      // Offer the action for entries.
      return true;
    }
    
    @Override
    public boolean showForView()
    {
      // Offer the action for the view as well.
      return true;
    }
    
    @Override
    public int showToolMode()
    {
      // Tool mode flags 1 and 2.
      return 3;
    }
    
    @Override
    public String getItemDisplayName()
    {
      return SimpleProperties.loadString(getAction().getConfiguration(), ITEM_DISPLAY_NAME, "List Item");
    }
    
    @Override
    public String getEntryDisplayName()
    {
      return SimpleProperties.loadString(getAction().getConfiguration(), ENTRY_DISPLAY_NAME, "List Entry");
    }
    
    @Override
    public String getViewDisplayName()
    {
      return SimpleProperties.loadString(getAction().getConfiguration(), VIEW_DISPLAY_NAME, "List Entries");
    }
    
    @Override
    public String getToolDisplayName()
    {
      return SimpleProperties.loadString(getAction().getConfiguration(), TOOL_DISPLAY_NAME, "List Entries");
    }
    
    @Override
    public String getWindowUrl()
    {
      // The window opens the URL that runs this action by its name, which leads to the handler
      // below.
      return context.getUrl().getUrlGenerator().action(getActionName());
    }
    
    @Override
    public String getWindowName()
    {
      // No window name, so the window is not reused.
      return null;
    }
    
    @Override
    public String getWindowFeatures()
    {
      return context.getUserAgent().getNewEntrySpecs();
    }
  }
  
  private final class ListEntriesHandler extends RedirectViewActionHandler
  {
    private final class EntryListContentRenderer implements ContentRenderer
    {
      /**
       * Cached list text, null until first requested; the browser and instant-publisher getters
       * share it, so both return the same string.
       */
      private String content;
      
      @Override
      public String getContentForBrowser()
      {
        return getContent();
      }
      
      @Override
      public String getContentForInstantPublisher()
      {
        return getContent();
      }
      
      private final String getContent()
      {
        if (content == null)
        {
          content = getInitContent();
        }
        
        return content;
      }
      
      /**
       * Collecting into a LinkedHashSet keeps the display order and drops repeated ids. Example:
       * with listbegin "<ul>", itembegin "<li>", itemend "</li>", listend "</ul>" and readable
       * targets A and B, the result is "<ul>", then "<li>A</li>", then "<li>B</li>", then "</ul>",
       * each followed by "\r\n\r\n".
       */
      private final String getInitContent()
      {
        // Collect the readable entries displayed in the current URL.
        Set<? extends TractionId> targets = context.getUrl().getEntriesDisplayed().stream()
          .filter(context.getSecurityManager()::checkReadQ).collect(Collectors.toCollection(LinkedHashSet::new));
        
        Configuration config = getAction().getConfiguration();
        String listbegin = config.getProperty("listbegin");
        String itembegin = config.getProperty("itembegin");
        String itemend = config.getProperty("itemend");
        String listend = config.getProperty("listend");
        
        StringBuilder contentBuilder = new StringBuilder();
        // Each of the four properties is optional and left out when absent, but every item still
        // gets its blank-line separator. With no readable targets and no properties set, the
        // content is the empty string.
        if (listbegin != null)
        {
          contentBuilder.append(listbegin).append("\r\n\r\n");
        }
        
        for (TractionId target: targets)
        {
          if (itembegin != null)
          {
            contentBuilder.append(itembegin);
          }
          // Each id is written through its string form.
          contentBuilder.append(target);
          if (itemend != null)
          {
            contentBuilder.append(itemend);
          }
          contentBuilder.append("\r\n\r\n");
        }
        
        if (listend != null)
        {
          contentBuilder.append(listend).append("\r\n\r\n");
        }
        
        return contentBuilder.toString();
      }
    }
    
    public ListEntriesHandler(Context context)
    {
      super(context);
    }
    
    @Override
    protected final String getRedirectUrl()
    {
      // A new renderer is made for each redirect, so cached content is never reused across
      // redirects.
      return context.getUrl().getUrlGenerator().newentry(new EntryListContentRenderer());
    }
  }
  
  public ListEntries(Configuration config)
  {
    super(config);
  }
  
  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new ListEntriesDisplay(context);
  }
  
  @Override
  public ViewActionHandler createActionHandler(Context context)
  {
    return new ListEntriesHandler(context);
  }
}
