package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ContentRenderer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a new entry whose content lists the currently selected entries.
 */
public class NewList extends ViewAction
{
  public NewList(Configuration config)
  {
    super(config);
  }

  /**
   * Special {@link ViewActionDisplay} to display the "New List" tool for
   * entries and views.
   */
  protected class NewListDisplay extends AbstractViewActionDisplay
  {
    private final String displayname;

    public NewListDisplay(Context context, String displayname)
    {
      super(context);
      this.displayname = displayname;
    }

    @Override
    public boolean showForItems()
    {
      // Never offered for items, only for entries and views.
      return false;
    }

    @Override
    public boolean showForEntries()
    {
      return true;
    }
    
    @Override
    public boolean showForView()
    {
      return true;
    }    

    @Override
    public String getItemDisplayName()
    {
      // we don't show for items
      return null;
    }
    
    @Override
    public String getEntryDisplayName()
    {
      return getDisplayName(i18n.core("action_NewList_entry"));
    }

    @Override
    public String getViewDisplayName()
    {
      return getDisplayName(i18n.core("action_NewList_view"));
    }
    
    /**
     * @param defaultDisplayName used if there's no display_name property
     * @return the display name to use, using either the display_name property if set or the defaultDisplayName
     */
    private final String getDisplayName(String defaultDisplayName)
    {
      // A configured display_name replaces both the entry and the view defaults.
      if (this.displayname==null) {
        return defaultDisplayName;
      }
      else {
        return this.displayname;
      }
    }
    
    @Override
    public String getWindowUrl()
    {
      // Opens this action by its configured name, which routes the request to NewListHandler.
      return context.getUrl().getUrlGenerator().action(getAction().getConfiguration().getName());
    }

    @Override
    public String getWindowFeatures()
    {
      return context.getUserAgent().getNewEntrySpecs();
    }
  }
  
  /**
   * Handles the operation of the NewList action by redirecting to a new entry
   * whose content is rendered from the selected entries.
   */
  protected class NewListHandler extends AbstractViewActionHandler implements ContentRenderer
    {
    NewListHandler(Context context)
    {
      super(context);
    }

    /**
     * Get the content with preformatting around each element in case the target
     * is a text or html area.
     * 
     * @return a string.
     */
    public String getText()
      {
      // Plain text puts a CRLF after each element; the HTML form adds no separator.
      return render("", "\r\n");
      }

    /**
     * Returned the text formatted for an HTML render in case content is spit
     * into a rich text editor.
     * 
     * @return an HTML string 
     */
    public String getHtml()
      {
      return render("_html", "");
        }


    @Override
    public String getContentForInstantPublisher()
      {
      return this.getHtml();
    }

    @Override
    public String getContentForBrowser()
    {
      // NO and YES override detection; AUTO depends on richTextSupported.
      switch (context.getUser().getUserPreferences(context).getRichTextEditPreference())
      {
      case NO:
        return getText();
      case YES:
        return getHtml();
      default:
        if (richTextSupported()) {
          return getHtml();
        }
        return getText();
   }
    }

    /**
     * @return whether both the user agent and the skin allow rich text editing
     */
    protected final boolean richTextSupported()
      {
        // The user agent must opt in, since it defaults to false, while the skin permits rich text
        // unless it says false.
        return
          NativeTypeConversion.stringToBoolean(context.getUserAgent().getProperty("richtext_edit_ok"),false) &&
          SimpleProperties.loadBoolean(this.context.getViewAssembly().getSkin().getConfiguration(),"richtext_edit_ok",true);
      }

    /**
      * @param suffix suffix appended to the configuration property names
      * @param newline line separator to use
      * @return the rendered list of selected entries
      */
    public String render(String suffix, String newline)
      {
             // get the selected items
      var targets = context.getUrl().getEntriesSelected();
      
      // load the list formatting from the configuration
      Configuration config = getAction().getConfiguration();
      // Properties are looked up with the suffix, for example "listbegin_html" for HTML; any
      // missing tag is skipped.
      String ul_begin_tag = config.getProperty("listbegin" + suffix);
      String li_begin_tag = config.getProperty("itembegin" + suffix);
      String li_end_tag = config.getProperty("itemend" + suffix);
      String ul_end_tag = config.getProperty("listend" + suffix);
      
      // result is built up in a string builder
      StringBuilder content = new StringBuilder();
      
      if (ul_begin_tag!=null)
        content.append(ul_begin_tag).append(newline);
      
      // With no selection only the list tags are emitted, so an empty list is produced.
      for (TractionId target : targets)
        {
        if (li_begin_tag!=null)
          content.append(li_begin_tag);

        // Each target is written through its string form.
        content.append(target);
        
        if (li_end_tag!=null)
          content.append(li_end_tag);

        content.append(newline);
        
      }

      if (ul_end_tag!=null)
        content.append(ul_end_tag).append(newline);
      
      return content.toString();
    }
    
    
    @Override
    public void execute() throws IOException
      {
      // Passes this handler as the content renderer for the new entry.
      context.getResponse().sendRedirect(this.context.getUrl().getUrlGenerator().newentry(this));
      }

    }

  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new NewListDisplay(context, this.getConfiguration().getProperty("display_name"));
  }

  @Override
  public ViewActionHandler createActionHandler(Context context)
  {
    return new NewListHandler(context);
  }

  public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
  {
    return false;
  }
}
